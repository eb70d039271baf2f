/*
 * Draws small line icons as a Drawable. The constructor picks one of a fixed set of names and
 * records that shape once into a Path laid out in a 24 by 24 unit grid. On each draw, that grid is
 * stretched to the drawable's current bounds and the path is stroked in the stored color. Alpha
 * is kept beside it and color filter changes go into the shared Paint; both request a redraw, so
 * they apply from the next draw on.
 */
package eu.ya5.catalog;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class Icon extends Drawable {
	/**
	 * Anti-aliasing keeps the diagonal strokes and curves smooth once they are scaled up; the
	 * stroke settings themselves are applied in draw.
	 */
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Built once in the constructor and never changed afterwards; coordinates run from 0 to 24 on
	 * both axes.
	 */
	final Path path = new Path();
	/**
	 * Packed ARGB color given to the paint on every draw.
	 */
	final int color;
	/**
	 * Alpha set from outside, 0 to 255; draw scales the color's own alpha by it.
	 */
	int alpha = 255;

	/**
	 * An unknown name matches no case, so the path stays empty and draw paints nothing; a null
	 * name makes the string switch throw NullPointerException.
	 */
	public Icon(String name, int color) {
		this.color = color;
		switch (name) {
		case "add":
			// Each moveTo starts a new open stroke, so the two bars of the plus are separate
			// segments rather than one connected line.
			path.moveTo(12, 4);
			path.lineTo(12, 20);
			path.moveTo(4, 12);
			path.lineTo(20, 12);
			break;
		case "back":
			path.moveTo(15, 5);
			path.lineTo(8, 12);
			path.lineTo(15, 19);
			path.moveTo(8, 12);
			path.lineTo(21, 12);
			break;
		case "check":
			path.moveTo(4, 12);
			path.lineTo(9, 17);
			path.lineTo(20, 6);
			break;
		case "close":
			path.moveTo(6, 6);
			path.lineTo(18, 18);
			path.moveTo(18, 6);
			path.lineTo(6, 18);
			break;
		case "copy":
			path.moveTo(8, 8);
			path.lineTo(21, 8);
			path.lineTo(21, 21);
			path.lineTo(8, 21);
			path.lineTo(8, 8);
			path.moveTo(16, 8);
			path.lineTo(16, 3);
			path.lineTo(3, 3);
			path.lineTo(3, 16);
			path.lineTo(8, 16);
			break;
		case "delete":
			path.moveTo(3, 6);
			path.lineTo(21, 6);
			path.moveTo(9, 6);
			path.lineTo(9, 3);
			path.lineTo(15, 3);
			path.lineTo(15, 6);
			path.moveTo(5, 6);
			path.lineTo(6, 21);
			path.lineTo(18, 21);
			path.lineTo(19, 6);
			path.moveTo(10, 10);
			path.lineTo(10, 17);
			path.moveTo(14, 10);
			path.lineTo(14, 17);
			break;
		case "desktop":
			// addRect adds a closed outline of its own, so the stand below begins a fresh contour
			// at the screen's bottom edge, y 17.
			path.addRect(2, 3, 22, 17, Path.Direction.CW);
			path.moveTo(12, 17);
			path.lineTo(12, 21);
			path.moveTo(7, 21);
			path.lineTo(17, 21);
			break;
		case "design":
			path.moveTo(12, 3);
			// These cubic curves join end to end, from (12,3) round through (3,12) to (12,21) and
			// back up to the start; only the plain start and end points are relied on here.
			path.cubicTo(7.029437f, 3, 3, 7.029437f, 3, 12);
			path.cubicTo(3, 16.970564f, 7.029437f, 21, 12, 21);
			path.lineTo(14, 21);
			path.cubicTo(15.104569f, 21, 16, 20.104568f, 16, 19);
			path.cubicTo(16, 17.895432f, 15.104569f, 17, 14, 17);
			path.lineTo(13, 17);
			path.cubicTo(11.895431f, 17, 11, 16.104568f, 11, 15);
			path.cubicTo(11, 13.895431f, 11.895431f, 13, 13, 13);
			path.lineTo(18, 13);
			path.cubicTo(19.656855f, 13, 21, 11.656854f, 21, 10);
			path.cubicTo(21, 7, 17, 3, 12, 3);
			path.moveTo(7, 9);
			// A segment one hundredth of a unit long, drawn with round caps, shows up as a dot
			// about as wide as the stroke; this trick is used again for the other dots.
			path.lineTo(7.01f, 9);
			path.moveTo(10, 6);
			path.lineTo(10.01f, 6);
			path.moveTo(15, 6);
			path.lineTo(15.01f, 6);
			break;
		case "download":
			path.moveTo(12, 3);
			path.lineTo(12, 15);
			path.moveTo(7, 10);
			path.lineTo(12, 15);
			path.lineTo(17, 10);
			// tray
			path.moveTo(4, 16);
			path.lineTo(4, 21);
			path.lineTo(20, 21);
			path.lineTo(20, 16);
			break;
		case "down":
			path.moveTo(5, 9);
			path.lineTo(12, 16);
			path.lineTo(19, 9);
			break;
		case "edit":
			path.moveTo(4, 16);
			path.lineTo(16, 4);
			path.lineTo(20, 8);
			path.lineTo(8, 20);
			path.lineTo(4, 20);
			path.lineTo(4, 16);
			path.moveTo(13, 7);
			path.lineTo(17, 11);
			break;
		case "expand":
			path.moveTo(3, 9);
			path.lineTo(3, 3);
			path.lineTo(9, 3);
			path.moveTo(15, 3);
			path.lineTo(21, 3);
			path.lineTo(21, 9);
			path.moveTo(21, 15);
			path.lineTo(21, 21);
			path.lineTo(15, 21);
			path.moveTo(9, 21);
			path.lineTo(3, 21);
			path.lineTo(3, 15);
			break;
		case "file":
			path.moveTo(5, 3);
			path.lineTo(14, 3);
			path.lineTo(19, 8);
			path.lineTo(19, 21);
			path.lineTo(5, 21);
			path.lineTo(5, 3);
			path.moveTo(14, 3);
			path.lineTo(14, 9);
			path.lineTo(19, 9);
			break;
		case "folder":
			path.moveTo(3, 7);
			path.lineTo(3, 4);
			path.lineTo(10, 4);
			path.lineTo(13, 7);
			path.lineTo(21, 7);
			path.lineTo(21, 20);
			path.lineTo(3, 20);
			path.lineTo(3, 7);
			break;
		case "forward":
			path.moveTo(9, 5);
			path.lineTo(16, 12);
			path.lineTo(9, 19);
			path.moveTo(16, 12);
			path.lineTo(3, 12);
			break;
		case "home":
			path.moveTo(3, 10);
			path.lineTo(12, 3);
			path.lineTo(21, 10);
			path.moveTo(5, 9);
			path.lineTo(5, 21);
			path.lineTo(10, 21);
			path.lineTo(10, 14);
			path.lineTo(14, 14);
			path.lineTo(14, 21);
			path.lineTo(19, 21);
			path.lineTo(19, 9);
			break;
		case "image":
			path.addRect(2, 3, 22, 21, Path.Direction.CW);
			// The circle of radius 2 at (8,8) is added as a separate closed contour inside the
			// frame.
			path.addCircle(8, 8, 2, Path.Direction.CW);
			path.moveTo(3, 19);
			path.lineTo(10, 12);
			path.lineTo(14, 16);
			path.lineTo(18, 11);
			path.lineTo(22, 16);
			break;
		case "info":
			path.moveTo(12, 11);
			path.lineTo(12, 17);
			path.moveTo(12, 7);
			path.lineTo(12.01f, 7);
			path.moveTo(22, 12);
			// Four cubics pass through (12,22), (2,12), (12,2) and return to the starting point
			// (22,12), closing the ring around the i marks.
			path.cubicTo(22, 17.522846f, 17.522846f, 22, 12, 22);
			path.cubicTo(6.477153f, 22, 2, 17.522846f, 2, 12);
			path.cubicTo(2, 6.477153f, 6.477153f, 2, 12, 2);
			path.cubicTo(17.522846f, 2, 22, 6.477153f, 22, 12);
			break;
		case "menu":
			path.moveTo(4, 6);
			path.lineTo(20, 6);
			path.moveTo(4, 12);
			path.lineTo(20, 12);
			path.moveTo(4, 18);
			path.lineTo(20, 18);
			break;
		case "more":
			path.moveTo(5, 12);
			path.lineTo(5.01f, 12);
			path.moveTo(12, 12);
			path.lineTo(12.01f, 12);
			path.moveTo(19, 12);
			path.lineTo(19.01f, 12);
			break;
		case "play":
			path.moveTo(7, 3);
			path.lineTo(21, 12);
			path.lineTo(7, 21);
			path.lineTo(7, 3);
			break;
		case "save":
			path.moveTo(4, 3);
			path.lineTo(17, 3);
			path.lineTo(20, 6);
			path.lineTo(20, 21);
			path.lineTo(4, 21);
			path.lineTo(4, 3);
			path.moveTo(8, 3);
			path.lineTo(8, 9);
			path.lineTo(16, 9);
			path.lineTo(16, 3);
			path.moveTo(8, 21);
			path.lineTo(8, 13);
			path.lineTo(16, 13);
			path.lineTo(16, 21);
			break;
		case "scan":
			path.addRect(3, 3, 9, 9, Path.Direction.CW);
			path.addRect(15, 3, 21, 9, Path.Direction.CW);
			path.addRect(3, 15, 9, 21, Path.Direction.CW);
			path.moveTo(15, 15);
			path.lineTo(21, 15);
			path.lineTo(21, 21);
			path.moveTo(15, 18);
			path.lineTo(15, 21);
			break;
		case "search":
			path.moveTo(20, 20);
			path.lineTo(15, 15);
			path.moveTo(17, 10);
			path.cubicTo(17, 13.865993f, 13.865993f, 17, 10, 17);
			path.cubicTo(6.134007f, 17, 3, 13.865993f, 3, 10);
			path.cubicTo(3, 6.134007f, 6.134007f, 3, 10, 3);
			path.cubicTo(13.865993f, 3, 17, 6.134007f, 17, 10);
			break;
		case "sort":
			path.moveTo(4, 6);
			path.lineTo(20, 6);
			path.moveTo(4, 12);
			path.lineTo(15, 12);
			path.moveTo(4, 18);
			path.lineTo(10, 18);
			break;
		case "settings":
			path.moveTo(4, 6);
			path.lineTo(20, 6);
			path.moveTo(4, 12);
			path.lineTo(20, 12);
			path.moveTo(4, 18);
			path.lineTo(20, 18);
			path.moveTo(8, 3);
			path.lineTo(8, 9);
			path.moveTo(16, 9);
			path.lineTo(16, 15);
			path.moveTo(10, 15);
			path.lineTo(10, 21);
			break;
		case "shield":
			path.moveTo(12, 2);
			path.lineTo(21, 6);
			path.lineTo(20, 14);
			// The quadratic curves bend the lower sides in toward the tip at (12,23), and close()
			// then draws the last edge back to (12,2).
			path.quadTo(18, 20, 12, 23);
			path.quadTo(6, 20, 4, 14);
			path.lineTo(3, 6);
			path.close();
			path.moveTo(8, 12);
			path.lineTo(11, 15);
			path.lineTo(17, 9);
			break;
		case "share":
			path.moveTo(12, 16);
			path.lineTo(12, 3);
			path.moveTo(7, 8);
			path.lineTo(12, 3);
			path.lineTo(17, 8);
			path.moveTo(5, 12);
			path.lineTo(5, 21);
			path.lineTo(19, 21);
			path.lineTo(19, 12);
			break;
		case "private":
			// Two closed circles of radius 4 span x 3 to 11 and 13 to 21, so the short bar from 11
			// to 16 joins their inner edges.
			path.addCircle(7, 16, 4, Path.Direction.CW);
			path.addCircle(17, 16, 4, Path.Direction.CW);
			path.moveTo(11, 16);
			path.lineTo(13, 16);
			path.moveTo(2, 9);
			path.lineTo(22, 9);
			path.moveTo(6, 9);
			path.lineTo(8, 3);
			path.lineTo(16, 3);
			path.lineTo(18, 9);
			break;
		case "history":
			path.addCircle(12, 12, 9, Path.Direction.CW);
			path.moveTo(12, 6);
			path.lineTo(12, 12);
			path.lineTo(17, 15);
			break;
		case "favorite":
			path.moveTo(12, 3);
			path.lineTo(14.8f, 8.7f);
			path.lineTo(21, 9.6f);
			path.lineTo(16.5f, 14);
			path.lineTo(17.6f, 20.2f);
			path.lineTo(12, 17.2f);
			path.lineTo(6.4f, 20.2f);
			path.lineTo(7.5f, 14);
			path.lineTo(3, 9.6f);
			path.lineTo(9.2f, 8.7f);
			path.lineTo(12, 3);
			break;
		case "translate":
			path.addRect(3, 4, 21, 20, Path.Direction.CW);
			path.moveTo(7, 8);
			path.lineTo(11, 8);
			path.moveTo(9, 6);
			path.lineTo(9, 13);
			path.moveTo(13, 17);
			path.lineTo(16, 10);
			path.lineTo(19, 17);
			path.moveTo(14, 15);
			path.lineTo(18, 15);
			break;
		case "up":
			path.moveTo(5, 15);
			path.lineTo(12, 8);
			path.lineTo(19, 15);
			break;
		case "upload":
			// These are the same strokes as the "share" arrow; only the tray differs, being wider
			// and starting lower at y 16.
			path.moveTo(12, 16);
			path.lineTo(12, 3);
			path.moveTo(7, 8);
			path.lineTo(12, 3);
			path.lineTo(17, 8);
			// tray
			path.moveTo(4, 16);
			path.lineTo(4, 21);
			path.lineTo(20, 21);
			path.lineTo(20, 16);
			break;
		case "refresh":
			path.moveTo(20, 7);
			path.lineTo(20, 12);
			path.lineTo(15, 12);
			path.moveTo(4, 17);
			path.lineTo(4, 12);
			path.lineTo(9, 12);
			path.moveTo(5, 8);
			// The two arcs run from the ends of the arrow stubs, and the lineTo calls tie each arc
			// to its arrow corner.
			path.cubicTo(5.940361f, 5.486052f, 8.078746f, 3.611203f, 10.694077f, 3.007665f);
			path.cubicTo(13.309407f, 2.404128f, 16.053114f, 3.15234f, 18, 5);
			path.lineTo(20, 8);
			path.moveTo(19, 16);
			path.cubicTo(18.059639f, 18.513948f, 15.921254f, 20.388798f, 13.305923f, 20.992334f);
			path.cubicTo(10.690593f, 21.595873f, 7.946886f, 20.84766f, 6, 19);
			path.lineTo(4, 16);
			break;
		case "pause":
			path.moveTo(7, 4);
			path.lineTo(7, 20);
			path.moveTo(17, 4);
			path.lineTo(17, 20);
			break;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// save and restore keep the translate and scale from leaking into whatever the caller
		// draws next on the same canvas.
		canvas.save();
		canvas.translate(getBounds().left, getBounds().top);
		// Scaling maps grid units to pixels; with 48 by 48 bounds the factor is 2, so the 2.2
		// stroke draws 4.4 pixels wide. With unequal width and height, icons stretch. Empty bounds
		// give a factor of 0 and nothing shows.
		canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
		// The paint is set up again on every draw because it is shared, and only alpha and the
		// color filter are changed from outside; setColor resets the paint's alpha, so the alpha
		// set from outside is applied after it.
		paint.setColor(color);
		paint.setAlpha(Color.alpha(color) * alpha / 255);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2.2f);
		// Round caps turn the tiny dot segments into visible dots and soften the open stroke ends.
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		canvas.drawPath(path, paint);
		canvas.restore();
	}

	@Override
	public int getOpacity() {
		// Only the strokes cover pixels and the rest of the bounds is left untouched, so the
		// result is never opaque.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		// invalidateSelf asks whatever holds this drawable to redraw it, so the new alpha
		// takes effect on screen.
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
		// A null filter removes any filter set before; the change is stored in the paint and used
		// on the next draw.
		paint.setColorFilter(filter);
		invalidateSelf();
	}

}
