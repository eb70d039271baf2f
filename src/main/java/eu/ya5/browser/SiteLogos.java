/*
 * Finds, downloads and caches a small logo image for a web page. `inspect` asks the WebView for
 * the page's first icon link. `declared` checks the script result, and `request` starts a
 * background download of that icon or of "/favicon.ico" on the page's host. `download` follows up
 * to five hops, each checked by `valid`, and caps the body at 256 KiB. `decode` handles plain
 * images and ICO containers with PNG or 24/32-bit BMP entries. `pending` is shared between callers
 * and the two worker threads, so the same cache name is never fetched twice at once.
 */
package eu.ya5.browser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

final class SiteLogos {
    private static final int MAX_BYTES = 256 * 1024;
    private static final int MAX_REDIRECTS = 5;
    static final ExecutorService WORK = Executors.newFixedThreadPool(2);
    static final Set<String> pending = Collections.synchronizedSet(new HashSet<>());

    static String fallback(String page) {
        try {
            URI u = new URI(page);
            return new URI(u.getScheme(), null, u.getHost(), u.getPort(),
                    "/favicon.ico", null, null).toASCIIString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Accepts only http or https URLs with a host and without user info in the authority.
     */
    static boolean valid(String url) {
        try {
            URI u = new URI(url);
            return ("https".equalsIgnoreCase(u.getScheme()) ||
                    "http".equalsIgnoreCase(u.getScheme())) &&
                    u.getHost() != null && u.getUserInfo() == null;
        } catch (Exception e) { return false; }
    }

    /**
     * Must run on the WebView's thread, since it reads the view's URL and settings and evaluates
     * script there.
     */
    static void inspect(WebView view, File cacheDir,
                        String currentUrl, Runnable ready) {
        // Stops when the page fails BrowserHome.safe or the view has already moved to another URL.
        if (!BrowserHome.safe(currentUrl) || !currentUrl.equals(view.getUrl()))
            return;
        if (!view.getSettings().getJavaScriptEnabled()) {
            // Without JavaScript the declared icon stays empty, so `request` falls back to
            // "/favicon.ico".
            request(cacheDir, currentUrl, "", ready);
            return;
        }
        view.evaluateJavascript("(function()" +
                "{var a=document.querySelector('link[rel~=icon]');" +
                "return JSON.stringify({page:location.href," +
                "icon:a?a.href:''});})()",
                json -> {
                    // The callback arrives later, so the URL is checked again to drop results from
                    // a page the view has since left.
                    if (!currentUrl.equals(view.getUrl())) return;
                    request(cacheDir, currentUrl,
                            declared(currentUrl, json), ready);
                });
    }

    /**
     * Returns the declared icon only when the script reported the same page URL and the icon
     * passes `valid`; any parse failure yields "".
     */
    static String declared(String page, String json) {
        try {
            // The script result arrives JSON-encoded, so it decodes to a string holding the object.
            Object text = new JSONTokener(json).nextValue();
            JSONObject value = new JSONObject((String) text);
            return page.equals(value.optString("page")) &&
                    valid(value.optString("icon")) ? value.getString("icon") : "";
        } catch (Exception e) { return ""; }
    }

    /**
     * Returns at once when the page is not acceptable, already cached or already being fetched;
     * otherwise the work runs on WORK.
     */
    static void request(File cacheDir, String page, String declaredIcon,
                        Runnable ready) {
        if (!BrowserHome.safe(page) || !valid(page)) return;
        String cacheName = PagePreviews.logoName(page);
        // `pending.add` returns false for a name already present, which blocks concurrent
        // duplicates for one page.
        if (new File(cacheDir, cacheName).isFile() || !pending.add(cacheName))
            return;
        final String icon = valid(declaredIcon) ? declaredIcon : fallback(page);
        WORK.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = download(icon);
                // When the declared icon fails, it retries once with the favicon path, unless the
                // declared icon already was that path.
                if (bitmap == null && !icon.equals(fallback(page)))
                    bitmap = download(fallback(page));
                if (bitmap != null) {
                    PagePreviews.logo(cacheDir, page, bitmap);
                    // `ready` runs on the main thread and only after a logo was saved.
                    new Handler(Looper.getMainLooper()).post(ready);
                }
            } finally {
                // The bitmap is recycled after `PagePreviews.logo` has returned. The pending name
                // is cleared even on failure, so a later call can try again.
                if (bitmap != null) bitmap.recycle();
                pending.remove(cacheName);
            }
        });
    }

    static Bitmap download(String initialUrl) {
        String url = initialUrl;
        // Redirects are followed by hand so every hop is checked by valid().
        for (int redirect = 0; redirect < MAX_REDIRECTS && valid(url); redirect++) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent", "YA5WEB/0.7.13");
                int status = c.getResponseCode();
                if (status >= 300 && status < 400) {
                    // A relative Location is resolved against the current URL; the next loop check
                    // then applies `valid` to it.
                    url = new URL(new URL(url), c.getHeaderField("Location"))
                            .toExternalForm();
                    continue;
                }
                // A missing length reads as -1 and passes here; the cap is then enforced while
                // reading.
                if (status != 200 || c.getContentLength() > MAX_BYTES) return null;
                try (InputStream in = c.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] bytes = new byte[4096];
                    for (int read; (read = in.read(bytes)) != -1; ) {
                        // Stops as soon as the body would exceed 256 KiB rather than buffering the
                        // rest.
                        if (out.size() + read > MAX_BYTES) return null;
                        out.write(bytes, 0, read);
                    }
                    return decode(out.toByteArray());
                }
            } catch (Exception | OutOfMemoryError ignored) {
                return null;
            } finally {
                if (c != null) c.disconnect();
            }
        }
        return null;
    }

    /**
     * Reads `bytes` bytes little-endian; {0x10, 0x01} at offset 0 with two bytes gives 0x0110 =
     * 272. Four bytes with the top bit set yield a negative int.
     */
    static int le(byte[] b, int o, int bytes) {
        if (o < 0 || o + bytes > b.length) throw new IllegalArgumentException();
        int value = 0;
        for (int i = 0; i < bytes; i++) value |= (b[o + i] & 0xff) << (i * 8);
        return value;
    }

    /**
     * Reads only the dimensions first and decodes pixels only when both lie in 1..2048. Unreadable
     * data leaves the bounds below 1 and returns null.
     */
    static Bitmap raster(byte[] b, int o, int n) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(b, o, n, bounds);
        return bounds.outWidth < 1 || bounds.outHeight < 1 ||
                bounds.outWidth > 2048 || bounds.outHeight > 2048 ? null :
                BitmapFactory.decodeByteArray(b, o, n);
    }

    static Bitmap decode(byte[] ico) {
        try {
            // Reserved 0 and type 1 mark an ICO header; anything else is handed to the platform
            // decoder whole.
            if (ico.length < 6 || le(ico, 0, 2) != 0 ||
                    le(ico, 2, 2) != 1)
                return raster(ico, 0, ico.length);
            // ICO container: pick the largest valid entry, then decode it as PNG or as a BMP with AND mask.
            int count = Math.min(64, le(ico, 4, 2));
            int best = -1, area = 0;
            for (int i = 0; i < count; i++) {
                int entry = 6 + i * 16;
                int width = le(ico, entry, 1);
                int height = le(ico, entry + 1, 1);
                // In an ICO directory a stored width or height of 0 means 256.
                if (width == 0) width = 256;
                if (height == 0) height = 256;
                int size = le(ico, entry + 8, 4);
                int offset = le(ico, entry + 12, 4);
                // Comparing the offset with the length minus the size avoids overflowing offset
                // plus size.
                if (size > 0 && offset >= 6 && offset <= ico.length - size &&
                        width * height > area) {
                    best = entry;
                    area = width * height;
                }
            }
            if (best < 0) return null;
            int size = le(ico, best + 8, 4);
            int o = le(ico, best + 12, 4);
            // PNG entries decode directly; a null here falls through to BMP parsing.
            Bitmap png = raster(ico, o, size);
            if (png != null) return png;
            int header = le(ico, o, 4);
            int w = le(ico, o + 4, 4);
            // The BMP height counts the colour rows and the mask rows together, so it is halved.
            int h = le(ico, o + 8, 4) / 2;
            int bits = le(ico, o + 14, 2);
            if (header < 40 || w < 1 || h < 1 || w > 256 || h > 256 ||
                    (bits != 24 && bits != 32) ||
                    le(ico, o + 16, 4) != 0) return null;
            // Rows are padded to four bytes. With w = 16 and 24 bits, (384 + 31) / 32 * 4 = 48
            // bytes.
            int pixelRow = ((w * bits) + 31) / 32 * 4;
            int p = o + header;
            // The 1-bit mask uses the same padding; w = 16 gives (16 + 31) / 32 * 4 = 4 bytes per
            // row.
            int maskRow = (w + 31) / 32 * 4;
            int mask = p + pixelRow * h;
            if (p < 0 || mask > ico.length) return null;
            int[] px = new int[w * h];
            boolean alpha = false;
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                // Rows are stored bottom-up, so output row y reads stored row h-1-y; bytes are in
                // blue, green, red order.
                int q = p + (h - 1 - y) * pixelRow + x * (bits / 8);
                int a = bits == 32 ? le(ico, q + 3, 1) : 255;
                // When every 32-bit alpha byte is zero, the icon is treated as having no alpha
                // channel.
                alpha |= bits == 32 && a != 0;
                px[y * w + x] = (a << 24) |
                        (le(ico, q + 2, 1) << 16) |
                        (le(ico, q + 1, 1) << 8) |
                        le(ico, q, 1);
            }
            // Masked pixels become transparent; without an alpha channel the rest are made opaque.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                int q = mask + (h - 1 - y) * maskRow + (x / 8);
                if (q < ico.length && (ico[q] & (128 >> (x % 8))) != 0)
                    px[y * w + x] &= 0x00ffffff;
                else if (!alpha)
                    px[y * w + x] |= 0xff000000;
            }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception | OutOfMemoryError e) { return null; }
    }

    /**
     * Runs once per cache directory: it deletes existing ".png" files and then creates a marker.
     * If the marker cannot be created, the deletion repeats on the next call.
     */
    static synchronized void migrate(File cacheDir) {
        cacheDir.mkdirs();
        File marker = new File(cacheDir, "url-bound-logos-v1");
        if (marker.exists()) return;
        File[] old = cacheDir.listFiles((d, n) -> n.endsWith(".png"));
        if (old != null) for (File f : old) f.delete();
        try { marker.createNewFile(); } catch (IOException ignored) { }
    }
}
