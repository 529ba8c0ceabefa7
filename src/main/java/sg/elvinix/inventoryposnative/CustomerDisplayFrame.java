/*
 * Draws fixed-size frames for a small customer-facing screen: an idle frame with a logo or event
 * name, and a sale frame with event name, total, status and either a QR code, a large logo or a
 * closing message. render draws the 240x320 portrait layout and landscape the 320x240 one, and
 * falconTransport turns a landscape frame into portrait pixels. Text helpers shrink the font, then
 * trim characters until a line fits. QR encoding errors escape qr so callers draw fallback text.
 */
package sg.elvinix.inventoryposnative;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.google.zxing.common.BitMatrix;

final class CustomerDisplayFrame {
    /**
     * Portrait size in pixels; landscape bitmaps swap them. QR_SIZE is the side of the square QR
     * bitmap.
     */
    static final int WIDTH = 240, HEIGHT = 320, QR_SIZE = 208;
    static Bitmap idle(String eventName, Bitmap logo, boolean portraitTransport) {
        int contentWidth = portraitTransport ? WIDTH : HEIGHT;
        int contentHeight = portraitTransport ? HEIGHT : WIDTH;
        Bitmap bitmap = Bitmap.createBitmap(contentWidth, contentHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap); c.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        if (logo != null) {
            // Fits the logo inside an 8 px margin, centered, keeping aspect ratio and scaling up
            // if needed: a 100x50 logo on 320x240 scales by 3.04 to 304x152 at left 8, top 44.
            float scale = Math.min((contentWidth - 16f) / logo.getWidth(), (contentHeight - 16f) / logo.getHeight());
            int width = Math.max(1, Math.round(logo.getWidth() * scale));
            int height = Math.max(1, Math.round(logo.getHeight() * scale));
            c.drawBitmap(logo, null, new Rect((contentWidth - width) / 2, (contentHeight - height) / 2,
                    (contentWidth + width) / 2, (contentHeight + height) / 2), paint);
        } else {
            paint.setTextAlign(Paint.Align.CENTER); paint.setColor(0xff1767b3);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(24); String text = eventName.isEmpty() ? "SOZO" : eventName;
            while (paint.measureText(text) > contentWidth - 24 && paint.getTextSize() > 12)
                paint.setTextSize(paint.getTextSize() - 1);
            // Runs only once the font reaches its 12 px floor; each pass drops four characters and
            // appends "...", so after the first pass one visible character goes per pass.
            while (paint.measureText(text) > contentWidth - 24 && text.length() > 3)
                text = text.substring(0, text.length() - 4) + "...";
            // ascent is negative, so subtracting half of ascent plus descent puts the text's
            // visual center on the canvas center.
            c.drawText(text, contentWidth / 2f, contentHeight / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
        }
        return bitmap;
    }

    static Bitmap landscape(String eventName, String total, String status, String qrPayload, Bitmap logo) {
        Bitmap bitmap = Bitmap.createBitmap(HEIGHT, WIDTH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap); c.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        if (logo != null) {
            // The logo fits a 94x42 box at the top of the 108 px left column, centered on x 54
            // like landscapeText.
            float scale = Math.min(94f / logo.getWidth(), 42f / logo.getHeight());
            int width = Math.max(1, Math.round(logo.getWidth() * scale));
            int height = Math.max(1, Math.round(logo.getHeight() * scale));
            paint.setFilterBitmap(true);
            c.drawBitmap(logo, null, new Rect((108 - width) / 2, 8, (108 + width) / 2, 8 + height), paint);
        } else { paint.setTextSize(20); paint.setColor(0xff1767b3); c.drawText("SOZO", 54, 36, paint); }
        landscapeText(c, paint, eventName, 76, 14); landscapeText(c, paint, total, 112, 21);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        landscapeText(c, paint, status, 146, 12);
        if (!qrPayload.isEmpty()) {
            // The 208 px QR at x 110, y 16 reaches 318 by 224; filtering is off so modules are not
            // smoothed, and the bitmap is recycled once drawn.
            try { Bitmap qr = qr(qrPayload); paint.setFilterBitmap(false); c.drawBitmap(qr, 110, 16, paint); qr.recycle(); }
            catch (Exception ex) { paint.setTextSize(14); c.drawText("Scan on cashier", 212, 116, paint); c.drawText("screen", 212, 138, paint); }
        } else if (!status.equals("Paid") && logo != null) {
            welcomeLogo(c, paint, logo, new Rect(118, 16, 310, 224));
        } else { paint.setTextSize(23); c.drawText(status.equals("Paid")?"Thank you!":"Welcome", 212, 126, paint); }
        return bitmap;
    }
    private static void landscapeText(Canvas c, Paint p, String s, int baseline, int size) {
        // Caps the text at 80 characters, shrinks the font down to 10, then trims until it fits
        // the 96 px column.
        p.setColor(Color.BLACK); p.setTextSize(size); String text = s.length() > 80 ? s.substring(0, 77) + "..." : s;
        while (p.measureText(text) > 96 && p.getTextSize() > 10) p.setTextSize(p.getTextSize() - 1);
        while (p.measureText(text) > 96 && text.length() > 3) text = text.substring(0, text.length() - 4) + "...";
        c.drawText(text, 54, baseline, p);
    }
    // Rotates a 320x240 landscape frame into the 240x320 portrait buffer; portrait frames pass through.
    static Bitmap falconTransport(Bitmap frame, boolean clockwise) {
        if (frame.getWidth() == WIDTH && frame.getHeight() == HEIGHT) return frame;
        if (frame.getWidth() != HEIGHT || frame.getHeight() != WIDTH)
            throw new IllegalArgumentException("Invalid Falcon frame dimensions");
        int[] source = new int[WIDTH * HEIGHT], target = new int[source.length];
        frame.getPixels(source, 0, HEIGHT, 0, 0, HEIGHT, WIDTH);
        // Source pixel (x, y) lands at (239 - y, x) clockwise and at (y, 319 - x) otherwise, so
        // the top-left pixel ends top-right clockwise and bottom-left counterclockwise.
        for (int y = 0; y < WIDTH; y++)
            for (int x = 0; x < HEIGHT; x++) {
                int outX = clockwise ? WIDTH - 1 - y : y;
                int outY = clockwise ? x : HEIGHT - 1 - x;
                target[outY * WIDTH + outX] = source[y * HEIGHT + x];
            }
        Bitmap portrait = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        portrait.setPixels(target, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        return portrait;
    }

    static Bitmap render(String eventName, String total, String status, String qrPayload, Bitmap logo) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap); c.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        if (logo != null) {
            float scale = Math.min(200f / logo.getWidth(), 38f / logo.getHeight());
            int width = Math.max(1, Math.round(logo.getWidth() * scale));
            int height = Math.max(1, Math.round(logo.getHeight() * scale));
            paint.setFilterBitmap(true);
            c.drawBitmap(logo, null, new Rect((WIDTH - width) / 2, 4, (WIDTH + width) / 2, 4 + height), paint);
        } else {
            paint.setTextSize(24); paint.setColor(0xff1767b3); c.drawText("SOZO", WIDTH / 2f, 31, paint);
        }
        fitted(c, paint, eventName, 56, 15); fitted(c, paint, total, 84, 27);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        fitted(c, paint, status, 103, 12);
        if (!qrPayload.isEmpty()) {
            try {
                Bitmap qr = qr(qrPayload); paint.setFilterBitmap(false);
                // Centered at x 16; from y 110 the 208 px code ends at 318, inside the 320 px
                // height.
                c.drawBitmap(qr, (WIDTH - QR_SIZE) / 2f, 110, paint);
            } catch (Exception ex) {
                fitted(c, paint, "QR too large for this screen", 182, 14);
                fitted(c, paint, "Scan on the cashier screen", 205, 14);
            }
        } else if (!status.equals("Paid") && logo != null) {
            welcomeLogo(c, paint, logo, new Rect(16, 118, 224, 304));
        } else {
            fitted(c, paint, status.equals("Paid") ? "Thank you!" : "Welcome", 210, 23);
        }
        return bitmap;
    }
    private static void welcomeLogo(Canvas c, Paint p, Bitmap logo, Rect area) {
        // Scales by the tighter ratio so the logo fits without distortion, then centers it;
        // Math.max keeps each side at least 1 px.
        float scale = Math.min(area.width() / (float) logo.getWidth(), area.height() / (float) logo.getHeight());
        int width = Math.max(1, Math.round(logo.getWidth() * scale));
        int height = Math.max(1, Math.round(logo.getHeight() * scale));
        int left = area.left + (area.width() - width) / 2;
        int top = area.top + (area.height() - height) / 2;
        p.setFilterBitmap(true); c.drawBitmap(logo, null, new Rect(left, top, left + width, top + height), p);
    }

    static Bitmap qr(String payload) throws Exception {
        // Any exception here propagates to render and landscape, which catch it and draw fallback
        // text.
        BitMatrix matrix = CustomerDisplayQr.encode(payload);
        Bitmap qr = Bitmap.createBitmap(QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
        int[] p = new int[QR_SIZE*QR_SIZE]; int index=0;
        // Reads exactly QR_SIZE by QR_SIZE cells, one per pixel, so the matrix must cover that
        // size; set cells become black.
        for (int y=0;y<QR_SIZE;y++) for (int x=0;x<QR_SIZE;x++) p[index++]=matrix.get(x, y)?Color.BLACK:Color.WHITE;
        qr.setPixels(p,0,QR_SIZE,0,0,QR_SIZE,QR_SIZE); return qr;
    }
    private static void fitted(Canvas c, Paint p, String s, int baseline, int size) {
        // Same fitting as landscapeText, but capped at 120 characters and fit to 224 px, centered
        // at x 120.
        p.setColor(Color.BLACK); p.setTextSize(size); String text = s.length() > 120 ? s.substring(0, 117)+"..." : s;
        while (p.measureText(text) > WIDTH - 16 && p.getTextSize() > 10) p.setTextSize(p.getTextSize()-1);
        while (p.measureText(text) > WIDTH - 16 && text.length() > 3) text = text.substring(0, text.length()-4)+"...";
        c.drawText(text, WIDTH / 2f, baseline, p);
    }
}
