/*
 * Runs one camera ID, with any physical cameras configured under it, as a graph of controllers.
 * The controllers open the device, build request templates, configure the capture session, stream
 * preview and, while recording, add encoder writer surfaces and CSV metadata files. The
 * constructor chains the stages so each lists the one before it as a parent, and the Android
 * camera callbacks move each stage between started and stopped. Every submitted repeating request
 * is tracked in a pending table keyed by its CaptureRequest. Completion callbacks feed frame
 * statistics, auto-exposure readings and metadata rows, then retire requests so surfaces that only
 * they used can be released.
 */
package app.camera.capture;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Capability;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.TonemapCurve;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import app.capture.config.PhysicalCaptureConfig;
import app.capture.config.PhysicalRecordConfig;
import app.capture.config.CameraRecordConfig;
import app.capture.config.SessionCaptureConfig;
import app.capture.config.SessionRecordConfig;
import app.camera.exposure.AutoOemExposure;
import app.camera.exposure.AutoShutterMinExposure;
import app.camera.exposure.AutoShutterPriExposure;
import app.camera.exposure.ExposureController;
import app.camera.exposure.ManualExposure;
import app.flags.BaseController;
import app.flags.BaseFlag;
import app.flags.LevelFlag;
import app.flags.SimpleController;
import app.hardware.CameraInfo2;
import app.media.MediaCallbacks;
import app.media.MediaWriterThread;
import app.media.TrackInfo;
import app.settings.ExposureMode;
import app.settings.WhiteBalance;
import app.util.ErrorFormatter;
import androidx.core.content.ContextCompat;
import app.media.SyncController;
import app.debug.DebugLog;
import java.util.function.Predicate;
import app.camera.sensor.FrameStages;
import app.camera.sensor.OutputHandler;
import app.camera.sensor.ResultStages;

/**
 * Owns every controller for one camera ID. The inner controller classes reach shared state such as
 * writerSurfaceControllers, cameraId and the other controllers directly through this outer
 * instance.
 */
public final class CameraSession extends BaseController {

  /**
   * Capture configuration the session was built from. Its camera, primary physical config and
   * per-camera physical config map drive request building and auto-exposure forwarding.
   */
  public final SessionCaptureConfig config;

  public final CameraInfo2 cameraInfo;

  public final String cameraId;

  /**
   * Manager shared by the sessions. It supplies the conditions and flags that gate this session,
   * the permission context, the platform camera manager, and the preview surface groups released
   * in removeFinishedRequests.
   */
  public final ConfigureController cameraManager;

  /**
   * Capture thread host taken from the manager. Its handlers receive camera callbacks and the
   * auto-exposure stream messages posted from onCaptureCompleted.
   */
  public final CaptureThread sessionConfigBase;

  /**
   * Gathers the writer surfaces of all physical controllers, so that a recording request can
   * target every encoder at once.
   */
  public final AllWriterSurfacesController allWriterSurfacesController;

  /**
   * Level flag added to the capture session controller in ENTER mode.
   * CaptureSessionController.onPrepare sets it to false when the manager has more than one camera
   * controller, and it is set to true again when the device opens or stops.
   */
  public final LevelFlag sessionableFlag;
  public final RequestBuilderController requestBuilderController;
  public final CaptureSessionController captureSessionController;
  public final CapturingController capturingController;
  public final RecordingController recordingController;
  /**
   * Per-camera controllers keyed by camera ID, in the order of config.physicalConfigs. The
   * session's own ID keys the main preview, and other IDs are physical cameras whose results
   * arrive through getPhysicalCameraResults.
   */
  public final LinkedHashMap<String, PhysicalCameraController> writerSurfaceControllers;
  /**
   * Condition that tracks writer threads. Each physical controller's running flag is added to it,
   * and the recording controller is attached to it with STOP and ENTER modes.
   */
  public final SimpleController noWriterThreadsCondition;

  /**
   * Exposure controller per camera, created by RequestBuilders and reused while its mode is
   * unchanged. onCaptureCompleted reads it to decide whether auto-exposure readings are forwarded.
   */
  public final HashMap<CameraInfo2, ExposureController> sessionModes = new HashMap<>();

  public final CameraDeviceController deviceController;

  /**
   * Builds the controller graph. The stages are chained device, request builders, capture session,
   * capturing, recording, each listing the previous stage as a parent. Each physical controller
   * hangs under the session, and its writer feeds the all-writer-surfaces controller.
   */
  public CameraSession(ConfigureController cameraManager, SessionCaptureConfig config) {
    super("CameraSession", "cam=" + config.camera.id);
    this.config = config;
    this.cameraInfo = config.camera;
    this.cameraId = this.cameraInfo.id;
    this.cameraManager = cameraManager;
    this.sessionConfigBase = cameraManager.host;

    this.allWriterSurfacesController = new AllWriterSurfacesController();
    this.allWriterSurfacesController.addParent(this);

    this.noWriterThreadsCondition = new SimpleController("NoWriterThreadsRunningCondition", label);
    this.noWriterThreadsCondition.addParent(this);

    this.deviceController = new CameraDeviceController();
    this.deviceController.addParent(this);
    // The device controller is attached to the manager's condition covering all sessions, so
    // opening a device depends on that shared condition as well as on this session.
    SimpleController cameraAccessCondition = cameraManager.allSessionsCondition;
    BaseFlag.StopMode stop = BaseFlag.StopMode.STOP;
    BaseFlag.EnterMode enter = BaseFlag.EnterMode.ENTER;
    this.deviceController.attach(cameraAccessCondition, stop, enter);

    this.sessionableFlag = new LevelFlag("CameraSessionableFlag", label, true);
    this.sessionableFlag.addParent(this, stop);

    this.requestBuilderController = new RequestBuilderController();
    this.requestBuilderController.addParent(this);
    this.requestBuilderController.addParent(this.deviceController);

    this.captureSessionController = new CaptureSessionController();
    this.captureSessionController.addParent(this);
    this.captureSessionController.addParent(this.requestBuilderController);
    this.captureSessionController.addParent(this.allWriterSurfacesController);
    // Besides its two parent controllers, the capture session needs the sessionable flag and the
    // manager's complete flag, both in ENTER mode, and the manager's permit-sessions condition as
    // a parent.
    this.captureSessionController.addFlag(this.sessionableFlag, enter, true);
    this.captureSessionController.addFlag(cameraManager.completeFlag, enter, true);
    this.captureSessionController.addParent(cameraManager.permitSessionsCondition);

    this.capturingController = new CapturingController();
    this.capturingController.addParent(this);
    this.capturingController.addParent(this.captureSessionController);
    LevelFlag capturingFlag = cameraManager.capturingFlag;
    BaseFlag.EnterMode base = BaseFlag.EnterMode.BASE;
    // Capturing and recording follow the manager-owned capturing and recording flags in BASE mode.
    // Every session built from the same manager adds these same flags.
    this.capturingController.addFlag(capturingFlag, base, true);

    this.recordingController = new RecordingController();
    this.recordingController.addParent(this);
    this.recordingController.addParent(this.capturingController);
    this.recordingController.addFlag(cameraManager.recordingFlag, base, true);
    this.recordingController.attach(this.noWriterThreadsCondition, stop, enter);

    this.writerSurfaceControllers = new LinkedHashMap<>();
    // One controller per physical config, keyed by its camera ID. Its writer becomes a parent of
    // the all-writer-surfaces controller, and its running flag joins the no-writer-threads
    // condition.
    for (PhysicalCaptureConfig physicalConfig : config.physicalConfigs) {
      PhysicalCameraController controller = new PhysicalCameraController(this, physicalConfig);
      this.writerSurfaceControllers.put(controller.cameraId, controller);
      controller.addParent(this);
      this.allWriterSurfacesController.addParent(controller.writer);
      this.noWriterThreadsCondition.addFlag(controller.runningFlag, base, false);
    }
  }

  /**
   * Returns true only when the base state is quiescent and no device or capture session is open or
   * still closing. Outstanding close callbacks therefore keep the session from counting as idle.
   */
  @Override
  public final boolean isQuiescent() {
    if (super.isQuiescent()) {
      CameraDeviceController device = deviceController;
      if ((device.camera == null) && device.closingDevices.isEmpty()) {
        CaptureSessionController sessionController = captureSessionController;
        if ((sessionController.session == null) && sessionController.closingSessions.isEmpty()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Per-request capture callbacks. The controller is held through a WeakReference, so each
   * callback returns at once if the controller has been collected. Requests not found in the
   * pending table are ignored as well.
   */
  public static final class CaptureSessionCallback extends CameraCaptureSession.CaptureCallback {

    public final WeakReference<CaptureSessionController> sessionRef;

    public CaptureSessionCallback(CaptureSessionController sessionRef) {
      this.sessionRef = new WeakReference<>(sessionRef);
    }

    /**
     * A lost buffer ends tracking of the request in the same way as a capture start. The entry is
     * flagged finished, and removeFinishedRequests applies a PriorityPredicate built from it with
     * false.
     */
    @Override
    public final void onCaptureBufferLost(
        CameraCaptureSession session,
        CaptureRequest request,
        Surface surface,
        long frameNumber) {
      CaptureSessionController sessionController = sessionRef.get();
      if (sessionController == null) {
        return;
      }

      final PendingCaptureRequest pendingRequest = sessionController.pendingRequests.get(request);
      if (pendingRequest == null) {
        return;
      }

      pendingRequest.finished = true;
      sessionController.removeFinishedRequests(new PriorityPredicate(pendingRequest, false));
    }

    /**
     * The request is flagged finished as soon as its capture starts. It uses the same false
     * predicate flag as a lost buffer, while completion and failure pass true.
     */
    @Override
    public final void onCaptureStarted(
        CameraCaptureSession session,
        CaptureRequest request,
        long timestamp,
        long frameNumber) {
      CaptureSessionController sessionController = sessionRef.get();
      if (sessionController == null) {
        return;
      }

      PendingCaptureRequest pendingRequest = sessionController.pendingRequests.get(request);
      if (pendingRequest == null) {
        return;
      }

      pendingRequest.finished = true;
      sessionController.removeFinishedRequests(new PriorityPredicate(pendingRequest, false));
    }

    /**
     * Handles each completed result in order. It forwards auto-exposure readings, updates frame
     * statistics for preview streams, appends a request-metadata row when the settings change, and
     * while recording writes per-camera result rows and records the first writer timestamp. The
     * request is retired last.
     */
    @Override
    public final void onCaptureCompleted(
        CameraCaptureSession session,
        CaptureRequest request,
        TotalCaptureResult result) {
      final CaptureSessionController sessionController = sessionRef.get();
      if (sessionController == null) {
        return;
      }

      final PendingCaptureRequest pendingRequest =
          sessionController.pendingRequests.get(request);
      if (pendingRequest == null) {
        return;
      }

      // The sensor timestamp, in nanoseconds, anchors the CSV rows written below and becomes the
      // first writer timestamp for the result handlers.
      Long timestampObject = result.get(CaptureResult.SENSOR_TIMESTAMP);
      long timestamp = timestampObject;
      CameraSession cameraSession2 = sessionController.cameraSession();

      // For streaming requests, pass the exposure chosen by auto-exposure to the capture thread.
      if (pendingRequest.repeating) {
        // Only results whose request covers the primary physical camera carry auto-exposure state
        // worth forwarding.
        boolean isPrimaryRequest =
            pendingRequest.physicalCameras.contains(
                cameraSession2.config.primaryPhysicalConfig.camera);

        if (isPrimaryRequest) {
          PhysicalCaptureConfig physicalConfig = cameraSession2.config.primaryPhysicalConfig;
          CameraInfo2 camera = physicalConfig.camera;
          // Readings are forwarded only when the camera can run with AE off and its current
          // exposure controller reports auto exposure.
          if (camera.hasAeOffMode) {
            ExposureController currentMode = cameraSession2.sessionModes.get(camera);
            if (currentMode != null && currentMode.isAutoExposure()) {
              Float aperture = result.get(CaptureResult.LENS_APERTURE);

              // A positive reported aperture is required, unless the camera's default aperture is
              // zero. In that case a missing aperture is sent as 0.
              if (((aperture != null) && (aperture > 0.0f)) ||
                  (physicalConfig.camera.defaultAperture == 0.0f)) {
                Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
                Integer gain;
                // Below API 24 the post-RAW boost key is unavailable, so the neutral value 100 is
                // assumed.
                if (Build.VERSION.SDK_INT >= 24) {
                  gain = result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                } else {
                  gain = 100;
                }

                // All three exposure values must be present and positive before a StreamConfig
                // snapshot is built.
                if ((exposureTime != null) && (exposureTime > 0L) &&
                    (iso != null) && (iso > 0) &&
                    (gain != null) && (gain > 0)) {
                  StreamConfig streamMode =
                      new StreamConfig(
                          physicalConfig.camera,
                          timestamp,
                          (aperture != null) ? aperture : 0.0f,
                          exposureTime,
                          iso,
                          gain);

                  // The snapshot is posted to the capture thread's handler as message code 7
                  // instead of being handled on this callback.
                  Handler handler =
                      cameraSession2.sessionConfigBase.handler;
                  handler.sendMessage(handler.obtainMessage(7, streamMode));
                }
              }
            }
          }
        }

        LinkedHashMap<String, PhysicalCameraController> controllerMap =
            cameraSession2.writerSurfaceControllers;

        // For streaming requests, capture frame stats from metadata for the main preview surface.
        PhysicalCameraController mainController =
            controllerMap.get(cameraSession2.cameraId);
        // The session camera's own result updates the controller keyed by the session ID. If no
        // such controller exists, this step is skipped.
        if (mainController != null) {
          OutputHandler outputHandler = mainController.outputHandler;

          CaptureSessionController.updateFrameStats(mainController.cameraInfo,
              mainController.frameHandler,
              outputHandler,
              result);
        }

        // For streaming requests, capture frame stats from metadata for secondary preview surfaces.
        if (Build.VERSION.SDK_INT >= 28) {
          // Physical results arrive keyed by physical camera ID. IDs without a controller, and
          // null entries, are skipped.
          Map<String, CaptureResult> partialResults = result.getPhysicalCameraResults();
          if (partialResults != null) {
            for (Map.Entry<String, CaptureResult> entry : partialResults.entrySet()) {
              String cameraId = entry.getKey();
              CaptureResult partialResult = entry.getValue();

              PhysicalCameraController controller = controllerMap.get(cameraId);
              if ((controller != null) && (partialResult != null)) {
                OutputHandler outputHandler = controller.outputHandler;

                CaptureSessionController.updateFrameStats(controller.cameraInfo,
                    controller.frameHandler,
                    outputHandler,
                    partialResult);
              }
            }
          }
        }
      }

      // Save the request metadata to the capture requests CSV file whenever it changes.
      RecordingController recordingController =
          cameraSession2.recordingController;
      // The frame number, together with the recording flag of the pending entry, decides the
      // relative Frame column and whether a Request index is written.
      final long frameNumber = result.getFrameNumber();
      CaptureRequestMetadataWriter writer = recordingController.requestWriter;
      boolean recording = pendingRequest.recording;

      // Runs only when a CSV writer is open and the result belongs to a different pending request
      // than the last one seen. A repeating request is therefore examined once when it takes over,
      // not on every frame.
      if ((writer != null) && (pendingRequest != writer.lastRequest)) {
        writer.lastRequest = pendingRequest;

        StringBuilder builder = new StringBuilder();
        // Type column: O for a one-shot request, W for a recording stream, P for a preview stream.
        builder.append((!pendingRequest.repeating) ? ", O" :
            ((recording) ? ", W" : ", P"));

        final CaptureRequest request2 = pendingRequest.request;
        List<CaptureRequest.Key<?>> requestKeys = request2.getKeys();

        // Sort the request keys into alphabetical order by name.
        Set<CaptureRequest.Key<?>> sortedKeys =
            new TreeSet<>(new KeyNameComparator());
        // Keys are sorted by name before joining the writer's set. That set only grows and keeps
        // first-seen order, so existing columns keep their position and new keys are appended at
        // the end.
        sortedKeys.addAll(requestKeys);

        writer.keys.addAll(sortedKeys);

        // Every known column is written. A key that this request lacks leaves an empty field
        // between separators.
        for (CaptureRequest.Key<?> key : writer.keys) {
          builder.append(", ");
          Object value = request2.get(key);
          if (value != null) {
            CaptureRequestMetadataWriter.appendValue(builder, value);
          }
        }

        String ignoredFields = builder.toString();

        // A row is written only when the key-value text differs from that of the previous row.
        if (!ignoredFields.equals(writer.lastFields)) {
          if (recording) {
            // The first recorded row fixes the baseline frame and timestamp. Rows written before
            // recording starts leave the Frame and Time columns empty.
            if ((writer.firstFrame == -1L) || (writer.firstTimestamp == -1L)) {
              writer.firstFrame = frameNumber;
              writer.firstTimestamp = timestamp;
            }
          }

          StringBuilder linebuilder = new StringBuilder();

          // The Request column counts recorded rows from 1 and stays empty for preview rows.
          if (recording) {
            long index = ++writer.sequence;
            linebuilder.append(index);
          }

          // Record the request ID/frame number etc.
          linebuilder.append(", ");
          linebuilder.append(pendingRequest.sequenceId);

          linebuilder.append(", ");
          if (writer.firstFrame != -1L) {
            // Frame numbers are relative to the baseline. With the baseline at frame 120, frame
            // 125 is written as 6.
            linebuilder.append(frameNumber - writer.firstFrame + 1L);
          }

          linebuilder.append(", ");
          linebuilder.append(timestamp);

          linebuilder.append(", ");
          if (writer.firstTimestamp != -1L) {
            // Time is the number of seconds since the baseline at six decimals. A timestamp
            // 33,333,333 ns after the baseline gives 0.033333.
            double timestampSecs = (timestamp - writer.firstTimestamp) / 1_000_000_000.0;
            linebuilder.append(String.format(Locale.ROOT, "%.6f", timestampSecs));
          }

          linebuilder.append(ignoredFields);

          String line = linebuilder.toString();
          // The header is written before the first line.
          String header = ((writer.lastFields == null) ? writer.buildHeader() : null);
          // lastFields is updated before the write. A failed write is counted in writeFailures and
          // is not retried on the next result with the same settings.
          writer.lastFields = ignoredFields;

          try {
            if (header != null) {
              writer.writer.write(header);
              writer.writer.newLine();
            }
            writer.writer.write(line);
            writer.writer.newLine();
          } catch (IOException e) {
            ++writer.writeFailures;
          }
        }
      }

      // If we are recording, then save the capture result metadata to the per-camera CSV files.
      if (recording) {
        // Per-camera writers exist only for cameras that have a recording config and whose file
        // opened.
        HashMap<String, VideoCaptureMetadataWriter> videoWriters = recordingController.videoWriters;
        if (!videoWriters.isEmpty()) {
          VideoCaptureMetadataWriter videoWriter =
              videoWriters.get(cameraSession2.cameraId);
          if (videoWriter != null) {
            videoWriter.writeResult(result);
          }

          if (Build.VERSION.SDK_INT >= 28) {
            Map<String, CaptureResult> partialResults =
                result.getPhysicalCameraResults();
            if (partialResults != null) {
              for (Map.Entry<String, CaptureResult> entry :
                  partialResults.entrySet()) {
                String cameraId = entry.getKey();
                CaptureResult partialResult = entry.getValue();
                VideoCaptureMetadataWriter cameraWriter =
                    videoWriters.get(cameraId);
                if ((cameraWriter != null) && (partialResult != null)) {
                  cameraWriter.writeResult(partialResult);
                }
              }
            }
          }
        }

        // Save the timestamp of the first completed writer capture.
        for (PhysicalCameraController controller :
            cameraSession2.writerSurfaceControllers.values()) {
          // Each enabled result handler records, once, the timestamp of the first completed
          // request that targeted its writer camera, and is flagged as changed.
          ResultStages.ResultHandler handler = controller.resultHandler;
          if (handler.enabled && (handler.minTimestamp == null)
              && pendingRequest.writerCameras.contains(controller.cameraInfo)) {
            handler.minTimestamp = timestampObject;
            handler.configChanged = true;
          }
        }
      }

      // The request is retired only after all metadata for this result has been written.
      pendingRequest.finished = true;
      sessionController.removeFinishedRequests(new PriorityPredicate(pendingRequest, true));
    }

    /**
     * A failed capture retires its request in the same way as a completion, with the true
     * predicate flag, but records no metadata.
     */
    @Override
    public final void onCaptureFailed(CameraCaptureSession session,
        CaptureRequest request,
        CaptureFailure failure) {
      CaptureSessionController sessionController = sessionRef.get();
      if (sessionController == null) {
        return;
      }

      PendingCaptureRequest pendingRequest = sessionController.pendingRequests.get(request);
      if (pendingRequest == null) {
        return;
      }

      pendingRequest.finished = true;
      sessionController.removeFinishedRequests(new PriorityPredicate(pendingRequest, true));
    }
  }

  /**
   * Writes one CSV of capture request settings per session. The set of columns grows as new keys
   * appear. The header is written before the first row and again, listing every column, when the
   * file is closed. A failed open leaves writer null, which callers check before keeping the
   * instance.
   */
  public static final class CaptureRequestMetadataWriter {

    /**
     * Matches dots and lower-to-upper case boundaries. Replacing them with underscores and
     * upper-casing turns android.control.aeMode into ANDROID_CONTROL_AE_MODE.
     */
    public static final Pattern CAMEL_BOUNDARY =
        Pattern.compile("(\\.|(?<=[a-z])(?=[A-Z]))");

    /**
     * Columns in first-seen order. They are cleared only by close.
     */
    public final LinkedHashSet<CaptureRequest.Key<?>> keys = new LinkedHashSet<>();

    public BufferedWriter writer = null;
    /**
     * Pending request last examined by onCaptureCompleted, compared by identity. It is null after
     * close.
     */
    public PendingCaptureRequest lastRequest = null;
    /**
     * Key-value text of the last written row. It is null until the first row, and that null is
     * what triggers writing the header.
     */
    public String lastFields = null;

    public long writeFailures = 0L;
    /**
     * Baseline frame and timestamp, -1 until the first recorded row.
     */
    public long firstFrame = -1L;
    public long firstTimestamp = -1L;
    /**
     * Count of recorded rows, used for the Request column.
     */
    public long sequence = 0L;

    public final String cameraId;

    /**
     * Opens the CSV at csvPath. On IOException the writer stays null, so the close call does
     * nothing further.
     */
    public CaptureRequestMetadataWriter(
        String cameraId, String csvPath) {
      this.cameraId = cameraId;

      try {
        this.writer = new BufferedWriter(new FileWriter(csvPath));
        Log.i("CameraSession",
            "Started recording capture request metadata for session " + cameraId);
      } catch (IOException e) {
        Log.w("CameraSession",
            "Attempt to open session " + this.cameraId +
                " capture requests file for writing resulted in " + e);
        this.close();
      }
    }

    /**
     * Formats one request value compactly. Arrays, ranges and structured camera types become
     * Name[a|b|...], using '|' so that commas remain column separators. Arrays and ranges recurse,
     * a null value prints as null, tonemap curves are abbreviated, and anything else uses
     * toString. An int array of 1 and 2 becomes Array[1|2].
     */
    public static void appendValue(StringBuilder builder, Object value) {
      if (value == null) {
        builder.append((Object) null);
      } else if (value.getClass().isArray()) {
        builder.append("Array[");
        int length = Array.getLength(value);
        for (int index = 0; index < length; index++) {
          if (index > 0) {
            builder.append('|');
          }
          appendValue(builder, Array.get(value, index));
        }
        builder.append(']');
      } else if (value instanceof Size) {
        Size obj = (Size) value;
        builder.append("Size[");
        builder.append(obj.getWidth());
        builder.append('|');
        builder.append(obj.getHeight());
        builder.append(']');
      } else if (value instanceof Range) {
        Range<?> obj = (Range<?>) value;
        builder.append("Range[");
        appendValue(builder, obj.getLower());
        builder.append('|');
        appendValue(builder, obj.getUpper());
        builder.append(']');
      } else if (value instanceof Rect) {
        Rect obj = (Rect) value;
        builder.append("Rect[");
        builder.append(obj.left);
        builder.append('|');
        builder.append(obj.top);
        builder.append('|');
        builder.append(obj.right);
        builder.append('|');
        builder.append(obj.bottom);
        builder.append(']');
      } else if (value instanceof Location) {
        Location obj = (Location) value;
        builder.append("Location[");
        builder.append(obj.getLatitude());
        builder.append('|');
        builder.append(obj.getLongitude());
        builder.append(']');
      } else if (value instanceof RggbChannelVector) {
        RggbChannelVector obj = (RggbChannelVector) value;
        builder.append("RGGB[");
        builder.append(obj.getRed());
        builder.append('|');
        builder.append(obj.getGreenEven());
        builder.append('|');
        builder.append(obj.getGreenOdd());
        builder.append('|');
        builder.append(obj.getBlue());
        builder.append(']');
      } else if (value instanceof ColorSpaceTransform) {
        ColorSpaceTransform obj = (ColorSpaceTransform) value;
        // The transform holds nine rational entries. They are copied out and written as
        // numerator/denominator pairs.
        Rational list[] = new Rational[9];
        obj.copyElements(list, 0);
        builder.append("ColorTransform[");
        for (int index = 0; index < 9; ++index) {
          if (index > 0) {
            builder.append('|');
          }
          Rational rational = list[index];
          builder.append(rational.getNumerator());
          builder.append('/');
          builder.append(rational.getDenominator());
        }
        builder.append(']');
      } else if (value instanceof MeteringRectangle) {
        MeteringRectangle obj = (MeteringRectangle) value;
        builder.append("MeteringRect[");
        builder.append(obj.getX());
        builder.append('|');
        builder.append(obj.getY());
        builder.append('|');
        builder.append(obj.getWidth());
        builder.append('|');
        builder.append(obj.getHeight());
        builder.append('|');
        builder.append(obj.getMeteringWeight());
        builder.append(']');
      } else if (value instanceof TonemapCurve) {
        builder.append("TonemapCurve[...]");
      } else {
        builder.append(value.toString());
      }
    }

    /**
     * Fixed columns come first, then one label per key in column order. The eight-character
     * ANDROID_ prefix is removed, so android.control.aeMode is labelled CONTROL_AE_MODE.
     */
    public final String buildHeader() {
      StringBuilder builder = new StringBuilder();
      builder.append("Request, SeqID, Frame, Timestamp, Time, Type");
      for (CaptureRequest.Key<?> key : keys) {
        String name = key.getName();
        String label = CAMEL_BOUNDARY.matcher(name).replaceAll("_").toUpperCase(Locale.ROOT);
        if (label.startsWith("ANDROID_")) {
          label = label.substring(8);
        }
        builder.append(", ");
        builder.append(label);
      }

      return builder.toString();
    }

    /**
     * Writes the header again at the end of the file, so that it names every column, including
     * keys first seen after the opening header. Then it resets the row state and logs the count of
     * write failures.
     */
    public final void close() {
      final String cameraId = this.cameraId;
      if (this.writer != null) {
        String header = this.buildHeader();

        try {
          this.writer.write(header);
          this.writer.newLine();
          this.writer.close();
        } catch (IOException e) {
          Log.w("CameraSession",
              "Attempt to close session " + cameraId +
                  " capture requests file resulted in " + e);
        }

        this.keys.clear();
        this.writer = null;
        this.lastRequest = null;
        this.lastFields = null;
        Log.i("CameraSession",
            "Stopped recording capture request metadata for session " + cameraId);

        if (this.writeFailures > 0L) {
          Log.w("CameraSession",
              this.writeFailures + " write exceptions occurred while recording capture request metadata for session " +
                  cameraId);
        }
      }
    }
  }

  /**
   * Starts and stops a recording on this session. onPrepare turns the pending record config into
   * the active one, opens CSV writers, and starts a writer thread per recorded camera, then
   * switches the repeating request to the record template. Stopping completes only once no pending
   * request targets a writer surface.
   */
  public final class RecordingController extends BaseController {

    /**
     * Set before preparation. onPrepare consumes it and clears it.
     */
    public CameraRecordConfig pendingRecording = null;
    public CameraRecordConfig activeRecording = null;
    /**
     * Instance ID of the current or last recording. It is kept for the stop log after
     * activeRecording has been cleared.
     */
    public String recordingId = null;
    public CaptureRequestMetadataWriter requestWriter = null;
    /**
     * Capture result writers keyed by camera ID, holding only writers whose files opened.
     */
    public final HashMap<String, VideoCaptureMetadataWriter> videoWriters = new HashMap<>();

    public RecordingController() {
      super("RecordingController", CameraSession.this.label);
    }

    @Override
    public final boolean onPrepare() {
      CameraRecordConfig recording = this.pendingRecording;
      this.activeRecording = recording;
      this.pendingRecording = null;

      // With nothing to record, preparation fails and activeRecording stays null.
      if (recording == null) {
        return false;
      }

      this.recordingId = recording.instanceId;

      // Writers left from an earlier recording are closed before the new files open.
      if (this.requestWriter != null) {
        this.requestWriter.close();
        this.requestWriter = null;
      }

      this.closeWriters();

      DebugLog.logLine(new StringBuilder("Starting camera recording ").append(activeRecording.instanceId).append(" in session "), cameraId, "RecordingController");
      SessionRecordConfig sessionConfig = activeRecording.sessionRecordConfigMap.get(cameraId);
      if (sessionConfig != null) {
        CaptureRequestMetadataWriter csv = new CaptureRequestMetadataWriter(cameraId, sessionConfig.csvPath);
        // The request writer is kept only if its file opened.
        if (csv.writer != null) {
          requestWriter = csv;
        }
      }

      // For each running preview stream:
      for (PhysicalCameraController controller : writerSurfaceControllers.values()) {
        // Every handler is first reset and disabled. Only cameras with a record config are enabled
        // again below, so an unrecorded camera records no first writer timestamp.
        ResultStages.ResultHandler resultHandler = controller.resultHandler;
        resultHandler.configChanged = true;
        resultHandler.enabled = false;
        resultHandler.minTimestamp = null;

        PhysicalRecordConfig recordConfig = activeRecording.physicalRecordConfigMap.get(controller.cameraId);
        if (recordConfig == null) {
          continue;
        }

        controller.resultHandler.enabled = true;

        TrackInfo.TrackInfoBuilder builder = new TrackInfo.TrackInfoBuilder(recordConfig.outputPath);
        builder.orientationHint = recordConfig.orientationHint;
        CameraRecordConfig active = this.activeRecording;
        builder.latitude = active.latitude;
        builder.longitude = active.longitude;
        TrackInfo info = new TrackInfo(builder);

        // Start a new writer/sink thread.
        SyncController syncConfig = new SyncController(info, controller.writer.encoder);
        CameraIdHolder holder = new CameraIdHolder(controller.cameraId);
        VideoFrameWriter frameWriter = new VideoFrameWriter(controller.cameraId, recordConfig.framesCsvPath);
        PhysicalCameraController.WriterSurfaceController writer = controller.writer;
        MediaWriterThread writerThread = writer.frameQueue;
        // The previous writer thread is asked to stop, then waited for under the thread object's
        // monitor. An interrupt does not end the wait; only running becoming false does.
        writerThread.requestStop();
        long threadId;
        synchronized (writerThread) {
          // Wait for the previous writer thread to finish.
          while (writerThread.running) {
            try {
              writerThread.wait();
            } catch (InterruptedException e) {
            }
          }
          // The new configuration is stored under the same monitor. threadId is incremented for
          // each start, and running is set before the new thread starts.
          writerThread.pendingStop = true;
          writerThread.config = syncConfig;
          writerThread.sinkConfig = holder;
          writerThread.listenerConfig = frameWriter;
          threadId = writerThread.threadId += 1L;
          writerThread.running = true;
        }
        Log.i("MediaWriterThread", "Starting media writer " + writerThread.identity + " thread ID " + threadId);
        // A new Thread runs the shared runnable with the writer's exception handler. Finished
        // threads are pruned from the list after the start, and the writer's running flag is then
        // updated.
        Thread thread = new Thread(writerThread.threadRunnable, "MediaWriterThread");
        writerThread.threads.add(thread);
        thread.setUncaughtExceptionHandler(writerThread.exceptionHandler);
        thread.start();
        writerThread.pruneThreads();
        writer.updateRunningFlag();

        VideoCaptureMetadataWriter metadataWriter = new VideoCaptureMetadataWriter(controller.cameraId, recordConfig.capturesCsvPath);
        if (metadataWriter.writer != null) {
          videoWriters.put(controller.cameraId, metadataWriter);
        }
      }

      // Apply the new capture configuration to the camera.
      captureSessionController.setRepeatingRequest(true);

      this.markStarted(true);
      return true;
    }

    /**
     * Final stop step. It asks every writer thread to stop, closes the CSV writers and marks the
     * controller stopped. It runs from onReset, or later from removeFinishedRequests once the last
     * writer surface is released.
     */
    @Override
    public final void onStopped() {
      for (PhysicalCameraController controller : writerSurfaceControllers.values()) {
        PhysicalCameraController.WriterSurfaceController writer = controller.writer;
        writer.frameQueue.requestStop();
        writer.updateRunningFlag();
      }

      if (this.requestWriter != null) {
        this.requestWriter.close();
        this.requestWriter = null;
      }

      this.closeWriters();

      Log.i("RecordingController", "Stopped camera recording " + this.recordingId + " in session " + cameraId);
      this.markStopped();
    }

    /**
     * Switches the repeating request back to preview if capturing is still enabled, and otherwise
     * stops repeating, so that new frames no longer target the encoders.
     */
    @Override
    public final void onReset(boolean glFinish) {
      CameraRecordConfig recording = this.activeRecording;
      if (recording != null) {
        this.recordingId = recording.instanceId;
        DebugLog.logLine(new StringBuilder("Stopping camera recording ").append(this.activeRecording.instanceId).append(" in session "), cameraId, "RecordingController");

        boolean capturing = capturingController.isEnabled();
        CaptureSessionController captureSession = captureSessionController;
        if (capturing) {
          captureSession.setRepeatingRequest(false);
        } else if (captureSession.session != null) {
          captureSession.stopRepeating(captureSession.session);
        }

        this.activeRecording = null;
      }

      // Only finish stopping once no request targets a writer surface any more.
      if (captureSessionController.allWriterSurfacesIdle()) {
        this.onStopped();
      }
    }

    /**
     * Disables every result handler so that a failed start leaves no first-writer timestamp
     * behind.
     */
    @Override
    public final void onFailed() {
      for (PhysicalCameraController controller : writerSurfaceControllers.values()) {
        ResultStages.ResultHandler handler = controller.resultHandler;
        handler.configChanged = true;
        handler.enabled = false;
        handler.minTimestamp = null;
      }

      super.onFailed();
    }

    public final void closeWriters() {
      HashMap<String, VideoCaptureMetadataWriter> videoWriters = this.videoWriters;
      for (VideoCaptureMetadataWriter writer : videoWriters.values()) {
        writer.close();
      }
      videoWriters.clear();
    }

    /**
     * Drops a queued recording before onPrepare consumes it. A log line is written only when one
     * was queued.
     */
    public final void removePendingRecording() {
      if (this.pendingRecording != null) {
        DebugLog.logLine(new StringBuilder("Removed pending camera recording ").append(this.pendingRecording.instanceId).append(" from session "), cameraId, "RecordingController");
      }
      this.pendingRecording = null;
    }
  }

  /**
   * Owns the CameraCaptureSession and the table of pending repeating requests. Sessions being
   * replaced or closed wait in closingSessions until their onClosed or onConfigureFailed callback
   * arrives. Capture and session callbacks prune the table.
   */
  public final class CaptureSessionController extends BaseController {

    public final SessionStateCallback stateCallback = new SessionStateCallback(this);

    public final CaptureSessionCallback captureCallback = new CaptureSessionCallback(this);

    public CameraCaptureSession session = null;
    /**
     * Sessions closed or replaced but not yet confirmed closed. isQuiescent waits until this set
     * is empty.
     */
    public final HashSet<CameraCaptureSession> closingSessions = new HashSet<>();
    /**
     * Repeating requests that were submitted and not yet retired, keyed by the built
     * CaptureRequest so that callbacks can find their entry.
     */
    public final HashMap<CaptureRequest, PendingCaptureRequest> pendingRequests = new HashMap<>();

    public CaptureSessionController() {
      super("CaptureSessionControllr", CameraSession.this.label);
    }

    CameraSession cameraSession() {
      return CameraSession.this;
    }

    /**
     * Updates preview statistics for one camera from a result. It estimates a frame rate from
     * recent sensor timestamps, then records the auto modes and the lens, exposure and
     * stabilisation state, using defaults for missing keys. Nothing changes while the frame
     * handler is disabled.
     */
    public static void updateFrameStats(CameraInfo2 camera,
        FrameStages.FrameHandler frameHandler,
        OutputHandler pictureHandler,
        CaptureResult result) {
      if (!frameHandler.enabled) {
        return;
      }

      Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
      frameHandler.timestamp = timestamp;

      pictureHandler.preview = true;

      // The window starts at 2.5 s and shrinks by the step for each stamp kept. The eighth-newest
      // stamp must therefore lie within 2,111,111,108 ns of the newest one.
      final long MAX_TIME_SPAN = 2_500_000_000L; // 2.5 sec
      final long TIME_SPAN_STEP = 55_555_556L;
      final int HISTORY_LENGTH = 8;

      if (!pictureHandler.history.isEmpty() &&
          (timestamp < pictureHandler.history.last())) {
        // Reset the history if the result has gone backwards as the camera must have restarted.
        pictureHandler.history.clear();
        pictureHandler.error = false;
        pictureHandler.focalDistance = 0.0f;
      }

      // The new stamp is added before trimming. Iteration runs from the newest stamp backwards,
      // and each stamp outside the shrinking window is removed and sets error.
      pictureHandler.history.add(timestamp);
      Iterator<Long> iterator = pictureHandler.history.descendingIterator();

      int count = 0;
      long sum = 0L;
      long range = MAX_TIME_SPAN;

      // Keep only the recent timestamps, allowing a shorter span the more frames are kept.
      while (iterator.hasNext()) {
        Long longObj = iterator.next();
        long delta = timestamp - longObj;
        if (delta > range) {
          iterator.remove();
          pictureHandler.error = true;
        } else {
          ++count;
          range = MAX_TIME_SPAN - TIME_SPAN_STEP * count;
          sum = longObj + sum;
        }
      }

      // Holding eight or more stamps also sets error. Error stays set until the history is reset,
      // and a rate is fitted only while error is set and at least three stamps remain.
      if (count >= HISTORY_LENGTH) {
        pictureHandler.error = true;
      }

      float focalDistance;

      if ((count >= 3) && pictureHandler.error) {
        // Least-squares fit of the frame index against the centred timestamps.
        double x = (1 - count) * 0.5;
        double tBar = (double) sum / count;

        double sumXY = 0.0;
        double sumYY = 0.0;

        for (Long timeStamp : pictureHandler.history) {
          double y = (timeStamp - tBar) / 1_000_000_000.0; // fractional seconds
          sumXY += x * y;
          sumYY += y * y;

          x += 1.0;
        }

        focalDistance = (float) (sumXY / sumYY);
      } else {
        focalDistance = 0.0f;
      }

      // The fitted rate is stored in the output handler's focalDistance and copied to frameRate. A
      // value of 0 means no estimate.
      pictureHandler.focalDistance = focalDistance;
      frameHandler.frameRate = pictureHandler.focalDistance;

      // Record some other metadata to the frame handler, using defaults for missing values.
      Integer controlMode = result.get(CaptureResult.CONTROL_MODE);
      // A missing CONTROL_MODE counts as AUTO. Each auto flag below can be true only while the
      // control mode is AUTO.
      boolean autoMode =
          ((controlMode != null) ? controlMode : CaptureResult.CONTROL_MODE_AUTO) ==
              CaptureResult.CONTROL_MODE_AUTO;

      Integer afMode = result.get(CaptureResult.CONTROL_AF_MODE);
      frameHandler.autoFocus =
          autoMode &&
              (((afMode != null) ? afMode : CaptureResult.CONTROL_AF_MODE_AUTO) !=
                  CaptureResult.CONTROL_AF_MODE_OFF);

      Integer aeMode = result.get(CaptureResult.CONTROL_AE_MODE);
      frameHandler.autoExposure =
          autoMode &&
              (((aeMode != null) ? aeMode : CaptureResult.CONTROL_AE_MODE_ON) !=
                  CaptureResult.CONTROL_AE_MODE_OFF);

      Integer awbMode = result.get(CaptureResult.CONTROL_AWB_MODE);
      frameHandler.autoWhiteBalance =
          autoMode &&
              (((awbMode != null) ? awbMode : CaptureResult.CONTROL_AWB_MODE_AUTO) ==
                  CaptureResult.CONTROL_AWB_MODE_AUTO);

      Float focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
      // Focus distance is reported in diopters, and its reciprocal is a distance. A missing or
      // zero value gives float infinity, not an exception.
      frameHandler.focusDistance =
          1.0f / ((focusDistance != null) ? focusDistance : 0.0f);

      Float aperture = result.get(CaptureResult.LENS_APERTURE);
      frameHandler.aperture = (aperture != null) ? aperture : 0.0f;

      Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
      frameHandler.exposureTimeNanos = (exposureTime != null) ? exposureTime : 0L;

      Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
      frameHandler.iso = (iso != null) ? iso : 0;

      // Post-RAW boost defaults to 100 when absent or below API 24.
      int isoGain = 100;
      if (Build.VERSION.SDK_INT >= 24) {
        Integer boost = result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
        isoGain = (boost != null) ? boost : 100;
      }
      frameHandler.isoBoost = isoGain;

      boolean optical = false;
      // Stabilisation modes are read only for cameras that support them; other cameras report off.
      if (camera.hasOpticalStabilization) {
        Integer opticalMode = result.get(CaptureResult.LENS_OPTICAL_STABILIZATION_MODE);
        optical = ((opticalMode != null) ? opticalMode : 0) != 0;
      }
      frameHandler.opticalStabilization = optical;

      boolean video = false;
      if (camera.hasVideoStabilization) {
        Integer videoMode = result.get(CaptureResult.CONTROL_VIDEO_STABILIZATION_MODE);
        video = ((videoMode != null) ? videoMode : 0) != 0;
      }
      frameHandler.videoStabilization = video;

      float compensation;
      // Under auto exposure the compensation is the index times the step. With AE off it is the
      // Float tag that RequestSettings.applyTo put on the request, or 0 when there is none.
      if (frameHandler.autoExposure) {
        Integer evIndex = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        float index = (evIndex != null) ? evIndex : 0;
        compensation = camera.exposureCompensationStep * index;
      } else {
        Object tag = result.getRequest().getTag();
        compensation = (tag instanceof Float) ? (Float) tag : 0.0f;
      }
      frameHandler.exposureCompensation = compensation;

      frameHandler.dirty = true;
    }

    /**
     * Creates the capture session over every writer surface plus each controller's active output
     * surfaces. It returns true once creation has been requested; the outcome arrives later
     * through SessionStateCallback.
     */
    @Override
    public final boolean onPrepare() {
      CameraSession session = cameraSession();

      // Build and save the surfaces that accept output directly from the camera.
      for (PhysicalCameraController controller : session.writerSurfaceControllers.values()) {
        // Pending surfaces are filtered by the owner to drop conflicting ones. The result becomes
        // both the active set and the output set.
        controller.activeSurfaces = controller.owner.filterNonConflicting(controller.pendingSurfaces);
        controller.outputSurfaces = controller.activeSurfaces;

        // A dummy codec gives the encoder surface a configured output while the session is created.
        PhysicalCameraController.WriterSurfaceController writer = controller.writer;
        try {
          writer.codec = writer.encoder.createCodec();
        } catch (Exception e) {
          Log.w("WriterSurfaceController",
              "Attempt to create dummy video encoder resulted in " +
                  ErrorFormatter.describe(e));
          // The codecs already created for earlier controllers are released before giving up.
          for (PhysicalCameraController created : session.writerSurfaceControllers.values()) {
            if (created.writer.codec != null) {
              created.writer.codec.release();
              created.writer.codec = null;
            }
          }
          return false;
        }
      }

      // If there is at most one camera, then allow preview to start even when not all of the
      // writer surfaces are ready for use.
      boolean permissive = session.cameraManager.cameraControllers.size() <= 1;
      // With two or more camera controllers, the sessionable flag is set to false here.
      session.sessionableFlag.updateState(permissive);

      // In API 23 and below, just use the session direct method to create the capture session.
      // In API 24+, we use the output configuration/session configuration methods instead.

      boolean result;

      try {
        Log.i("CaptureSessionControllr", "Opening session " + session.cameraId);
        if (Build.VERSION.SDK_INT < 24) {
          ArrayList<Surface> outputSurfaces = new ArrayList<>();
          for (PhysicalCameraController controller : session.writerSurfaceControllers.values()) {
            outputSurfaces.add(controller.writer.surface);
            outputSurfaces.addAll(controller.outputSurfaces);
          }
          session.deviceController.camera.
              createCaptureSession(outputSurfaces, this.stateCallback, session.sessionConfigBase.messageHandler);
        } else {
          ArrayList<OutputConfiguration> configurations = new ArrayList<>();

          for (PhysicalCameraController controller : session.writerSurfaceControllers.values()) {
            OutputConfiguration configuration = new OutputConfiguration(controller.writer.surface);
            String cameraId = controller.cameraId;
            // From API 28 each output names its physical camera, or null when the output belongs
            // to the session's own camera ID.
            if (Build.VERSION.SDK_INT >= 28) {
              String physicalCameraId =
                  session.cameraId.equals(cameraId) ? null : cameraId;
              configuration.setPhysicalCameraId(physicalCameraId);
            }
            configurations.add(configuration);

            for (Surface surface : controller.outputSurfaces) {
              configuration = new OutputConfiguration(surface);
              if (Build.VERSION.SDK_INT >= 28) {
                String physicalCameraId =
                    session.cameraId.equals(cameraId) ? null : cameraId;
                configuration.setPhysicalCameraId(physicalCameraId);
              }
              configurations.add(configuration);
            }
          }

          if (Build.VERSION.SDK_INT < 28) {
            session.deviceController.camera.
                createCaptureSessionByOutputConfigurations(configurations, this.stateCallback, session.sessionConfigBase.messageHandler);
          } else {
            // On API 28 and later a regular session is created from a SessionConfiguration. The
            // cached preview template supplies the session parameters when both builders exist.
            SessionConfiguration sessionConfig = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                configurations, session.sessionConfigBase.looperHandle, this.stateCallback);

            RequestBuilderController requestController = session.requestBuilderController;
            HashMap<Set<CameraInfo2>, RequestBuilderController.RequestBuilders> builderCache =
                requestController.builderCache;
            // The null key holds the builders for requests with no physical cameras.
            // setRepeatingRequest uses the same key when its camera set is empty, so the two share
            // this cache entry.
            RequestBuilderController.RequestBuilders builders = builderCache.get(null);
            if (builders == null) {
              builders = requestController.new RequestBuilders(null);
              builderCache.put(null, builders);
            }
            CaptureRequest.Builder builder = builders.previewRequest;
            CaptureRequest request = ((builder != null) && (builders.recordRequest != null)) ?
                builder.build() : null;
            if (request != null) {
              sessionConfig.setSessionParameters(request);
            }

            session.deviceController.camera.createCaptureSession(sessionConfig);
          }
        }

        result = true;
      } catch (Exception e) {
        Log.w("CaptureSessionControllr",
            "Attempt to open session " + session.cameraId + " resulted in " + e);
        result = false;
      }

      // Codecs are released after the create call returns, whether it succeeded or failed.
      for (PhysicalCameraController controller : session.writerSurfaceControllers.values()) {
        PhysicalCameraController.WriterSurfaceController writer = controller.writer;
        if (writer.codec != null) {
          writer.codec.release();
          writer.codec = null;
        }
      }

      return result;
    }

    /**
     * Aborts in-flight captures and schedules cancellation of the pending requests. It then clears
     * every controller's surfaces and moves the session to closingSessions, so that the session's
     * later callbacks are still recognised.
     */
    @Override
    public final void onReset(boolean glFinish) {
      if (this.session != null) {
        CameraSession session = cameraSession();
        try {
          Log.i("CaptureSessionControllr", "Aborting all capture requests for session " + session.cameraId);
          // Errors from abortCaptures are ignored, and the reset carries on.
          this.session.abortCaptures();
        } catch (Exception e) {
        }

        this.updateRequestPriority(false);
      }

      for (PhysicalCameraController controller : writerSurfaceControllers.values()) {
        controller.activeSurfaces = Collections.emptySet();
        controller.outputSurfaces = controller.activeSurfaces;
      }

      if (this.session != null) {
        this.closingSessions.add(this.session);
        this.session = null;
      }

      this.markStopped();
    }

    /**
     * Finds the highest sequence ID among pending requests, clearing needsRepeat on each entry
     * counted, and posts a PriorityUpdate for that ID to the message handler. With
     * includeNonRepeating true, non-repeating entries are skipped. Nothing is posted when no entry
     * is counted, for example on an empty table.
     */
    public final void updateRequestPriority(boolean includeNonRepeating) {
      int sequenceId = Integer.MIN_VALUE;

      for (PendingCaptureRequest pendingRequest : this.pendingRequests.values()) {
        if (!pendingRequest.repeating && includeNonRepeating) {
          continue;
        }

        pendingRequest.needsRepeat = false;

        if (pendingRequest.sequenceId > sequenceId) {
          sequenceId = pendingRequest.sequenceId;
        }
      }

      if (sequenceId != Integer.MIN_VALUE) {
        sessionConfigBase.messageHandler.post(new PriorityUpdate(includeNonRepeating, sequenceId));
      }
    }

    /**
     * Runs later on the message handler and flags as cancelled each request up to the captured
     * sequence ID, so that onReady can retire them. With requests 4 and 5 pending,
     * setRepeatingRequest submits 6 and posts an update for 5 before 6 enters the table, so 4 and
     * 5 are cancelled while 6 survives.
     */
    public final class PriorityUpdate implements Runnable {

      public final boolean includeNonRepeating;
      public final int sequenceId;

      public PriorityUpdate(boolean includeNonRepeating, int sequenceId) {
        this.includeNonRepeating = includeNonRepeating;
        this.sequenceId = sequenceId;
      }

      @Override
      public final void run() {
        for (PendingCaptureRequest request : pendingRequests.values()) {
          // Entries above the captured ID are left alone, and so are non-repeating entries when
          // the flag is set.
          if ((!request.repeating && includeNonRepeating) || (request.sequenceId > this.sequenceId)) {
            continue;
          }

          request.cancelled = true;
        }
      }
    }

    /**
     * Removes every pending request the predicate accepts, then works out which preview and writer
     * surfaces no remaining request targets. Preview surfaces leave the manager's surface groups.
     * Idle writer surfaces notify their controllers and may complete a deferred recording stop.
     */
    public final void removeFinishedRequests(Predicate<PendingCaptureRequest> finishedCheck) {
      Set<Surface> unusedPreviewSurfaces = null;
      Set<Surface> unusedWriterSurfaces = null;

      CameraSession session = cameraSession();

      Iterator<PendingCaptureRequest> iterator = pendingRequests.values().iterator();
      while (iterator.hasNext()) {
        PendingCaptureRequest request = iterator.next();
        if (!finishedCheck.test(request)) {
          continue;
        }

        iterator.remove();

        String requestId = request.recording ? "Writer" : "Preview";
        DebugLog.logLine(new StringBuilder().append(requestId).append(" request ").append(request.sequenceId).append(" finished for session "), session.cameraId, "CaptureSessionControllr");

        // The sets are created on the first match. If nothing matches, the method returns before
        // any surface bookkeeping.
        if (unusedPreviewSurfaces == null) {
          unusedPreviewSurfaces = new HashSet<>();
          unusedWriterSurfaces = new HashSet<>();
        }

        unusedPreviewSurfaces.addAll(request.previewSurfaces);
        unusedWriterSurfaces.addAll(request.writerSurfaces);
      }

      if (unusedPreviewSurfaces == null) {
        return;
      }

      // Remove all the surfaces that are still targeted by remaining requests.
      for (PendingCaptureRequest request : pendingRequests.values()) {
        unusedPreviewSurfaces.removeAll(request.previewSurfaces);

        unusedWriterSurfaces.removeAll(request.writerSurfaces);
      }

      if (!unusedPreviewSurfaces.isEmpty()) {
        for (Surface surface : unusedPreviewSurfaces) {
          DebugLog.logLine(new StringBuilder().append("Preview surface ").append(CaptureThread.surfaceId(surface)).append(" is now inactive in session "), session.cameraId, "CaptureSessionControllr");
        }

        // Release each preview surface once no session uses it any more.
        ConfigureController deviceList = session.cameraManager;
        // Each surface group lists the camera IDs using the surface. Once this ID is removed and
        // the list is empty, host.onRequestsOmitted gets the group's IDs and the group is dropped.
        for (Surface surface : unusedPreviewSurfaces) {
          HashMap<Surface, ConfigureController.ControllerGroup> previewSurfaces = deviceList.surfaceGroups;
          ConfigureController.ControllerGroup usage = previewSurfaces.get(surface);
          if (usage != null) {
            usage.names.remove(session.cameraId);
            if (usage.names.isEmpty()) {
              deviceList.host.onRequestsOmitted(usage.ids, surface);
              previewSurfaces.remove(surface);
            }
          }
        }
      }

      if (!unusedWriterSurfaces.isEmpty()) {
        for (Surface surface : unusedWriterSurfaces) {
          DebugLog.logLine(new StringBuilder().append("Writer surface ").append(CaptureThread.surfaceId(surface)).append(" is now inactive in session "), session.cameraId, "CaptureSessionControllr");
        }

        // A recording waiting in EXITING can finish its stop only when no pending request targets
        // any writer surface.
        if (this.allWriterSurfacesIdle()) {
          // Finish stopping the current recording, if it is waiting for this.
          RecordingController recordingController = session.recordingController;
          if ((recordingController.state == BaseController.State.EXITING) &&
              recordingController.exitPending) {
            recordingController.onStopped();
          }
        }

        // Controllers whose writer surface has just gone idle notify their parents.
        for (PhysicalCameraController controller : session.writerSurfaceControllers.values()) {
          if (unusedWriterSurfaces.contains(controller.writer.surface)) {
            controller.writer.notifyParents();
          }
        }
      }
    }

    /**
     * True when no pending request targets a writer surface, including when the table is empty.
     */
    public final boolean allWriterSurfacesIdle() {
      for (PendingCaptureRequest request : pendingRequests.values()) {
        if (!request.writerSurfaces.isEmpty()) {
          return false;
        }
      }
      return true;
    }

    /**
     * Replaces the session's repeating request. Preview surfaces come from controllers that have
     * outputs. When recording, every writer surface is added and the record template is used;
     * otherwise the preview template is used. With no surfaces, no builders, or a failed submit,
     * it stops repeating instead. Without an open session it does nothing.
     */
    public final void setRepeatingRequest(boolean recording) {
      if (this.session == null) {
        return;
      }

      HashSet<CameraInfo2> cameraCandidates = new HashSet<>();
      Set<Surface> previewCandidates = new HashSet<>();

      CameraSession session = cameraSession();

      LinkedHashMap<String, PhysicalCameraController> controllerMap =
          session.writerSurfaceControllers;
      String cameraId = session.cameraId;

      // Only controllers with output surfaces add preview surfaces and cameras.
      for (PhysicalCameraController controller : controllerMap.values()) {
        if (!controller.outputSurfaces.isEmpty()) {
          previewCandidates.addAll(controller.outputSurfaces);
          cameraCandidates.add(controller.cameraInfo);
        }
      }
      Set<Surface> previewSurfaces = Collections.unmodifiableSet(previewCandidates);

      // The physical cameras that this configuration will capture preview input from.
      Set<CameraInfo2> previewCameras = Collections.unmodifiableSet(new HashSet<>(cameraCandidates));

      Set<Surface> writerSurfaces;
      Set<CameraInfo2> writerCameras;

      if (recording) {
        AllWriterSurfacesController surfaces = session.allWriterSurfacesController;
        writerSurfaces = Collections.unmodifiableSet(new HashSet<>(surfaces.surfaces.values()));
        writerCameras = Collections.unmodifiableSet(new HashSet<>(surfaces.surfaces.keySet()));
        // previewCameras was copied above because writer cameras are now added to
        // cameraCandidates, which physicalCameras views.
        cameraCandidates.addAll(writerCameras);
      } else {
        writerSurfaces = Collections.emptySet();
        writerCameras = Collections.emptySet();
      }

      Set<CameraInfo2> physicalCameras = Collections.unmodifiableSet(cameraCandidates);

      CaptureRequest request2 = null;
      if (!previewSurfaces.isEmpty() || !writerSurfaces.isEmpty()) {
        // An empty camera set becomes null, so it shares the cache entry under the null key.
        if (physicalCameras.isEmpty()) {
          physicalCameras = null;
        }
        RequestBuilderController requestController =
            session.requestBuilderController;
        HashMap<Set<CameraInfo2>, RequestBuilderController.RequestBuilders> builderCache =
            requestController.builderCache;
        // Builders are cached per physical camera set and last until the request builder
        // controller starts or resets.
        RequestBuilderController.RequestBuilders builders = builderCache.get(physicalCameras);
        if (builders == null) {
          builders = requestController.new RequestBuilders(physicalCameras);
          builderCache.put(physicalCameras, builders);
        }
        CaptureRequest.Builder builder = builders.previewRequest;
        if ((builder != null) && (builders.recordRequest != null)) {
          if (recording) {
            builder = builders.recordRequest;
          }
          // Targets are added only for the build and removed straight afterwards, so the cached
          // builder holds no surfaces between calls.
          for (Surface surface : previewSurfaces) builder.addTarget(surface);
          for (Surface surface : writerSurfaces) builder.addTarget(surface);

          request2 = builder.build();

          for (Surface surface : previewSurfaces) builder.removeTarget(surface);
          for (Surface surface : writerSurfaces) builder.removeTarget(surface);
        }
      }

      // When no request could be built, any current repeating request is stopped instead of being
      // left to target the old surfaces.
      if (request2 == null) {
        if (this.session != null) {
          stopRepeating(this.session);
        }
        return;
      }

      int sequenceId;

      try {
        sequenceId = this.session.setRepeatingRequest(
            request2, this.captureCallback, session.sessionConfigBase.messageHandler);
        // Older pending requests are scheduled for cancellation before the new entry is stored, so
        // the posted sequence ID never covers the new request.
        updateRequestPriority(true);
        String requestId = recording ? "writer" : "preview";
        Log.i("CaptureSessionControllr", "Set repeating " + requestId + " request " + sequenceId + " for session " + cameraId);
      } catch (Exception e) {
        Log.w("CaptureSessionControllr", "Attempt to set repeating request for session " + cameraId + " resulted in " + e);
        if (this.session != null) {
          stopRepeating(this.session);
        }
        return;
      }

      PendingCaptureRequest pendingRequest =
          new PendingCaptureRequest(
              this.session,
              request2,
              recording,
              previewCameras,
              writerCameras,
              previewSurfaces,
              writerSurfaces,
              sequenceId);

      // Surfaces that no earlier pending request targeted are logged as newly active.
      Set<Surface> freshPreview = new HashSet<>(previewSurfaces);
      Set<Surface> freshWriter = new HashSet<>(writerSurfaces);

      for (PendingCaptureRequest request : pendingRequests.values()) {
        freshPreview.removeAll(request.previewSurfaces);
        freshWriter.removeAll(request.writerSurfaces);
      }

      if (!freshPreview.isEmpty()) {
        for (Surface surface : freshPreview) {
          Log.i("CaptureSessionControllr", "Preview surface " + CaptureThread.surfaceId(surface) + " is now active in session " + cameraId);
        }
      }

      if (!freshWriter.isEmpty()) {
        for (Surface surface : freshWriter) {
          Log.i("CaptureSessionControllr", "Writer surface " + CaptureThread.surfaceId(surface) + " is now active in session " + cameraId);
        }
      }

      // Save the full request in the pending table.
      pendingRequests.put(pendingRequest.request, pendingRequest);
    }

    /**
     * Stops the repeating request, ignoring any failure, then schedules cancellation of the
     * pending repeating requests.
     */
    public final void stopRepeating(CameraCaptureSession session) {
      try {
        Log.i("CaptureSessionControllr", "Stopping any currently repeating capture request for session " + cameraId);
        session.stopRepeating();
      } catch (Exception e) {
      }
      this.updateRequestPriority(true);
    }

    /**
     * Closes the session, then schedules cancellation of every pending request up to the highest
     * sequence ID.
     */
    public final void closeSession(CameraCaptureSession session) {
      Log.i("CaptureSessionControllr", "Closing session " + cameraId);
      session.close();
      this.updateRequestPriority(false);
    }
  }

  /**
   * Session lifecycle callbacks, with the controller held through a WeakReference. Each callback
   * returns at once if the controller has been collected.
   */
  public static final class SessionStateCallback extends CameraCaptureSession.StateCallback {

    public final WeakReference<CaptureSessionController> sessionRef;

    public SessionStateCallback(CaptureSessionController sessionRef) {
      this.sessionRef = new WeakReference<>(sessionRef);
    }

    /**
     * Accepts the configured session. A different session still held is first closed and moved to
     * closingSessions, and the controller is then marked started.
     */
    @Override
    public final void onConfigured(CameraCaptureSession session) {
      CaptureSessionController sessionController = sessionRef.get();
      if (sessionController == null) {
        return;
      }

      final CameraSession cameraSession = sessionController.cameraSession();
      if ((sessionController.session != null) &&
          (sessionController.session != session)) {
        Log.w("CaptureSessionControllr",
            "Unexpected onConfigured() call for session " + cameraSession.cameraId +
                " => Closing old session " + cameraSession.cameraId);
        sessionController.closeSession(sessionController.session);
        sessionController.closingSessions.add(sessionController.session);
      }

      Log.i("CaptureSessionControllr", "Session " + cameraSession.cameraId + " is now open");
      sessionController.session = session;

      sessionController.markStarted(true);
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
      CaptureSessionController sessionController = sessionRef.get();
      if (sessionController == null) {
        return;
      }

      // Requests tied to the failed session are retired at once.
      sessionController.removeFinishedRequests(request -> request.session == session);

      final CameraSession cameraSession = sessionController.cameraSession();
      // A session counts as the expected new one when it is current, or when none is current, the
      // controller is ENTERING and the session is not already closing. Any other session is
      // treated as a stale one.
      if ((session != sessionController.session) &&
          ((sessionController.session != null) ||
              (sessionController.state != BaseController.State.ENTERING) ||
              sessionController.closingSessions.contains(session))) {
        Log.w("CaptureSessionControllr", "Unexpected onConfigureFailed() call for session " + cameraSession.cameraId);
        sessionController.closingSessions.remove(session);
        // While other closing sessions are still outstanding, the parents are not notified yet.
        if (!sessionController.closingSessions.isEmpty()) {
          return;
        }
      } else {
        Log.w("CaptureSessionControllr", "Session " + cameraSession.cameraId + " failed to open");
        sessionController.session = null;
        sessionController.closingSessions.remove(session);

        sessionController.markStarted(false);
      }

      cameraSession.notifyParents();
    }

    /**
     * Retires the closed session's requests. Closing the current session marks the controller
     * stopped. An old session notifies the parents only if it was the last one closing. An unknown
     * session is logged and ignored.
     */
    @Override
    public final void onClosed(CameraCaptureSession session) {
      CaptureSessionController sessionController = sessionRef.get();
      if (sessionController == null) {
        return;
      }

      sessionController.removeFinishedRequests(request -> request.session == session);

      final CameraSession cameraSession = sessionController.cameraSession();
      if (session == sessionController.session) {
        Log.i("CaptureSessionControllr", "Session " + cameraSession.cameraId + " is now closed");
        sessionController.session = null;
        sessionController.closingSessions.remove(session);
        sessionController.markStopped();
      } else if (sessionController.closingSessions.contains(session)) {
        Log.i("CaptureSessionControllr", "Old session " + cameraSession.cameraId + " is now closed");
        sessionController.closingSessions.remove(session);
        if (!sessionController.closingSessions.isEmpty()) {
          return;
        }
      } else {
        Log.w("CaptureSessionControllr", "Unexpected onClosed() call for session " + cameraSession.cameraId);
        return;
      }

      cameraSession.notifyParents();
    }

    /**
     * When the session has no requests left to process, entries flagged cancelled by a
     * PriorityUpdate are retired.
     */
    @Override
    public final void onReady(CameraCaptureSession session) {
      CaptureSessionController sessionController = sessionRef.get();
      if (sessionController == null) {
        return;
      }

      sessionController.removeFinishedRequests(request -> request.cancelled);
    }

    @Override
    public final void onActive(CameraCaptureSession session) {
    }
  }

  /**
   * Starts preview streaming once the capture session is open. It resets the per-camera frame and
   * output handlers, sizes them from the encoder and submits the preview repeating request. Reset
   * stops repeating on the current session.
   */
  public final class CapturingController extends BaseController {

    public CapturingController() {
      super("CapturingController", CameraSession.this.label);
    }

    @Override
    public final boolean onPrepare() {
      DebugLog.logLine(
          new StringBuilder("Starting capturing in session "), cameraId,
          "CapturingController");

      // Set up the output handlers for preview.
      for (PhysicalCameraController controller : writerSurfaceControllers.values()) {
        // Handlers are reset before being enabled, so statistics from an earlier run do not mix
        // with the new stream.
        controller.frameHandler.reset();
        FrameStages.FrameHandler frameHandler = controller.frameHandler;
        frameHandler.enabled = true;
        frameHandler.width = controller.writer.encoder.width;
        frameHandler.height = controller.writer.encoder.height;

        OutputHandler pictureHandler = controller.outputHandler;
        pictureHandler.history.clear();
        pictureHandler.error = false;
        pictureHandler.focalDistance = 0.0f;
        pictureHandler.preview = false;
        pictureHandler.sequence = 0;
      }

      // Start capturing images.
      captureSessionController.setRepeatingRequest(false);

      this.markStarted(true);
      return true;
    }

    /**
     * Clears the per-camera handlers in the same way as onPrepare, so a failed start leaves no
     * partial statistics.
     */
    @Override
    public final void onFailed() {
      for (PhysicalCameraController controller : writerSurfaceControllers.values()) {
        controller.frameHandler.reset();
        OutputHandler pictureHandler = controller.outputHandler;
        pictureHandler.history.clear();
        pictureHandler.error = false;
        pictureHandler.focalDistance = 0.0f;
        pictureHandler.preview = false;
        pictureHandler.sequence = 0;
      }

      super.onFailed();
    }

    @Override
    public final void onReset(boolean glFinish) {
      CaptureSessionController sessionController =
          captureSessionController;

      if (sessionController.session != null) {
        sessionController.stopRepeating(sessionController.session);
      }

      Log.i("CapturingController", "Stopped capturing in session " + cameraId);
      this.markStopped();
    }
  }

  /**
   * Holds the cache of request builders per physical camera set for the open device, cleared
   * whenever the controller starts or resets. It also holds the RequestSettings reused each time
   * builders are created.
   */
  public final class RequestBuilderController extends BaseController {

    public final HashMap<Set<CameraInfo2>, RequestBuilders> builderCache =
        new HashMap<>();
    public final RequestSettings settings = new RequestSettings();

    public RequestBuilderController() {
      super("RequestBuilderControllr", CameraSession.this.label);
    }

    @Override
    public final boolean onPrepare() {
      CameraSession session = cameraSession();
      String sessionCamera = session.cameraId;
      String deviceCamera = session.deviceController.camera.getId();

      // Builders must come from the device opened for this session; an ID mismatch fails
      // preparation.
      if (!sessionCamera.equals(deviceCamera)) {
        Log.w("RequestBuilderControllr", "Cannot create request builders due to camera ID mismatch " +
            "(" + session.cameraId + " != " + session.deviceController.camera.getId() + ")");
        return false;
      }

      builderCache.clear();

      this.markStarted(true);
      return true;
    }

    @Override
    public final void onReset(boolean glFinish) {
      builderCache.clear();

      this.markStopped();
    }

    private CameraSession cameraSession() {
      return CameraSession.this;
    }

    /**
     * A preview builder and a record builder created from the device, with the same defaults
     * applied to both. Both are null when creation fails.
     */
    public final class RequestBuilders {

      public final CaptureRequest.Builder previewRequest, recordRequest;

      public RequestBuilders(Set<CameraInfo2> physicalCameras) {
        CaptureRequest.Builder previewBuilder, recordBuilder;

        final CameraSession session = cameraSession();
        Rect preferredResolution = null;

        try {
          // The plain templates are used below API 28, when there are no physical cameras, or when
          // the set holds only the session camera. Otherwise the templates are created for the set
          // of physical camera IDs that have a config.
          if ((Build.VERSION.SDK_INT < 28) ||
              (physicalCameras == null) || physicalCameras.isEmpty() ||
              ((physicalCameras.size() == 1) && physicalCameras.contains(session.cameraInfo))) {
            previewBuilder = session.deviceController.camera.
                createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            recordBuilder = session.deviceController.camera.
                createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
          } else {
            HashSet<PhysicalCaptureConfig> targets = new HashSet<>();
            HashSet<String> mapping = new HashSet<>();

            for (CameraInfo2 camera : physicalCameras) {
              // The session camera itself, and IDs without a config, are logged and left out of
              // the ID set.
              if (camera != session.cameraInfo) {
                String key = camera.id;
                PhysicalCaptureConfig config =
                    session.config.physicalConfigMap.get(key);
                if (config != null) {
                  targets.add(config);
                  mapping.add(key);
                } else {
                  Log.w("RequestBuilderControllr",
                      "Encountered physical camera ID (" + key + ")" +
                          " without corresponding config while generating" +
                          " capture request builder in session " + session.cameraId);
                }
              } else {
                Log.w("RequestBuilderControllr",
                    "Unexpectedly encountered session camera as" +
                        " a physical camera while generating capture request" +
                        " builder in session " + session.cameraId);
              }
            }

            previewBuilder = session.deviceController.camera.
                createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW, mapping);

            recordBuilder = session.deviceController.camera.
                createCaptureRequest(CameraDevice.TEMPLATE_RECORD, mapping);
          }
        } catch (Exception e) {
          // On failure both builders stay null and no defaults are applied. setRepeatingRequest
          // checks both builders before using them.
          Log.w("RequestBuilderControllr", "Attempt to create request builders in session " +
              cameraId + " resulted in " + e);
          this.previewRequest = null;
          this.recordRequest = null;
          return;
        }

        this.previewRequest = previewBuilder;
        this.recordRequest = recordBuilder;

        // Control mode, scene mode and effect are pinned to AUTO, disabled and off respectively,
        // each only where the camera lists that value.
        if (CameraInfo2.containsMode(
            session.cameraInfo.characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_MODES),
            CaptureRequest.CONTROL_MODE_AUTO)) {
          this.setBoth(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        }
        if (CameraInfo2.containsMode(
            session.cameraInfo.characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES),
            CaptureRequest.CONTROL_SCENE_MODE_DISABLED)) {
          this.setBoth(CaptureRequest.CONTROL_SCENE_MODE,
              CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        }
        if (Build.VERSION.SDK_INT >= 30) {
          Capability[] capabilities = session.cameraInfo.characteristics.get(
              CameraCharacteristics.CONTROL_AVAILABLE_EXTENDED_SCENE_MODE_CAPABILITIES);
          if (capabilities != null) {
            for (Capability capability : capabilities) {
              if (capability.getMode() == CaptureRequest.CONTROL_EXTENDED_SCENE_MODE_DISABLED) {
                this.setBoth(CaptureRequest.CONTROL_EXTENDED_SCENE_MODE,
                    CaptureRequest.CONTROL_EXTENDED_SCENE_MODE_DISABLED);
                break;
              }
            }
          }
        }
        if (CameraInfo2.containsMode(
            session.cameraInfo.characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS),
            CaptureRequest.CONTROL_EFFECT_MODE_OFF)) {
          this.setBoth(CaptureRequest.CONTROL_EFFECT_MODE,
              CaptureRequest.CONTROL_EFFECT_MODE_OFF);
        }

        // The motion tracking intent is used on API 28 and later for cameras that report
        // motionTracking; otherwise the video record intent is used.
        if (Build.VERSION.SDK_INT >= 28
            && session.cameraInfo.motionTracking) {
          this.setBoth(CaptureRequest.CONTROL_CAPTURE_INTENT,
              CaptureRequest.CONTROL_CAPTURE_INTENT_MOTION_TRACKING);
        } else {
          this.setBoth(CaptureRequest.CONTROL_CAPTURE_INTENT,
              CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);
        }

        if (Build.VERSION.SDK_INT >= 28) {
          int[] distortionModes = session.cameraInfo.characteristics.get(
              CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES);

          if (distortionModes != null) {
            // FAST distortion correction is preferred, with OFF as the fallback.
            if (CameraInfo2.containsMode(distortionModes,
                CaptureRequest.DISTORTION_CORRECTION_MODE_FAST)) {
              this.setBoth(
                  CaptureRequest.DISTORTION_CORRECTION_MODE,
                  CaptureRequest.DISTORTION_CORRECTION_MODE_FAST);
            } else if (CameraInfo2.containsMode(distortionModes,
                CaptureRequest.DISTORTION_CORRECTION_MODE_OFF)) {
              this.setBoth(
                  CaptureRequest.DISTORTION_CORRECTION_MODE,
                  CaptureRequest.DISTORTION_CORRECTION_MODE_OFF);

              // With correction off, crop relative to the uncorrected array if correction exists.
              boolean correction = false;
              // Any listed mode other than OFF counts as the camera having correction.
              for (int mode : distortionModes) {
                if (mode != CaptureRequest.DISTORTION_CORRECTION_MODE_OFF) {
                  correction = true;
                  break;
                }
              }

              if (correction) {
                preferredResolution = session.cameraInfo.characteristics.get(
                    CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE);
              }
            }
          }
        }
        // Without a pre-correction array, the active array size is used.
        if (preferredResolution == null) {
          preferredResolution = session.cameraInfo.characteristics.get(
              CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }

        Size targetResolution = null;
        if (preferredResolution != null) {
          // Only the array's size is kept. Rect(8, 8, 4040, 3032) gives 4032 x 3024, which is
          // later used as the crop Rect(0, 0, 4032, 3024).
          int width = preferredResolution.right - preferredResolution.left;
          int height = preferredResolution.bottom - preferredResolution.top;
          targetResolution = new Size(width, height);
        }

        if (session.cameraInfo.normalizedHardwareLevel >= 5) {
          this.setBoth(CaptureRequest.COLOR_CORRECTION_MODE,
              CaptureRequest.COLOR_CORRECTION_MODE_FAST);
        }

        // For aberration, edge, hot pixel, noise reduction and shading, FAST is chosen when
        // listed, else OFF when listed; otherwise the template value stays.
        int[] aberrationModes = session.cameraInfo.characteristics.get(
            CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES);
        if (CameraInfo2.containsMode(aberrationModes,
            CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_FAST)) {
          this.setBoth(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE,
              CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_FAST);
        } else if (CameraInfo2.containsMode(aberrationModes,
            CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF)) {
          this.setBoth(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE,
              CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF);
        }

        int[] edgeModes = session.cameraInfo.characteristics.get(
            CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
        if (CameraInfo2.containsMode(edgeModes, CaptureRequest.EDGE_MODE_FAST)) {
          this.setBoth(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_FAST);
        } else if (CameraInfo2.containsMode(edgeModes, CaptureRequest.EDGE_MODE_OFF)) {
          this.setBoth(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
        }

        int[] hotPixelModes = session.cameraInfo.characteristics.get(
            CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES);
        if (CameraInfo2.containsMode(hotPixelModes, CaptureRequest.HOT_PIXEL_MODE_FAST)) {
          this.setBoth(CaptureRequest.HOT_PIXEL_MODE, CaptureRequest.HOT_PIXEL_MODE_FAST);
        } else if (CameraInfo2.containsMode(hotPixelModes, CaptureRequest.HOT_PIXEL_MODE_OFF)) {
          this.setBoth(CaptureRequest.HOT_PIXEL_MODE, CaptureRequest.HOT_PIXEL_MODE_OFF);
        }

        int[] noiseModes = session.cameraInfo.characteristics.get(
            CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
        if (CameraInfo2.containsMode(noiseModes, CaptureRequest.NOISE_REDUCTION_MODE_FAST)) {
          this.setBoth(CaptureRequest.NOISE_REDUCTION_MODE,
              CaptureRequest.NOISE_REDUCTION_MODE_FAST);
        } else if (CameraInfo2.containsMode(noiseModes, CaptureRequest.NOISE_REDUCTION_MODE_OFF)) {
          this.setBoth(CaptureRequest.NOISE_REDUCTION_MODE,
              CaptureRequest.NOISE_REDUCTION_MODE_OFF);
        }

        int[] shadingModes = session.cameraInfo.characteristics.get(
            CameraCharacteristics.SHADING_AVAILABLE_MODES);
        if (CameraInfo2.containsMode(shadingModes, CaptureRequest.SHADING_MODE_FAST)) {
          this.setBoth(CaptureRequest.SHADING_MODE, CaptureRequest.SHADING_MODE_FAST);
        } else if (CameraInfo2.containsMode(shadingModes, CaptureRequest.SHADING_MODE_OFF)) {
          this.setBoth(CaptureRequest.SHADING_MODE, CaptureRequest.SHADING_MODE_OFF);
        }

        // Tonemap has no OFF fallback; without FAST the template's mode stays.
        int[] toneMapModes = session.cameraInfo.characteristics.get(
            CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES);
        if (CameraInfo2.containsMode(toneMapModes, CaptureRequest.TONEMAP_MODE_FAST)) {
          this.setBoth(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_FAST);
        }

        if (targetResolution != null) {
          int left = 0;
          int top = 0;
          int width = targetResolution.getWidth();
          int height = targetResolution.getHeight();
          // The crop covers the whole chosen array, starting at the origin.
          Rect cropRectangle = new Rect(left, top, width, height);
          this.setBoth(CaptureRequest.SCALER_CROP_REGION, cropRectangle);
        }

        if (Build.VERSION.SDK_INT >= 30) {
          Range<Float> zoomRange = session.cameraInfo.characteristics.get(
              CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
          if (zoomRange != null) {
            // A ratio of 1.0 is used only for a logical camera with one physical config that is
            // the session camera, and when 1.0 lies within the range; otherwise the lowest ratio
            // is used. For a range of 0.6 to 10 this gives 1.0 or 0.6.
            boolean preferNormal = session.cameraInfo.isLogical &&
                (session.config.physicalConfigs.size() == 1) &&
                (session.config.primaryPhysicalConfig.camera ==
                    session.cameraInfo) &&
                (zoomRange.getLower() <= 1.0f) &&
                (1.0f <= zoomRange.getUpper());
            this.setBoth(CaptureRequest.CONTROL_ZOOM_RATIO,
                preferNormal ? 1.0f : zoomRange.getLower());
          }
        }

        boolean optical = false;
        PhysicalCaptureConfig config = session.config.primaryPhysicalConfig;
        // Optical stabilisation follows the primary config's autoFocus when its camera has OIS.
        // Otherwise the OIS-capable configs vote, +1 with autoFocus and -1 without, and a tie
        // counts as on. Three such configs with two having autoFocus give +1, which turns it on.
        if (config.camera.hasOpticalStabilization) {
          optical = config.autoFocus;
        } else {
          boolean stabilization = false;
          int constraint = 0;
          for (PhysicalCaptureConfig secondary : session.config.physicalConfigs) {
            if (secondary.camera.hasOpticalStabilization) {
              stabilization = true;
              if (secondary.autoFocus) ++constraint;
              else --constraint;
            }
          }
          optical = stabilization && (constraint >= 0);
        }
        int[] modes = session.cameraInfo.characteristics.get(
            CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        // ON requires the mode to be listed; otherwise OFF is set when listed.
        if (optical && CameraInfo2.containsMode(modes, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON)) {
          this.setBoth(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
              CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
        } else if (CameraInfo2.containsMode(modes, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF)) {
          this.setBoth(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
              CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        }

        boolean video = false;
        config = session.config.primaryPhysicalConfig;
        // Video stabilisation uses the same vote, based on each config's stabilization field.
        if (config.camera.hasVideoStabilization) {
          video = config.stabilization;
        } else {
          boolean stabilization = false;
          int constraint = 0;
          for (PhysicalCaptureConfig secondary : session.config.physicalConfigs) {
            if (secondary.camera.hasVideoStabilization) {
              stabilization = true;
              if (secondary.stabilization) ++constraint;
              else --constraint;
            }
          }
          video = stabilization && (constraint >= 0);
        }
        modes = session.cameraInfo.characteristics.get(
            CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        if (video && CameraInfo2.containsMode(modes, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON)) {
          this.setBoth(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
              CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
        } else if (CameraInfo2.containsMode(modes, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF)) {
          this.setBoth(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
              CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        }

        // The requested exposure mode is read from the primary config's encodingQuality field.
        ExposureMode requested = config.encodingQuality;
        CameraInfo2 camera = config.camera;

        // The exposure controller is cached per camera and reused while its mode matches. Modes
        // other than these three fall back to AutoShutterPriExposure.
        ExposureController axController = session.sessionModes.get(camera);
        if ((axController == null) ||
            (axController.getMode() != requested)) {
          if (requested == ExposureMode.AUTO_OEM) {
            axController = new AutoOemExposure(camera);
          } else if (requested == ExposureMode.MANUAL) {
            axController = new ManualExposure(camera);
          } else if (requested == ExposureMode.AUTO_SHUTTER_MIN) {
            axController = new AutoShutterMinExposure(camera);
          } else {
            axController = new AutoShutterPriExposure(camera);
          }

          session.sessionModes.put(camera, axController);
        }

        // Limits from the primary config are applied each time builders are created, even when the
        // controller is reused.
        axController.applyLimits(
            config.frameRate,
            config.minExposure,
            config.minBitrate,
            config.targetBitrate,
            config.maxBitrate,
            config.minHeight,
            config.maxHeight,
            config.minWidth,
            config.maxWidth,
            config.threshold);

        // Set the exposure, gain, frame rate, etc for both request builders.
        RequestSettings requestSettings = RequestBuilderController.this.settings;
        // The shared settings object is reloaded for each new builder pair and then written into
        // both builders.
        requestSettings.load(axController);
        requestSettings.applyTo(this);

        // When flashEnabled is false, the first listed mode among continuous video, continuous
        // picture and EDOF is used. If none is listed, or flashEnabled is true, the branch below
        // fixes the focus.
        boolean locked = config.flashEnabled;
        if (!locked) {
          if (session.cameraInfo.afModes.contains(
              CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
            this.setBoth(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
          } else if (session.cameraInfo.afModes.contains(
              CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
            this.setBoth(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
          } else if (session.cameraInfo.afModes.contains(
              CaptureRequest.CONTROL_AF_MODE_EDOF)) {
            this.setBoth(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_EDOF);
          } else {
            locked = true;
          }
        }

        if (locked) {
          if (session.cameraInfo.afModes.contains(
              CaptureRequest.CONTROL_AF_MODE_OFF)) {
            this.setBoth(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_OFF);
          }

          // Lock to a preset focus distance where the lens reports calibrated distances.
          Float minFocalDistance = session.cameraInfo.characteristics.get(
              CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
          Integer focusCalibration = session.cameraInfo.characteristics.get(
              CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);

          // A preset is set only when the lens reports both a minimum focus distance and a
          // calibration level. An uncalibrated lens, or a scale of zero or below, gets 0 diopters,
          // that is infinity.
          if ((minFocalDistance != null) && (focusCalibration != null)) {
            float focalDistance = 0.0f;
            if (!(config.scale <= 0.0f) &&
                ((focusCalibration == CaptureRequest.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_APPROXIMATE) ||
                    (focusCalibration == CaptureRequest.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED))) {
              if (minFocalDistance <= 0.0f) {
                // Distances are in diopters. A scale of 2 gives 0.5; with a minimum focus distance
                // of 10, the smaller value 0.5 is kept.
                focalDistance = 1.0f / config.scale;
              } else {
                // Clamp to the minimum supported focus distance of the camera.
                focalDistance = Math.min(1.0f / config.scale, minFocalDistance);
              }
            }

            this.setBoth(CaptureRequest.LENS_FOCUS_DISTANCE, focalDistance);
          }
        }

        boolean night = config.nightMode;

        int[] awbMode = session.cameraInfo.characteristics.get(
            CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        if (awbMode != null) {
          // Outside night mode, AUTO white balance is used unlocked. Otherwise the WhiteBalance
          // from flashMode is used when listed, else OFF when listed.
          if (!night && CameraInfo2.containsMode(awbMode, CaptureRequest.CONTROL_AWB_MODE_AUTO)) {
            this.setBoth(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            this.setBoth(CaptureRequest.CONTROL_AWB_LOCK, false);
          } else {
            WhiteBalance balance = config.flashMode;
            if (CameraInfo2.containsMode(awbMode, balance.code)) {
              this.setBoth(CaptureRequest.CONTROL_AWB_MODE, balance.code);
            } else if (CameraInfo2.containsMode(awbMode, CaptureRequest.CONTROL_AWB_MODE_OFF)) {
              this.setBoth(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
            }
          }
        }

        if (session.cameraInfo.normalizedHardwareLevel >= 5) {
          this.setBoth(CaptureRequest.BLACK_LEVEL_LOCK, false);
        }

        // Flash is turned off whenever the characteristic is present, whether it reports true or
        // false.
        Boolean hasFlash = session.cameraInfo.characteristics.get(
            CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (hasFlash != null) {
          this.setBoth(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }
      }

      /**
       * Sets one key on both builders. It is only called after both builders were created.
       */
      public final <T> void setBoth(CaptureRequest.Key<T> key, T value) {
        previewRequest.set(key, value);
        recordRequest.set(key, value);
      }
    }
  }

  /**
   * Opens and closes the CameraDevice for this session and counts failures. Devices being replaced
   * or closed wait in closingDevices until their onClosed arrives. cleanUpCamera handles callbacks
   * that arrive while the manager is closing.
   */
  public final class CameraDeviceController extends BaseController {

    public final DeviceStateCallback stateCallback = new DeviceStateCallback(this);

    public CameraDevice camera = null;
    public final HashSet<CameraDevice> closingDevices = new HashSet<>();
    public boolean opening = false;
    /**
     * Failed opens, disconnects and errors. onPrepare compares this count against a limit.
     */
    public int failureCount = 0;
    public boolean permanentlyFailed = false;

    public CameraDeviceController() {
      super("CameraDeviceController", CameraSession.this.label);
    }

    CameraSession cameraSession() {
      return CameraSession.this;
    }

    /**
     * Refuses to open after a permanent failure or too many failures. The limit is 2 plus the
     * number of pending surfaces, so with three pending surfaces the fifth failure stops further
     * attempts. A missing CAMERA permission counts as a failure.
     */
    @Override
    public final boolean onPrepare() {
      CameraSession cameraSession = cameraSession();
      int pendingSurfaces = 0;

      for (PhysicalCameraController controller : cameraSession.writerSurfaceControllers.values()) {
        pendingSurfaces += controller.pendingSurfaces.size();
      }

      if (this.permanentlyFailed ||
          (this.failureCount >= 2 + pendingSurfaces)) {
        Log.w("CameraDeviceController", "Not attempting to open camera " + cameraSession.cameraId +
            " as the device has failed too often already (" + this.failureCount + " times)");
        return false;
      }

      ConfigureController cameraManager = cameraSession.cameraManager;
      int permission = ContextCompat.checkSelfPermission(cameraManager.application, Manifest.permission.CAMERA);
      if (permission != PackageManager.PERMISSION_GRANTED) {
        Log.w("CameraDeviceController", "Cannot open camera " +
            cameraSession.cameraId + " as CAMERA permission is not granted");
        ++this.failureCount;
        return false;
      }

      try {
        Log.i("CameraDeviceController", "Opening camera " + cameraSession.cameraId);
        // openCamera returns before the device is open; onOpened, onDisconnected or onError
        // reports the outcome later.
        cameraManager.cameraManager.openCamera(cameraSession.cameraId, this.stateCallback, cameraSession.sessionConfigBase.messageHandler);
        this.opening = true;
        return true;
      } catch (Exception e) {
        Log.w("CameraDeviceController", "Attempt to open camera " + cameraSession.cameraId + " resulted in " + e);
        ++this.failureCount;
        return false;
      }
    }

    /**
     * If the base failure handling left the controller disabled, the camera is marked permanently
     * failed and the manager's device condition enters its base state.
     */
    @Override
    public final void onFailed() {
      super.onFailed();

      if (!this.isEnabled()) {
        CameraSession cameraSession = cameraSession();
        Log.w("CameraDeviceController", "Marking camera " + cameraSession.cameraId + " as permanently failed");
        this.permanentlyFailed = true;
        cameraSession.cameraManager.cameraDevicesCondition.enterBase();
      }
    }

    /**
     * Closes the device and every capture session tied to it: the current session, those already
     * closing, and those of any pending request, each closed once through a set. The capture
     * session controller is then marked stopped.
     */
    public final void closeCamera(CameraDevice camera) {
      // Close the camera device and any capture sessions on it.
      CameraSession cameraSession = cameraSession();

      Log.i("CameraDeviceController", "Closing camera " + cameraSession.cameraId);
      camera.close();

      CaptureSessionController sessionController =
          cameraSession.captureSessionController;

      HashSet<CameraCaptureSession> activeSessions =
          new HashSet<>(sessionController.closingSessions);

      CameraCaptureSession session = sessionController.session;
      if (session != null) {
        activeSessions.add(session);
      }

      for (PendingCaptureRequest pendingRequest : sessionController.pendingRequests.values()) {
        activeSessions.add(pendingRequest.session);
      }

      for (CameraCaptureSession activeSession : activeSessions) {
        sessionController.closeSession(activeSession);
      }

      sessionController.markStopped();
    }

    /**
     * Called first by the open, disconnect and error callbacks. While the manager is closing, the
     * device is closed directly. Once no camera is active, the current thread's looper quits
     * safely, so messages already due still run.
     */
    public final void cleanUpCamera(CameraDevice camera) {
      this.opening = false;
      CameraSession cameraSession = cameraSession();
      ConfigureController cameraManager = cameraSession.cameraManager;
      if (cameraManager.closing) {
        camera.close();
        DebugLog.logLine(new StringBuilder("Clean-up mode performed a raw close of camera "),
            cameraSession.cameraId, "CameraDeviceController");

        if (!cameraManager.isAnyCameraActive()) {
          Log.i("CameraDeviceController", "Clean-up mode completed successfully");
          Looper.myLooper().quitSafely();
        }
      }
    }

    /**
     * With a device open, the device is closed and, when glFinish is set, kept in closingDevices
     * until its onClosed arrives. Without a device, the controller stops at once.
     */
    @Override
    public final void onReset(boolean glFinish) {
      if (this.camera != null) {
        this.closeCamera(this.camera);
        if (glFinish) {
          this.closingDevices.add(this.camera);
        }
      } else {
        this.onStopped();
      }
    }

    /**
     * Forgets the device, sets the sessionable flag again, marks the controller stopped and
     * notifies the session's parents.
     */
    @Override
    public final void onStopped() {
      this.camera = null;

      CameraSession session = cameraSession();
      // The sessionable flag is set both on open and on stop.
      session.sessionableFlag.updateState(true);

      this.markStopped();
      session.notifyParents();
    }
  }

  /**
   * Device lifecycle callbacks with the controller held weakly. For disconnect and error, a device
   * counts as expected when it is current, or when none is current, the controller is ENTERING and
   * the device is not closing. Other devices are only logged.
   */
  public static final class DeviceStateCallback extends CameraDevice.StateCallback {

    public final WeakReference<CameraDeviceController> controllerRef;

    public DeviceStateCallback(CameraDeviceController controllerRef) {
      this.controllerRef = new WeakReference<>(controllerRef);
    }

    @Override
    public final void onOpened(CameraDevice camera) {
      CameraDeviceController deviceController = this.controllerRef.get();
      if (deviceController == null) {
        return;
      }

      deviceController.cleanUpCamera(camera);

      final CameraSession cameraSession = deviceController.cameraSession();
      // A different device that is still held is closed and moved to closingDevices before the new
      // one is stored.
      if ((deviceController.camera != null) &&
          (deviceController.camera != camera)) {
        Log.w("CameraDeviceController",
            "Unexpected onOpened() call for camera " + cameraSession.cameraId +
                " => Closing old camera " + cameraSession.cameraId);
        deviceController.closeCamera(deviceController.camera);
        deviceController.closingDevices.add(deviceController.camera);
      }

      final ConfigureController cameraManager = cameraSession.cameraManager;
      if (!cameraManager.closing) {
        Log.i("CameraDeviceController", "Camera " + cameraSession.cameraId + " is now open");
      }

      // Save the newly opened camera.
      deviceController.camera = camera;
      // The sessionable flag is set again now that the device is open.
      cameraSession.sessionableFlag.updateState(true);

      if (Build.VERSION.SDK_INT >= 30) {
        try {
          // On API 30 and later, the manager's capture option mode is applied as the camera audio
          // restriction. A failure is only logged.
          deviceController.camera.setCameraAudioRestriction(
              cameraManager.deviceList.captureOption.mode);
        } catch (Exception e) {
          Log.w("CameraDeviceController",
              "Attempt to set audio restriction for camera " + cameraSession.cameraId + " resulted in " + e);
        }
      }

      deviceController.markStarted(true);
    }

    @Override
    public final void onDisconnected(CameraDevice camera) {
      CameraDeviceController deviceController = this.controllerRef.get();
      if (deviceController == null) {
        return;
      }

      deviceController.cleanUpCamera(camera);
      // Disconnects count toward failureCount even when the device is unexpected.
      ++deviceController.failureCount;

      final CameraSession cameraSession = deviceController.cameraSession();
      if ((camera != deviceController.camera) &&
          ((deviceController.camera != null) ||
              (deviceController.state != BaseController.State.ENTERING) ||
              deviceController.closingDevices.contains(camera))) {
        Log.w("CameraDeviceController",
            "Unexpected onDisconnected() call for camera " + cameraSession.cameraId);
      } else {
        Log.w("CameraDeviceController", "Camera " + cameraSession.cameraId + " was disconnected");

        // An expected disconnect fails the start that is in progress.
        deviceController.markStarted(false);
      }
    }

    @Override
    public final void onClosed(CameraDevice camera) {
      CameraDeviceController deviceController = this.controllerRef.get();
      if (deviceController == null) {
        return;
      }

      final CameraSession cameraSession = deviceController.cameraSession();
      // Closing the current device stops the controller. An old device notifies the parents only
      // once it was the last one closing.
      if (camera == deviceController.camera) {
        Log.i("CameraDeviceController", "Camera " + cameraSession.cameraId + " is now closed");
        deviceController.closingDevices.remove(camera);
        deviceController.onStopped();
      } else if (deviceController.closingDevices.contains(camera)) {
        Log.i("CameraDeviceController", "Old camera " + cameraSession.cameraId + " is now closed");
        deviceController.closingDevices.remove(camera);
        if (!deviceController.closingDevices.isEmpty()) {
          return;
        }

        cameraSession.notifyParents();
      } else {
        Log.w("CameraDeviceController",
            "Unexpected onClosed() call for camera " + cameraSession.cameraId);
      }
    }

    @Override
    public final void onError(CameraDevice camera, int errorCode) {
      CameraDeviceController deviceController = this.controllerRef.get();
      if (deviceController == null) {
        return;
      }

      deviceController.cleanUpCamera(camera);
      // Errors count toward failureCount before being classified.
      ++deviceController.failureCount;

      String error;
      if (errorCode == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE) {
        error = "Camera in use";
      } else if (errorCode == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE) {
        error = "System-wide maximum number of cameras reached";
      } else if (errorCode == CameraDevice.StateCallback.ERROR_CAMERA_DISABLED) {
        error = "Camera is disabled due to a device policy";
      } else if (errorCode == CameraDevice.StateCallback.ERROR_CAMERA_DEVICE) {
        error = "Camera device encountered a fatal error (try re-opening device)";
      } else if (errorCode == CameraDevice.StateCallback.ERROR_CAMERA_SERVICE) {
        error = "Camera service encountered a fatal error (try device restart)";
      } else {
        error = "Unrecognised error code " + errorCode;
      }

      final CameraSession cameraSession = deviceController.cameraSession();

      if ((camera != deviceController.camera) &&
          ((deviceController.camera != null) ||
              (deviceController.state != BaseController.State.ENTERING) ||
              deviceController.closingDevices.contains(camera))) {
        Log.w("CameraDeviceController",
            "Unexpected onError() call for camera " + cameraSession.cameraId + ": " + error);
      } else {
        Log.w("CameraDeviceController", "Camera " + cameraSession.cameraId + " encountered an error: " + error);

        // An expected error fails the start that is in progress.
        deviceController.markStarted(false);
      }
    }
  }

  /**
   * Exposure-related request values derived from an ExposureController. load fills the fields for
   * either manual exposure with AE off or auto exposure with AE on. applyTo writes the non-null
   * fields into both builders; a null aeMode means neither set is applied.
   */
  public static final class RequestSettings {

    public Integer aeMode;
    public Boolean aeLock;
    public Integer antibandingMode;
    public Integer evCompensation;
    public Range<Integer> fpsRange;
    public Float tag;
    public Float aperture;
    public Long exposureTime;
    public Long frameDuration;
    public Integer sensitivity;
    public Integer postRawBoost;

    public final void load(ExposureController exposureController) {
      // The tag is cleared on every load and set only on the manual path, so auto requests carry a
      // null tag.
      this.tag = null;

      boolean oemControlled = exposureController.isOemControlled();
      CameraInfo2 cameraInfo = exposureController.characteristics;

      // Manual values are used when the controller is not OEM-controlled and AE off is supported,
      // or when AE on is not supported at all. In the second case, if AE off is missing too,
      // aeMode is null.
      if ((!oemControlled && cameraInfo.hasAeOffMode) || !cameraInfo.hasAeOnMode) {
        if (cameraInfo.hasAeOffMode) {
          this.aeMode = CaptureRequest.CONTROL_AE_MODE_OFF;
          // With AE off, the Float tag carries the EV compensation; updateFrameStats reads it back
          // from the result's request.
          this.tag = exposureController.getEvCompensation();

          float aperture = exposureController.getAperture();

          // An aperture of 0 asks for the camera default. A default of 0 leaves the key unset.
          if (aperture == 0.0f) {
            // Allow the HAL to choose a default aperture.
            aperture = cameraInfo.defaultAperture;

            this.aperture = (aperture != 0.0f) ? aperture : null;
          } else {
            // Refine our chosen aperture to the closest discrete setting.
            Float current = null;
            float distance = 0.0f;

            // Picks the nearest supported aperture, keeping the first one on ties. With apertures
            // 1.8 and 2.4 and 2.0 requested, 1.8 is chosen.
            for (Float supported : cameraInfo.apertures) {
              float score = Math.abs(supported - aperture);
              if ((current == null) || (score < distance)) {
                current = supported;
                distance = score;
              }
            }

            this.aperture = current;
          }

          CameraCharacteristics.Key<Range<Long>> key = CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE;
          Range<Long> range2 = cameraInfo.characteristics.get(key);

          // Shutter time and ISO are clamped to the sensor's ranges; without a range, the key is
          // left unset.
          this.exposureTime = (range2 != null)
              ? range2.clamp(Long.valueOf(exposureController.getShutterTime()))
              : null;

          Long limit = cameraInfo.characteristics.get(
              CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION);
          // Frame duration is one frame at the controller's rate, capped by the maximum. At 30 fps
          // this gives 33,333,333 ns.
          this.frameDuration = (limit != null) ? Math.min(
              Math.round(1_000_000_000.0 / exposureController.frameRate), limit) : null;

          Range<Integer> range = cameraInfo.characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
          this.sensitivity = (range != null)
              ? range.clamp(Integer.valueOf(exposureController.getIsoLow()))
              : null;

          int maxBoost = cameraInfo.maxPostRawBoost;
          int minBoost = cameraInfo.minPostRawBoost;
          // Post-RAW boost is set only when the camera's boost range spans more than one value,
          // clamped into that range.
          if (minBoost != maxBoost) {
            int gain = Math.min(Math.max(exposureController.getGainLow(), minBoost),
                maxBoost);
            this.postRawBoost = gain;
          }
        } else {
          this.aeMode = null;
        }
      } else {
        this.aeMode = CaptureRequest.CONTROL_AE_MODE_ON;
        this.aeLock = false;

        if (CameraInfo2.containsMode(
            cameraInfo.characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES),
            CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO)) {
          // Turn on auto detection of the mains frequency when supported.
          this.antibandingMode = CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO;
        } else {
          this.antibandingMode = null;
        }

        if (cameraInfo.exposureCompensationStep > 0.0f) {
          // EV compensation becomes a step index clamped to the camera's range. 1.0 EV with a
          // one-third step gives index 3.
          int index = Math.round(exposureController.evCompensation /
              cameraInfo.exposureCompensationStep);
          this.evCompensation = Math.min(
              Math.max(index, cameraInfo.minExposureCompensation),
              cameraInfo.maxExposureCompensation);
        } else {
          this.evCompensation = null;
        }

        Range<Integer>[] ranges = cameraInfo.characteristics.get(
            CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges != null && (ranges.length > 0)) {
          // The target is the single-value range at the rounded frame rate. Each candidate scores
          // the sum of the distances of both ends.
          Integer targetFps = Math.round(exposureController.frameRate);
          Range<Integer> target = new Range<>(targetFps, targetFps);

          Range<Integer> current = null;
          int distance = 0;

          // Pick the range closest to the target frame rate, preferring later ranges on ties.
          for (Range<Integer> range : ranges) {
            int lowerScore = Math.abs(range.getLower() - target.getLower());
            int upperScore = Math.abs(range.getUpper() - target.getUpper());
            int score = lowerScore + upperScore;

            if (current == null || score <= distance) {
              current = range;
              // An exact match ends the search. With a target of 24, ranges 15-30 and 7-30 score
              // 15 and 23, so 15-30 is chosen.
              if (score <= 0) {
                break;
              }
              distance = score;
            }
          }

          this.fpsRange = current;
        } else {
          this.fpsRange = null;
        }
      }
    }

    /**
     * Writes the loaded values into both builders: the tag always, then only the non-null keys of
     * the loaded AE mode. It returns false, after setting just the tag, when aeMode is null or
     * neither ON nor OFF.
     */
    public final boolean applyTo(RequestBuilderController.RequestBuilders capture) {
      capture.previewRequest.setTag(this.tag);
      capture.recordRequest.setTag(this.tag);

      if (this.aeMode == null) {
        return false;
      } else if (this.aeMode == CaptureRequest.CONTROL_AE_MODE_ON) {
        capture.setBoth(CaptureRequest.CONTROL_AE_MODE, this.aeMode);
        if (this.aeLock != null) {
          capture.setBoth(CaptureRequest.CONTROL_AE_LOCK, this.aeLock);
        }
        if (this.antibandingMode != null) {
          capture.setBoth(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, this.antibandingMode);
        }
        if (this.evCompensation != null) {
          capture.setBoth(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, this.evCompensation);
        }
        if (this.fpsRange != null) {
          capture.setBoth(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, this.fpsRange);
        }
      } else if (this.aeMode == CaptureRequest.CONTROL_AE_MODE_OFF) {
        capture.setBoth(CaptureRequest.CONTROL_AE_MODE, this.aeMode);
        if (this.aperture != null) {
          capture.setBoth(CaptureRequest.LENS_APERTURE, this.aperture);
        }
        if (this.exposureTime != null) {
          capture.setBoth(CaptureRequest.SENSOR_EXPOSURE_TIME, this.exposureTime);
        }
        if (this.frameDuration != null) {
          capture.setBoth(CaptureRequest.SENSOR_FRAME_DURATION, this.frameDuration);
        }
        if (this.sensitivity != null) {
          capture.setBoth(CaptureRequest.SENSOR_SENSITIVITY, this.sensitivity);
        }
        // The boost key is written only from API 24.
        if ((this.postRawBoost != null) && (Build.VERSION.SDK_INT >= 24)) {
          capture.setBoth(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, this.postRawBoost);
        }
      } else {
        return false;
      }

      return true;
    }
  }

  /**
   * Identifies a writer thread's track by camera ID.
   */
  public static final class CameraIdHolder implements MediaCallbacks.TrackIdentity {

    public final String id;

    public CameraIdHolder(String cameraId) {
      this.id = cameraId;
    }
  }

  /**
   * Frame callback for one writer thread. It collects a row per encoded frame in memory and writes
   * them all when finish is called, after the header line written at open.
   */
  public static final class VideoFrameWriter implements MediaCallbacks.FrameCallback {

    public final ArrayList<String> frames = new ArrayList<>();

    public BufferedWriter writer = null;

    public final String cameraId;
    public final String outputPath;

    public VideoFrameWriter(String cameraId, String outputPath) {
      this.cameraId = cameraId;
      this.outputPath = outputPath;

      try {
        this.writer = new BufferedWriter(new FileWriter(outputPath));
        this.writer.write("Frame, Timestamp");
        this.writer.newLine();
        Log.i("CameraSession", "Started recording video frames metadata for camera " + cameraId);
      } catch (IOException e) {
        Log.w("CameraSession", "Attempt to open camera " + cameraId + " video frames file for writing resulted in " + e);
        this.close();
      }
    }

    /**
     * Keeps a row of the video frame number and its sensor timestamp, which the encoder took from
     * the camera as the presentation time.
     */
    @Override
    public final void onFrame(long presentationTimeUs) {
      // Rows count from 1, and microseconds become nanoseconds. A third frame at 33,333 µs gives
      // the row 3, 33333000.
      this.frames.add((this.frames.size() + 1) + ", " + presentationTimeUs * 1000L);
    }

    /**
     * Writes the buffered rows, stopping at the first IOException, then closes the file, which
     * also clears the buffer.
     */
    @Override
    public final void finish() {
      DebugLog.logLine(new StringBuilder("Video encoder stopped for camera "), this.cameraId, "CameraSession");

      if (this.writer != null) {
        try {
          for (String string : frames) {
            this.writer.write(string);
            this.writer.newLine();
          }
        } catch (IOException e) {
          Log.w("CameraSession", "Failed to write complete video frames file for camera " + this.cameraId + " due to " + e);
        }
      }

      this.close();
    }

    /**
     * Clears the buffered rows even when no file is open. Only an open file is closed and logged.
     */
    public final void close() {
      final String cameraId = this.cameraId;
      this.frames.clear();
      if (this.writer != null) {
        try {
          this.writer.close();
        } catch (IOException e) {
          Log.w("CameraSession", "Attempt to close camera " + cameraId + " video" +
              " frames file resulted in " + e);
        }
        this.writer = null;
        Log.i("CameraSession", "Stopped recording video frames metadata for camera " + cameraId);
      }
    }
  }

  /**
   * CSV of selected capture result fields for one camera during a recording. The header written at
   * open lists the columns in the order writeResult appends them, so the two must change together.
   */
  public static final class VideoCaptureMetadataWriter {

    public BufferedWriter writer = null;

    public long writeFailures = 0L;
    public long firstFrame = -1L;
    public long firstTimestamp = -1L;

    public final String cameraId;

    /**
     * A failed open leaves writer null. RecordingController keeps the instance only when writer is
     * set.
     */
    public VideoCaptureMetadataWriter(String cameraId, String csvPath) {
      this.cameraId = cameraId;

      try {
        this.writer = new BufferedWriter(new FileWriter(csvPath));

        this.writer.write(new StringBuilder()
            .append("Frame")
            .append(", Timestamp")
            .append(", Time").append(", SENSOR_FRAME_DURATION")
            .append(", SENSOR_ROLLING_SHUTTER_SKEW")
            .append(", SENSOR_EXPOSURE_TIME").append(", SENSOR_SENSITIVITY")
            .append(", CONTROL_POST_RAW_SENSITIVITY_BOOST")
            .append(", LENS_APERTURE")
            .append(", LENS_FOCAL_LENGTH").append(", LENS_FOCUS_DISTANCE")
            .append(", LENS_STATE").append(", LENS_OPTICAL_STABILIZATION_MODE")
            .append(", CONTROL_VIDEO_STABILIZATION_MODE")
            .append(", CONTROL_MODE")
            .append(", CONTROL_CAPTURE_INTENT").append(", CONTROL_AE_MODE")
            .append(", CONTROL_AE_LOCK").append(", CONTROL_AE_STATE")
            .append(", CONTROL_AE_ANTIBANDING_MODE")
            .append(", CONTROL_AE_EXPOSURE_COMPENSATION")
            .append(", CONTROL_AF_MODE").append(", CONTROL_AF_STATE")
            .append(", CONTROL_AWB_MODE").append(", CONTROL_AWB_LOCK")
            .append(", CONTROL_AWB_STATE").append(", BLACK_LEVEL_LOCK")
            .append(", DISTORTION_CORRECTION_MODE")
            .append(", EDGE_MODE")
            .append(", HOT_PIXEL_MODE")
            .append(", NOISE_REDUCTION_MODE")
            .append(", SHADING_MODE").append(", CONTROL_ZOOM_RATIO")
            .append(", SCALER_CROP_REGION")
            .append(", LENS_POSE_TRANSLATION")
            .append(", LENS_POSE_ROTATION")
            .append(", LENS_INTRINSIC_CALIBRATION")
            .append(", LENS_DISTORTION")
            .toString());
        this.writer.newLine();
        Log.i("CameraSession",
            "Started recording video capture metadata for camera " + cameraId);
      } catch (IOException e) {
        Log.w("CameraSession",
            "Attempt to open camera " + this.cameraId +
                " video captures file for writing resulted in " + e);
        this.close();
      }
    }

    public final void close() {
      final String cameraId = this.cameraId;
      if (this.writer != null) {
        try {
          this.writer.close();
        } catch (IOException e) {
          Log.w("CameraSession",
              "Attempt to close camera " + cameraId + " video captures" +
                  " file resulted in " + e);
        }
        this.writer = null;
        Log.i("CameraSession",
            "Stopped recording video capture metadata for camera " + cameraId);

        if (this.writeFailures > 0L) {
          Log.w("CameraSession",
              this.writeFailures + " write exceptions occurred while recording video capture metadata for camera " +
                  cameraId);
        }
      }
    }

    /**
     * Appends one row per result. The first call fixes the baseline frame and timestamp, so that
     * row reads frame 1 and time 0.000000.
     */
    public final void writeResult(CaptureResult result) {
      long frameNumber = result.getFrameNumber();
      long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

      boolean initialise = (this.firstFrame == -1L) || (this.firstTimestamp == -1L);
      if (initialise) {
        this.firstFrame = frameNumber;
        this.firstTimestamp = timestamp;
      }

      StringBuilder builder = new StringBuilder();

      if (this.firstFrame != -1L) {
        builder.append(frameNumber - this.firstFrame + 1L);
      }

      builder.append(", ");
      builder.append(timestamp);

      builder.append(", ");
      if (this.firstTimestamp != -1L) {
        double timestampSecs = (timestamp - this.firstTimestamp) / 1_000_000_000.0;
        builder.append(String.format(Locale.ROOT, "%.6f", timestampSecs));
      }

      builder.append(", ");
      // Fields gated by API level are appended directly, as null below their level, with the
      // separator added after them.
      DebugLog.appendField(result, CaptureResult.SENSOR_FRAME_DURATION, builder, ", ");
      DebugLog.appendField(result, CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW, builder, ", ");
      DebugLog.appendField(result, CaptureResult.SENSOR_EXPOSURE_TIME, builder, ", ");
      DebugLog.appendField(result, CaptureResult.SENSOR_SENSITIVITY, builder, ", ");
      builder.append((Build.VERSION.SDK_INT >= 24) ? (Object) result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST) : (Object) null);

      builder.append(", ");
      DebugLog.appendField(result, CaptureResult.LENS_APERTURE, builder, ", ");
      DebugLog.appendField(result, CaptureResult.LENS_FOCAL_LENGTH, builder, ", ");
      DebugLog.appendField(result, CaptureResult.LENS_FOCUS_DISTANCE, builder, ", ");
      DebugLog.appendField(result, CaptureResult.LENS_STATE, builder, ", ");
      DebugLog.appendField(result, CaptureResult.LENS_OPTICAL_STABILIZATION_MODE, builder, ", ");
      DebugLog.appendField(result, CaptureResult.CONTROL_VIDEO_STABILIZATION_MODE, builder, ", ");

      DebugLog.appendField(result, CaptureResult.CONTROL_MODE, builder, ", ");
      DebugLog.appendField(result, CaptureResult.CONTROL_CAPTURE_INTENT, builder, ", ");
      DebugLog.appendField(result, CaptureResult.CONTROL_AE_MODE, builder, ", ");
      DebugLog.appendField(result, CaptureResult.CONTROL_AE_LOCK, builder, ", ");
      DebugLog.appendField(result, CaptureResult.CONTROL_AE_STATE, builder, ", ");
      DebugLog.appendField(result, CaptureResult.CONTROL_AE_ANTIBANDING_MODE, builder, ", ");
      DebugLog.appendField(result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, builder, ", ");
      DebugLog.appendField(result, CaptureResult.CONTROL_AF_MODE, builder, ", ");
      DebugLog.appendField(result, CaptureResult.CONTROL_AF_STATE, builder, ", ");
      DebugLog.appendField(result, CaptureResult.CONTROL_AWB_MODE, builder, ", ");
      DebugLog.appendField(result, CaptureResult.CONTROL_AWB_LOCK, builder, ", ");
      DebugLog.appendField(result, CaptureResult.CONTROL_AWB_STATE, builder, ", ");
      DebugLog.appendField(result, CaptureResult.BLACK_LEVEL_LOCK, builder, ", ");

      builder.append((Build.VERSION.SDK_INT >= 28) ? (Object) result.get(CaptureResult.DISTORTION_CORRECTION_MODE) : (Object) null);

      builder.append(", ");
      DebugLog.appendField(result, CaptureResult.EDGE_MODE, builder, ", ");
      DebugLog.appendField(result, CaptureResult.HOT_PIXEL_MODE, builder, ", ");
      DebugLog.appendField(result, CaptureResult.NOISE_REDUCTION_MODE, builder, ", ");
      DebugLog.appendField(result, CaptureResult.SHADING_MODE, builder, ", ");

      builder.append((Build.VERSION.SDK_INT >= 30) ? (Object) result.get(CaptureResult.CONTROL_ZOOM_RATIO) : (Object) null);

      builder.append(", ");
      {
        // The crop region is written as [left|top|right|bottom], so it stays in one column.
        Rect cropRegion = result.get(CaptureResult.SCALER_CROP_REGION);
        if (cropRegion != null) {
          builder.append('[');
          builder.append(cropRegion.left);
          builder.append('|');
          builder.append(cropRegion.top);
          builder.append('|');
          builder.append(cropRegion.right);
          builder.append('|');
          builder.append(cropRegion.bottom);
          builder.append(']');
        } else {
          builder.append((Object) null);
        }
      }

      String poseTranslation, poseRotation, intrinsicCalibration, lensDistortion;

      // Lens calibration values are only written on the first line.
      if (initialise) {
        poseTranslation = ErrorFormatter.formatValue(
            result.get(CaptureResult.LENS_POSE_TRANSLATION));
        poseRotation = ErrorFormatter.formatValue(
            result.get(CaptureResult.LENS_POSE_ROTATION));

        intrinsicCalibration = ErrorFormatter.formatValue(
            result.get(CaptureResult.LENS_INTRINSIC_CALIBRATION));

        lensDistortion = ErrorFormatter.formatValue(Build.VERSION.SDK_INT >= 28 ? result.get(CaptureResult.LENS_DISTORTION) : null);
      } else {
        poseTranslation = "";
        poseRotation = "";
        intrinsicCalibration = "";
        lensDistortion = "";
      }

      builder.append(", ");
      builder.append(poseTranslation);

      builder.append(", ");
      builder.append(poseRotation);

      builder.append(", ");
      builder.append(intrinsicCalibration);

      builder.append(", ");
      builder.append(lensDistortion);

      // A failed write is counted and reported when the file is closed.
      try {
        this.writer.write(builder.toString());
        this.writer.newLine();
      } catch (IOException e) {
        ++this.writeFailures;
      }
    }
  }

  /**
   * Maps each physical camera to its writer surface. The map is rebuilt on every start and cleared
   * on reset, and setRepeatingRequest reads it when recording.
   */
  public final class AllWriterSurfacesController extends BaseController {

    public final HashMap<CameraInfo2, Surface> surfaces = new HashMap<>();

    public AllWriterSurfacesController() {
      super("AllWriterSurfacesController", CameraSession.this.label);
    }

    @Override
    public final boolean onPrepare() {
      this.surfaces.clear();

      for (PhysicalCameraController controller :
          writerSurfaceControllers.values()) {
        this.surfaces.put(controller.cameraInfo, controller.writer.surface);
      }

      this.markStarted(true);
      return true;
    }

    @Override
    public final void onReset(boolean glFinish) {
      this.surfaces.clear();
      this.markStopped();
    }
  }

  /**
   * Tracks one submitted repeating request: its session, targets and cameras, plus flags updated
   * by callbacks and PriorityUpdate. The constructor sets repeating to true.
   */
  public static final class PendingCaptureRequest {

    // The originating capture session is kept so that it can be closed with the camera.
    public final CameraCaptureSession session;
    public final CaptureRequest request;

    public final boolean recording;
    /**
     * Receives the preview cameras from setRepeatingRequest, which leave out cameras that were
     * added only for their writers.
     */
    public final Set<CameraInfo2> physicalCameras;
    public final Set<CameraInfo2> writerCameras;
    public final Set<Surface> previewSurfaces;
    public final Set<Surface> writerSurfaces;
    /**
     * Sequence ID returned when the request was submitted. PriorityUpdate compares it with the
     * captured maximum to choose which entries to cancel.
     */
    public final int sequenceId;
    public final boolean repeating;
    /**
     * Cleared by updateRequestPriority for each entry it counts.
     */
    public boolean needsRepeat;
    public boolean finished;
    /**
     * Set by PriorityUpdate; onReady retires the entries that have it set.
     */
    public boolean cancelled;

    public PendingCaptureRequest(CameraCaptureSession session,
        CaptureRequest request,
        boolean recording,
        Set<CameraInfo2> physicalCameras,
        Set<CameraInfo2> writerCameras,
        Set<Surface> previewSurfaces,
        Set<Surface> writerSurfaces,
        int sequenceId) {
      this.session = session;
      this.request = request;
      this.recording = recording;
      this.physicalCameras = physicalCameras;
      this.writerCameras = writerCameras;
      this.previewSurfaces = previewSurfaces;
      this.writerSurfaces = writerSurfaces;
      this.sequenceId = sequenceId;

      this.repeating = true;

      this.needsRepeat = true;
      this.finished = false;
      this.cancelled = false;
    }
  }

}
