/*
 * Camera instance that may change the display rotation the scanner library uses, based on the
 * device and on the requested camera's orientation and facing, and that tells the owning view
 * whether to use its own preview transform.
 */
package sg.elvinix.inventoryposnative;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import com.google.zxing.client.android.camera.open.OpenCameraInterface;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.DisplayConfiguration;

class PosCameraInstance extends CameraInstance {
  final PosBarcodeView scanner;
  PosCameraInstance(PosBarcodeView scanner, Context context) {
    super(context);
    this.scanner = scanner;
  }

  @Override public void setDisplayConfiguration(DisplayConfiguration config) {
    int rotation = config.getRotation();
    // Any runtime failure while looking up the camera leaves the rotation as configured.
    try {
      int id = OpenCameraInterface.getCameraId(getCameraSettings().getRequestedCameraId());
      if (id >= 0) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        scanner.sunmiPreviewTransform = info.orientation == 0
            && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        rotation = ScannerRotationPolicy.displayRotation(
            Build.MANUFACTURER, Build.MODEL, info.orientation,
            info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT, rotation);
        // The rehearsal step is added to the display rotation in quarter turns and wraps modulo 4.
        if (scanner.rehearsalRotationStep != null && scanner.sunmiPreviewTransform) {
          rotation = (config.getRotation() + scanner.rehearsalRotationStep) % 4;
        }
      }
    } catch (RuntimeException ignored) {
    }
    if (rotation == config.getRotation()) {
      super.setDisplayConfiguration(config);
      return;
    }
    // The rebuilt configuration copies the scaling strategy so only the rotation differs.
    DisplayConfiguration corrected = new DisplayConfiguration(
        rotation, config.getViewfinderSize());
    corrected.setPreviewScalingStrategy(config.getPreviewScalingStrategy());
    super.setDisplayConfiguration(corrected);
  }
}
