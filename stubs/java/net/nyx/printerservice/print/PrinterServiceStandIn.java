package net.nyx.printerservice.print;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Nyx printer service (not served by any registry): the binder that a run
 * registers for the service's bind intent. It reports version 1.7.1, keeps the ESC/POS bytes it
 * prints and a copy of each LCD frame it shows.
 */
public final class PrinterServiceStandIn extends IPrinterService.Stub {
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    public final List<Bitmap> frames = new ArrayList<>();
    private boolean lcdOn;

    @Override public String getServiceVersion() { return "1.7.1"; }
    @Override public int getPrinterStatus() { return 0; }

    @Override public synchronized int printEscposData(byte[] data) {
        printed.write(data, 0, data.length);
        return 0;
    }

    /** 0 initialises, 1 wakes, 2 sleeps and 3 clears the LCD. */
    @Override public synchronized int configLcd(int opt) {
        if (opt < 0 || opt > 3) return -1;
        lcdOn = opt == 0 || opt == 1 || (lcdOn && opt == 3);
        return 0;
    }

    @Override public synchronized int showLcdBitmap(Bitmap bitmap) {
        if (!lcdOn) return -2;
        frames.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
        return 0;
    }
}
