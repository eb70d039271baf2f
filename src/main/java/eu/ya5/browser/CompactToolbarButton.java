/*
 * A compact toolbar button whose look is chosen by a spec string: known prefixes or glyphs select
 * a vector icon drawn by the inner Symbol drawable, and any other spec is shown as plain text. The
 * constructor removes the platform button's minimum sizes, padding, tint and press animation, then
 * installs a rounded background that reacts to pressed and focused states. Symbol draws on a
 * 24-unit grid scaled to its bounds and takes its pixel sizes from the enclosing button.
 */
package eu.ya5.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.Button;

final class CompactToolbarButton extends Button {
  /**
   * An empty spec falls to the text case and shows no text.
   */
  CompactToolbarButton(Context context) { this(context, ""); }

  CompactToolbarButton(Context context, String spec) {
    super(context);
    setIncludeFontPadding(false);
    setStateListAnimator(null);
    setSingleLine(true);
    setGravity(Gravity.CENTER);
    setAllCaps(false);
    setBackgroundTintList(null);
    setMinWidth(0);
    setMinimumWidth(0);
    setMinHeight(0);
    setMinimumHeight(0);
    setPadding(0, 0, 0, 0);
    setTextSize(12);
    setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    setTextColor(0xFFF3F8FF);
    // Prefix tests for @home, @menu and @expand, exact matches for the three glyphs; e.g.
    // "@menu|x" gives menu and "3" gives tabs. @expand maps to scan, which draw handles in its
    // final branch.
    String type = spec.startsWith("@home") ? "home" : spec.startsWith("@menu") ? "menu" : spec.startsWith("@expand") ? "scan"
      : spec.equals("‹") ? "back" : spec.equals("›") ? "forward" : spec.equals("↻") ? "reload" : "tabs";
    setText(type.equals("tabs") ? spec : "");
    // setCompoundDrawables uses the drawable's existing bounds, which is why Symbol sets them in
    // its constructor; icon buttons then get a little side padding back.
    if (!type.equals("tabs")) {
      setCompoundDrawables(new Symbol(type), null, null, null);
      setPadding(px(6), 0, px(6), 0);
    }
    // StateListDrawable takes the first matching state set, so pressed wins over focused and the
    // empty default set must stay last.
    StateListDrawable d = new StateListDrawable();
    d.addState(new int[]{android.R.attr.state_pressed}, surface(0x885A9CCE, 0xFFA6D9FF));
    d.addState(new int[]{android.R.attr.state_focused}, surface(0xAA3974A0, 0xFFFFD377));
    d.addState(new int[]{}, surface(0x351B4262, 0x609EC9E8));
    setBackground(d);
  }

  /**
   * Rounds dp times display density; e.g. 20 at density 2.75 gives 55 pixels.
   */
  private int px(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

  private Drawable surface(int fill, int stroke) {
    GradientDrawable g = new GradientDrawable();
    g.setCornerRadius(px(10));
    g.setColor(fill);
    g.setStroke(px(1), stroke);
    return g;
  }

  final class Symbol extends Drawable {
    final String type;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Symbol(String type) {
      this.type = type;
      setBounds(0, 0, px(20), px(20));
    }

    @Override public int getIntrinsicWidth() { return px(20); }
    @Override public int getIntrinsicHeight() { return px(20); }

    @Override public void draw(Canvas canvas) {
      canvas.save();
      canvas.translate(getBounds().left, getBounds().top);
      // Coordinates below are on a 24x24 grid; scaling by bounds/24 fits them to any size, and the
      // 1.8 stroke width scales along with them.
      canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
      paint.setColor(0xFFF1F8FF);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.8f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      if (type.equals("home")) {
        Path house = new Path();
        house.moveTo(3, 10); house.lineTo(12, 3); house.lineTo(21, 10);
        house.moveTo(5, 9); house.lineTo(5, 21); house.lineTo(10, 21); house.lineTo(10, 14); house.lineTo(14, 14);
        house.lineTo(14, 21); house.lineTo(19, 21); house.lineTo(19, 9); canvas.drawPath(house, paint);
      } else if (type.equals("menu")) {
        // Three bars at y = 6, 12 and 18.
        for (int y = 6; y <= 18; y += 6) canvas.drawLine(4, y, 20, y, paint);
      } else if (type.equals("back") || type.equals("forward")) {
        boolean back = type.equals("back");
        Path path = new Path();
        // One chevron mirrored on x: back runs 15→8→15 and points left, forward runs 9→16→9 and
        // points right.
        path.moveTo(back ? 15 : 9, 5);
        path.lineTo(back ? 8 : 16, 12);
        path.lineTo(back ? 15 : 9, 19);
        canvas.drawPath(path, paint);
      } else if (type.equals("reload")) {
        // A 280-degree arc from 45 degrees leaves an 80-degree gap on the right; the two lines
        // form the arrowhead corner at its upper end.
        canvas.drawArc(4, 4, 20, 20, 45, 280, false, paint);
        canvas.drawLine(19, 3, 19, 9, paint);
        canvas.drawLine(19, 9, 13, 9, paint);
      } else {
        // Reached only by scan, since tabs buttons never get a Symbol.
        canvas.drawRect(4, 4, 20, 20, paint);
        canvas.drawLine(3, 12, 21, 12, paint);
      }
      canvas.restore();
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
}
