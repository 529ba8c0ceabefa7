/*
 * Loads product images into ImageViews off the main thread. load normalizes and checks the URL,
 * then tries a 12 MiB in-memory LRU cache. A miss either joins a fetch already pending for the
 * same key or starts one. A worker reads a disk file named by the key's SHA-256, decodes an inline
 * data image, or downloads over https with manually checked redirects. It then decodes a
 * downsampled bitmap and posts the result to the main thread. There, each waiting view whose tag
 * still matches the key is updated.
 */
package sg.elvinix.inventoryposnative;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

final class ProductImages {
    private final File directory;
    /**
     * Two background threads do disk, network and decode work; close stops them.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * sizeOf counts bitmap bytes, so the 12 MiB limit is in bytes and not in entries.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Keys map to the views waiting on an in-flight load; every access is synchronized on this
     * map.
     */
    private final Map<String, List<WeakReference<ImageView>>> waiting = new HashMap<>();

    ProductImages(Context context) {
        directory = new File(context.getCacheDir(), "product-images");
        directory.mkdirs();
    }

    /**
     * The key combines origin and URL, so the same relative path under two origins is cached and
     * fetched separately.
     */
    void load(ImageView target, String source, String origin, Supplier<String> cookie) {
        String url = ProductImageUrl.normalize(source);
        target.setImageResource(android.R.drawable.ic_menu_gallery);
        target.setTooltipText(url.isEmpty() ? "No product image" : "Loading image");
        String key = origin + "|" + url;
        // The tag is set before any async work; results are applied only while the view's tag
        // still equals this key, so a view that was rebound in the meantime keeps its newer image.
        target.setTag(key);
        if (url.isEmpty()) return;
        // Inline data images skip the origin check; other URLs are resolved against origin and
        // must pass allowedUrl, and a malformed origin also leads to the broken-image icon.
        if (!url.regionMatches(true, 0, "data:", 0, 5)) {
            try {
                URL base = new URL(origin);
                if (!allowedUrl(base, new URL(base, url), false)) throw new Exception("Unsafe image URL");
            } catch (Exception e) {
                target.setImageResource(android.R.drawable.ic_menu_report_image);
                target.setTooltipText("Image unavailable");
                return;
            }
        }
        Bitmap cached = cache.get(key);
        if (cached != null) { target.setImageBitmap(cached); target.setTooltipText(null); return; }
        // Views asking for the same image while it loads share a single fetch.
        synchronized (waiting) {
            // A later caller only adds its view and returns; the first caller's posted result
            // updates it.
            if (waiting.containsKey(key)) { waiting.get(key).add(new WeakReference<>(target)); return; }
            List<WeakReference<ImageView>> targets = new ArrayList<>();
            targets.add(new WeakReference<>(target));
            waiting.put(key, targets);
        }
        worker.execute(() -> {
            Bitmap decoded = null;
            File file = null;
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
                // The file name is 64 lowercase hex characters, so any key maps to a flat,
                // fixed-length name.
                file = new File(directory, hex(digest));
                byte[] data;
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) { data = read(in); }
                } else if (url.matches("(?i)data:image/(png|jpeg|gif|webp);base64,[a-z0-9+/=]+")) {
                    // The limit is on characters of the whole data URL; base64 decodes to about
                    // three quarters of that, roughly 3 MiB.
                    if (url.length() > 4 * 1024 * 1024) throw new Exception("Image too large");
                    data = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
                    try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); }
                    trimDisk();
                } else {
                    data = download(new URL(origin), url, cookie);
                    // Bytes are written to disk before decoding; if decoding then fails, the catch
                    // below deletes the file so a bad entry is not reused.
                    try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); }
                    trimDisk();
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // With inJustDecodeBounds only the header is read, so oversized or unreadable
                // images are rejected before any pixel memory is allocated.
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
                    bounds.outWidth > 8192 || bounds.outHeight > 8192) throw new Exception("Invalid image dimensions");
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize > 384) opts.inSampleSize *= 2;
                decoded = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                if (decoded == null) throw new Exception("Invalid image data");
                cache.put(key, decoded);
            } catch (Exception e) {
                // Any failure, whether size, network, dimensions or decode, removes the disk file
                // and leaves decoded null, which shows the broken-image icon.
                if (file != null) file.delete();
            }
            Bitmap result = decoded;
            main.post(() -> {
                List<WeakReference<ImageView>> targets;
                // Removing the key under the lock ends the shared fetch, so a later load of the
                // same key hits the memory cache or starts a new fetch.
                synchronized (waiting) { targets = waiting.remove(key); }
                if (targets == null) return;
                for (WeakReference<ImageView> reference : targets) {
                    ImageView view = reference.get();
                    // Views that have been collected, or whose tag now points at another image,
                    // are skipped.
                    if (view != null && key.equals(view.getTag())) {
                        if (result != null) view.setImageBitmap(result);
                        else view.setImageResource(android.R.drawable.ic_menu_report_image);
                        view.setTooltipText(result == null ? "Image unavailable" : null);
                    }
                }
            });
        });
    }

    /**
     * Follows up to four redirects, making at most five requests. Every hop is checked by
     * allowedUrl against the original base, and each Location is resolved relative to the current
     * URL.
     */
    private byte[] download(URL base, String source, Supplier<String> cookie) throws Exception {
        URL target = new URL(base, source);
        for (int redirects = 0; redirects <= 4; redirects++) {
            if (!allowedUrl(base, target, false)) throw new Exception("Unsafe image URL");
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            // Redirects are handled by hand so each hop can be checked and the cookie decision
            // made again.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            boolean sameOrigin = base.getProtocol().equals(target.getProtocol()) &&
                base.getHost().equals(target.getHost()) && port(base) == port(target);
            // The session cookie is only sent back to the server it belongs to.
            if (sameOrigin) connection.setRequestProperty("Cookie", cookie.get());
            try {
                int status = connection.getResponseCode();
                // Only 200 returns a body, capped at 3 MiB by read; disconnect still runs in the
                // finally block.
                if (status == HttpURLConnection.HTTP_OK) { try (InputStream input = connection.getInputStream()) { return read(input); } }
                if (status != 301 && status != 302 && status != 303 && status != 307 && status != 308) {
                    throw new Exception("Image unavailable");
                }
                String next = connection.getHeaderField("Location");
                if (next == null || next.trim().isEmpty()) throw new Exception("Missing image redirect");
                target = new URL(target, next);
            } finally { connection.disconnect(); }
        }
        throw new Exception("Too many image redirects");
    }

    static boolean allowedUrl(URL base, URL target, boolean rehearsal) {
        boolean sameOrigin = base.getProtocol().equals(target.getProtocol()) &&
            base.getHost().equals(target.getHost()) && port(base) == port(target);
        boolean https = target.getProtocol().equals("https");
        boolean localQa = rehearsal && sameOrigin && target.getProtocol().equals("http") &&
            (target.getHost().equals("127.0.0.1") || target.getHost().equals("localhost") ||
             target.getHost().equals("[::1]"));
        return (https || localQa) && target.getUserInfo() == null;
    }

    /**
     * Substitutes the scheme's default port so an https URL with no port and one with :443 compare
     * as the same origin.
     */
    private static int port(URL url) { return url.getPort() < 0 ? url.getDefaultPort() : url.getPort(); }

    private static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        // Masking with 0xFF keeps negative bytes from sign-extending, so each byte is exactly two
        // lowercase hex digits.
        for (byte value : data) builder.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        return builder.toString();
    }

    private static byte[] read(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Throws as soon as the total would pass 3 MiB, 3,145,728 bytes, without keeping the
            // excess.
            if (output.size() + read > 3 * 1024 * 1024) throw new Exception("Image too large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Reads never touch lastModified, so age here is time of writing.
     */
    private void trimDisk() {
        File[] files = directory.listFiles();
        if (files == null) return;
        // Oldest files are removed first until the cache fits its size budget.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long size = 0;
        for (File file : files) size += file.length();
        for (File file : files) {
            // The disk budget is 48 MiB; size is reduced only when a delete succeeds.
            if (size <= 48 * 1024 * 1024) break;
            long length = file.length();
            if (file.delete()) size -= length;
        }
    }

    /**
     * Stops workers with interrupts, drops result posts not yet run and forgets waiting views,
     * which keep their placeholder.
     */
    void close() { worker.shutdownNow(); main.removeCallbacksAndMessages(null); synchronized (waiting) { waiting.clear(); } }
}
