/*
 * Tests the scanner's camera handling under Robolectric. A SUNMI V3_MIX_EDLA_GL front camera
 * reported at orientation 0 gets its display rotation turned one quarter further, and the rotation
 * policy leaves every other case as it is. The preview transform maps a frame's corners into a
 * target rectangle by whole quarter turns.
 */
package sg.elvinix.inventoryposnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.DisplayConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

/**
 * Native graphics mode gives Matrix real point arithmetic, which the corner check relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerTest {
    @Test public void sunmiFrontCameraTurnsOneQuarterMore() {
        // The device identity and the front camera at orientation 0 are set before the scanner
        // view is created.
        ShadowBuild.setManufacturer("SUNMI");
        ShadowBuild.setModel("V3_MIX_EDLA_GL");
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 0;
        ShadowCamera.addCameraInfo(0, front);
        DecoratedBarcodeView scanner = PosBarcodeView.create(Pos.launch());
        PosBarcodeView view = (PosBarcodeView) scanner.getBarcodeView();
        CameraInstance camera = view.createCameraInstance();
        assertTrue(camera instanceof PosCameraInstance);
        assertEquals(view.getCameraSettings(), camera.getCameraSettings());
        // Display rotation 3 plus one quarter turn wraps to 0, the rotation the camera instance
        // reports.
        camera.setDisplayConfiguration(new DisplayConfiguration(3, new Size(640, 480)));
        assertEquals(0, camera.getDisplayConfiguration().getRotation());
        assertTrue(view.usesSunmiPreviewTransform());
    }

    @Test public void rotationPolicyOnlyTurnsTheSunmiFrontCamera() {
        // A lowercase manufacturer still matches, so rotation 1 becomes 2. A lowercase model, a
        // 90-degree orientation or a back camera each leave it at 1.
        assertEquals(2, ScannerRotationPolicy.displayRotation("sunmi", "V3_MIX_EDLA_GL", 0, true, 1));
        assertEquals(1, ScannerRotationPolicy.displayRotation("SUNMI", "v3_mix_edla_gl", 0, true, 1));
        assertEquals(1, ScannerRotationPolicy.displayRotation("SUNMI", "V3_MIX_EDLA_GL", 90, true, 1));
        assertEquals(1, ScannerRotationPolicy.displayRotation("SUNMI", "V3_MIX_EDLA_GL", 0, false, 1));
    }

    @Test public void previewTransformMapsCornersByQuarterTurns() {
        Rect target = new Rect(10, 20, 110, 220);
        float[] corners = {0, 0, 50, 0, 50, 100, 0, 100};
        // -270 degrees acts as one clockwise quarter turn, stretched to fill the target. The
        // preview's top-left corner lands on the target's top-right (110, 20), and its bottom-left
        // lands on the target's top-left (10, 20).
        Matrix turned = PosBarcodeView.previewTransform(50, 100, target, -270);
        turned.mapPoints(corners);
        assertArrayEquals(new float[] {110, 20, 110, 220, 10, 220, 10, 20}, corners, 0.01f);
        // Angles that are not quarter turns, and a zero-width preview, are rejected.
        assertThrows(IllegalArgumentException.class, () -> PosBarcodeView.previewTransform(50, 100, target, 45));
        assertThrows(IllegalArgumentException.class, () -> PosBarcodeView.previewTransform(0, 100, target, 0));
        // At 0 degrees the matrix still moves the 50x100 preview to offset (10, 20) and doubles it
        // to fill the 100x200 target, so it is not the identity.
        assertFalse(PosBarcodeView.previewTransform(50, 100, target, 0).isIdentity());
    }
}
