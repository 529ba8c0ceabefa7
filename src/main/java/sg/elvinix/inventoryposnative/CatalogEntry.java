/*
 * Holds one catalog item with its identifier fields normalized and decides whether it matches a
 * search text under a stock or price filter.
 */
package sg.elvinix.inventoryposnative;

import java.util.Locale;

final class CatalogEntry {
    final String name;
    final String sku;
    final String barcode;
    final String janEan;
    final String upc;
    final double price;
    final int stock;

    CatalogEntry(String name, String sku, String barcode, String janEan, String upc,
                 double price, int stock) {
        this.name = clean(name);
        this.sku = clean(sku);
        this.barcode = clean(barcode);
        this.janEan = clean(janEan);
        this.upc = clean(upc);
        this.price = price;
        this.stock = stock;
    }

    private static String clean(String value) {
        // Null, or the literal text "null" in any case, becomes ""; other values are trimmed, so
        // every field is non-null.
        return value == null || "null".equalsIgnoreCase(value.trim()) ? "" : value.trim();
    }

    boolean matches(String query, int filter) {
        // Filter 1 keeps in-stock items, 2 keeps items with no stock, 3 keeps items priced at zero
        // or less; any other value filters nothing.
        if (filter == 1 && stock <= 0) return false;
        if (filter == 2 && stock > 0) return false;
        if (filter == 3 && price > 0) return false;
        String needle = query.trim().toLowerCase(Locale.ROOT);
        // Case-insensitive substring search over the five text fields. query must be non-null, and
        // a blank query matches every item that passes the filter.
        for (String value : new String[]{name, sku, barcode, janEan, upc}) {
            if (value.toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
        return false;
    }
}
