package nl.obbetix.units.capture;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the watermark over the camera preview.
 */
public class CaptureImageView extends ImageView {

    public CaptureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
