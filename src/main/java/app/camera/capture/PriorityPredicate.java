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
        final boolean repeating = test.repeating;
        // && binds tighter than ||. Accepts a lower sequence id in the same repeating class, a
        // cancelled non-repeating request against a repeating reference, or the reference itself
        // if it is non-repeating and allowEqual is set.
        return repeating == reference.repeating && test.sequenceId < reference.sequenceId || (reference.repeating && !repeating && test.cancelled) ||
                test == reference && !reference.repeating && allowEqual;
    }
}
