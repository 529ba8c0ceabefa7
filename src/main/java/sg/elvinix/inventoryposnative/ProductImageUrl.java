/*
 * Reduces a product image reference to a usable string, or to the empty string, which callers
 * treat as no image. Inline base64 images in four formats and relative paths pass through
 * unchanged. Absolute http or https links pass through unless their host is Drive, whose file
 * links are reduced to an id and rewritten. Anything malformed, carrying user info or a backslash,
 * or starting with two slashes yields empty.
 */
package sg.elvinix.inventoryposnative;

import java.net.URI;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ProductImageUrl {
    /**
     * Captures the id from paths such as /file/d/ID/view; the id must be followed by a slash or
     * end the path.
     */
    private static final Pattern DRIVE_PATH = Pattern.compile("^/file/d/([A-Za-z0-9_-]+)(?:/|$)");

    static String normalize(String source) {
        if (source == null) return "";
        source = source.trim();
        if (source.isEmpty() || source.contains("\\") || source.startsWith("//")) return "";
        if (source.matches("(?i)data:image/(png|jpeg|webp|gif);base64,[a-z0-9+/=]+")) return source;
        try {
            URI uri = new URI(source);
            if (uri.getRawUserInfo() != null) return "";
            // A relative reference such as images/a.png is kept for later resolution against the
            // page origin; one with an empty path, such as ?x, is dropped.
            if (!uri.isAbsolute()) return uri.getRawPath().isEmpty() ? "" : source;
            if (!"https".equalsIgnoreCase(uri.getScheme()) &&
                !"http".equalsIgnoreCase(uri.getScheme())) return "";
            if (uri.getHost() == null) return "";
            if (!"drive.google.com".equalsIgnoreCase(uri.getHost())) return source;
            // A Drive link must use https on the default port or 443.
            if (!"https".equalsIgnoreCase(uri.getScheme()) ||
                uri.getPort() != -1 && uri.getPort() != 443) return "";
            String id = null;
            Matcher matcher = DRIVE_PATH.matcher(uri.getPath());
            if (matcher.find()) id = matcher.group(1);
            // Falls back to an id query parameter, decoding both name and value before comparing.
            if (id == null && uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    String[] parts = pair.split("=", 2);
                    if (parts.length == 2 && "id".equals(URLDecoder.decode(parts[0], "UTF-8"))) {
                        id = URLDecoder.decode(parts[1], "UTF-8");
                        break;
                    }
                }
            }
            // Drive share links are rewritten to the thumbnail endpoint so they render as images.
            return id != null && id.matches("[A-Za-z0-9_-]{10,200}")
                ? "https://drive.google.com/thumbnail?id=" + id + "&sz=w800" : "";
        } catch (Exception e) {
            // Parse and decoding failures both count as no image.
            return "";
        }
    }
}
