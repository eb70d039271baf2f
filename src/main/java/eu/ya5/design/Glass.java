/*
 * The rounded glass surface of the design menu: a filled rounded rectangle with a thin rim in the
 * stroke colour and, when shine is set, a soft light gradient over the upper part.
 */
package eu.ya5.design;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class Glass extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final int radius, fill, stroke;
    final boolean shine;

    public Glass(int radius, int fill, int stroke, boolean shine) { this.radius = radius; this.fill = fill; this.stroke = stroke; this.shine = shine; }

    @Override public void draw(Canvas canvas) {
        RectF box = new RectF(getBounds()); box.inset(1, 1);
        paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(fill);
        canvas.drawRoundRect(box, radius, radius, paint);
        if (shine) { paint.setShader(new LinearGradient(0, box.top, 0, box.centerY(), 0x33ffffff, 0x00ffffff, Shader.TileMode.CLAMP)); canvas.drawRoundRect(box, radius, radius, paint); paint.setShader(null); }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); paint.setColor(stroke);
        canvas.drawRoundRect(box, radius, radius, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
