/*
 * Stores page previews and site logos as files named by a SHA-256 hash of the URL or domain, and
 * reads them back as base64 data URIs. Previews come from either a software draw of the WebView in
 * capture or, on API 26 and up, an asynchronous window copy in hardware that finishes in store.
 * Both preview paths write a temporary file, rename it over the target and then prune the
 * directory. Logos come from a page icon in logo or from bundled assets in seed, and logoSource
 * reads them back.
 */
package eu.ya5.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.PixelCopy;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

final class PagePreviews {
    /**
     * Hex-encodes each of the 32 digest bytes as two lowercase digits, giving a 64-character name
     * plus ".jpg", so the same URL always maps to the same file; every URL whose hashing throws
     * shares "unknown.jpg".
     */
    static String name(String url) {
        try {
            final byte[] bytes = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"));
            final StringBuilder name = new StringBuilder();
            for (byte value : bytes) {
                name.append(String.format(Locale.ROOT, "%02x", value & 255));
            }
            return name + ".jpg";
        } catch (Exception ignored) {
            return "unknown.jpg";
        }
    }

    static void capture(final File directory, final WebView webView, final String url) {
        // Skips the capture when BrowserHome.safe rejects the URL, when the view now shows a
        // different URL, or when the view has no laid-out size.
        if (!BrowserHome.safe(url) || !url.equals(webView.getUrl()) || webView.getWidth() < 1 || webView.getHeight() < 1) return;
        Bitmap bitmap = null;
        File partial = null;
        try {
            directory.mkdirs();
            // The preview is a fixed 16:9 image, and RGB_565 needs half the memory of ARGB_8888
            // with no alpha channel, which a JPEG cannot store anyway.
            final int width = 480, height = 270;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            final Canvas canvas = new Canvas(bitmap);
            // Filling first means any area the page does not paint shows this solid color rather
            // than the bitmap's initial pixels.
            canvas.drawColor(0xFFE6EDF5);
            // The scale comes from the width alone: a 1080-px-wide view gives 0.444, so the full
            // width and about 608 px of page height fit, and anything lower is cut off at the
            // bitmap edge.
            final float scale = (float) width / webView.getWidth();
            canvas.scale(scale, scale);
            webView.draw(canvas);
            final File target = new File(directory, name(url));
            // Writing to a sibling ".tmp" file and renaming it means the target name never holds a
            // half-written JPEG.
            partial = new File(directory, target.getName() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(partial)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 78, output);
            }
            // If the rename fails, the temp file is dropped and any older preview stays in place.
            if (!partial.renameTo(target)) partial.delete();
            prune(directory);
        } catch (Exception | OutOfMemoryError ignored) {
            // Preview capture is best effort; failures are ignored.
        } finally {
            // Frees the pixel memory at once, and removes a temp file left behind by an exception
            // thrown before the rename.
            if (bitmap != null) bitmap.recycle();
            if (partial != null && partial.exists()) partial.delete();
        }
    }

    static void hardware(final Activity activity, final File directory, final WebView webView, final String url) {
        // On top of capture's checks, this path needs API 26 for PixelCopy and a view that is on
        // screen, because it reads pixels from the window, not from a draw.
        if (Build.VERSION.SDK_INT < 26 || !BrowserHome.safe(url) || !url.equals(webView.getUrl()) || !webView.isShown() || webView.getWidth() < 1 || webView.getHeight() < 1) return;
        try {
            final int[] location = new int[2];
            webView.getLocationInWindow(location);
            final int width = 480, height = 270;
            // Takes a 16:9 slice from the top of the view, capped at its height: a 1080-px-wide
            // view gives round(607.5) = 608 rows, or fewer if the view is shorter, and PixelCopy
            // scales that rectangle into the 480x270 bitmap.
            final int sourceHeight = Math.min(webView.getHeight(), Math.round(webView.getWidth() * 270f / 480f));
            // Offsetting by the view's window location puts the rectangle in window coordinates.
            final Rect source = new Rect(location[0], location[1], location[0] + webView.getWidth(), location[1] + sourceHeight);
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            try {
                // The result arrives later on the main thread, so the URL and activity are checked
                // again there, since the page may have changed or the activity may be finishing by
                // then.
                PixelCopy.request(activity.getWindow(), source, bitmap, result -> {
                    try {
                        if (result == PixelCopy.SUCCESS && url.equals(webView.getUrl()) && !activity.isFinishing()) store(directory, url, bitmap);
                    } finally {
                        // The callback owns the bitmap and frees it whether or not it was stored.
                        bitmap.recycle();
                    }
                }, new Handler(Looper.getMainLooper()));
            } catch (Exception ignored) {
                // When the request itself throws, the callback is not reached, so the bitmap is
                // freed here.
                bitmap.recycle();
            }
        } catch (Exception | OutOfMemoryError ignored) {}
    }

    /**
     * Saves a finished bitmap under the URL's preview name at JPEG quality 80, with the same
     * temp-and-rename and prune steps as capture; the ".pixel.tmp" suffix keeps its temp file
     * apart from capture's ".tmp".
     */
    static void store(final File directory, final String url, final Bitmap bitmap) {
        File partial = null;
        try {
            directory.mkdirs();
            final File target = new File(directory, name(url));
            partial = new File(directory, target.getName() + ".pixel.tmp");
            try (FileOutputStream output = new FileOutputStream(partial)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
            }
            if (!partial.renameTo(target)) partial.delete();
            prune(directory);
        } catch (Exception ignored) {
        } finally {
            if (partial != null && partial.exists()) partial.delete();
        }
    }

    static String logoName(final String url) {
        final String host = Uri.parse(url).getHost();
        if (host == null) return "";
        String domain = host.toLowerCase(Locale.ROOT);
        for (final String known : new String[] {"bild.de", "mopo.de", "google.com", "google.de", "amazon.de", "amazon.com", "wikipedia.org"}) {
            if (domain.equals(known) || domain.endsWith("." + known)) {
                domain = known;
                break;
            }
        }
        // The "logo:" prefix makes this hash differ from the preview hash of the bare domain, and
        // the ".png" name is never counted by prune, which only looks at ".jpg".
        return name("logo:" + domain).replace(".jpg", ".png");
    }

    static void logo(final File directory, final String url, final Bitmap icon) {
        if (icon == null || !BrowserHome.safe(url)) return;
        Bitmap sized = null; try {
        directory.mkdirs();
        final File target = new File(directory, logoName(url));
        // Reads only the stored logo's dimensions and keeps that logo when it is at least as wide
        // and tall as the new icon; a file that fails to decode reports -1 sizes and so gets
        // replaced.
        if (target.isFile()) {
            final BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(target.getAbsolutePath(), bounds);
            if (bounds.outWidth >= icon.getWidth() && bounds.outHeight >= icon.getHeight()) return;
        }
         // Each side is capped at 96 independently, so 200x100 becomes 96x96 and 64x64 stays
         // 64x64; createScaledBitmap can return the icon itself when no scaling is needed, which
         // is why finally only recycles a distinct bitmap.
         sized = Bitmap.createScaledBitmap(icon, Math.min(96, icon.getWidth()), Math.min(96, icon.getHeight()), true);
        try (FileOutputStream output = new FileOutputStream(new File(directory, logoName(url)))) {
            sized.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        } catch (Exception | OutOfMemoryError ignored) {} finally { if (sized != null && sized != icon) sized.recycle(); }
    }

    static String logoSource(final File directory, final String url) {
        // A null directory gives "", the same result as a missing logo.
        return directory == null ? "" : inline(new File(directory, logoName(url)), "image/png");
    }

    static String inline(final File image, final String type) {
        // Missing files, files over 200000 bytes and read errors all give "", so callers get
        // either a complete data URI or nothing.
        if (!image.isFile() || image.length() > 200000) return "";
        try (FileInputStream input = new FileInputStream(image); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return "data:" + type + ";base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (Exception ignored) {
            return "";
        }
    }

    static void seed(final Context context, final File directory) {
        // SiteLogos.migrate runs on the directory before any file below is checked or written.
        SiteLogos.migrate(directory);
        final String[][] logos = {{"bild.de", "bild"}, {"mopo.de", "mopo"}, {"google.com", "google"}, {"google.de", "google"}, {"amazon.de", "amazon"}, {"amazon.com", "amazon"}, {"wikipedia.org", "wikipedia"}};
        directory.mkdirs();
        for (final String[] logo : logos) {
            // Each asset is stored under the logoName of a plain URL for its domain, so a later
            // logoName call for any page on that domain or one of its subdomains finds it.
            final File target = new File(directory, logoName("https://" + logo[0] + "/"));
            // Existing files, including icons already written by logo, are left as they are.
            if (target.isFile()) continue;
            // A failed open or copy deletes the target, so no partial file is kept and the next
            // seed run tries again.
            try (InputStream input = context.getAssets().open("site-logos/" + logo[1] + ".png"); FileOutputStream output = new FileOutputStream(target)) {
                final byte[] buffer = new byte[4096];
                int count; while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            } catch (Exception ignored) { target.delete(); }
        }
    }

    static String source(final File directory, final String url) {
        if (directory == null) return "";
        final File image = new File(directory, name(url));
        // Follows the same size and error rules as inline, applied to the URL's JPEG preview.
        if (!image.isFile() || image.length() > 200000) return "";
        try (FileInputStream input = new FileInputStream(image); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (Exception ignored) {}
        return "";
    }

    static void clear(final File directory) {
        final File[] files = directory.listFiles();
        // listFiles returns null for a missing or unreadable directory, and then nothing is
        // deleted.
        if (files != null) for (final File file : files) file.delete();
    }

    static void prune(final File directory) {
        // Only ".jpg" previews are counted, so ".png" logos and temp files are never removed here.
        final File[] files = directory.listFiles((parent, name) -> name.endsWith(".jpg"));
        if (files == null || files.length <= 100) return;
        // Keep the 100 most recently written previews.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        // With 103 previews, indexes 100 to 102 are the three oldest, and those are deleted.
        for (int i = 100; i < files.length; i++) files[i].delete();
    }
}
