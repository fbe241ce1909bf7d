/*
 * Runs the capture screen: it binds the layout to a shared view model, lays the window out under
 * the system bars and the cutout, and keeps a camera preview, a pager of enabled data-stream pages
 * and a set of rotating controls in step with settings and view model state. onCreate wires the
 * binding, window flags, observers and button listeners once. onStart builds a new preview view,
 * rebuilds the page list from the per-stream enabled settings and may ask to turn location on, and
 * onStop removes the preview again. updatePreviewTransform fits the preview between candidate
 * insets from the view model, and animateRotation turns controls through holders cached per view,
 * which onPause forces to their end state.
 */
package com.sysator.aicapture.capture;

import app.preview.CameraPreviewView;

import app.capture.CaptureInsetsListener;
import app.capture.CaptureLayoutListener;
import app.capture.CaptureStateObserver;
import app.capture.CaptureType;
import app.capture.CaptureTypeAdapter;
import app.capture.DialogClickListener;
import app.capture.PreferenceHandler;
import app.capture.binding2.CaptureActivityBinding;
import app.hardware.LocationProvider;
import app.iconlist.AnimatedViewHolder;
import app.iconlist.CircularTouchHandler;
import app.iconlist.CircularTouchListener;
import app.settings.ScaleMode;
import app.util2.RotationDelta;

import util.DisplayUtils;

import recorder.StateSource;

import settings.CaptureKey;
import settings.CaptureSettingsManager;
import settings.SettingsPage;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.sysator.aicapture.settings.SettingsActivity;
import com.sysator.aicapture.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CaptureActivity extends AppCompatActivity implements StateSource {


    /**
     * Cache from each view passed to animateRotation to its holder, created on first use and
     * reused afterwards, so a view keeps one animator and one target rotation.
     */
    public final HashMap rotationHolders = new HashMap();
    public int frameCount = 0;
    public int hiddenVisibility = 4;
    public int shownVisibility = 0;

    public CaptureActivityBinding binding;
    public CaptureActivityViewModel viewModel;
    public CaptureSettingsManager captureConfig;

    public Long startTimeNanos = null;
    /**
     * Returned by getStreamState whenever the view model's orientation has negative degrees.
     */
    public RotationDelta rotation = RotationDelta.UNROTATED;
    /**
     * Set in onStart and cleared in onStop, so getSensorInfo returns null while the activity is
     * stopped.
     */
    public CameraPreviewView cameraPreview;
    public boolean cameraReady = true;
    public boolean viewsReady = true;

    public CaptureTypeAdapter pagerAdapter;
    public boolean locationAllowed = true;
    public boolean trackingEnabled = true;

    /**
     * Shows MM:SS, or HH:MM:SS once at least an hour has passed, using the root locale so the
     * digits do not depend on the device language; negative input shows 00:00. Example:
     * 3,725,000,000,000 ns is 3725 s, which is 62 min and 5 s, then 1 h and 2 min, giving
     * 01:02:05.
     */
    public final void showElapsedTime(long timeNanos) {
        if (timeNanos < 0) {
            timeNanos = 0;
        }
        int seconds = (int) (timeNanos / 1000000000L);
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        int hours = minutes / 60;
        minutes -= hours * 60;
        StringBuilder time = new StringBuilder();
        if (hours != 0) {
            time.append(String.format(Locale.ROOT, "%02d:", hours));
        }
        time.append(String.format(Locale.ROOT, "%02d:", minutes)).append(String.format(Locale.ROOT, "%02d", seconds));
        binding.titleText.setText(time.toString());
    }

    /**
     * Shows or collapses one stream's button frame to match its enabled setting and adds the
     * stream's page type to the set when it is enabled. The returned flag lets onStart use the
     * location result for its prompt.
     */
    public final boolean applyStreamVisibility(EnumSet<CaptureType> dataStreamsNavItems, CaptureType type, CaptureKey key, View frame) {
        boolean enabled = captureConfig.getBoolean(key);
        frame.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            dataStreamsNavItems.add(type);
        }
        return enabled;
    }

    /**
     * fake3d only matters on the first call for a view, because later calls reuse the cached
     * holder. Hidden views and forced calls jump straight to the target. Visible views animate
     * only if the holder queued a timed turn.
     */
    public final void animateRotation(View view, RotationDelta rotation, boolean fake3d, boolean force) {
        if (view == null) {
            return;
        }
        AnimatedRotationHolder holder = (AnimatedRotationHolder) rotationHolders.computeIfAbsent(view, key -> fake3d ? new Rotate3DHolder(view) : new Rotate2DHolder(view));
        // ViewPropertyAnimator does not run an end action on cancel, so animating is cleared by
        // hand before the view is snapped.
        if (force || view.getVisibility() != View.VISIBLE) {
            holder.rotation = rotation;
            if (holder.animating) {
                holder.animator.setDuration(0L).cancel();
                holder.animating = false;
            }
            holder.animateStep();
            return;
        }
        holder.rotation = rotation;
        holder.animateToRotation();
        ViewPropertyAnimator animator = holder.animator;
        // A non-positive duration means animateToRotation queued no timed turn, so the view is
        // snapped instead of starting the animator.
        if (animator.getDuration() <= 0L) {
            if (holder.animating) {
                animator.setDuration(0L).cancel();
                holder.animating = false;
            }
            holder.animateStep();
        } else {
            // The end action is attached on every start and runs only if the animation finishes
            // rather than being cancelled.
            animator.withEndAction(holder.endAction);
            holder.animating = true;
            animator.start();
        }
    }


    /**
     * Fits the preview into the frame container between the top and bottom insets of one
     * PageMargin candidate from the view model, then maps the container onto that rectangle for
     * the current display rotation. viewWidth and viewHeight hold the preview size, and
     * cameraWidth and cameraHeight hold the container size. Each candidate's sum is subtracted
     * from the container height to give the band left for the preview. Candidates are tried in
     * list order, so that order sets the preference.
     */
    public final void updatePreviewTransform() {
        Size previewSize = cameraPreview.getPreviewSize();
        CaptureActivityViewModel.MarginSet layout = viewModel.margins.getValue();
        // While the preview has no size yet or the margin set is marked invalid, the previous
        // transform stays.
        if (previewSize == null || !layout.valid) {
            return;
        }
        int viewWidth = previewSize.getWidth();
        int viewHeight = previewSize.getHeight();
        int cameraWidth = binding.frameContainer.getMeasuredWidth();
        int cameraHeight = binding.frameContainer.getMeasuredHeight();
        // Any zero size resets to identity, so the divisions below never see zero.
        if (viewWidth <= 0 || viewHeight <= 0 || cameraWidth <= 0 || cameraHeight <= 0) {
            cameraPreview.setTransform(new Matrix());
            return;
        }
        List<CaptureActivityViewModel.PageMargin> regions = layout.margins;
        // With no candidate insets there is no band to fit into, so the preview is shown
        // untransformed.
        if (regions.isEmpty()) {
            cameraPreview.setTransform(new Matrix());
            return;
        }
        ScaleMode scaleMode = captureConfig.getSerial(CaptureKey.CAPTURE_VIDEO_PREVIEW_MODE, ScaleMode.class);
        RectF dst;
        fit:
        {
            if (scaleMode == ScaleMode.CROP) {
                // Aspect ratios are compared by cross-multiplying: the band is at least as tall,
                // relative to its width, as the preview when cameraWidth*viewHeight <=
                // visibleHeight*viewWidth.
                int widthProduct = cameraWidth * viewHeight;
                CaptureActivityViewModel.PageMargin lastRegion = null;
                // Crop takes the first candidate whose band is tall enough for the preview. For
                // the first candidate, the preview spans the full width and is centred vertically
                // with equal gaps. For a later one, it fills the band height and is widened past
                // both sides. Example: container 1080x1920, preview 1080x1440, first sum 200:
                // 1080*1440=1,555,200 against 1720*1080=1,857,600, an excess of 302,400, divided
                // by 2160 gives a 140 px gap above and below.
                for (CaptureActivityViewModel.PageMargin region : regions) {
                    int visibleHeight = cameraHeight - region.sum;
                    if (visibleHeight > 0) {
                        int heightProduct = visibleHeight * viewWidth;
                        if (widthProduct <= heightProduct) {
                            float excess = heightProduct - widthProduct;
                            if (lastRegion == null) {
                                float displacement = excess / (viewWidth * 2.0F);
                                dst = new RectF(0.0F, region.top + displacement, cameraWidth, cameraHeight - region.bottom - displacement);
                                break fit;
                            }
                            float displacement = excess / (viewHeight * 2.0F);
                            dst = new RectF(-displacement, region.top, cameraWidth + displacement, cameraHeight - region.bottom);
                            break fit;
                        }
                    }
                    lastRegion = region;
                }
                // When no band is tall enough, the last candidate is used, and the preview fills
                // its full height with side gaps. The displacement is half of the container width
                // minus the preview width scaled to that band height.
                CaptureActivityViewModel.PageMargin fallback = lastRegion == null ? CaptureActivityViewModel.PageMargin.EMPTY : lastRegion;
                float displacement = (widthProduct - (cameraHeight - fallback.sum) * viewWidth) / (viewHeight * 2.0F);
                dst = new RectF(displacement, fallback.top, cameraWidth - displacement, cameraHeight - fallback.bottom);
            } else {
                // In every other mode, the first candidate is tried as in crop. After it, the
                // previous band is used whole, stretched at full width, once the preview's
                // full-width height is at most the geometric mean of the previous and current band
                // heights. Example: width 1080, preview 1080x1440 (1440 tall at full width), bands
                // 1400 then 1700: the first is too short, and sqrt(1400*1700)=1542.7 >= 1440, so
                // the preview is squeezed into the 1400 band.
                int widthProduct = cameraWidth * viewHeight;
                CaptureActivityViewModel.PageMargin lastRegion = null;
                int lastDiff = 0;
                for (CaptureActivityViewModel.PageMargin region : regions) {
                    int visibleHeight = cameraHeight - region.sum;
                    if (visibleHeight > 0) {
                        if (lastRegion == null) {
                            int heightProduct = viewWidth * visibleHeight;
                            if (widthProduct <= heightProduct) {
                                float displacement = (heightProduct - widthProduct) / (viewWidth * 2.0F);
                                dst = new RectF(0.0F, region.top + displacement, cameraWidth, cameraHeight - region.bottom - displacement);
                                break fit;
                            }
                        } else if (lastDiff > 0 && widthProduct <= Math.sqrt(lastDiff * visibleHeight) * viewWidth) { // geometric mean of the previous and current visible heights
                            dst = new RectF(0.0F, lastRegion.top, cameraWidth, cameraHeight - lastRegion.bottom);
                            break fit;
                        }
                    }
                    lastRegion = region;
                    lastDiff = visibleHeight;
                }
                if (lastRegion == null) {
                    lastRegion = CaptureActivityViewModel.PageMargin.EMPTY;
                }
                // As in crop, but clamped at 0, so the preview is only ever narrowed and never
                // widened past the container.
                float displacement = Math.max((widthProduct - (cameraHeight - lastRegion.sum) * viewWidth) / (viewHeight * 2.0F), 0.0F);
                dst = new RectF(displacement, lastRegion.top, cameraWidth - displacement, cameraHeight - lastRegion.bottom);
            }
        }
        float[] src2;
        float[] dst2;
        // Three corners of the container (top-left, top-right, bottom-left) go to the matching
        // corners of dst, in an order turned with the display rotation. Unknown rotation values
        // map as unrotated. Three point pairs fix an affine matrix that covers scale, offset and
        // the quarter turn.
        src2 = new float[]{0.0F, 0.0F, cameraWidth, 0.0F, 0.0F, cameraHeight};
        switch (DisplayUtils.getDisplay(this).getRotation()) {
            case Surface.ROTATION_0:
            default:
                dst2 = new float[]{dst.left, dst.top, dst.right, dst.top, dst.left, dst.bottom};
                break;
            case Surface.ROTATION_90:
                dst2 = new float[]{dst.left, dst.bottom, dst.left, dst.top, dst.right, dst.bottom};
                break;
            case Surface.ROTATION_180:
                dst2 = new float[]{dst.right, dst.bottom, dst.left, dst.bottom, dst.right, dst.top};
                break;
            case Surface.ROTATION_270:
                dst2 = new float[]{dst.right, dst.top, dst.right, dst.bottom, dst.left, dst.top};
                break;
        }
        Matrix m = new Matrix();
        m.setPolyToPoly(src2, 0, dst2, 0, 3);
        cameraPreview.setTransform(m);
    }

    @Override
    public final RotationDelta getStreamState() {
        // A negative degrees value is treated as unset, and the activity's own rotation field is
        // returned instead.
        RotationDelta state = viewModel.orientation.getValue();
        return state.degrees < 0 ? rotation : state;
    }

    @Override
    public final CameraPreviewView getSensorInfo() {
        return cameraPreview;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.i("CaptureActivity", "onCreate(" + (null == savedInstanceState ? "NULL" : "SAVED DATA") + ")");
        super.onCreate(savedInstanceState);
        // The view model comes from the activity's store, so a recreated activity gets the same
        // instance, along with its settings and prompt flag.
        viewModel = new ViewModelProvider(getViewModelStore(), getDefaultViewModelProviderFactory(), getDefaultViewModelCreationExtras()).get(CaptureActivityViewModel.class);
        getLifecycle().addObserver(viewModel);
        captureConfig = this.viewModel.settings;

        // The layout's several roots are bound together. The result must be a
        // CaptureActivityBinding, or the cast fails.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_capture);
        binding.setViewModel(viewModel);
        // With a lifecycle owner, the binding observes the view model's LiveData only while this
        // activity is started.
        binding.setLifecycleOwner(this);


        Window window = getWindow();
        View decorView = window.getDecorView();
        // Edge to edge: a transparent navigation bar without an enforced contrast scrim, layout
        // under the bars, and the status bar hidden until swiped in on API 30+. Older versions get
        // full-screen, no-limits flags instead.
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            {
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    controller.hide(WindowInsets.Type.statusBars());
                }
            }
        } else {
            //noinspection deprecation
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        // From API 28, content may extend into the display cutout: always on API 30+, and on short
        // edges only on 28 and 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                windowLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            } else {
                windowLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            window.setAttributes(windowLayoutParams);
        }

        ViewCompat.setOnApplyWindowInsetsListener(decorView, new CaptureInsetsListener(this));

        viewModel.margins.observe(this, new CaptureStateObserver(this, 1));

        binding.topBar.getViewTreeObserver().addOnGlobalLayoutListener(new CaptureLayoutListener(this));

        // set up the pager
        pagerAdapter = new CaptureTypeAdapter(this);
        // The empty start list lets onStart treat its first fill as a reset that also picks the
        // starting page.
        pagerAdapter.types = new ArrayList<>();
        Log.d("CapturePagerAdapter", "CapturePagerAdapter()");
        binding.viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = binding.tabLayout;
        ViewPager2 viewPager = binding.viewPager;
        // attach must follow setAdapter, or it throws. It registers the page callback, the tab
        // listener and the adapter observer, then builds the tabs and syncs the strip to the
        // current page.
        new TabLayoutMediator(tabLayout, viewPager, new CaptureInsetsListener(this)).attach();

        CircularTouchListener touchListener = new CircularTouchHandler();
        touchListener.outsideTouch = false;
        binding.toggleButton.setOnTouchListener(touchListener);

        viewModel.orientation.observe(this, new CaptureStateObserver(this, 3));
        viewModel.recording.observe(this, new PreferenceHandler(0, binding.toggleButton));
        viewModel.syncController.sensor.frameData.observe(this, new CaptureStateObserver(this, 4));
        viewModel.syncController.sensor.resultData.observe(this, new CaptureStateObserver(this, 0));
        viewModel.syncController.status.getLiveData().observe(this, new CaptureInsetsListener(this));
        // Shows 00:00 before any time value arrives.
        showElapsedTime(0L);

        // Each listener attaches itself in its constructor, so the instances need not be kept; a
        // tap or a long press opens that stream's settings page.
        new DataStreamSettingsListener(binding.thirdButton, SettingsPage.CAPTURE_LOC);
        new DataStreamSettingsListener(binding.sixthButton, SettingsPage.CAPTURE_VIDEO);
        new DataStreamSettingsListener(binding.firstButton, SettingsPage.CAPTURE_DEPTH);
        new DataStreamSettingsListener(binding.secondButton, SettingsPage.CAPTURE_IMU);
        new DataStreamSettingsListener(binding.fifthButton, SettingsPage.CAPTURE_POSE);
        new DataStreamSettingsListener(binding.fourthButton, SettingsPage.CAPTURE_OTHER);
    }

    /**
     * The constructor attaches the listener to the view for both gestures, but only when the page
     * is non-null; otherwise the view keeps whatever listeners it had.
     */
    public final class DataStreamSettingsListener implements View.OnLongClickListener, View.OnClickListener {

        public final SettingsPage dataStream;

        public DataStreamSettingsListener(View view, SettingsPage dataStream) {
            this.dataStream = dataStream;
            if (dataStream != null) {
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }
        }

        @Override
        public final boolean onLongClick(View view) {
            SettingsActivity.start(CaptureActivity.this, dataStream);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

        @Override
        public final void onClick(View view) {
            SettingsActivity.start(CaptureActivity.this, dataStream);
        }
    }

    @Override
    public final void onPause() {
        Log.i("CaptureActivity", "onPause()");
        // Running rotations are cut short and their views set to the target, so every cached view
        // is at its final angle when the activity pauses.
        for (Object obj : rotationHolders.values()) {
            AnimatedRotationHolder holder = (AnimatedRotationHolder) obj;
            if (holder.animating) {
                holder.animator.setDuration(0L).cancel();
                holder.animating = false;
                holder.animateStep();
            }
        }
        super.onPause();
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i("CaptureActivity", "onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("CaptureActivityVM", "onRestoreInstanceState()");
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Log.i("CaptureActivity", "onSaveInstanceState()");
        Log.i("CaptureActivityVM", "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        Log.i("CaptureActivity", "onStart()");
        // A new preview view is made on each start, with its size fields reset, and added to fill
        // the frame container; onStop removes it again.
        CameraPreviewView preview = new CameraPreviewView(this);
        preview.previewSize = null;
        preview.aspectRatio = 0.0;
        preview.previewSizeListener = null;
        cameraPreview = preview;
        binding.frameContainer.addView(preview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cameraPreview.setOnPreviewSizeChangedListener(new CaptureStateObserver(this, 2));
        super.onStart();
        // Read before the page list is replaced: the starting page is chosen only when the list
        // was empty, on the first start or after a start with no stream enabled.
        boolean pagerReset = pagerAdapter.types.isEmpty();
        {
            EnumSet<CaptureType> dataStreamsNavItems = EnumSet.noneOf(CaptureType.class);
            boolean locationEnabled = applyStreamVisibility(dataStreamsNavItems, CaptureType.LOC, CaptureKey.CAPTURE_LOC_ENABLED, binding.thirdButtonFrame);
            applyStreamVisibility(dataStreamsNavItems, CaptureType.VIDEO, CaptureKey.CAPTURE_VIDEO_ENABLED, binding.sixthButtonFrame);
            applyStreamVisibility(dataStreamsNavItems, CaptureType.DEPTH, CaptureKey.CAPTURE_DEPTH_ENABLED, binding.firstButtonFrame);
            applyStreamVisibility(dataStreamsNavItems, CaptureType.IMU, CaptureKey.CAPTURE_IMU_ENABLED, binding.secondButtonFrame);
            applyStreamVisibility(dataStreamsNavItems, CaptureType.POSE, CaptureKey.CAPTURE_POSE_ENABLED, binding.fifthButtonFrame);
            applyStreamVisibility(dataStreamsNavItems, CaptureType.OTHER, CaptureKey.CAPTURE_OTHER_ENABLED, binding.fourthButtonFrame);
            // An EnumSet iterates in declaration order, so pages follow CaptureType order, not the
            // order of the calls above.
            ArrayList<CaptureType> pages = new ArrayList<>(dataStreamsNavItems);
            Log.d("CapturePagerAdapter", "setPages(" + Arrays.toString(pages.toArray()) + ")");
            pagerAdapter.types = pages;
            // notifies the pager that its page list changed
            pagerAdapter.notifyDataSetChanged();
            if (pagerReset) {
                // first page whose type is not the first enum constant, else the last page
                int size = pagerAdapter.types.size();
                int page = 0;
                // Example: with pages of ordinals [0, 2, 3], page 1 is shown; if every page has
                // ordinal 0, the last page is shown.
                while (page < size && ((CaptureType) pagerAdapter.types.get(page)).ordinal() < 1) {
                    page++;
                }
                if (page >= size) {
                    page = size - 1;
                }
                binding.viewPager.setCurrentItem(page, false);
            }
            boolean noStreams = pagerAdapter.types.isEmpty();
            // The left panel is visible only when no stream is enabled. The view model is marked
            // ready only when at least one stream is, before its recorders are configured.
            binding.leftPanel.setVisibility(noStreams ? View.VISIBLE : View.INVISIBLE);
            viewModel.ready = !noStreams;
            viewModel.configureRecorders();
            // locationPrompted lives in the view model and is set before show, so the prompt
            // appears at most once per view model rather than on every start.
            if (locationEnabled && !viewModel.locationPrompted) {
                LocationManager locationManager = LocationProvider.Holder.instance.locationManager;
                // API 28+ asks the system location switch; older versions count location as off
                // only when both the network and GPS providers are disabled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? !locationManager.isLocationEnabled()
                        : !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.location_off_title);
                    builder.setMessage(R.string.location_off_message);
                    DialogClickListener positiveListener = new DialogClickListener(0, this);
                    builder.setPositiveButton(R.string.location_off_positive, positiveListener);
                    builder.setNegativeButton(R.string.location_off_negative, null);
                    builder.setCancelable(true);
                    Dialog dialog = builder.create();
                    viewModel.locationPrompted = true;
                    dialog.show();
                }
            }
        }
    }

    @Override
    public final void onStop() {
        Log.i("CaptureActivity", "onStop()");
        super.onStop();
        // The preview created in onStart is dropped here; cameraPreview stays null until the next
        // onStart.
        binding.frameContainer.removeAllViews();
        cameraPreview = null;
    }

    public void mbGalleryBtnClick(View view) {
    }

    public void mbSelectDataStreamsBtnClick(View view) {
        SettingsActivity.start(CaptureActivity.this, SettingsPage.CAPTURE_SELECT_STREAMS);
    }

    @Override
    public final void onDestroy() {
        Log.i("CaptureActivity", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        Log.i("CaptureActivity", "onResume()");
        super.onResume();
    }

    public void sbSettingsBtnClick(View view) {
        SettingsActivity.start(CaptureActivity.this, SettingsPage.CAPTURE);
    }


    /**
     * Base for the cached rotation animators: rotation is the target. Subclasses queue a timed
     * turn toward it in animateToRotation and apply it at once in animateStep, which is the snap
     * used when an animation is skipped or cut short.
     */
    public abstract static class AnimatedRotationHolder extends AnimatedViewHolder {

        public RotationDelta rotation;

        public AnimatedRotationHolder(View view) {
            super(view);
            this.rotation = RotationDelta.UNROTATED;
        }

        public abstract void animateToRotation();
    }

    public static final class Rotate2DHolder extends AnimatedRotationHolder {

        public Rotate2DHolder(View view) {
            super(view);
        }

        @Override
        public final void animateToRotation() {
            float currentRotation = view.getRotation();
            // The difference is wrapped into (-180, 180] so the view turns the short way. Example:
            // from 350 to 10, difference -340; 180+340=520, 520 % 360 = 160, so the turn is
            // 180-160 = 20 degrees forward.
            float difference = rotation.normalizedDegrees - currentRotation;
            float simplified = 180.0f - ((180.0F - difference) % 360.0f + 360.0f) % 360.0f;
            // Turns of half a degree or less queue nothing and leave the animator's duration
            // unchanged.
            if (Math.abs(simplified) > 0.5F) {
                animator.setDuration(250L).rotationBy(simplified);
            }
        }

        @Override
        public final void animateStep() {
            view.setRotation(rotation.normalizedDegrees);
        }
    }

    public static final class Rotate3DHolder extends AnimatedRotationHolder {

        public Rotate3DHolder(View view) {
            super(view);
        }

        @Override
        public final void animateToRotation() {
            View v = view;
            // INVERTED flips the view 180 degrees about both X and Y, which together look like a
            // half turn in the plane; any other rotation returns it to 0. Each axis takes the
            // shortest wrapped turn, as in the 2D holder.
            float targetRotation = (rotation == RotationDelta.INVERTED) ? 180.0f : 0.0f;
            float currentRotationX = v.getRotationX();
            float currentRotationY = v.getRotationY();
            float differenceX = targetRotation - currentRotationX;
            float differenceY = targetRotation - currentRotationY;
            float simplifiedX = 180.0f - ((180.0F - differenceX) % 360.0f + 360.0f) % 360.0f;
            float simplifiedY = 180.0f - ((180.0F - differenceY) % 360.0f + 360.0f) % 360.0f;
            if (Math.abs(simplifiedX) > 0.5F || Math.abs(simplifiedY) > 0.5F) {
                animator.setDuration(250L).rotationXBy(simplifiedX).rotationYBy(simplifiedY);
            }
        }

        @Override
        public final void animateStep() {
            float value = (rotation == RotationDelta.INVERTED) ? 180.0f : 0.0f;
            view.setRotationX(value);
            view.setRotationY(value);
        }
    }
}
