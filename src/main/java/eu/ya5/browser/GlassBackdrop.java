/*
 * A drawable that paints a blurred copy of the activity's root view beneath a tint drawable. The
 * constructor captures and blurs the snapshot once; draw crops it to fill the bounds inside a
 * rounded clip and then always draws the tint on top. If the root isn't laid out or any blur step
 * throws, image stays null and only the tint is drawn.
 */
package eu.ya5.browser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/** Blurred snapshot of the activity's root view, drawn under a tint. */
final class GlassBackdrop extends Drawable {
  final MainActivity activity;
  final Drawable tint;
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  Bitmap image;

  GlassBackdrop(MainActivity activity, Drawable tint) {
    this.activity = activity;
    this.tint = tint;
    // A root with no width has not been laid out and would give an empty snapshot, so image is
    // left null.
    if (activity.root == null || activity.root.getWidth() < 1) return;
    Bitmap input = null;
    Allocation sourceAllocation = null;
    Allocation targetAllocation = null;
    RenderScript renderScript = null;
    ScriptIntrinsicBlur blur = null;
    try {
      // The snapshot is drawn at quarter size, never below 1x1; e.g. a 1080x2400 root gives
      // 270x600, so radius 6 spans about 24 original pixels once scaled back up.
      int width = Math.max(1, activity.root.getWidth() / 4);
      int height = Math.max(1, activity.root.getHeight() / 4);
      input = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(input);
      canvas.scale(.25f, .25f);
      activity.root.draw(canvas);
      image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      renderScript = RenderScript.create(activity);
      sourceAllocation = Allocation.createFromBitmap(renderScript, input);
      targetAllocation = Allocation.createFromBitmap(renderScript, image);
      blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
      blur.setRadius(6);
      blur.setInput(sourceAllocation);
      blur.forEach(targetAllocation);
      targetAllocation.copyTo(image);
    } catch (Exception ignored) {
      image = null;
    } finally {
      // Only the blurred output is kept; the input bitmap and each RenderScript object are
      // released whether or not the blur succeeded.
      if (input != null) input.recycle();
      if (blur != null) blur.destroy();
      if (sourceAllocation != null) sourceAllocation.destroy();
      if (targetAllocation != null) targetAllocation.destroy();
      if (renderScript != null) renderScript.destroy();
    }
  }

  @Override public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    if (image != null) {
      // Center-crop: the larger ratio fills both dimensions and the overflow is trimmed equally
      // from each side. E.g. a 270x600 image in 1020x2136 bounds: scale 3.78, w 270, h about 565,
      // source (0, 17, 270, 582).
      float scale = Math.max(bounds.width() / (float) image.getWidth(), bounds.height() / (float) image.getHeight());
      float w = bounds.width() / scale; float h = bounds.height() / scale;
      Rect source = new Rect((int) ((image.getWidth() - w) / 2), (int) ((image.getHeight() - h) / 2),
        (int) ((image.getWidth() + w) / 2), (int) ((image.getHeight() + h) / 2));
      int save = canvas.save(); Path mask = new Path();
      mask.addRoundRect(new RectF(bounds), activity.dp(14), activity.dp(14), Path.Direction.CW);
      canvas.clipPath(mask); canvas.drawBitmap(image, source, bounds, paint); canvas.restoreToCount(save);
    }
    // The tint's bounds are reset on each draw, so it follows any change in bounds.
    tint.setBounds(bounds); tint.draw(canvas);
  }
  /**
   * Alpha and color filter reach only the tint; the blurred image always draws with its own paint.
   */
  @Override public void setAlpha(int alpha) { tint.setAlpha(alpha); }
  @Override public void setColorFilter(ColorFilter filter) { tint.setColorFilter(filter); }
  @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
