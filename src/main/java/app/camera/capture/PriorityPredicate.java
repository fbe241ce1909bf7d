package app.camera.capture;

import java.util.function.Predicate;

public final class PriorityPredicate implements Predicate<CameraSession.PendingCaptureRequest> {
    public final CameraSession.PendingCaptureRequest reference;
    public final boolean allowEqual;

    public PriorityPredicate(final CameraSession.PendingCaptureRequest ref, final boolean eq) {
        reference = ref;
        allowEqual = eq;
    }

    @Override
    public final boolean test(final CameraSession.PendingCaptureRequest test) {
        final boolean isRT = test.realtime;
        // && binds tighter than ||. Accepts a lower order in the same realtime class, a preemptive
        // non-realtime request against a realtime reference, or the reference itself if it is
        // non-realtime and allowEqual is set.
        return isRT == reference.realtime && test.order < reference.order || (reference.realtime && !isRT && test.preemptive) ||
                test == reference && !reference.realtime && allowEqual;
    }
}
