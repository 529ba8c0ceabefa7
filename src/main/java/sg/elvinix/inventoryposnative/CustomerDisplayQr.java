package sg.elvinix.inventoryposnative;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;

/** QR codes for the customer screen's frames. */
final class CustomerDisplayQr {
    private CustomerDisplayQr() {}

    /**
     * Scales the code to fill QR_SIZE x QR_SIZE, one matrix cell per pixel. A payload whose code
     * needs more than QR_SIZE modules throws, so the frame shows its fallback text.
     */
    static BitMatrix encode(String payload) throws WriterException {
        EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 4);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        int size = CustomerDisplayFrame.QR_SIZE;
        BitMatrix matrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size, hints);
        if (matrix.getWidth() > size || matrix.getHeight() > size) throw new WriterException("QR too large");
        return matrix;
    }
}
