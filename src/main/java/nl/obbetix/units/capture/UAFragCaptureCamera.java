/*
 * Runs a full-screen camera capture screen: it opens a camera through EasyCamera, shows its
 * preview on a SurfaceView, lays a watermark image loaded with Picasso over it, and on a shot
 * merges photo and watermark into a JPEG on external storage before navigating to a preview unit.
 * initUnit prepares views and registers the surface callback, onResume opens the camera when no
 * preview runs, surfaceChanged starts the preview, and onPause releases the camera. An orientation
 * listener sorts the device angle into four states, turning the icons and reloading the watermark,
 * and the state at the moment of a shot is kept in pictureOrientation for the saved image. The
 * camera button moves between loading, ready and error states as watermarks load, and a drawer
 * listener stops and restarts the camera around an open drawer.
 */
package nl.obbetix.units.capture;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import net.bozho.easycamera.DefaultEasyCamera;
import net.bozho.easycamera.EasyCamera;

import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.HackyDrawerLayout;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.navigation.NavigationDrawerFragment;
import nl.obbetix.thermen.R;
import nl.obbetix.thermen.Template;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

/**
 * Serves as its own surface callback and as the touch listener that highlights the camera button
 * wrapper.
 */
public class UAFragCaptureCamera extends Unit implements SurfaceHolder.Callback, View.OnTouchListener {

    private static final String TAG = UAFragCaptureCamera.class.getName();
    @InjectView(R.id.processing_overlay)
    View processingOverlay;
    @InjectView(R.id.capture_flip_button)
    Fontastic cameraFlipButton;
    @InjectView(R.id.capture_flip_button_wrapper)
    RelativeLayout cameraFlipButtonWrapper;
    @InjectView(R.id.capture_camera_button)
    Fontastic cameraButton;
    @InjectView(R.id.capture_camera_button_wrapper)
    RelativeLayout cameraButtonWrapper;
    @InjectView(R.id.menu_icon)
    Fontastic menuIcon;
    @InjectView(R.id.menu_icon_wrapper)
    RelativeLayout menuIconWrapper;
    @InjectView(R.id.capture_overlay)
    CaptureImageView overlay;
    @InjectView(R.id.capture_surfaceview)
    SurfaceView surfaceView;
    /**
     * Null until startCamera opens it; stopCamera closes the camera but keeps the reference.
     */
    private EasyCamera camera = null;
    private SurfaceHolder surfaceHolder;
    /**
     * Returned by each startPreview call and used by takePicture to shoot, so a shot needs a
     * preview started on the current camera.
     */
    private EasyCamera.CameraActions actions;
    /**
     * True between a successful startPreview and stopCamera; onResume opens the camera only while
     * it is false, and a surface tap focuses only while it is true.
     */
    private boolean inPreview;
    private EasyCamera.PictureCallback callback;
    private UAModelCapture captureModel;
    private OrientationEventListener mOrientationEventListener;
    private PackageManager pkgManager;
    /**
     * Holds one of the four ORIENTATION_ constants once a reading falls in a band; -1 differs from
     * all of them, so the first banded reading always counts as a change.
     */
    private int mOrientation = -1;
    /**
     * Copy of mOrientation taken at the shot, so the background task turns the image by the
     * orientation the picture was taken in, not by a later one.
     */
    private int pictureOrientation = -1;
    /**
     * Angle the icon wrappers were last animated to (0, 90, 180 or -90); it is the start angle of
     * the next animation.
     */
    private int iconRotation = 0;
    /**
     * Angle of the last overlay reload when only one watermark orientation exists; set to 0 while
     * a shot is processed.
     */
    private int overlayRotation = 0;
    /**
     * Set when a shot starts and cleared at the end of the background task; while set, orientation
     * changes do not reload the overlay that combineImages reads.
     */
    private boolean takingPicture = false;
    /**
     * Only 0 or 1 in this code: 0 gets focus and flash setup and a 90-degree turn of the photo, 1
     * a 270-degree turn and a mirror.
     */
    private int currentCameraId;
    private boolean hasLandscape = false;
    private boolean hasPortrait = false;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Set only when the drawer finished opening and the camera was stopped, so onDrawerClosed
     * restarts the camera only in that case.
     */
    private boolean drawerOpened = false;
    /**
     * Display rotation read in onCreate; the orientation listener adds it to sensor angles so the
     * bands are measured from the screen as it is set.
     */
    private int defaultRotation = 0;

    /**
     * Reads the display rotation before any orientation event can arrive and switches to full
     * screen; onDestroy undoes the full screen.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        defaultRotation = display.getRotation();

        hideStatusBar(true);

        // When the unit's model is of another type the cast throws, and the model registered under
        // the type "capture" is used instead.
        try {
            captureModel = (UAModelCapture) getUnitModel();
        } catch (ClassCastException e) {
            UALogger.logException(TAG, e);
            captureModel = (UAModelCapture) getUnitModelManager().getUnitModelByType("capture");
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.capture_camera, container, false);
        // Views must be injected before initUnit, which reads them.
        ButterKnife.inject(this, rootView);

        // The wrapper's touch listener only swaps its background; the shot itself starts from the
        // injected click on the button.
        cameraButtonWrapper.setOnTouchListener(this);

        initUnit();

        ((Template) getActivity()).getUaNavigation().hideUnitLoader();

        return rootView;
    }

    /**
     * Sets one of the two fullscreen flags and clears the other, so they never hold together.
     */
    private void hideStatusBar(boolean hide) {

        if (hide) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * Single handler for the three injected clickable views, told apart by id.
     */
    @OnClick({R.id.capture_surfaceview, R.id.capture_camera_button, R.id.menu_icon})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.capture_surfaceview:

                // A surface tap focuses only while a preview runs on a device with autofocus.
                // Surface and shutter stop taking clicks until the focus callback enables them
                // again, so a shot cannot start while focusing.
                if (inPreview && getActivity().getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
                    surfaceView.setClickable(false);
                    cameraButton.setClickable(false);
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        // Inside the callback, camera is the android Camera passed in, not the
                        // EasyCamera field.
                        public void onAutoFocus(boolean success, Camera camera) {
                            surfaceView.setClickable(true);
                            cameraButton.setClickable(true);
                            camera.cancelAutoFocus();
                        }
                    });
                }
                break;

            case R.id.capture_camera_button:
                takePicture();
                break;

            case R.id.menu_icon:
                // Without a message and with an empty back stack the icon toggles the drawer.
                // Otherwise it shows the arrow and acts as back. The surface is hidden while the
                // drawer opens and shown again in onDrawerClosed.
                if (!captureModel.hasMessage() && getActivity().getFragmentManager().getBackStackEntryCount() == 0) {
                    if (NavigationDrawerFragment.isDrawerOpen()) {
                        mNavigationDrawerFragment.closeDrawer();
                    } else {
                        surfaceView.setVisibility(View.INVISIBLE);
                        mNavigationDrawerFragment.openDrawer();
                    }
                } else {
                    backPressed();
                }
                break;
        }
    }

    /**
     * Prepares the screen without opening the camera: onResume opens it and surfaceChanged starts
     * the preview once the surface has a size.
     */
    @Override
    protected void initUnit() {

        // A view created again starts with no shot in progress.
        takingPicture = false;

        ((Template) getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public void doBack() {
                backPressed();
            }
        });

        // The flags must be read before setIcons, which chooses the watermark from them.
        checkPortraitAndLandscape();
        setProcessingOverlay();

        createCallback();

        // hasCamera reads pkgManager, and onResume and onPause call hasCamera, so it has to be set
        // here before those run.
        pkgManager = getActivity().getPackageManager();

        // Without a camera no icons, orientation listener or surface callback are set up; onResume
        // and onPause return early on the same check.
        if (hasCamera() == false) {

            noCamera();
        } else {

            setIcons();
            setOrientationListener();

            inPreview = false;

            // The first camera opened is id 0; flipCamera switches between 0 and 1.
            currentCameraId = 0;

            // Registers this fragment so surfaceChanged starts the preview and arms the flip
            // button.
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
        }
    }

    private void checkPortraitAndLandscape() {
        hasPortrait = captureModel.hasPortrait();
        hasLandscape = captureModel.hasLandscape();
    }

    /**
     * Hidden at first; once shown it is clickable, so it takes taps meant for the controls
     * beneath, and it is transparent with its progress wheel hidden, leaving the camera button's
     * loading icon as the only progress shown.
     */
    private void setProcessingOverlay() {

        processingOverlay.setVisibility(View.GONE);
        processingOverlay.setClickable(true);
        processingOverlay.setBackgroundColor(getResources().getColor(R.color.transparent));

        ProgressWheel progressWheel = processingOverlay.findViewById(R.id.overlay_progresswheel);
        progressWheel.setVisibility(View.GONE);
    }

    /**
     * JPEG callback used for every shot; it hands the bytes to processImageTask so decoding and
     * saving happen off the UI thread.
     */
    private void createCallback() {
        callback = new EasyCamera.PictureCallback() {
            public void onPictureTaken(byte[] data, EasyCamera.CameraActions actions) {
                new processImageTask().execute(data);
            }
        };
    }

    private boolean hasCamera() {
        return pkgManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Shows an alert whose handler pops the back stack, leaving this screen.
     */
    private void noCamera() {

        UAMessage.showAlert(getActivity(),
                getLanguageString(UALanguage.UALang.capture_camera_functionality_alert_title),
                getLanguageString(UALanguage.UALang.capture_camera_functionality_alert_text),
                getLanguageString(UALanguage.UALang.capture_camera_functionality_alert_button_ok),
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        getFragmentManager().popBackStack();
                        return false;
                    }
                })
        );
    }

    private void setIcons() {

        initMenu();
        // The loading state comes first, so an overlay that is set at once leaves the button enabled.
        setLoadingIcon();
        setCameraOverlay();
        setFlipCameraButton();

        // Flipping needs a second camera to switch to.
        if (Camera.getNumberOfCameras() < 2) {
            cameraFlipButton.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the drawer fragment for onClick and setDrawerOptions. The burger glyph is shown when
     * the model has no message and the arrow otherwise, matching onClick, where a message makes
     * the icon act as back.
     */
    private void initMenu() {

        mNavigationDrawerFragment = (NavigationDrawerFragment) getActivity().getFragmentManager().findFragmentById(R.id.fragment_drawer);
        menuIcon.setTextSize(30.0f);
        menuIcon.setTextColor(getResources().getColor(R.color.white));

        if (captureModel.hasMessage() == false) {
            menuIcon.setText(getResources().getString(R.string.ft_burger_menu_outlined));
        } else {
            menuIcon.setText(getResources().getString(R.string.ft_arrow_outlined));
        }

        menuIcon.setOnTouchListener(new OnActionButtonTouchListener(menuIcon));
    }

    /**
     * With true, installs a listener that stops the camera once the drawer is fully open and
     * restarts it after closing; with false the drawer fragment's static setDrawerListener takes
     * the listener over again. onResume passes true and onPause false, and both do so only when
     * the model has no message.
     */
    private void setDrawerOptions(boolean set) {
        if (set) {
            final HackyDrawerLayout mDrawerLayout = mNavigationDrawerFragment.getDrawerLayout();

            mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // Unlocked while open so the drawer can be closed; locked closed again in
                    // onDrawerClosed, so swipes do not open it over the preview.
                    mDrawerLayout.setDrawerLockMode(HackyDrawerLayout.LOCK_MODE_UNLOCKED);

                    stopCamera();
                    drawerOpened = true;
                }

                @Override
                public void onDrawerClosed(View drawerView) {

                    // A close that follows no full open left the camera running, so the camera
                    // restarts only when the open handler stopped it.
                    if (drawerOpened) {

                        startCamera();
                        drawerOpened = false;
                    }
                    // Shown in every close, since onClick hid the surface before opening the
                    // drawer.
                    surfaceView.setVisibility(View.VISIBLE);

                    mDrawerLayout.setDrawerLockMode(HackyDrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            });
        } else {
            NavigationDrawerFragment.setDrawerListener();
        }
    }

    /**
     * The portrait watermark is used when the model has one; otherwise the landscape one, turned
     * 90 degrees to lie along the portrait screen. A null or empty URL readies the button at once;
     * otherwise it stays loading until Picasso reports success, and a failed load leaves the
     * shutter disabled. With neither orientation set the button stays in its loading state.
     */
    private void setCameraOverlay() {

        if (hasPortrait) {

            if (captureModel.getWatermark() == null || captureModel.getWatermark().equals("")) {
                setCameraButton();
            } else {

                // skipMemoryCache makes Picasso load the image without using its memory cache.
                Picasso.with(getActivity())
                        .load(captureModel.getWatermark())
                        .skipMemoryCache()
                        .into(overlay, new Callback() {
                            @Override
                            public void onSuccess() {
                                setCameraButton();
                            }

                            @Override
                            public void onError() {
                                setErrorButton();
                            }
                        });
            }
        } else if (hasLandscape) {

            if (captureModel.getLandscapeWatermark() == null || captureModel.getLandscapeWatermark().equals("")) {
                setCameraButton();
            } else {

                Picasso.with(getActivity())
                        .load(captureModel.getLandscapeWatermark())
                        .skipMemoryCache()
                        .rotate(90)
                        .into(overlay, new Callback() {
                            @Override
                            public void onSuccess() {
                                setCameraButton();
                            }

                            @Override
                            public void onError() {
                                setErrorButton();
                            }
                        });
            }
        }
    }

    /**
     * Disables the shutter and spins the loading glyph from 0 to 350 degrees around its centre
     * every 700 ms, endlessly, until setCameraButton or setErrorButton clears the animation. The
     * wrapper's clickable state is left as it is.
     */
    private void setLoadingIcon() {

        // set loading icon on camera button
        cameraButton.setClickable(false);
        cameraButton.setText(getResources().getString(R.string.ft_loading));
        cameraButton.setTextSize(50.0f);
        cameraButton.setTextColor(getResources().getColor(R.color.white));

        RotateAnimation anim = new RotateAnimation(0f, 350f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(700);

        cameraButton.startAnimation(anim);
    }

    /**
     * Ready state: button and wrapper take clicks again, the spin stops and the camera glyph
     * shows; a new pressed-colour listener replaces the inert one setErrorButton installs.
     */
    private void setCameraButton() {
        cameraButton.setClickable(true);
        cameraButtonWrapper.setClickable(true);

        cameraButton.clearAnimation();
        cameraButton.setText(getResources().getString(R.string.icon_camera));
        cameraButton.setTextSize(50.0f);
        cameraButton.setTextColor(getResources().getColor(R.color.white));

        cameraButton.setOnTouchListener(new OnActionButtonTouchListener(cameraButton));
    }

    /**
     * Error state: button and wrapper stop taking clicks and a red cross shows.
     */
    private void setErrorButton() {

        cameraButton.setClickable(false);
        cameraButtonWrapper.setClickable(false);

        cameraButton.clearAnimation();
        cameraButton.setText(getResources().getString(R.string.icon_cross));
        cameraButton.setTextSize(50.0f);
        cameraButton.setTextColor(getResources().getColor(R.color.red));

        // This listener consumes nothing and shows no pressed colour.
        cameraButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * The flip button gets its click listener only in surfaceChanged, once a preview has started.
     */
    private void setFlipCameraButton() {

        cameraFlipButton.setText(getResources().getString(R.string.icon_flip_camera));
        cameraFlipButton.setTextSize(35.0f);
        cameraFlipButton.setOnTouchListener(new OnActionButtonTouchListener(cameraFlipButton));
    }

    /**
     * The current camera is closed before the other one is opened, and both buttons are disabled
     * during the switch.
     */
    private void flipCamera() {
        cameraFlipButton.setClickable(false);
        cameraButton.setClickable(false);
        stopCamera();

        // Any id other than 0 switches to 0, so the id stays 0 or 1.
        if (currentCameraId == 0) {
            currentCameraId = 1;
        } else {
            currentCameraId = 0;
        }

        startCamera();
        cameraFlipButton.setClickable(true);
        cameraButton.setClickable(true);
    }

    private void stopCamera() {
        // The preview is stopped when it runs. Clearing inPreview lets onResume open the camera
        // again. A camera whose preview failed to start is released as well.
        if (inPreview) {
            camera.stopPreview();
            inPreview = false;
        }
        if (camera != null) {
            camera.close();
        }
    }

    /**
     * Opens the camera for currentCameraId, aligns its orientation with the display, picks a
     * picture size from the screen and a preview size of the same aspect, sets focus and flash for
     * camera 0 only, and starts the preview. If startPreview throws, inPreview stays false and the
     * error is only logged.
     */
    private void startCamera() {

        camera = DefaultEasyCamera.open(currentCameraId);
        camera.alignCameraAndDisplayOrientation(getActivity().getWindowManager());
        Camera.Parameters parameters = camera.getParameters();

        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        // Both screen dimensions are passed; getOptimalPictureSize forms its target ratio from the
        // longer over the shorter and matches heights against h.
        Camera.Size optimalPictureSize = getOptimalPictureSize(pictureSizes, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        // The preview follows the chosen picture size, so preview and saved photo share one aspect
        // ratio.
        Camera.Size optimalPreviewSize = getOptimalPreviewSize(previewSizes, optimalPictureSize);

        parameters.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);
        parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);

        // Camera 1 keeps its default focus and flash modes.
        if (currentCameraId == 0) {

            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
                List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                boolean hasContinuousPicture = false;
                boolean hasAutoFocus = false;
                // Continuous-picture ends the loop and wins; auto is the fallback, and with
                // neither listed the focus mode is left as it is. Example: the list [auto,
                // continuous-picture] sets the auto flag, then breaks on continuous-picture and
                // chooses it.
                for (String s : supportedFocusModes) {
                    if (s.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        hasContinuousPicture = true;
                        break;
                    } else if (s.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        hasAutoFocus = true;
                    }
                }

                if (hasContinuousPicture) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (hasAutoFocus) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

            if (getActivity().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                // Auto flash is set only when the camera lists it.
                for (String s : supportedFlashModes) {
                    if (s.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    }
                }
            }
        }

        camera.setParameters(parameters);
        // The shutter sound is asked for on every camera start.
        camera.enableShutterSound(true);

        try {
            // surfaceChanged also calls startPreview, so a preview can be started twice on the
            // same camera.
            actions = camera.startPreview(surfaceHolder);
            inPreview = true;
        } catch (IOException e) {
            UALogger.logException(TAG, e);
        }
    }

    /**
     * Keeps sizes within 0.05 of the screen's aspect ratio and takes the one whose height is
     * nearest h. Camera sizes are landscape, so the ratio is the long side over the short one:
     * with 1080x1920 pixels the target is 1.78, so a 1920x1080 size passes and a 1600x1200 size
     * (1.33) is skipped. When nothing passes, the height nearest h wins whatever its ratio.
     * Returns null for a null list.
     */
    private Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.05;
        double targetRatio = (double) Math.max(w, h) / Math.min(w, h);
        if (sizes == null) {
            return null;
        }

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }

            if (Math.abs(size.height - h) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - h);
            }
        }

        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Keeps sizes within 0.05 of the picture size's ratio and picks the one whose height is
     * nearest the screen's short side. Example: picture 1920x1080 (1.78) on a 1080x1920 screen
     * gives target height 1080; 1280x720 and 1920x1080 both pass and 1920x1080 wins with a
     * difference of 0. When nothing passes, getClosestSize picks by ratio alone, ignoring height.
     * Returns null for a null list.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, Camera.Size pictureSize) {
        final double ASPECT_TOLERANCE = 0.05;
        if (sizes == null) {
            return null;
        }

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        double targetRatio = (double) pictureSize.width / pictureSize.height;
        // Camera sizes are landscape, so their height is compared with the screen's shorter side.
        int targetHeight = Math.min(size.y, size.x);
        if (targetHeight <= 0) {
            targetHeight = size.y;
        }

        for (Camera.Size s : sizes) {
            double ratio = (double) s.width / s.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }

            if (Math.abs(s.height - targetHeight) < minDiff) {
                optimalSize = s;
                minDiff = Math.abs(s.height - targetHeight);
            }
        }

        if (optimalSize == null) {
            optimalSize = getClosestSize(sizes, targetRatio);
        }
        return optimalSize;
    }

    /**
     * Returns the size whose ratio is nearest targetRatio; on equal distance the first in the list
     * stays because the test is strict, and an empty list gives null.
     */
    private Camera.Size getClosestSize(List<Camera.Size> sizes, double targetRatio) {
        Camera.Size closestSize = null;
        double ratio;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size s : sizes) {
            ratio = (double) s.width / s.height;
            if (Math.abs(ratio - targetRatio) < minDiff) {
                closestSize = s;
                minDiff = Math.abs(ratio - targetRatio);
            }
        }

        return closestSize;
    }

    /**
     * Four device orientations tracked by the listener; the values only need to differ from each
     * other and from the starting -1.
     */
    private static final int ORIENTATION_PORTRAIT_NORMAL = 1;
    private static final int ORIENTATION_PORTRAIT_INVERTED = 3;
    private static final int ORIENTATION_LANDSCAPE_NORMAL = 2;
    private static final int ORIENTATION_LANDSCAPE_INVERTED = 4;

    /**
     * Built here but enabled only in onResume and disabled in onPause.
     */
    private void setOrientationListener() {
        mOrientationEventListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
            public void onOrientationChanged(int ori) {

                // Shifts the sensor angle by the display's rotation. Example: with ROTATION_270 a
                // reading of 30 becomes -60, and the step below brings it to 300.
                switch (defaultRotation) {
                    case Surface.ROTATION_0:
                        break;
                    case Surface.ROTATION_90:
                        ori = ori + 90;
                        break;
                    case Surface.ROTATION_180:
                        ori = ori + 180;
                        break;
                    case Surface.ROTATION_270:
                        ori = ori - 90;
                        break;
                }

                if (ori < 0) {
                    ori = ori + 360;
                }

                // hideActionBar runs on every event; a NullPointerException from it is logged so
                // tracking goes on.
                try {
                    hideActionBar();
                } catch (NullPointerException e) {
                    UALogger.logException(TAG, e);
                }

                int oldOrientation = mOrientation;
                int oldRotate = iconRotation;

                // Bands: 230 to 299 is landscape normal, 140 to 209 portrait inverted, 61 to 119
                // landscape inverted, below 40 or from 340 up portrait normal. Readings in the
                // gaps (40 to 60, 120 to 139, 210 to 229, 300 to 339) keep the previous state, so
                // small wobbles near a boundary do not flip it. Example: 250 sets landscape normal
                // and an icon angle of 90.
                if (ori < 340 && ori >= 40) {

                    if (ori < 300 && ori >= 230) {

                        if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL) {
                            mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                            iconRotation = 90;
                        }
                    } else if (ori < 210 && ori >= 140) {

                        if (mOrientation != ORIENTATION_PORTRAIT_INVERTED) {
                            mOrientation = ORIENTATION_PORTRAIT_INVERTED;
                            iconRotation = 180;
                        }
                    } else if (ori < 120 && ori > 60) {

                        if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED) {
                            mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
                            iconRotation = -90;
                        }
                    }
                } else if (mOrientation != ORIENTATION_PORTRAIT_NORMAL) {
                    mOrientation = ORIENTATION_PORTRAIT_NORMAL;
                    iconRotation = 0;
                }

                // Only a change of state starts animations, and oldRotate lets them start where
                // the icons currently stand.
                if (oldOrientation != mOrientation) {
                    changeRotation(mOrientation, oldRotate);
                }
            }
        };
    }

    /**
     * The overlay turns only when the model has a watermark for that orientation. The icons always
     * turn.
     */
    private void changeRotation(int orientation, int oldRotate) {

        switch (orientation) {

            case ORIENTATION_PORTRAIT_NORMAL:

                if (hasPortrait) {
                    rotateOverlay(true, 0);
                }

                rotateIcon(oldRotate, 0, cameraButtonWrapper);
                rotateIcon(oldRotate, 0, cameraFlipButtonWrapper);
                rotateIcon(oldRotate, 0, menuIconWrapper);
                break;

            case ORIENTATION_LANDSCAPE_NORMAL:

                if (hasLandscape) {
                    rotateOverlay(false, 0);
                }

                rotateIcon(oldRotate, 90, cameraButtonWrapper);
                rotateIcon(oldRotate, 90, cameraFlipButtonWrapper);
                rotateIcon(oldRotate, 90, menuIconWrapper);
                break;

            case ORIENTATION_PORTRAIT_INVERTED:

                if (hasPortrait) {
                    rotateOverlay(true, 180);
                }

                rotateIcon(oldRotate, 180, cameraButtonWrapper);
                rotateIcon(oldRotate, 180, cameraFlipButtonWrapper);
                rotateIcon(oldRotate, 180, menuIconWrapper);
                break;

            case ORIENTATION_LANDSCAPE_INVERTED:

                if (hasLandscape) {
                    rotateOverlay(false, 180);
                }

                rotateIcon(oldRotate, -90, cameraButtonWrapper);
                rotateIcon(oldRotate, -90, cameraFlipButtonWrapper);
                rotateIcon(oldRotate, -90, menuIconWrapper);
                break;
        }
    }

    /**
     * While a shot is processed the image is left alone and overlayRotation is set to 0. With both
     * watermarks every call reloads, because each change here switches between portrait and
     * landscape; with one, a reload happens only when the angle differs from overlayRotation.
     * Landscape images get 90 degrees more, so landscape inverted loads at 180 + 90 = 270.
     */
    private void rotateOverlay(boolean isPortrait, int rotateBy) {

        if (takingPicture == false) {

            if (hasPortrait && hasLandscape) {

                // if there is a overlay for portrait and landscape skip setting to 0 and start loading straight away
                if (isPortrait) {
                    // The old image is cleared first, so setNewOverlay's placeholder is blank
                    // rather than the old watermark at the wrong angle.
                    overlay.setImageResource(android.R.color.transparent);
                    setNewOverlay(captureModel.getWatermark(), rotateBy);
                } else {
                    overlay.setImageResource(android.R.color.transparent);
                    setNewOverlay(captureModel.getLandscapeWatermark(), rotateBy + 90);
                }
            } else if (isPortrait) {

                // Landscape calls still update overlayRotation when only portrait exists, so
                // angles of both kinds go through this one check.
                if (rotateBy != overlayRotation) {
                    overlayRotation = rotateBy;

                    if (hasPortrait) {
                        overlay.setImageResource(android.R.color.transparent);

                        setNewOverlay(captureModel.getWatermark(), rotateBy);
                    }
                }
            } else {

                if (rotateBy != overlayRotation) {
                    overlayRotation = rotateBy;

                    if (hasLandscape) {
                        overlay.setImageResource(android.R.color.transparent);

                        setNewOverlay(captureModel.getLandscapeWatermark(), rotateBy + 90);
                    }
                }
            }
        } else {
            overlayRotation = 0;
        }
    }

    /**
     * Clears Picasso's cache and skips its memory cache so the image is fetched again and turned
     * by rotateBy as a bitmap, not as a view. The shutter shows the loading icon until the
     * callback readies it or marks an error; noFade swaps the image in at once.
     */
    private void setNewOverlay(String url, int rotateBy) {

        PicassoTools.clearCache(Picasso.with(getActivity()));
        setLoadingIcon();

        Picasso.with(getActivity())
                .load(url)
                .skipMemoryCache()
                .placeholder(overlay.getDrawable())
                .noFade()
                .rotate(rotateBy)
                .into(overlay, new Callback() {
                    @Override
                    public void onSuccess() {
                        setCameraButton();
                    }

                    @Override
                    public void onError() {
                        setErrorButton();
                    }
                });
    }

    /**
     * Animates the wrapper from the old to the new angle around its centre in 400 ms; fillAfter
     * keeps it at the end angle, since the view itself is never rotated.
     */
    private void rotateIcon(int oldOrientation, int orientation, View view) {

        // take the short way round between 180 and -90
        if (oldOrientation == 180 && orientation == -90) {
            // Example: from 180 to -90 the animation runs from -180 to -90, a 90-degree turn
            // instead of 270.
            oldOrientation = -180;
        } else if (oldOrientation == -90 && orientation == 180) {
            orientation = -180;
        }

        RotateAnimation rotate = new RotateAnimation(oldOrientation, orientation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setFillAfter(true);
        rotate.setFillEnabled(true);
        rotate.setDuration(400);

        view.clearAnimation();
        view.setAnimation(rotate);
    }

    /**
     * Decodes the JPEG, turns it upright for the camera used, merges the watermark, turns it by
     * the shot's orientation, saves it and opens the preview unit. Any exception lands in the
     * outer catch, which restores the screen.
     */
    private class processImageTask extends AsyncTask<byte[], Void, Void> {

        @Override
        protected Void doInBackground(byte[]... params) {

            try {

                byte[] data = params[0];
                Bitmap bitmap;
                Bitmap rotatedBitmap = null;

                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 takes 2 bytes per pixel against 4 for ARGB_8888, halving the decoded
                // bitmap's memory.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;

                // Below 60,000,000 bytes of heap the photo decodes at half width and height, a
                // quarter of the pixels: 3264x2448 becomes 1632x1224.
                if (Runtime.getRuntime().maxMemory() < 60000000) { // 60mb
                    options.inSampleSize = 2;
                }

                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                if (currentCameraId == 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                } else if (currentCameraId == 1) {

                    Matrix matrix = new Matrix();
                    // Camera 1 is turned 270 degrees and then mirrored horizontally by
                    // preScale(-1, 1), in two separate createBitmap steps.
                    matrix.preScale(-1.0f, 1.0f);

                    Matrix mat = new Matrix();
                    mat.postRotate(270);

                    rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
                    rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix, true);
                }

                // When no turn was made the decoded bitmap is used as it is; otherwise the
                // original is recycled to free memory before merging.
                if (rotatedBitmap == null) {
                    rotatedBitmap = bitmap;
                } else {
                    bitmap.recycle();
                }

                // The file name comes from the app name with ?, # and % removed and / replaced by
                // _, so "A/B?" gives "A_B.jpg". Every shot uses the same name, so each photo
                // replaces the previous file.
                String fileNameTmp = getUAModel().getAppName().replaceAll("[?#%]", "");
                fileNameTmp = fileNameTmp.replace("/", "_");

                File photo = new File(Environment.getExternalStorageDirectory(), fileNameTmp + ".jpg");
                FileOutputStream outStream = null;

                try {
                    outStream = new FileOutputStream(photo);

                    // combineImages scales the photo to the screen size; the upright bitmap is no
                    // longer needed after that and is recycled.
                    Bitmap preRotateBitmap = combineImages(rotatedBitmap);
                    rotatedBitmap.recycle();

                    Matrix matrix = new Matrix();

                    // The final turn applies only when a watermark exists for that orientation;
                    // otherwise, and for a pictureOrientation of -1, the matrix stays identity and
                    // the image is saved as merged.
                    switch (pictureOrientation) {

                        case ORIENTATION_PORTRAIT_NORMAL:

                            if (hasPortrait) {
                                matrix.postRotate(0);
                            }
                            break;

                        case ORIENTATION_LANDSCAPE_NORMAL:

                            if (hasLandscape) {
                                matrix.postRotate(-90);
                            }
                            break;

                        case ORIENTATION_PORTRAIT_INVERTED:

                            if (hasPortrait) {
                                matrix.postRotate(180);
                            }
                            break;

                        case ORIENTATION_LANDSCAPE_INVERTED:

                            if (hasLandscape) {
                                matrix.postRotate(90);
                            }
                            break;
                    }

                    Bitmap finalBitmap = Bitmap.createBitmap(preRotateBitmap, 0, 0, preRotateBitmap.getWidth(), preRotateBitmap.getHeight(), matrix, true);
                    // JPEG quality is 90 on a scale of 0 to 100.
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);

                    preRotateBitmap.recycle();

                    finalBitmap.recycle();

                } catch (FileNotFoundException e) {
                    UALogger.logException(TAG, e);
                    // Without a saved photo there is nothing to preview: the shot fails below.
                    throw e;
                } finally {
                    // Closed on every path, also when combining, rotating or compressing fails.
                    if (outStream != null) {
                        try {
                            outStream.flush();
                            outStream.close();
                        } catch (IOException e) {
                            UALogger.logException(TAG, e);
                        }
                    }
                }

                // Reached only when saving did not throw; the stream is closed by then.
                UAFragCapturePreview fragment = new UAFragCapturePreview();
                navigateTo(fragment, null, true, true);

            } catch (Exception e) {
                UALogger.logException(TAG, e);
                // The shot failed: the screen is handed back with a restarted preview, so another
                // shot can be taken.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the blocking overlay and readies the shutter before the camera
                        // restarts.
                        processingOverlay.setVisibility(View.GONE);
                        setCameraButton();
                        stopCamera();
                        startCamera();
                    }
                });
            }

            // Cleared after both success and failure, on the background thread.
            takingPicture = false;
            return null;
        }
    }

    /**
     * Stretches the photo to the screen's pixel size without filtering, whatever its aspect, then
     * draws the watermark fitted to the overlay view's measured size and centred. Example: on
     * 1080x1920 with a 540x800 watermark and an overlay measured 1080x1600, the watermark scales
     * to 1080x1600 and is drawn at (0, 160). A null drawable leaves the photo without watermark.
     */
    public Bitmap combineImages(Bitmap photoBitmap) {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        Bitmap comboBitmap = Bitmap.createScaledBitmap(photoBitmap, width, height, false);

        Canvas comboCanvas = new Canvas(comboBitmap);

        BitmapDrawable overlayDrawable = (BitmapDrawable) overlay.getDrawable();
        if (overlayDrawable != null) {

            // scale the overlay to its on-screen size and draw it centred on the photo
            Bitmap unScaledBitmap = overlayDrawable.getBitmap();
            Bitmap overlayImage = getScaledBitmap(unScaledBitmap, overlay.getMeasuredWidth(), overlay.getMeasuredHeight());

            int centreX = (comboCanvas.getWidth() - overlayImage.getWidth()) / 2;
            int centreY = (comboCanvas.getHeight() - overlayImage.getHeight()) / 2;
            comboCanvas.drawBitmap(overlayImage, centreX, centreY, null);
        }

        return comboBitmap;
    }

    /**
     * Scales uniformly so the bitmap fits inside newWidth by newHeight, keeping its aspect.
     * Example: 500x1000 into 1080x1600 takes the smaller factor, 1.6, and gives 800x1600.
     */
    private Bitmap getScaledBitmap(Bitmap bitmap, int newWidth, int newHeight) {

        Matrix m = new Matrix();

        m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, newWidth, newHeight), Matrix.ScaleToFit.CENTER);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /**
     * Called once the surface has a size and on later changes; starts the preview on the camera
     * opened in onResume, so that camera must be open first.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        try {
            actions = camera.startPreview(surfaceHolder);
            inPreview = true;

            // The flip button gets its click listener here, so it cannot flip before a preview has
            // started.
            cameraFlipButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    flipCamera();
                }
            });

        } catch (IOException e) {
            UALogger.logException(TAG, e);
        }
    }

    /**
     * Keeps the orientation for the shot, blocks the screen and shows the loading icon. With
     * autofocus the picture is taken in the focus callback whatever the result; otherwise at once.
     * The JPEG goes to callback, which starts processImageTask.
     */
    private void takePicture() {

        takingPicture = true;

        pictureOrientation = mOrientation;

        // Stays visible after the shot. It blocks further taps until the preview screen replaces
        // this one, or until a failed shot hides it again.
        processingOverlay.setVisibility(View.VISIBLE);
        setLoadingIcon();

        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    actions.takePicture(EasyCamera.Callbacks.create()
                            .withJpegCallback(callback));
                }
            });
        } else {
            actions.takePicture(EasyCamera.Callbacks.create()
                    .withJpegCallback(callback));
        }
    }

    /**
     * The preview starts in surfaceChanged and the camera is released in onPause, so the surface's
     * own create and destroy need no work.
     */
    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a camera initUnit made no menu, orientation listener or preview to resume.
        if (!hasCamera()) {
            return;
        }

        // The drawer listener is set only when the menu icon toggles the drawer.
        if (captureModel.hasMessage() == false) {
            setDrawerOptions(true);
        }

        hideActionBar();

        // The listener is enabled only when the device can report orientation.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }

        // onPause cleared inPreview, so returning to the screen opens the camera again.
        if (!inPreview) {
            startCamera();
        }
    }

    /**
     * Undoes onResume: the drawer listener is handed back, the camera released and orientation
     * events stopped.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (!hasCamera()) {
            return;
        }

        if (captureModel.hasMessage() == false) {
            setDrawerOptions(false);
        }

        stopCamera();
        mOrientationEventListener.disable();
    }

    /**
     * Shows the action bar and status bar again, both hidden while this screen was shown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        showActionBar();
        hideStatusBar(false);
    }

    /**
     * Pressed feedback for glyph buttons: dark grey while a finger is down, white again on up or
     * cancel, unchanged on moves. It does nothing while the glyph does not take clicks, as during
     * loading, and returns false so the click still goes through.
     */
    private class OnActionButtonTouchListener implements View.OnTouchListener {

        private Fontastic text;
        private int fgDefaultColor;
        private int fgPressedColor;

        public OnActionButtonTouchListener(Fontastic text) {
            this.text = text;

            fgDefaultColor = getResources().getColor(R.color.white);
            fgPressedColor = getResources().getColor(R.color.dark_grey);

            text.setTextColor(fgDefaultColor);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (text.isClickable()) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    text.setTextColor(fgPressedColor);
                } else if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    text.setTextColor(fgDefaultColor);
                }
            }

            return false;
        }
    }

    /**
     * Only down and up change the wrapper's background: highlighted on down, normal on up. Returns
     * false so click handling goes on.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        if (v.getId() == R.id.capture_camera_button_wrapper || v.getId() == R.id.capture_camera_button) {
            if (action == MotionEvent.ACTION_DOWN && cameraButtonWrapper != null) {
                cameraButtonWrapper.setBackgroundResource(R.drawable.capture_camera_button_background_highlight);
            }

            if (action == MotionEvent.ACTION_UP) {
                cameraButtonWrapper.setBackgroundResource(R.drawable.capture_camera_button_background);
            }
        }

        return false;
    }
}
