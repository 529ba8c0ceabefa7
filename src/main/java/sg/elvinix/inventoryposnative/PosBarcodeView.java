/*
 * Barcode scanner view that supplies its own camera instance. When that instance flags a front
 * camera mounted at orientation 0, the view replaces the library's texture transform with a
 * corner-mapping matrix. create inflates the scanner layout; the flag is cleared for each new
 * camera and set later from the camera's display configuration.
 */
package sg.elvinix.inventoryposnative;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CameraInstance;

/** Barcode view with an optional SUNMI preview transform. */
public final class PosBarcodeView extends BarcodeView {
  // Opt-in rehearsal rotation offset.
  Integer rehearsalRotationStep;
  boolean sunmiPreviewTransform;

  public PosBarcodeView(Context context, AttributeSet attrs) { super(context, attrs); }

  static DecoratedBarcodeView create(Context context) {
    return (DecoratedBarcodeView) LayoutInflater.from(context).inflate(R.layout.pos_scanner, null);
  }

  void setRehearsalRotationStep(int step) {
    throw new IllegalStateException("Isolated SUNMI calibration only");
  }

  /**
   * Clears the flag so a new camera starts with the library transform until PosCameraInstance
   * reports its orientation.
   */
  @Override protected CameraInstance createCameraInstance() {
    sunmiPreviewTransform = false;
    PosCameraInstance camera = new PosCameraInstance(this, getContext());
    camera.setCameraSettings(getCameraSettings());
    return camera;
  }

  boolean usesSunmiPreviewTransform() {
    return sunmiPreviewTransform;
  }

  @Override protected Matrix calculateTextureTransform(Size textureSize, Size previewSize) {
    CameraInstance camera = getCameraInstance();
    if (!sunmiPreviewTransform || camera == null) {
      return super.calculateTextureTransform(textureSize, previewSize);
    }
    // Map the texture onto the scaled preview rectangle, rotated by the camera rotation.
    Rect transformed = getPreviewScalingStrategy().scalePreview(previewSize, textureSize);
    return previewTransform(textureSize.width, textureSize.height, transformed,
        camera.getCameraRotation());
  }

  /**
   * Builds a matrix that sends the texture's four corners to the scaled preview rectangle's
   * corners, shifted by one corner per quarter turn. Rotation is normalised first, so -90 becomes
   * 270, and only multiples of 90 are accepted. Example: rotation 90 gives offset 1, so texture
   * top-left maps to the rectangle's top-right and texture top-right to its bottom-right, a
   * clockwise quarter turn.
   */
  static Matrix previewTransform(int textureWidth, int textureHeight,
                                 Rect transformed, int cameraRotation) {
    if (textureWidth <= 0 || textureHeight <= 0 || transformed.width() <= 0
        || transformed.height() <= 0) {
      throw new IllegalArgumentException("Positive scanner dimensions required");
    }
    int rotation = ((cameraRotation % 360) + 360) % 360;
    if (rotation % 90 != 0) throw new IllegalArgumentException("Quarter-turn required");
    float[] source = {
        0, 0, textureWidth, 0, textureWidth, textureHeight, 0, textureHeight};
    float[] scaledRectangle = {
        transformed.left, transformed.top, transformed.right, transformed.top,
        transformed.right, transformed.bottom, transformed.left, transformed.bottom};
    float[] targetCorners = new float[8];
    int cornerOffset = rotation / 90;
    for (int corner = 0; corner < 4; corner++) {
      int mapped = (corner + cornerOffset) % 4;
      targetCorners[corner * 2] = scaledRectangle[mapped * 2];
      targetCorners[corner * 2 + 1] = scaledRectangle[mapped * 2 + 1];
    }
    Matrix matrix = new Matrix();
    // setPolyToPoly returns false when the points cannot define a transform.
    if (!matrix.setPolyToPoly(source, 0, targetCorners, 0, 4)) {
      throw new IllegalStateException("Invalid scanner transform");
    }
    return matrix;
  }
}
