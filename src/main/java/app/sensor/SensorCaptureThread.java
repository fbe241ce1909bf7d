/*
 * Runs sensor capture on a dedicated Looper thread and carries its result back to the thread that
 * built this object. CaptureRunnable prepares the looper, takes the pending config under this
 * object's monitor, publishes a ControlHandler and executor, and loops while a
 * SensorCaptureController is enabled. Start, stop and recording requests reach the loop as
 * ControlHandler messages. When the loop ends or an uncaught exception occurs, onThreadTerminated
 * tears the controller down, resets the shared fields under the monitor and posts a ThreadResult
 * to ResultHandler. ResultHandler reports that result and any skipped thread IDs.
 */
package app.sensor;

import listeners.CaptureListener;
import sensorstate.CaptureStatusLiveData;
import app.util.ErrorFormatter;
import app.debug.DebugLog;
import androidx.core.os.ExecutorCompat;
import recorder.SensorRecorder;
import sensor.config.RecordingConfig;
import sensor.config.SensorCaptureConfig;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.Executor;

public final class SensorCaptureThread {

	private static final String TAG = "SensorCaptureThread";

	/**
	 * Message what codes: the first two are handled by ControlHandler and the third by
	 * ResultHandler.
	 */
	private static final int MESSAGE_RECORDING_ACTION = 1;
	private static final int MESSAGE_STOP_THREAD = 2;
	private static final int MESSAGE_THREAD_RESULT = 3;
	/**
	 * Values carried in arg1 of a MESSAGE_RECORDING_ACTION message.
	 */
	private static final int RECORDING_ACTION_START_SCHEDULE = 1;
	private static final int RECORDING_ACTION_STOP_SCHEDULE = 2;
	private static final int RECORDING_ACTION_START_RECORDING = 3;
	private static final int RECORDING_ACTION_STOP_RECORDING = 4;

	public final CaptureStatusLiveData sensorBuffer = new CaptureStatusLiveData();
	public final CaptureRunnable captureRunnable = new CaptureRunnable(this);
	public final UncaughtHandler uncaughtHandler = new UncaughtHandler(this);
	/**
	 * Created during field initialisation, so it binds to the constructing thread's Looper;
	 * requireNonNull throws if that thread has none.
	 */
	public final ResultHandler resultHandler = new ResultHandler(this);
	/**
	 * Set on the capture thread: 0 for success, 2 after an uncaught exception, 3 when
	 * configuration fails; copied into the ThreadResult at termination.
	 */
	public int errorCode;
	public String errorMessage;
	/**
	 * controlHandler, captureLoop and ready are read and reset under this object's monitor,
	 * because both the capture thread and callers of awaitConfigured touch them.
	 */
	public ControlHandler controlHandler = null;
	public Executor captureLoop = null;
	public long threadId = 0;
	public boolean ready = false;
	public SensorCaptureConfig config = null;
	public boolean stopRequested = false;
	public final HashSet<Thread> threads = new HashSet<>();
	/**
	 * ID of the last thread whose result was reported; ResultHandler uses it to find IDs that
	 * never reported.
	 */
	public long lastThreadId = 0;
	public ResultListener listener = null;
	public SensorCaptureController recordingController = null;

	/**
	 * Cleanup runs in order: soft deconfigure, then unregistering the controller's listeners, then
	 * hard deconfigure, then quitting the looper. Each step has its own try, so a failure does not
	 * skip the later steps. The outer finally publishes a result even if cleanup itself throws.
	 */
	public final void onThreadTerminated(long threadId) {
		try {
			Log.i(TAG, "Sensor capture thread ID " + threadId + " is terminating");
			try {
				deconfigure(false);
			} catch (Exception e) {
				Log.w(TAG, "Attempt to soft-deconfigure sensor capture thread resulted in " + ErrorFormatter.describe(e));
			}
			SensorCaptureController recordingController = this.recordingController;
			if (recordingController != null) {
				try {
					recordingController.unregisterListeners();
				} catch (Exception e) {
					Log.w(TAG, "Attempt to perform raw clean-up resulted in " + ErrorFormatter.describe(e));
				}
			}
			try {
				deconfigure(true);
			} catch (Exception e) {
				Log.w(TAG, "Attempt to hard-deconfigure sensor capture thread resulted in " + ErrorFormatter.describe(e));
			} finally {
				// On a thread that never prepared a Looper, myLooper() is null; the resulting
				// NullPointerException is caught by the outer catch.
				Looper.myLooper().quit();
			}
		} catch (Exception e) {
			Log.w(TAG, "Attempt to clean up sensor capture thread state resulted in " + ErrorFormatter.describe(e));
		} finally {
			ThreadResult result;
			// The error fields are snapshotted and the shared fields reset in one locked block;
			// notifyAll wakes awaitConfigured callers, which then see ready as false and return
			// false.
			synchronized (this) {
				result = new ThreadResult(threadId, errorCode, errorMessage);
				captureLoop = null;
				controlHandler = null;
				ready = false;
				notifyAll();
			}
			Log.i(TAG, "Sensor capture thread ID " + threadId + " terminated");
			// The result is posted rather than reported here, so reportResult and the lastThreadId
			// bookkeeping run on ResultHandler's thread.
			resultHandler.sendMessage(resultHandler.obtainMessage(MESSAGE_THREAD_RESULT, result));
		}
	}

	/**
	 * If the controller's poller is scheduled, this empties and publishes its sensor state, marks
	 * it unscheduled, dispatches and reschedules it, then drops the controller. Once the reference
	 * is null, later calls do nothing.
	 */
	public final void releaseRecording() {
		SensorCaptureController recordingController = this.recordingController;
		if (recordingController != null) {
			SensorCaptureController.SensorPoller poller = recordingController.sensorPoller;
			if (poller != null && poller.scheduled) {
				poller.state.sensors.clear();
				poller.state.publish();
				poller.scheduled = false;
				poller.dispatchState();
				poller.reschedule();
			}
			this.recordingController = null;
		}
	}

	public final void reportResult(long threadId, int resultCode, String resultMessage) {
		if (resultMessage == null) {
			// Example: code 0 with a null message logs "Success" at INFO; any nonzero code with a
			// null message logs "Failure" at ERROR.
			resultMessage = resultCode == 0 ? "Success" : "Failure";
		}
		Log.println(resultCode == 0 ? Log.INFO : Log.ERROR, TAG, "Sensor capture thread ID " + threadId + " resulted in code " + resultCode + ": " + resultMessage);
		ResultListener listener = this.listener;
		if (listener != null) {
			// The listener is cast to CaptureListener and its target to SensorRecorder. The extra
			// error is logged only when this ID is the recorder's captureRunId and the code is
			// nonzero.
			if (threadId == ((SensorRecorder) ((CaptureListener) listener).target).captureRunId && resultCode != 0) {
				Log.e("SensorRecorder", "Sensor capture thread ID " + threadId + " failed");
			}
		}
	}

	/**
	 * A soft deconfigure releases the controller only once stop(false) leaves it stopped,
	 * otherwise it keeps the controller; a hard one always releases it.
	 */
	public final void deconfigure(boolean hard) {
		if (recordingController != null) {
			Log.i(TAG, "Performing " + (hard ? "hard" : "soft") + " deconfigure of sensor capture thread");
			recordingController.stop(hard);
			// The null check is repeated after stop() before the controller is used again.
			if (recordingController != null && (hard || recordingController.isStopped())) {
				releaseRecording();
			}
		}
	}

	public final void requestStop() {
		// Nothing happens unless stopRequested is set. The stop message is sent only when the
		// thread is configured, and the flag is cleared in both cases.
		if (!stopRequested) return;
		if (awaitConfigured()) {
			controlHandler.sendEmptyMessage(MESSAGE_STOP_THREAD);
		}
		stopRequested = false;
	}

	// Blocks while the capture thread is still starting up and has no control handler yet.
	public final boolean awaitConfigured() {
		synchronized (this) {
			// When ready is false this returns false without waiting; interruptions are swallowed
			// and the wait resumes.
			while (controlHandler == null && ready) {
				try {
					wait();
				} catch (InterruptedException ignored) {
				}
			}
			return controlHandler != null && ready;
		}
	}

	/**
	 * reportResult casts any listener to CaptureListener, so instances must also be of that type.
	 */
	public interface ResultListener {
	}

	public static final class CaptureRunnable implements Runnable {

		/**
		 * Held weakly so the running thread does not keep its owner reachable; each entry point
		 * returns early if the owner has been collected.
		 */
		public final WeakReference<SensorCaptureThread> outerRef;

		public CaptureRunnable(SensorCaptureThread owner) {
			this.outerRef = new WeakReference<>(owner);
		}

		@Override
		public final void run() {
			final SensorCaptureThread owner = outerRef.get();
			if (owner == null) {
				Log.e(TAG, "Failed to run sensor capture thread due to null outer this");
				return;
			}
			// Error state and any leftover controller are cleared before each run, so a previous
			// run's result does not leak into this one.
			owner.errorCode = 0;
			owner.errorMessage = null;
			owner.releaseRecording();

			// prepare() must precede the ControlHandler constructor, which requires a Looper on
			// the current thread.
			Looper.prepare();
			final long threadId;
			final SensorCaptureConfig config;
			synchronized (owner) {
				threadId = owner.threadId;
				config = owner.config;
				// The config is taken and nulled in the locked block, so each supplied config
				// drives at most one run.
				owner.config = null;
				owner.controlHandler = new ControlHandler(owner);
				owner.captureLoop = ExecutorCompat.create(owner.controlHandler);
				owner.notifyAll();
			}
			Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);

			Log.i(TAG, "Configuring sensor capture thread ID " + threadId);
			// Both failure paths set code 3 and skip Looper.loop(), going straight to termination.
			if (config == null) {
				owner.errorCode = 3;
				owner.errorMessage = "Sensor capture configuration failed: Supplied config is null";
			} else {
				owner.recordingController = new SensorCaptureController(owner, config);
				owner.recordingController.enter();
				if (owner.recordingController.isEnabled()) {
					// Blocks until the looper is quit, for example by ControlHandler on a stop
					// message; termination follows.
					Looper.loop();
				} else {
					owner.errorCode = 3;
					owner.errorMessage = "Failed to immediately enter configure level controller";
				}
			}
			owner.onThreadTerminated(threadId);
		}
	}

	public static final class UncaughtHandler implements Thread.UncaughtExceptionHandler {

		public final WeakReference<SensorCaptureThread> outerRef;

		public UncaughtHandler(SensorCaptureThread owner) {
			this.outerRef = new WeakReference<>(owner);
		}

		@Override
		public final void uncaughtException(Thread thread, Throwable error) {
			SensorCaptureThread owner = outerRef.get();
			if (owner == null) {
				Log.e(TAG, "Failed to call sensor capture thread uncaught exception handler due to null outer this");
				return;
			}
			// Invoked on the failing thread, so onThreadTerminated's cleanup and looper quit run
			// there.
			Log.e(TAG, "Sensor capture thread experienced uncaught " + ErrorFormatter.describe(error));
			owner.errorCode = 2;
			owner.errorMessage = "Uncaught exception occurred in sensor capture thread, namely " + error;
			final long threadId;
			synchronized (owner) {
				threadId = owner.threadId;
			}
			owner.onThreadTerminated(threadId);
		}
	}

	public static final class ThreadResult {

		public final long threadId;
		public final int resultCode;
		public final String resultMessage;

		public ThreadResult(long threadId, int resultCode, String resultMessage) {
			this.threadId = threadId;
			this.resultCode = resultCode;
			this.resultMessage = resultMessage;
		}
	}

	public static final class ResultHandler extends Handler {
		public final WeakReference<SensorCaptureThread> outerRef;

		public ResultHandler(SensorCaptureThread owner) {
			super(Objects.requireNonNull(Looper.myLooper()));
			outerRef = new WeakReference<>(owner);
		}

		@Override
		public final void handleMessage(Message msg) {
			SensorCaptureThread owner = outerRef.get();
			if (owner == null) return;
			if (msg.what == MESSAGE_THREAD_RESULT) {
				ThreadResult result = (ThreadResult) msg.obj;
				// Example: with lastThreadId 4 and a result for ID 7, IDs 5 and 6 are reported as
				// code 1, then 7 with its own code, and lastThreadId becomes 7.
				long threadId = result.threadId;
				// Threads between the last reported one and this one never reported back.
				for (long i = owner.lastThreadId + 1; i < threadId; i++) {
					owner.reportResult(i, 1, "Sensor capture thread failed to signal a thread result");
				}
				owner.reportResult(threadId, result.resultCode, result.resultMessage);
				owner.lastThreadId = threadId;
				// Threads that are no longer alive are pruned from the set on every result.
				for (Iterator<Thread> it = owner.threads.iterator(); it.hasNext(); ) {
					if (!it.next().isAlive()) {
						it.remove();
					}
				}
				return;
			}
			Log.w(TAG, "Sensor capture thread sent back an unrecognised message: " + msg.what);
		}
	}

	public static final class ControlHandler extends Handler {

		public final WeakReference<SensorCaptureThread> outerRef;

		public ControlHandler(SensorCaptureThread owner) {
			super(Objects.requireNonNull(Looper.myLooper()));
			outerRef = new WeakReference<>(owner);
		}

		@Override
		public final void handleMessage(Message msg) {
			final SensorCaptureThread owner = outerRef.get();
			if (owner == null) return;
			// Stop is honoured even when the thread is not configured. The looper quits safely
			// only when no controller is left or it has fully stopped; otherwise the thread keeps
			// looping.
			if (msg.what == MESSAGE_STOP_THREAD) {
				Log.i(TAG, "Got message to stop sensor capture thread");
				owner.deconfigure(false);
				if (owner.recordingController == null || owner.recordingController.isStopped()) {
					owner.releaseRecording();
					Looper.myLooper().quitSafely();
				}
			} else if (owner.recordingController == null || !owner.recordingController.isEnabled()) {
				Log.w(TAG, "Ignoring received message as sensor capture thread is currently not configured: " + msg.what);
			} else if (msg.what == MESSAGE_RECORDING_ACTION) {
				int action = msg.arg1;
				Object companion = msg.obj;
				if (action == RECORDING_ACTION_START_SCHEDULE) {
					owner.recordingController.capturingFlag.updateState(true);
				} else if (action == RECORDING_ACTION_STOP_SCHEDULE) {
					owner.recordingController.capturingFlag.updateState(false);
				} else if (action == RECORDING_ACTION_START_RECORDING) {
					if (companion instanceof RecordingConfig) {
						SensorCaptureController controller = owner.recordingController;
						RecordingConfig recording = (RecordingConfig) companion;
						SensorCaptureController.RecordingController state = controller.recordingController;
						// A start request is refused while a recording is active. A pending one is
						// replaced by the newest request, and the recording flag is then raised.
						if (state.activeConfig != null) {
							Log.w("RecordingController", "Ignoring new sensor recording " + recording.instanceId + " as still busy with recording " + state.activeConfig.instanceId);
							return;
						}
						if (state.pendingConfig != null) {
							Log.w("RecordingController", "Clobbering pending sensor recording " + state.pendingConfig.instanceId + " with new recording " + recording.instanceId);
						}
						state.pendingConfig = recording;
						controller.recordingFlag.updateState(true);
					} else {
						Log.w(TAG, "Ignoring request to start recording sensor data as the companion config object is not a valid SensorRecordConfig instance: " + companion);
					}
				} else if (action == RECORDING_ACTION_STOP_RECORDING) {
					SensorCaptureController controller = owner.recordingController;
					SensorCaptureController.RecordingController state = controller.recordingController;
					if (state.pendingConfig != null) {
						DebugLog.logLine(new StringBuilder("Removed pending sensor recording "), state.pendingConfig.instanceId, "RecordingController");
					}
					// Stop clears only the pending config and lowers the flag; an active recording
					// is not touched here.
					state.pendingConfig = null;
					controller.recordingFlag.updateState(false);
				} else {
					Log.w(TAG, "Sensor capture thread got unrecognised capture action request: " + action);
				}
			} else {
				Log.w(TAG, "Sensor capture thread got unrecognised message: " + msg.what);
			}
		}
	}
}
