package app.capture;

public enum CaptureType {
    /**
     * Declaration order fixes the ordinals used as adapter item ids.
     */
    LOC(2131820903),
    VIDEO(2131820906),
    DEPTH(2131820901),
    IMU(2131820902),
    POSE(2131820905),
    OTHER(2131820904);

    public final int labelResId;

    private CaptureType(int labelResId) {
        this.labelResId = labelResId;
    }
}
