package net.nyx.printerservice.print;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Nyx printer service's AIDL interface (not served by any registry), shaped as
 * AIDL makes it. Only the in-process binder is supported: see {@link PrinterServiceStandIn}.
 */
public interface IPrinterService extends IInterface {
    String getServiceVersion() throws RemoteException;
    int getPrinterStatus() throws RemoteException;
    int printEscposData(byte[] data) throws RemoteException;
    int configLcd(int opt) throws RemoteException;
    int showLcdBitmap(Bitmap bitmap) throws RemoteException;

    abstract class Stub extends Binder implements IPrinterService {
        static final String DESCRIPTOR = "net.nyx.printerservice.print.IPrinterService";

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IPrinterService asInterface(IBinder binder) {
            return binder == null ? null : (IPrinterService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override public IBinder asBinder() { return this; }
    }
}
