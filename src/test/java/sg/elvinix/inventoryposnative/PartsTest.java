/*
 * Drives each user-interface and storage part of the app through the real classes under
 * Robolectric with native graphics, using an activity from Pos.launch as the context. Each test
 * builds its own part and drives it by clicks, measure passes, synthetic touches or direct calls,
 * then checks visible state, accessibility text, stored JSON or bitmap pixels. The upgrade test
 * deletes payment-journal.db and writes a version-one table by hand before the journal opens it.
 * The image test loads from the local server at Pos.server and waits with Pos.until until the
 * image loads have finished on the main looper.
 */
package sg.elvinix.inventoryposnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's parts, each on the real classes with an activity as their context. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a newly set-up activity.
     */
    private final MainActivity activity = Pos.launch();

    @Test public void pageHeaderShowsOrHoldsBack() {
        AtomicInteger backs = new AtomicInteger();
        // Clicking back must run the callback once; the subtitle must appear as a TextView
        // somewhere in the header's tree.
        PosPageHeader header = new PosPageHeader(activity, "Item lookup", "POS 1", backs::incrementAndGet);
        header.back.performClick();
        assertEquals(1, backs.get());
        assertEquals(View.VISIBLE, header.back.getVisibility());
        assertTrue(Pos.views(header).stream().anyMatch(v -> v instanceof TextView && "POS 1".contentEquals(((TextView) v).getText())));
        PosPageHeader home = new PosPageHeader(activity, "Home", "", null);
        assertEquals(View.INVISIBLE, home.back.getVisibility());
        assertFalse(home.back.isEnabled());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, home.back.getImportantForAccessibility());
        assertEquals(1, Pos.views(home).stream().filter(v -> v instanceof TextView && !(v instanceof android.widget.ImageButton)).count());
    }

    @Test public void paymentGridFitsColumnsToWidth() {
        // The cases expect at most 3 columns, one per 100 px of width and never fewer than one.
        // With 7 children: 350 px gives 3 columns and ceil(7/3)=3 rows, 250 px gives 2 and 4, 50
        // px gives 1 and 7, and 2000 px stays capped at 3.
        CompactPaymentGrid grid = new CompactPaymentGrid(activity, 3, 100);
        for (int i = 0; i < 7; i++) grid.addView(new TextView(activity));
        int[][] cases = {{350, 3, 3}, {250, 2, 4}, {50, 1, 7}, {2000, 3, 3}};
        for (int[] c : cases) {
            // The height spec is UNSPECIFIED, so only the exact width decides the column count.
            grid.measure(View.MeasureSpec.makeMeasureSpec(c[0], View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            assertEquals(c[1], grid.getColumnCount());
            assertEquals(c[2], grid.getRowCount());
        }
    }

    /**
     * Every event shares down time 0 and has one pointer; recycle returns the event to the pool
     * once it has been dispatched.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test public void swipeRemovesPastTheThresholdOnly() {
        AtomicInteger removed = new AtomicInteger();
        SwipeToRemoveRow row = new SwipeToRemoveRow(activity, new View(activity), () -> true, removed::incrementAndGet);
        row.layout(0, 0, 400, 60);
        // 400 px wide: the threshold is 120 px.
        float[][] gestures = {{300, 10, 100, 12}, {300, 10, 200, 12}, {300, 10, 300, 70}};
        // The counts are cumulative: gesture 0 moves 200 px left, past 120, and removes the row.
        // Gesture 1 moves only 100 px and must not remove it.
        int[] expected = {1, 1, 1};
        for (int i = 0; i < gestures.length; i++) {
            float[] g = gestures[i];
            touch(row, MotionEvent.ACTION_DOWN, g[0], g[1]);
            touch(row, MotionEvent.ACTION_MOVE, g[2], g[3]);
            // Gesture 2 travels 250 px left in total but ends at y=70, below the 60 px row, and
            // the expected count stays 1, so this path must not remove the row.
            if (i == 2) touch(row, MotionEvent.ACTION_MOVE, 50, 70);
            touch(row, MotionEvent.ACTION_UP, i == 2 ? 50 : g[2], g[3]);
            assertEquals("gesture " + i, expected[i], removed.get());
        }
    }

    @Test public void connectionIndicatorShowsThreeStates() {
        PaymentConnectionIndicator indicator = new PaymentConnectionIndicator(activity);
        // Before any show call the indicator is in the checking state; the description joins the
        // state label and the message with a full stop.
        assertEquals("CHECKING CONNECTION. Checking connection...", indicator.getContentDescription());
        indicator.show(PaymentConnectionIndicator.READY, "Terminal 1");
        assertEquals("CONNECTED & WORKING. Terminal 1", indicator.getContentDescription());
        indicator.show(PaymentConnectionIndicator.ERROR, "Offline");
        assertEquals("NOT READY / CONNECTION ERROR. Offline", indicator.getContentDescription());
        // An unrecognised state such as 7 falls back to the checking label.
        indicator.show(7, "Again");
        assertEquals("CHECKING CONNECTION. Again", indicator.getContentDescription());
    }

    @Test public void journalKeepsOnePaymentInCustody() throws Exception {
        PaymentJournal journal = new PaymentJournal(activity);
        assertNull(journal.read());
        journal.write(new JSONObject().put("attempt_key", "a1").put("approval_id", "p1"));
        journal.write(new JSONObject().put("attempt_key", "a2").put("approval_id", "p2"));
        // Only one active snapshot is kept: the second write replaces the first.
        assertEquals("a2", journal.read().getString("attempt_key"));
        // The abandon call must match the active attempt_key; here the key differs, so it throws
        // and leaves a2 active with nothing archived.
        IllegalStateException changed = assertThrows(IllegalStateException.class,
            () -> journal.abandonActive(new JSONObject().put("attempt_key", "a1").put("approval_id", "p2")));
        assertEquals("Payment changed; review the current attempt", changed.getMessage());
        assertEquals("a2", journal.read().getString("attempt_key"));
        assertEquals(0, journal.abandonedQr().length());
        // The matching key moves the snapshot into the abandoned-QR list and clears the active
        // slot, even without an approval_id.
        journal.abandonActive(new JSONObject().put("attempt_key", "a2").put("archive_reference", "QR-2"));
        assertNull(journal.read());
        assertEquals("QR-2", journal.abandonedQr().getJSONObject(0).getString("archive_reference"));
        // With nothing active, abandoning throws.
        assertThrows(IllegalStateException.class, () -> journal.abandonActive(new JSONObject().put("attempt_key", "a2")));
        // Archiving needs an approval_id.
        assertThrows(IllegalStateException.class, () -> journal.archiveQr(new JSONObject()));
        journal.archiveQr(new JSONObject().put("approval_id", "p9"));
        journal.archiveQr(new JSONObject().put("approval_id", "p9").put("note", "again"));
        // The list holds QR-2 and p9, not three entries, so a repeated approval_id replaces its
        // earlier entry; index 0 holding "again" shows the newest entry comes first.
        assertEquals(2, journal.abandonedQr().length());
        assertEquals("again", journal.abandonedQr().getJSONObject(0).getString("note"));
        journal.write(new JSONObject().put("approval_id", "p3"));
        journal.clear();
        assertNull(journal.read());
        journal.close();
    }

    @Test public void journalUpgradesFromVersionOne() throws Exception {
        // Deleting the file first makes the version-one helper run onCreate, seeding an active row
        // with no abandoned-QR storage.
        activity.deleteDatabase("payment-journal.db");
        SQLiteOpenHelper first = new SQLiteOpenHelper(activity, "payment-journal.db", null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE active_payment (id INTEGER PRIMARY KEY CHECK(id=1), snapshot TEXT NOT NULL)");
                ContentValues values = new ContentValues();
                values.put("id", 1);
                values.put("snapshot", "{\"approval_id\":\"p1\"}");
                db.insert("active_payment", null, values);
            }
            @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}
        };
        // Opening creates the file at version 1; it is closed before the journal reopens it, which
        // must upgrade it and keep the p1 snapshot.
        first.getWritableDatabase();
        first.close();
        PaymentJournal journal = new PaymentJournal(activity);
        assertEquals("p1", journal.read().getString("approval_id"));
        journal.abandonActive(new JSONObject().put("approval_id", "p1"));
        // Abandoning after the upgrade archives one entry, so the upgrade must have added the
        // abandoned-QR storage.
        assertEquals(1, journal.abandonedQr().length());
        journal.close();
    }

    @Test public void productImagesLoadDataAndServerImagesAndRefuseUnsafeOnes() throws Exception {
        ProductImages images = new ProductImages(activity);
        ImageView data = new ImageView(activity), served = new ImageView(activity), unsafe = new ImageView(activity);
        Bitmap dot = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        dot.compress(Bitmap.CompressFormat.PNG, 100, png);
        String origin = Pos.server();
        images.load(data, "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png.toByteArray()), origin, () -> "");
        images.load(served, "/images/green-tea.png", origin, () -> "");
        images.load(unsafe, "http://cdn.example/a.png", origin, () -> "");
        // An http URL on another host is refused at once, while the data URL still shows "Loading
        // image", so even data URLs finish later on the main looper.
        assertEquals("Image unavailable", unsafe.getTooltipText());
        assertEquals("Loading image", data.getTooltipText());
        // A cleared tooltip marks a successful load.
        Pos.until(() -> data.getTooltipText() == null && served.getTooltipText() == null);
        assertEquals(3, ((BitmapDrawable) data.getDrawable()).getBitmap().getWidth());
        Bitmap tea = ((BitmapDrawable) served.getDrawable()).getBitmap();
        // The server's green-tea image is 40 px wide with this colour at (5, 5).
        assertEquals(40, tea.getWidth());
        assertEquals(Color.rgb(0x2E, 0x8B, 0x57), tea.getPixel(5, 5));
        ImageView missing = new ImageView(activity);
        images.load(missing, "/images/none.png", origin, () -> "");
        // String.valueOf covers a tooltip that is still null.
        Pos.until(() -> "Image unavailable".contentEquals(String.valueOf(missing.getTooltipText())));
        images.close();
    }

    @Test public void customerDisplayFramesRotateAndFallBack() throws Exception {
        // idle with true is portrait (240 wide); with false it is 320 by 240 landscape.
        assertEquals(240, CustomerDisplayFrame.idle("Fair", null, true).getWidth());
        Bitmap idle = CustomerDisplayFrame.idle("", null, false);
        assertEquals(320, idle.getWidth());
        assertEquals(240, idle.getHeight());
        Bitmap paid = CustomerDisplayFrame.render("Fair", "$7.70", "Paid", "", null);
        assertEquals(240, paid.getWidth());
        assertEquals(320, paid.getHeight());
        Bitmap qr = CustomerDisplayFrame.qr("PAYNOW:R-1001");
        assertEquals(CustomerDisplayFrame.QR_SIZE, qr.getWidth());
        assertEquals(Color.WHITE, qr.getPixel(0, 0));
        assertTrue(countBlack(qr) > 1000);
        assertThrows(Exception.class, () -> CustomerDisplayFrame.qr("x".repeat(3000)));
        Bitmap fallback = CustomerDisplayFrame.render("Fair", "$7.70", "Scan", "x".repeat(3000), null);
        assertEquals(320, fallback.getHeight());

        Bitmap landscape = CustomerDisplayFrame.landscape("Fair", "$7.70", "Scan to pay", "PAYNOW:R-1001", null);
        assertEquals(320, landscape.getWidth());
        landscape.setPixel(0, 0, Color.RED);
        // The 320-wide landscape frame is turned into portrait. With true the top-left pixel moves
        // to (239, 0), a clockwise turn; with false it moves to (0, 319), a counter-clockwise
        // turn.
        assertEquals(Color.RED, CustomerDisplayFrame.falconTransport(landscape, true).getPixel(239, 0));
        assertEquals(Color.RED, CustomerDisplayFrame.falconTransport(landscape, false).getPixel(0, 319));
        // A frame that is already portrait is returned as the same instance.
        assertSame(paid, CustomerDisplayFrame.falconTransport(paid, true));
        assertThrows(IllegalArgumentException.class,
            () -> CustomerDisplayFrame.falconTransport(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), true));
    }

    /**
     * Only pixels exactly equal to opaque black are counted.
     */
    private static int countBlack(Bitmap bitmap) {
        int black = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++) if (bitmap.getPixel(x, y) == Color.BLACK) black++;
        return black;
    }
}
