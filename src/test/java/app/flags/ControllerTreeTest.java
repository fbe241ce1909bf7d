/*
 * Builds small trees of Node controllers and LevelFlags, drives them through flag changes, stops,
 * resets, and starts or stops that finish late, then checks the exact order of hook calls recorded
 * in the shared log. Node writes a start, stop, failed or clean entry as each hook runs. Its
 * switches keep a start or stop pending until the test finishes it, make a start fail, or keep the
 * node from being quiescent. The assertions fix the expected contracts: which children start when
 * a flag rises, the deepest-first stop order, waiting for children that are still stopping, and
 * undoing failed starts.
 */
package app.flags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.flags.BaseFlag.EnterMode;
import app.flags.BaseFlag.StopMode;

/** The start/stop rules the camera and sensor controller trees rest on. */
public class ControllerTreeTest {

    /**
     * JUnit makes a new test instance for each method, so every test starts with an empty log.
     */
    private final List<String> log = new ArrayList<>();

    /** Logs its hooks; its start or stop may end later, as a camera device's does. */
    private final class Node extends BaseController {

        /**
         * asyncStart and asyncStop leave the start or stop pending until the test calls
         * markStarted or markStopped. failStart makes onPrepare report failure. busy keeps
         * isQuiescent false, which holds back the clean-up.
         */
        boolean asyncStart, asyncStop, failStart, busy;

        Node(String id){
            super(id, "");
        }

        @Override
        public boolean onPrepare(){
            log.add("start " + id);
            // The start completes at once only when it is neither delayed nor failing.
            if(!asyncStart && !failStart) markStarted(true);
            return !failStart;
        }

        @Override
        public void onReset(boolean cause){
            log.add("stop " + id);
            if(!asyncStop) markStopped();
        }

        @Override
        public void onFailed(){
            log.add("failed " + id);
            super.onFailed();
        }

        @Override
        public boolean isQuiescent(){
            return super.isQuiescent() && !busy;
        }

        @Override
        public void onCleanup(){
            super.onCleanup();
            // A clean entry is logged only when the node has actually stopped by clean-up time.
            if(isStopped()) log.add("clean " + id);
        }
    }

    // As SensorCaptureController joins its capturing and recording controllers.
    @Test
    public void flagsStartChildrenAndAStopEndsDeepestFirst(){
        // Each flag gates one child. record is also a child of capture, so it needs capture
        // running as well as its own flag.
        Node root = new Node("root"), capture = new Node("capture"), record = new Node("record");
        LevelFlag capturing = new LevelFlag("capturing", "", false), recording = new LevelFlag("recording", "", false);
        capturing.addParent(root, StopMode.STOP_EXIT);
        recording.addParent(root, StopMode.STOP_EXIT);
        capture.attach(root, StopMode.STOP_EXIT, EnterMode.BASE_EXIT);
        capture.addFlag(capturing, EnterMode.BASE, true);
        record.attach(root, StopMode.STOP_EXIT, EnterMode.BASE_EXIT);
        record.addFlag(recording, EnterMode.BASE, true);
        record.addParent(capture);
        root.enter();
        recording.updateState(true);
        // recording rises first, but record waits for its parent capture, so only root has
        // started.
        assertEquals(List.of("start root"), log);
        capturing.updateState(true);
        assertEquals(List.of("start root", "start capture", "start record"), log);
        recording.updateState(false);
        // Lowering recording stops only record; capture stays enabled.
        assertTrue(record.isStopped() && capture.isEnabled());

        recording.updateState(true);
        capture.busy = true;
        log.clear();
        // The expected order is deepest first. record stops and cleans up; capture stops but stays
        // busy, so it does not clean; root stops but waits on capture.
        root.stop(true);
        assertEquals(List.of("stop record", "clean record", "stop capture", "stop root"), log);
        // The stop also clears both flags, and root does not count as stopped while a child is
        // still busy.
        assertFalse(capturing.active || recording.active || root.isStopped());
        capture.busy = false;
        capture.notifyParents();
        // When capture turns quiescent and notifies its parents, root finishes and cleans up as
        // the fifth entry.
        assertEquals("clean root", log.get(4));

        capture.detach(true);
        root.refreshChildren();
        assertFalse(root.children.containsKey(capture));
        capturing.detach(true);
        capturing.updateState(true);
        // A flag detached from its parents ignores updates.
        assertFalse(capturing.active);
    }

    // As a CameraSession waits for its device to close, and CaptureThread reconfigures a session.
    @Test
    public void stopWaitsForStoppingChildrenAndResetRestarts(){
        Node session = new Node("session"), device = new Node("device");
        LevelFlag sessionable = new LevelFlag("sessionable", "", true);
        // device has no flag. As a child of session it starts with it, and its stop finishes only
        // when the test calls markStopped.
        device.addParent(session);
        device.asyncStop = true;
        sessionable.addParent(session, StopMode.STOP);
        session.enter();
        sessionable.updateState(false);
        log.clear();
        session.reset();
        assertEquals(List.of("stop device"), log);
        // A reset first stops the children. The session waits in EXITING while the device's stop
        // is pending, and the flag keeps its value through the reset.
        assertTrue(session.state == BaseController.State.EXITING && device.exitPending && sessionable.active);
        device.markStopped();
        // Once the device stops, the session stops, cleans up and starts again, with the device
        // following it.
        assertEquals(List.of("stop device", "stop session", "clean session", "start session", "start device"), log);
        assertTrue(device.isEnabled());
    }

    // As the no-writer-threads condition gates a camera recording; and failed starts.
    @Test
    public void conditionGatesOnlyTheStartAndFailuresUndoStarts(){
        Node session = new Node("session"), recording = new Node("recording"), device = new Node("device"), denied = new Node("denied");
        SimpleController noWriters = new SimpleController("noWriters", "");
        LevelFlag writing = new LevelFlag("writing", "", false), recordingFlag = new LevelFlag("recordingFlag", "", false);
        noWriters.addParent(session);
        // noWriters is enabled only while writing is false, and recording is attached to it, so
        // recording can start only while no writer is active.
        noWriters.addFlag(writing, EnterMode.BASE, false);
        recording.addParent(session);
        recording.addFlag(recordingFlag, EnterMode.BASE, true);
        recording.attach(noWriters, StopMode.STOP, EnterMode.ENTER);
        device.addParent(session);
        device.asyncStart = true;
        denied.addParent(session);
        denied.failStart = true;
        session.enter();
        writing.updateState(true);
        recordingFlag.updateState(true);
        assertFalse(recording.isEnabled());
        writing.updateState(false);
        assertTrue(recording.isEnabled());
        writing.updateState(true);
        // Once started, recording stays enabled after the condition drops; the condition gates
        // only the start.
        assertTrue(recording.isEnabled() && !noWriters.isEnabled());
        recordingFlag.updateState(false);
        assertTrue(recording.isStopped());

        // A start that fails at once is reported as failed and never stopped.
        assertTrue(log.containsAll(List.of("start denied", "failed denied")) && !log.contains("stop denied"));
        assertEquals(BaseController.State.ENTERING, device.state);
        log.clear();
        device.markStarted(false);
        // A late failed start runs the failure, stop and clean-up hooks, and the session stays
        // enabled.
        assertEquals(List.of("failed device", "stop device", "clean device"), log);
        assertTrue(device.isStopped() && session.isEnabled());
        device.enterBase();
        session.stop(false);
        log.clear();
        device.markStarted(true);
        // A start that completes after its parent has stopped is stopped at once.
        assertEquals(List.of("stop device"), log);
    }
}
