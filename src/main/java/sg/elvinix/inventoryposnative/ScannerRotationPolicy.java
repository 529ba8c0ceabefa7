package sg.elvinix.inventoryposnative;

final class ScannerRotationPolicy {
    private ScannerRotationPolicy() {}

    /**
     * Rotations are quarter-turn indexes from 0 to 3, so adding one wraps around: 3 becomes 0. The
     * manufacturer is compared case-insensitively and the model exactly.
     */
    static int displayRotation(String manufacturer, String model, int sensorOrientation,
            boolean frontCamera, int defaultRotation) {
        // On the SUNMI V3 Mix front camera with sensor orientation 0, turn one extra quarter.
        return "SUNMI".equalsIgnoreCase(manufacturer)
            && "V3_MIX_EDLA_GL".equals(model)
            && frontCamera && sensorOrientation == 0
            ? ((defaultRotation + 1) % 4) : defaultRotation;
    }
}
