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
     * Scales the code to fill QR_SIZE x QR_SIZE, one matrix cell per pixel (the largest code, with
     * its margin, has 185 modules). A payload too long for any code throws, so the frame shows its
     * fallback text.
     */
    static BitMatrix encode(String payload) throws WriterException {
        return encode(payload, CustomerDisplayFrame.QR_SIZE);
    }

    /** UTF-8, a 4-module margin and level M, scaled up to size x size. */
    static BitMatrix encode(String payload, int size) throws WriterException {
        EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 4);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        return new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size, hints);
    }
}
