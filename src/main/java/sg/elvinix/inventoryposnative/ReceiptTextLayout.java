/*
 * Formats text for a fixed-width receipt: cleaning and hard-wrapping lines, laying out a label
 * with a right-aligned amount, and showing timestamps in Singapore time.
 */
package sg.elvinix.inventoryposnative;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class ReceiptTextLayout {
    private ReceiptTextLayout() {}

    /**
     * Wrapping assumes columns is at least 1.
     */
    static String normalize(String value, int columns) {
        String text = value == null ? "" : value;
        text = text.replace("\r\n", "\n").replace('\r', '\n').replace('\t', ' ');
        // Removes control characters except newline after tabs and carriage returns have been
        // converted.
        text = text.replaceAll("[\\p{Cc}&&[^\\n]]", "");
        StringBuilder wrapped = new StringBuilder();
        // The -1 limit keeps trailing empty lines; cuts fall at exact column counts, so abcdefg at
        // 3 columns becomes abc, def, g.
        for (String line : text.split("\n", -1)) {
            if (wrapped.length() > 0) wrapped.append('\n');
            while (line.length() > columns) {
                wrapped.append(line, 0, columns).append('\n');
                line = line.substring(columns);
            }
            wrapped.append(line);
        }
        return wrapped.toString();
    }

    static String row(String left, String right, int columns) {
        String name = left == null ? "" : left.replaceAll("\\s+", " ").trim();
        String amount = right == null ? "" : right.replaceAll("\\s+", " ").trim();
        if (amount.isEmpty()) return normalize(name, columns);
        // With 32 columns, Coffee and 4.50 need 6+4+1=11, so they share one line padded with 22
        // spaces; a pair longer than the width puts the amount right-aligned on its own line.
        if (name.length() + amount.length() + 1 > columns) {
            return normalize(name, columns) + "\n" +
                " ".repeat(Math.max(0, columns - amount.length())) + normalize(amount, columns);
        }
        return name + " ".repeat(columns - name.length() - amount.length()) + amount;
    }

    static String localDate(String raw) {
        try {
            String value = raw.trim().replace(' ', 'T');
            // Timestamps without an offset are treated as UTC.
            if (!value.matches(".*(Z|[+-]\\d{2}:?\\d{2})$")) value += "Z";
            // A value at 16:30 with a +00:00 offset is shown as 00:30 on the next day, eight hours
            // ahead.
            return OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.of("Asia/Singapore"))
                .format(DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm", Locale.ENGLISH)) + " SGT";
        } catch (Exception e) { return raw == null ? "" : raw; }
    }
}
