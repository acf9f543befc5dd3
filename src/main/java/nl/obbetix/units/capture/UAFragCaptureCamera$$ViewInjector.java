/*
 * Binds the camera fragment's views from an inflated layout to its fields and wires three of them
 * to its onClick handler. inject looks each view up by id, casts it to the field's declared type
 * where that type is narrower than View, and installs a debouncing listener on the camera button,
 * menu icon and surface view that hands the tapped view to target.onClick. reset sets every bound
 * field back to null, so the fragment holds no views until inject runs again.
 */
package nl.obbetix.units.capture;

import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import nl.obbetix.custom.Fontastic;
import nl.obbetix.thermen.R;

public class UAFragCaptureCamera$$ViewInjector<T extends nl.obbetix.units.capture.UAFragCaptureCamera> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // processingOverlay is declared as a plain View, so it needs no cast step.
    view = (View) finder.findRequiredView(source, R.id.processing_overlay, "field 'processingOverlay'");
    target.processingOverlay = view;
    view = (View) finder.findRequiredView(source, R.id.capture_flip_button, "field 'cameraFlipButton'");
    target.cameraFlipButton = (Fontastic) finder.castView(view, R.id.capture_flip_button, "field 'cameraFlipButton'");
    view = (View) finder.findRequiredView(source, R.id.capture_flip_button_wrapper, "field 'cameraFlipButtonWrapper'");
    target.cameraFlipButtonWrapper = (RelativeLayout) finder.castView(view, R.id.capture_flip_button_wrapper, "field 'cameraFlipButtonWrapper'");
    // The description names both the field and the handler because this one view fills
    // cameraButton and also gets the click listener below.
    view = (View) finder.findRequiredView(source, R.id.capture_camera_button, "field 'cameraButton' and method 'onClick'");
    target.cameraButton = (Fontastic) finder.castView(view, R.id.capture_camera_button, "field 'cameraButton'");
    // The listener goes on the looked-up view, which is the same object stored in cameraButton;
    // DebouncingOnClickListener drops clicks that follow too closely before calling doClick.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = (View) finder.findRequiredView(source, R.id.capture_camera_button_wrapper, "field 'cameraButtonWrapper'");
    target.cameraButtonWrapper = (RelativeLayout) finder.castView(view, R.id.capture_camera_button_wrapper, "field 'cameraButtonWrapper'");
    view = (View) finder.findRequiredView(source, R.id.menu_icon, "field 'menuIcon' and method 'onClick'");
    target.menuIcon = (Fontastic) finder.castView(view, R.id.menu_icon, "field 'menuIcon'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = (View) finder.findRequiredView(source, R.id.menu_icon_wrapper, "field 'menuIconWrapper'");
    target.menuIconWrapper = (RelativeLayout) finder.castView(view, R.id.menu_icon_wrapper, "field 'menuIconWrapper'");
    view = (View) finder.findRequiredView(source, R.id.capture_overlay, "field 'overlay'");
    target.overlay = (CaptureImageView) finder.castView(view, R.id.capture_overlay, "field 'overlay'");
    // Taps on the preview surface reach the same onClick as the buttons; the fragment tells them
    // apart by view id.
    view = (View) finder.findRequiredView(source, R.id.capture_surfaceview, "field 'surfaceView' and method 'onClick'");
    target.surfaceView = (SurfaceView) finder.castView(view, R.id.capture_surfaceview, "field 'surfaceView'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Only the fields are cleared; the click listeners set in inject stay on the views.
   */
  @Override public void reset(T target) {
    target.processingOverlay = null;
    target.cameraFlipButton = null;
    target.cameraFlipButtonWrapper = null;
    target.cameraButton = null;
    target.cameraButtonWrapper = null;
    target.menuIcon = null;
    target.menuIconWrapper = null;
    target.overlay = null;
    target.surfaceView = null;
  }
}
