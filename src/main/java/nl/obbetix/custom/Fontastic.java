package nl.obbetix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view for the icons. The icon strings are Unicode symbols of the stock font.
 */
public class Fontastic extends TextView {

    public Fontastic(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
