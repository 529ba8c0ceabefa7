/*
 * Packs a 1-bit-per-pixel image into raster print commands cut into bands, ready for the printer
 * transport. It checks that the dimensions fit the command's two-byte fields and match the buffer
 * length.
 */
package sg.elvinix.inventoryposnative;

import java.io.ByteArrayOutputStream;

final class ReceiptRaster {
    private ReceiptRaster() {}

    static byte[] encode(byte[] pixels, int bytesPerRow, int height) {
        if (bytesPerRow <= 0 || bytesPerRow > 0xFFFF || height <= 0 ||
            height > 0xFFFF || (long) bytesPerRow * height != pixels.length) {
            throw new IllegalArgumentException("Invalid raster dimensions");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Emitted as GS v 0 raster bands of at most 16 rows each.
        for (int y = 0; y < height; y += 16) {
            // Height 40 gives bands of 16, 16 and 8 rows.
            int rows = Math.min(16, height - y);
            byte[] header = {
                0x1D, 0x76, 0x30, 0, (byte) bytesPerRow, (byte) (bytesPerRow >> 8),
                (byte) rows, 0
            };
            output.write(header, 0, header.length);
            output.write(pixels, y * bytesPerRow, rows * bytesPerRow);
        }
        return output.toByteArray();
    }
}
