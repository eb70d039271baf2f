/*
 * Button that draws one of a fixed set of line icons with Canvas strokes instead of showing text,
 * coloured like the current text colour. The constructor stores the glyph as the accessibility
 * label and enables drawing. While a glyph is set, setText blanks every label. onDraw picks the
 * icon by comparing the glyph string.
 */
package eu.ya5.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.Button;
import android.widget.TextView;

final class GlyphButton extends Button {
	final String glyph;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	GlyphButton(Context context, String glyph) {
		super(context);
		this.glyph = glyph;
		setWillNotDraw(false);
		setMinWidth(0);
		setMinHeight(0);
		setContentDescription(glyph);
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// Any text set while a glyph is present is replaced by an empty string, so only the drawn
		// icon shows.
		super.setText(glyph != null ? "" : text, type);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float density = getResources().getDisplayMetrics().density;
		canvas.save();
		// Icons use a 24-unit box centred in the view and scaled by density. With width 100px and
		// density 2, the left edge is 50 − 24 = 26px, so unit x 12 lands at 26 + 12·2 = 50, the
		// centre.
		canvas.translate(getScrollX() + getWidth() / 2f - 12f * density, getScrollY() + getHeight() / 2f - 12f * density);
		canvas.scale(density, density);
		// reset() also clears the constructor's flags, so antialiasing is set again here, and
		// alpha is forced opaque after taking the text colour.
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(getCurrentTextColor());
		paint.setAlpha(255);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.8f);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		Path path = new Path();
		if ("☰".equals(glyph)) {
			for (int y : new int[] {6, 12, 18}) canvas.drawLine(4, y, 20, y, paint);
		} else if ("⌂".equals(glyph)) {
			path.moveTo(3, 11);
			path.lineTo(12, 3);
			path.lineTo(21, 11);
			path.lineTo(21, 21);
			path.lineTo(15, 21);
			path.lineTo(15, 14);
			path.lineTo(9, 14);
			path.lineTo(9, 21);
			path.lineTo(3, 21);
			path.close();
			canvas.drawPath(path, paint);
		} else if ("▣".equals(glyph)) {
			for (int x : new int[] {3, 15}) for (int y : new int[] {3, 15}) canvas.drawRect(x, y, x + 6, y + 6, paint);
			canvas.drawLine(10, 12, 14, 12, paint);
		} else if ("↻".equals(glyph)) {
			canvas.drawArc(4, 4, 20, 20, 35, 290, false, paint);
			path.moveTo(17, 3);
			path.lineTo(20, 7);
			path.lineTo(15, 8);
			canvas.drawPath(path, paint);
		} else if ("↓".equals(glyph)) {
			canvas.drawLine(12, 3, 12, 16, paint);
			path.moveTo(7, 11);
			path.lineTo(12, 16);
			path.lineTo(17, 11);
			canvas.drawPath(path, paint);
			path.reset();
			path.moveTo(4, 17);
			path.lineTo(4, 21);
			path.lineTo(20, 21);
			path.lineTo(20, 17);
			canvas.drawPath(path, paint);
		} else {
			// Any glyph not matched above draws a chevron. "›" gives direction −1, so points run x
			// 8→15→8 and it points right. Every other glyph, "‹" included, runs 16→9→16 and points
			// left.
			float direction = "›".equals(glyph) ? -1 : 1;
			path.moveTo(12 + direction * 4, 5);
			path.lineTo(12 - direction * 3, 12);
			path.lineTo(12 + direction * 4, 19);
			canvas.drawPath(path, paint);
		}
		canvas.restore();
	}

	static boolean supports(String value) {
		return "☰".equals(value) || "⌂".equals(value) || "▣".equals(value) || "↻".equals(value) || "↓".equals(value) || "‹".equals(value) || "›".equals(value);
	}
}
