package sg.elvinix.inventoryposnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.elvinix.inventoryposnative.Pos.click;
import static sg.elvinix.inventoryposnative.Pos.shows;
import static sg.elvinix.inventoryposnative.Pos.until;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.imin.printerlib.IminPrintUtils;
import com.sunmi.peripheral.printer.InnerPrinterManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.nyx.printerservice.print.PrinterServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import posserver.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceSettingsTest {
    /** Opens Device settings from the sign-in page and chooses the printer. */
    private static MainActivity settings(String printer) {
        MainActivity activity = Pos.launch();
        click(activity, "Device settings");
        if (printer != null) click(activity, printer);
        return activity;
    }

    private static void testPrint(MainActivity activity) throws InterruptedException {
        click(activity, "Test print");
        until(() -> shows(activity, "Test print sent."));
    }

    private static String text(byte[] bytes) { return new String(bytes, StandardCharsets.US_ASCII); }

    @Test public void sunmiPrinterStatusAndTestPrint() throws Exception {
        ShadowBuild.setManufacturer("SUNMI");
        MainActivity activity = settings("SUNMI built-in");
        assertTrue(shows(activity, "SUNMI built-in printer connected (58mm)"));
        testPrint(activity);
        assertTrue(text(InnerPrinterManager.getInstance().printed.toByteArray()).contains("Acme POS test print"));
        Pos.back(activity);
        assertTrue(shows(activity, "Sign In"));
        assertEquals("sunmi", activity.prefs.getString("printer", ""));
    }

    @Test public void falconPrinterStatusAndTestPrint() throws Exception {
        ShadowBuild.setManufacturer("iMin");
        ShadowBuild.setModel("Falcon 1");
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            MainActivity activity = settings("Falcon 1 built-in");
            assertTrue(shows(activity, "Falcon 1 built-in USB printer"));
            testPrint(activity);
            assertTrue(text(IminPrintUtils.getInstance(activity).printed.toByteArray()).contains("Printer check"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test public void nyxPrinterAndCustomerScreen() throws Exception {
        ShadowBuild.setModel("F1-T1R");
        PackageInfo service = new PackageInfo();
        service.packageName = "net.nyx.printerservice";
        PrinterServiceStandIn nyx = new PrinterServiceStandIn();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent("net.nyx.printerservice.IPrinterService").setPackage("net.nyx.printerservice"),
            new ComponentName("net.nyx.printerservice", "PrinterService"), nyx);
        MainActivity activity = Pos.launch();
        until(() -> activity.nyx.status().equals("FYJ F1-T1R / Nyx 1.7.1 connected"));
        click(activity, "Device settings");
        click(activity, "Nyx built-in");
        assertTrue(shows(activity, "FYJ F1-T1R / Nyx 1.7.1 connected"));
        testPrint(activity);
        assertTrue(text(nyx.printed.toByteArray()).contains("Acme POS test print"));

        click(activity, "Customer screen");
        assertTrue(shows(activity, "No Android presentation screen detected. Supplier display SDK may be required."));
        until(() -> !nyx.frames.isEmpty());
        assertEquals(CustomerDisplayFrame.WIDTH, nyx.frames.get(0).getWidth());
        assertEquals(CustomerDisplayFrame.HEIGHT, nyx.frames.get(0).getHeight());
    }

    @Test public void networkPrinterTestPrint() throws Exception {
        NetworkPrinter printer = NetworkPrinter.start(0);
        MainActivity activity = settings("Network printer");
        Pos.field(activity, "Printer host").setText("localhost");
        Pos.field(activity, "Port").setText(String.valueOf(printer.port()));
        testPrint(activity);
        assertTrue(shows(activity, "Network printer localhost:" + printer.port()));
        until(() -> text(printer.received()).contains("Acme POS test print"));
    }

    @Test public void appUpdateChecksDownloadsVerifiesAndInstalls() throws Exception {
        String server = Pos.server();
        MainActivity activity = Pos.launch();
        activity.prefs.edit().putString("server", server).apply();
        click(activity, "Device settings");
        click(activity, "Check for update");
        until(() -> shows(activity, "Cannot verify app signing certificate."));

        // The run gives the installed app the stand-in's signing certificate, and plays the
        // device's package parser, which Robolectric can't run on a signed APK.
        Signature signer = new Signature(Files.readAllBytes(Paths.get("target/pos-server/app-signer.crt")));
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {signer});
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing;
        PackageInfo update = new PackageInfo();
        update.packageName = activity.getPackageName();
        update.setLongVersionCode(173);
        update.versionName = "1.19.30-native";
        update.signingInfo = signing;
        for (String file : new String[] {"download.part", "verified.apk"}) {
            shadowOf(activity.getPackageManager()).setPackageArchiveInfo(
                activity.getCacheDir() + "/app-updates/" + file, update);
        }
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        click(activity, "Check for update");
        until(() -> shows(activity, "Installing version 1.19.30-native"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("sg.elvinix.inventoryposnative.updates", install.getData().getAuthority());
    }
}
