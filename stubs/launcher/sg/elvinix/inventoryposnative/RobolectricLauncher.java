package sg.elvinix.inventoryposnative;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stand-in for the Android device that hosts the app: launches MainActivity in Robolectric,
 * points the sign-in page's server setting at -Dpos.server, prints the screen's texts and saves a
 * picture of it to target/screen.png. Run by stubs/start.sh, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RobolectricLauncher {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) views.add(group.getChildAt(j));
            }
        }
        for (View view : views) {
            if (view instanceof EditText && "https://pos.example".contentEquals(((EditText) view).getHint())) {
                ((EditText) view).setText(System.getProperty("pos.server", ""));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (View view : views) {
            if (view instanceof TextView && view.isShown()) System.out.println("| " + ((TextView) view).getText());
        }
        try {
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/screen.png");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("No picture: " + e);
        }
    }
}
