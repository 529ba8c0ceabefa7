package sg.elvinix.inventoryposnative;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import posserver.PosServer;

/** Test helpers: the POS server stand-in, waiting for the main thread, and finding views. */
final class Pos {
    private Pos() {}

    /** One stand-in for the whole JVM, since the trust store is read once. */
    static String server() throws Exception {
        if (System.getProperty("pos.test.port") == null) {
            PosServer server = PosServer.start(0, Paths.get("target/pos-server"), Paths.get("stubs/server/data"));
            System.setProperty("pos.test.port", String.valueOf(server.port()));
        }
        return "https://localhost:" + System.getProperty("pos.test.port");
    }

    static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Runs the main looper until done holds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int j = 0; j < group.getChildCount(); j++) all.add(group.getChildAt(j));
            }
        }
        return all;
    }

    /** The shown view whose text is text, or null. */
    static TextView find(Activity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.isShown()) return (TextView) view;
        }
        return null;
    }

    static boolean shows(Activity activity, String text) { return find(activity, text) != null; }

    static void click(Activity activity, String text) {
        TextView view = find(activity, text);
        if (view == null) fail("no " + text);
        view.performClick();
    }

    /** Taps the page header's back button. */
    static void back(Activity activity) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if ("Back".contentEquals(String.valueOf(view.getContentDescription())) && view.isShown()) {
                view.performClick();
                return;
            }
        }
        fail("no back");
    }

    /** The shown input whose hint is hint. */
    static EditText field(Activity activity, String hint) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) return (EditText) view;
        }
        throw new AssertionError("no field " + hint);
    }

    /** Types the stand-in's address and the account into the sign-in page, then taps Sign In. */
    static void signIn(Activity activity, String username, String password) throws Exception {
        field(activity, "https://pos.example").setText(server());
        field(activity, "Username").setText(username);
        field(activity, "Password").setText(password);
        click(activity, "Sign In");
    }

    /** Launches, signs in as cashier1 and waits for home. */
    static MainActivity home() throws Exception {
        MainActivity activity = launch();
        signIn(activity, "cashier1", "secret1");
        until(() -> shows(activity, "Item lookup"));
        return activity;
    }
}
