/*
 * Shows sale content on a secondary display through an Android Presentation and keeps it there as
 * displays come and go. show stores a Content snapshot and render picks a target display, creating
 * the Presentation whose CustomerView draws it. configure, clear and the DisplayListener callbacks
 * all go through dismiss and render, so the presentation, view, enabled flag, selected id and last
 * content stay in step. status reports the state to the caller, and preview builds a detached
 * CustomerView.
 */
package sg.elvinix.inventoryposnative;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.zxing.common.BitMatrix;

final class AndroidCustomerDisplay implements DisplayManager.DisplayListener {
    private final Activity activity;
    private final DisplayManager manager;
    private Presentation presentation;
    private CustomerView view;
    private boolean enabled;
    /**
     * -1 means no display was chosen; render then uses the only presentation display, if exactly
     * one is listed.
     */
    private int selected = -1;
    private Content content;
    /**
     * Holds the last firmware failure text; render clears it on the next successful update, and
     * status reports it before anything else.
     */
    private String error = "";

    AndroidCustomerDisplay(Activity activity) {
        this.activity = activity;
        manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        manager.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
    }

    Display[] displays() {
        return manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
    }

    String status() {
        if (!error.isEmpty()) return error;
        if (presentation != null && presentation.isShowing()) {
            return "Customer screen connected: " + presentation.getDisplay().getName();
        }
        return displays().length == 0
                ? "No Android presentation screen detected. Supplier display SDK may be required."
                : "Android customer screen available";
    }

    /**
     * Dismissing first makes a new display id or a disable take effect at once; content kept from
     * an earlier show is drawn again on the new target.
     */
    void configure(boolean value, int displayId) {
        enabled = value;
        selected = displayId;
        dismiss();
        if (enabled && content != null) render();
    }

    /**
     * While disabled the content is not stored, so enabling later shows nothing until the next
     * show call.
     */
    void show(String title, String total, String status, String qr, Bitmap logo, boolean idle) {
        if (!enabled) return;
        content = new Content(title, total, status, qr, logo, idle);
        render();
    }

    private void render() {
        if (!enabled || content == null || activity.isFinishing()) return;
        Display target = null;
        Display[] displays = displays();
        // The default display is always skipped. If several entries match, the last one in the
        // list wins.
        for (Display display : displays) {
            if (display.getDisplayId() == Display.DEFAULT_DISPLAY) continue;
            if (display.getDisplayId() == selected || (selected == -1 && displays.length == 1)) {
                target = display;
            }
        }
        if (target == null) {
            dismiss();
            return;
        }
        // A presentation is bound to one display, so moving to another target needs a fresh one.
        if (presentation != null && presentation.getDisplay().getDisplayId() != target.getDisplayId()) {
            dismiss();
        }
        try {
            if (presentation == null) {
                // Presentation.show runs onCreate, which assigns view before view.update below is
                // reached.
                presentation = new Presentation(activity, target) {
                    @Override protected void onCreate(Bundle saved) {
                        super.onCreate(saved);
                        // Not focusable, so the customer window does not take input focus from the
                        // activity.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        view = new CustomerView(getContext());
                        setContentView(view);
                        getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                };
                presentation.show();
            }
            error = "";
            view.update(content);
        } catch (WindowManager.InvalidDisplayException | SecurityException failure) {
            // Firmware can reject Presentation windows; record the error and drop the presentation.
            error = "Firmware blocked customer-screen output. Check supplier display support.";
            dismiss();
        }
    }

    /**
     * Dropping content means later display events render nothing until show is called again.
     */
    void clear() {
        content = null;
        dismiss();
    }

    private void dismiss() {
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
        }
        view = null;
    }

    void close() {
        clear();
        manager.unregisterDisplayListener(this);
    }

    /**
     * Builds a standalone view with the same drawing, without any display or presentation state.
     */
    static View preview(Context context, String title, String total, String status, String qr,
                        Bitmap logo, boolean idle) {
        CustomerView view = new CustomerView(context);
        view.update(new Content(title, total, status, qr, logo, idle));
        return view;
    }

    /**
     * A newly attached display may be the selected one, so render retries; if no target is found
     * it only dismisses.
     */
    @Override public void onDisplayAdded(int id) { render(); }
    @Override public void onDisplayRemoved(int id) {
        if (presentation != null && presentation.getDisplay().getDisplayId() == id) dismiss();
    }
    /**
     * Dismissing before rendering rebuilds the presentation against the display's new properties.
     */
    @Override public void onDisplayChanged(int id) { dismiss(); render(); }

    private static final class Content {
        /**
         * event holds the title passed to show.
         */
        final String event, total, status, qr;
        final Bitmap logo;
        final boolean idle;

        Content(String event, String total, String status, String qr, Bitmap logo, boolean idle) {
            this.event = event;
            this.total = total;
            this.status = status;
            this.qr = qr;
            this.logo = logo;
            this.idle = idle;
        }
    }

    private static final class CustomerView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Content content;
        private BitMatrix qr;
        private String qrPayload = "";

        CustomerView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
        }

        /**
         * qr must be non-null. The matrix is rebuilt only when the payload text changes. An empty
         * payload, one over 4096 characters, or an encoding failure leaves it null, and onDraw
         * then shows text instead.
         */
        void update(Content value) {
            content = value;
            if (!qrPayload.equals(value.qr)) {
                qrPayload = value.qr;
                qr = null;
                if (!value.qr.isEmpty() && value.qr.length() <= 4096) {
                    try {
                        qr = CustomerDisplayQr.encode(value.qr, 0);
                    } catch (Exception ignored) { }
                }
            }
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (content == null) return;
            float width = getWidth(), height = getHeight();
            // Padding is 4% of the shorter side. Example: 1920×1080 gives pad 43.2.
            float pad = Math.min(width, height) * 0.04f;
            if (content.idle) {
                if (content.logo != null) logo(canvas, new RectF(pad, pad, width - pad, height - pad));
                else text(canvas, content.event, width / 2f, height / 2f, width - pad * 2, 32, true);
                return;
            }
            // Landscape puts the text panel on the left at 45% width and the QR panel on the
            // right; portrait puts the text in the top 43%. Example: 1920×1080 leaves a QR panel
            // of about 969.6×993.6.
            boolean landscape = width > height;
            float panelWidth = landscape ? width * 0.45f : width;
            float panelHeight = landscape ? height : height * 0.43f;
            logo(canvas, new RectF(pad, pad, panelWidth - pad, panelHeight * 0.35f));
            text(canvas, content.event, panelWidth / 2f, panelHeight * 0.48f, panelWidth - pad * 2, 22, true);
            text(canvas, content.total, panelWidth / 2f, panelHeight * 0.69f, panelWidth - pad * 2, 40, true);
            text(canvas, content.status, panelWidth / 2f, panelHeight * 0.86f, panelWidth - pad * 2, 20, false);
            RectF panel = landscape
                    ? new RectF(panelWidth + pad, pad, width - pad, height - pad)
                    : new RectF(pad, panelHeight + pad, width - pad, height - pad);
            if (content.qr.isEmpty()) {
                text(canvas, "Paid".equals(content.status) ? "Thank you!" : "Welcome",
                        panel.centerX(), panel.centerY(), panel.width(), 30, true);
            } else if (qr != null) {
                // Whole-pixel module size from the shorter panel side. Example: a 29-module matrix
                // in the panel above gives scale 33; below 2 the code would be unreadable, so
                // fallback text is drawn.
                int scale = (int) (Math.min(panel.width(), panel.height()) / qr.getWidth());
                if (scale < 2) { fallback(canvas, panel); return; }
                float left = panel.centerX() - qr.getWidth() * scale / 2f;
                float top = panel.centerY() - qr.getHeight() * scale / 2f;
                // Rounding to whole pixels keeps module edges aligned with the pixel grid.
                left = Math.round(left);
                top = Math.round(top);
                paint.setColor(Color.BLACK);
                // Anti-aliasing is turned off so modules have hard edges, and turned back on
                // afterwards because the same Paint draws the text.
                paint.setAntiAlias(false);
                for (int y = 0; y < qr.getHeight(); y++) {
                    for (int x = 0; x < qr.getWidth(); x++) {
                        if (qr.get(x, y)) {
                            canvas.drawRect(left + x * scale, top + y * scale,
                                    left + (x + 1) * scale, top + (y + 1) * scale, paint);
                        }
                    }
                }
                paint.setAntiAlias(true);
            } else {
                fallback(canvas, panel);
            }
        }

        private void fallback(Canvas canvas, RectF panel) {
            text(canvas, "Scan on the cashier screen", panel.centerX(), panel.centerY(), panel.width(), 20, false);
        }

        private void logo(Canvas canvas, RectF box) {
            if (content.logo == null || content.logo.isRecycled()) {
                // Text stands in when there is no logo or the bitmap has been recycled, since a
                // recycled bitmap cannot be drawn.
                text(canvas, "ACME", box.centerX(), box.centerY(), box.width(), 32, true);
                return;
            }
            // Uniform scale fits the logo inside the box without distortion, then the result is
            // centred.
            float scale = Math.min(box.width() / content.logo.getWidth(), box.height() / content.logo.getHeight());
            float width = content.logo.getWidth() * scale, height = content.logo.getHeight() * scale;
            paint.setFilterBitmap(true);
            canvas.drawBitmap(content.logo, null,
                    new RectF(box.centerX() - width / 2f, box.centerY() - height / 2f,
                            box.centerX() + width / 2f, box.centerY() + height / 2f), paint);
        }

        private void text(Canvas canvas, String value, float x, float y, float maxWidth,
                          int sp, boolean bold) {
            paint.setColor(bold ? 0xFF005BD3 : 0xFF334155);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL));
            paint.setTextAlign(Paint.Align.CENTER);
            // Size is given in sp and turned into pixels with scaledDensity, so the user's font
            // scale is applied.
            paint.setTextSize(sp * getResources().getDisplayMetrics().scaledDensity);
            // Long values are cut to 117 characters plus "...", 120 in all.
            String display = value.length() > 120 ? value.substring(0, 117) + "..." : value;
            // The text first shrinks one pixel at a time, stopping at 12 px.
            while (paint.measureText(display) > maxWidth && paint.getTextSize() > 12) {
                paint.setTextSize(paint.getTextSize() - 1);
            }
            // If it still overflows, each pass drops four characters and adds three dots, a net
            // loss of one. Example: "Hello world" (11) becomes "Hello w..." (10). It stops at
            // three characters.
            while (paint.measureText(display) > maxWidth && display.length() > 3) {
                display = display.substring(0, display.length() - 4) + "...";
            }
            // ascent is negative, so this shift puts the vertical middle of the glyphs on y rather
            // than the baseline.
            canvas.drawText(display, x, y - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }
}
