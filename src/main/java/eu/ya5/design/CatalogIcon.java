/*
 * Strokes one line icon, chosen by a string key, as an Android Drawable. The constructor builds a
 * single Path in a 24 by 24 unit grid, picking the shape through a switch on the name. draw maps
 * that grid onto the current bounds and strokes the path in the stored color with round caps and
 * joins. setAlpha keeps its value for draw and setColorFilter passes its filter to the Paint that
 * draw uses; both then request a redraw.
 */
package eu.ya5.design;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class CatalogIcon extends Drawable {

    /**
     * ARGB color written into the paint at the start of every draw.
     */
    final int color;
    /**
     * Alpha set from outside, 0 to 255; draw scales the color's own alpha by it.
     */
    int alpha = 255;
    /**
     * Anti-aliasing smooths the diagonal and curved strokes, which are scaled up from the small
     * 24-unit grid.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Built once in the constructor and never reset, so the shape stays fixed for the object's
     * life; all coordinates lie in the 0 to 24 grid that draw scales.
     */
    final Path path = new Path();

    /**
     * A name that matches no case leaves the path empty, so draw strokes nothing. A null name
     * throws NullPointerException, because a switch on a String calls its hashCode. Inside each
     * case, moveTo starts a new subpath, so separate strokes such as the two bars of "add" are not
     * joined by a connecting line.
     */
    public CatalogIcon(String name, int color) {
        this.color = color;

        switch (name) {
            case "add":
                path.moveTo(12f, 4f);
                path.lineTo(12f, 20f);
                path.moveTo(4f, 12f);
                path.lineTo(20f, 12f);
                break;
            case "back":
                path.moveTo(15f, 5f);
                path.lineTo(8f, 12f);
                path.lineTo(15f, 19f);
                path.moveTo(8f, 12f);
                path.lineTo(21f, 12f);
                break;
            case "check":
                path.moveTo(4f, 12f);
                path.lineTo(9f, 17f);
                path.lineTo(20f, 6f);
                break;
            case "close":
                path.moveTo(6f, 6f);
                path.lineTo(18f, 18f);
                path.moveTo(18f, 6f);
                path.lineTo(6f, 18f);
                break;
            case "copy":
                path.moveTo(8f, 8f);
                path.lineTo(21f, 8f);
                path.lineTo(21f, 21f);
                path.lineTo(8f, 21f);
                path.lineTo(8f, 8f);
                path.moveTo(16f, 8f);
                path.lineTo(16f, 3f);
                path.lineTo(3f, 3f);
                path.lineTo(3f, 16f);
                path.lineTo(8f, 16f);
                break;
            case "delete":
                path.moveTo(3f, 6f);
                path.lineTo(21f, 6f);
                path.moveTo(9f, 6f);
                path.lineTo(9f, 3f);
                path.lineTo(15f, 3f);
                path.lineTo(15f, 6f);
                path.moveTo(5f, 6f);
                path.lineTo(6f, 21f);
                path.lineTo(18f, 21f);
                path.lineTo(19f, 6f);
                path.moveTo(10f, 10f);
                path.lineTo(10f, 17f);
                path.moveTo(14f, 10f);
                path.lineTo(14f, 17f);
                break;
            case "design":
                path.moveTo(12f, 3f);
                // The four cubics from here trace a circle of radius 9 around (12,12): 7.029437 =
                // 12 - 9 * 0.5523, the usual control-point factor for a quarter circle. The
                // outline then detours inward around (13,15) before returning to the top.
                path.cubicTo(7.029437f, 3f, 3f, 7.029437f, 3f, 12f);
                path.cubicTo(3f, 16.970564f, 7.029437f, 21f, 12f, 21f);
                path.lineTo(14f, 21f);
                path.cubicTo(15.104569f, 21f, 16f, 20.104568f, 16f, 19f);
                path.cubicTo(16f, 17.895432f, 15.104569f, 17f, 14f, 17f);
                path.lineTo(13f, 17f);
                path.cubicTo(11.895431f, 17f, 11f, 16.104568f, 11f, 15f);
                path.cubicTo(11f, 13.895431f, 11.895431f, 13f, 13f, 13f);
                path.lineTo(18f, 13f);
                path.cubicTo(19.656855f, 13f, 21f, 11.656854f, 21f, 10f);
                path.cubicTo(21f, 7f, 17f, 3f, 12f, 3f);
                path.moveTo(7f, 9f);
                // A 0.01-unit segment with round caps renders as a dot whose diameter equals the
                // stroke width. The three dots here work this way, as do those in "info" and
                // "more".
                path.lineTo(7.01f, 9f);
                path.moveTo(10f, 6f);
                path.lineTo(10.01f, 6f);
                path.moveTo(15f, 6f);
                path.lineTo(15.01f, 6f);
                break;
            case "download":
                path.moveTo(12f, 3f);
                path.lineTo(12f, 15f);
                path.moveTo(7f, 10f);
                path.lineTo(12f, 15f);
                path.lineTo(17f, 10f);
                path.moveTo(4f, 16f);
                path.lineTo(4f, 21f);
                path.lineTo(20f, 21f);
                path.lineTo(20f, 16f);
                break;
            case "upload":
                path.moveTo(12f, 16f);
                path.lineTo(12f, 3f);
                path.moveTo(7f, 8f);
                path.lineTo(12f, 3f);
                path.lineTo(17f, 8f);
                path.moveTo(4f, 16f);
                path.lineTo(4f, 21f);
                path.lineTo(20f, 21f);
                path.lineTo(20f, 16f);
                break;
            case "down":
                path.moveTo(5f, 9f);
                path.lineTo(12f, 16f);
                path.lineTo(19f, 9f);
                break;
            case "up":
                path.moveTo(5f, 15f);
                path.lineTo(12f, 8f);
                path.lineTo(19f, 15f);
                break;
            case "edit":
                path.moveTo(4f, 16f);
                path.lineTo(16f, 4f);
                path.lineTo(20f, 8f);
                path.lineTo(8f, 20f);
                path.lineTo(4f, 20f);
                path.lineTo(4f, 16f);
                path.moveTo(13f, 7f);
                path.lineTo(17f, 11f);
                break;
            case "expand":
                path.moveTo(3f, 9f);
                path.lineTo(3f, 3f);
                path.lineTo(9f, 3f);
                path.moveTo(15f, 3f);
                path.lineTo(21f, 3f);
                path.lineTo(21f, 9f);
                path.moveTo(21f, 15f);
                path.lineTo(21f, 21f);
                path.lineTo(15f, 21f);
                path.moveTo(9f, 21f);
                path.lineTo(3f, 21f);
                path.lineTo(3f, 15f);
                break;
            case "favorite":
                // The star is closed by a lineTo back to its start point rather than close().
                // Round caps at the shared point make the seam look like a round join.
                path.moveTo(12f, 3f);
                path.lineTo(14.8f, 8.7f);
                path.lineTo(21f, 9.6f);
                path.lineTo(16.5f, 14f);
                path.lineTo(17.6f, 20.2f);
                path.lineTo(12f, 17.2f);
                path.lineTo(6.4f, 20.2f);
                path.lineTo(7.5f, 14f);
                path.lineTo(3f, 9.6f);
                path.lineTo(9.2f, 8.7f);
                path.lineTo(12f, 3f);
                break;
            case "file":
                path.moveTo(5f, 3f);
                path.lineTo(14f, 3f);
                path.lineTo(19f, 8f);
                path.lineTo(19f, 21f);
                path.lineTo(5f, 21f);
                path.lineTo(5f, 3f);
                path.moveTo(14f, 3f);
                path.lineTo(14f, 9f);
                path.lineTo(19f, 9f);
                break;
            case "folder":
                path.moveTo(3f, 7f);
                path.lineTo(3f, 4f);
                path.lineTo(10f, 4f);
                path.lineTo(13f, 7f);
                path.lineTo(21f, 7f);
                path.lineTo(21f, 20f);
                path.lineTo(3f, 20f);
                path.lineTo(3f, 7f);
                break;
            case "home":
                path.moveTo(3f, 10f);
                path.lineTo(12f, 3f);
                path.lineTo(21f, 10f);
                path.moveTo(5f, 9f);
                path.lineTo(5f, 21f);
                path.lineTo(10f, 21f);
                path.lineTo(10f, 14f);
                path.lineTo(14f, 14f);
                path.lineTo(14f, 21f);
                path.lineTo(19f, 21f);
                path.lineTo(19f, 9f);
                break;
            case "info":
                path.moveTo(12f, 11f);
                path.lineTo(12f, 17f);
                path.moveTo(12f, 7f);
                path.lineTo(12.01f, 7f);
                // Control offsets of 5.522846 = 10 * 0.5522846 make these four cubics approximate
                // a circle of radius 10 centred at (12,12), which surrounds the stem and dot.
                path.moveTo(22f, 12f);
                path.cubicTo(22f, 17.522846f, 17.522846f, 22f, 12f, 22f);
                path.cubicTo(6.477153f, 22f, 2f, 17.522846f, 2f, 12f);
                path.cubicTo(2f, 6.477153f, 6.477153f, 2f, 12f, 2f);
                path.cubicTo(17.522846f, 2f, 22f, 6.477153f, 22f, 12f);
                break;
            case "menu":
                path.moveTo(4f, 6f);
                path.lineTo(20f, 6f);
                path.moveTo(4f, 12f);
                path.lineTo(20f, 12f);
                path.moveTo(4f, 18f);
                path.lineTo(20f, 18f);
                break;
            case "more":
                path.moveTo(5f, 12f);
                path.lineTo(5.01f, 12f);
                path.moveTo(12f, 12f);
                path.lineTo(12.01f, 12f);
                path.moveTo(19f, 12f);
                path.lineTo(19.01f, 12f);
                break;
            case "play":
                path.moveTo(7f, 3f);
                path.lineTo(21f, 12f);
                path.lineTo(7f, 21f);
                path.lineTo(7f, 3f);
                break;
            case "save":
                path.moveTo(4f, 3f);
                path.lineTo(17f, 3f);
                path.lineTo(20f, 6f);
                path.lineTo(20f, 21f);
                path.lineTo(4f, 21f);
                path.lineTo(4f, 3f);
                path.moveTo(8f, 3f);
                path.lineTo(8f, 9f);
                path.lineTo(16f, 9f);
                path.lineTo(16f, 3f);
                path.moveTo(8f, 21f);
                path.lineTo(8f, 13f);
                path.lineTo(16f, 13f);
                path.lineTo(16f, 21f);
                break;
            case "search":
                path.moveTo(20f, 20f);
                path.lineTo(15f, 15f);
                path.moveTo(17f, 10f);
                // Same four-cubic circle with radius 7 centred at (10,10): 13.865993 = 10 + 7 *
                // 0.552285. The handle from (20,20) to (15,15) ends just outside the circle.
                path.cubicTo(17f, 13.865993f, 13.865993f, 17f, 10f, 17f);
                path.cubicTo(6.134007f, 17f, 3f, 13.865993f, 3f, 10f);
                path.cubicTo(3f, 6.134007f, 6.134007f, 3f, 10f, 3f);
                path.cubicTo(13.865993f, 3f, 17f, 6.134007f, 17f, 10f);
                break;
            case "settings":
                // These three full-width lines repeat "menu". The three short vertical segments
                // that follow cross one line each and act as slider knobs.
                path.moveTo(4f, 6f);
                path.lineTo(20f, 6f);
                path.moveTo(4f, 12f);
                path.lineTo(20f, 12f);
                path.moveTo(4f, 18f);
                path.lineTo(20f, 18f);
                path.moveTo(8f, 3f);
                path.lineTo(8f, 9f);
                path.moveTo(16f, 9f);
                path.lineTo(16f, 15f);
                path.moveTo(10f, 15f);
                path.lineTo(10f, 21f);
                break;
            case "share":
                path.moveTo(12f, 16f);
                path.lineTo(12f, 3f);
                path.moveTo(7f, 8f);
                path.lineTo(12f, 3f);
                path.lineTo(17f, 8f);
                path.moveTo(5f, 12f);
                path.lineTo(5f, 21f);
                path.lineTo(19f, 21f);
                path.lineTo(19f, 12f);
                break;
            case "sort":
                path.moveTo(4f, 6f);
                path.lineTo(20f, 6f);
                path.moveTo(4f, 12f);
                path.lineTo(15f, 12f);
                path.moveTo(4f, 18f);
                path.lineTo(10f, 18f);
                break;
            case "pause":
                path.moveTo(7f, 4f);
                path.lineTo(7f, 20f);
                path.moveTo(17f, 4f);
                path.lineTo(17f, 20f);
                break;
            case "refresh":
                // Integer literals are widened to float here. The two short corner strokes are the
                // arrowheads. Each of the two arcs below is built from two cubics and ends with a
                // straight line toward its arrowhead.
                path.moveTo(20, 7);
                path.lineTo(20, 12);
                path.lineTo(15, 12);
                path.moveTo(4, 17);
                path.lineTo(4, 12);
                path.lineTo(9, 12);
                path.moveTo(5, 8);
                path.cubicTo(5.940361f, 5.486052f, 8.078746f, 3.611203f, 10.694077f, 3.007665f);
                path.cubicTo(13.309407f, 2.404128f, 16.053114f, 3.15234f, 18f, 5);
                path.lineTo(20f, 8f);
                path.moveTo(19f, 16f);
                path.cubicTo(18.059639f, 18.513948f, 15.921254f, 20.388798f, 13.305923f, 20.992334f);
                path.cubicTo(10.690593f, 21.595873f, 7.946886f, 20.84766f, 6f, 19f);
                path.lineTo(4f, 16f);
                break;
        }
    }

    /**
     * The canvas state is saved and restored, so the translate and scale do not leak to whatever
     * draws on the canvas afterwards.
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // Translation comes first, so bounds offsets stay in device pixels and only the path
        // coordinates are scaled. With bounds (10,20)-(58,68), width 48 gives a scale of 2, so
        // grid point (12,12) lands at (10+24, 20+24) = (34,44).
        canvas.translate(getBounds().left, getBounds().top);
        // Width and height scale independently, so non-square bounds stretch the icon. Zero-size
        // bounds give a scale of 0 and nothing visible.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);

        // Color and stroke settings are reapplied on every draw rather than once in the
        // constructor. setColor resets the paint's alpha, so the alpha set from outside is
        // applied after it.
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width is in grid units and grows with the scale. At 48-pixel bounds it is 4.4
        // pixels, and under uneven scaling it differs between horizontal and vertical strokes.
        paint.setStrokeWidth(2.2f);
        // Round caps are what turn the 0.01-unit segments into dots and soften the open ends of
        // each stroke.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(path, paint);

        canvas.restore();
    }

    @Override
    public void setAlpha(int i) {
        // invalidateSelf asks the attached callback, if any, to redraw this drawable with the
        // changed alpha.
        alpha = i;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Any filter set here stays on the shared paint for later draws until it is replaced.
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the strokes are painted and the rest of the bounds stays transparent, so the icon
        // is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
