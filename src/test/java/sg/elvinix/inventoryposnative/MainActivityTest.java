package sg.elvinix.inventoryposnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.elvinix.inventoryposnative.Pos.click;
import static sg.elvinix.inventoryposnative.Pos.field;
import static sg.elvinix.inventoryposnative.Pos.shows;
import static sg.elvinix.inventoryposnative.Pos.until;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void launchShowsSignInAndInflatesTheScanner() {
        MainActivity activity = Pos.launch();
        assertTrue(shows(activity, "Sign in to your shop"));
        assertTrue(shows(activity, "Version " + BuildConfig.VERSION_NAME));
        assertEquals(BuildConfig.SOZO_DEFAULT_SERVER, field(activity, "https://pos.example").getText().toString());
        assertFalse(shows(activity, "Continue Saved Session"));
        assertFalse(field(activity, "https://pos.example").isShown());
        click(activity, "Server settings");
        assertTrue(field(activity, "https://pos.example").isShown());
        assertTrue(shows(activity, "Hide server settings"));
        click(activity, "Show password");
        assertNull(field(activity, "Password").getTransformationMethod());
        DecoratedBarcodeView scanner = PosBarcodeView.create(activity);
        assertTrue(scanner.getBarcodeView() instanceof PosBarcodeView);
    }

    @Test public void signInOpensHomeAndRemembersTheSession() throws Exception {
        MainActivity activity = Pos.home();
        assertTrue(shows(activity, "Acme Summer Fair"));
        assertTrue(shows(activity, "POS 1"));
        MainActivity again = Pos.launch();
        assertEquals("cashier1", field(again, "Username").getText().toString());
        assertTrue(shows(again, "Continue Saved Session"));
    }

    @Test public void refusedSignInShowsTheServersReason() throws Exception {
        MainActivity activity = Pos.launch();
        Pos.signIn(activity, "cashier1", "wrong");
        assertTrue(shows(activity, "Signing in..."));
        until(() -> shows(activity, "Incorrect username or password."));
        assertTrue(shows(activity, "Sign In"));
        assertTrue(field(activity, "Password").isEnabled());
    }

    @Test public void paymentInCustodyLocksTheAccount() throws Exception {
        new PaymentJournal(Pos.launch()).write(new JSONObject().put("attempt_key", "a1"));
        MainActivity activity = Pos.launch();
        assertFalse(field(activity, "Username").isEnabled());
        assertFalse(field(activity, "https://pos.example").isEnabled());
        assertTrue(field(activity, "Password").isEnabled());
    }

    @Test public void savedSessionResumesFailsWithRetryAndLogsOut() throws Exception {
        MainActivity home = Pos.home();
        String cookie = home.prefs.getString("cookie", "");
        home.prefs.edit().putString("cookie", "pos_session=unknown").apply();
        MainActivity activity = Pos.launch();
        click(activity, "Continue Saved Session");
        assertTrue(shows(activity, "Reconnecting POS"));
        until(() -> shows(activity, "Unable to connect"));
        assertTrue(shows(activity, "Session expired. Sign in again."));
        activity.prefs.edit().putString("cookie", cookie).apply();
        click(activity, "Retry connection");
        until(() -> shows(activity, "Item lookup"));
        click(activity, "Log out");
        assertTrue(shows(activity, "Sign In"));
        assertFalse(activity.prefs.contains("cookie"));
    }

    @Test public void itemLookupSearchesFiltersAndShowsDetails() throws Exception {
        MainActivity activity = Pos.home();
        click(activity, "Item lookup");
        until(() -> shows(activity, "3 items"));
        field(activity, "Search name, SKU or barcode").setText("tea");
        assertTrue(shows(activity, "2 items"));
        Spinner filter = (Spinner) Pos.views(activity.getWindow().getDecorView()).stream()
            .filter(v -> v instanceof Spinner).findFirst().get();
        filter.setSelection(2);
        until(() -> shows(activity, "1 item"));
        filter.setSelection(0);
        until(() -> shows(activity, "2 items"));
        ListView list = (ListView) Pos.views(activity.getWindow().getDecorView()).stream()
            .filter(v -> v instanceof ListView).findFirst().get();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(shows(activity, "Item details"));
        assertTrue(shows(activity, "UPC: 012345678905"));
        assertTrue(shows(activity, "Selling price: $4.20"));
        Pos.back(activity);
        assertTrue(shows(activity, "2 items"));
        Pos.back(activity);
        assertTrue(shows(activity, "Transactions"));
    }

    @Test public void transactionsSearchAndOpenAReceipt() throws Exception {
        MainActivity activity = Pos.home();
        click(activity, "Transactions");
        until(() -> shows(activity, "2 receipts"));
        assertTrue(shows(activity, "17 Dec 2026 10:15 SGT"));
        assertTrue(shows(activity, "17 Dec 2026 11:40 SGT"));
        field(activity, "Search receipt, payment or reference").setText("voided");
        assertTrue(shows(activity, "1 receipt"));
        assertFalse(shows(activity, "R-1001"));
        ((View) Pos.find(activity, "R-1002").getParent().getParent()).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView body = (TextView) Pos.views(dialog.getWindow().getDecorView()).stream()
            .filter(v -> v instanceof TextView && String.valueOf(((TextView) v).getText()).contains("Total")).findFirst().get();
        assertEquals("Green Tea" + " ".repeat(19) + "3.50\nTotal" + " ".repeat(23) + "3.50", body.getText().toString());
        dialog.dismiss();
        Pos.back(activity);
        assertTrue(shows(activity, "Item lookup"));
    }
}
