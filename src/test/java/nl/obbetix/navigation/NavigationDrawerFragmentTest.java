/*
 * Opens Template for the first instance and checks that the drawer lists its two unit titles. A
 * click on the second entry opens that unit, which the test sees in the content fragment's
 * UNIT_INDEX argument. The unit switch and the watermark load both finish on the looper, so the
 * test waits for each before reading the overlay's bitmap.
 */
package nl.obbetix.navigation;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import nl.obbetix.thermen.Host;
import nl.obbetix.thermen.R;
import nl.obbetix.thermen.Template;
import nl.obbetix.thermen.WithBackend;
import nl.obbetix.units.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest extends WithBackend {

    @Test
    public void theDrawerListsTheUnitsAndOpensTheChosenOne() {
        Template template = startWith(0);
        ListView units = template.findViewById(R.id.fragment_drawer);
        assertEquals(2, units.getCount());
        assertEquals("Photo booth", units.getItemAtPosition(0));
        assertEquals("Wide photo", units.getItemAtPosition(1));

        shadowOf(units).performItemClick(1);
        // The content fragment is replaced asynchronously, so the test waits until the new
        // fragment's argument reads 1.
        Host.await(() -> template.getFragmentManager().findFragmentById(R.id.content_frame).getArguments().getInt(Unit.UNIT_INDEX) == 1);
        ImageView overlay = template.findViewById(R.id.capture_overlay);
        Host.await(() -> overlay.getDrawable() instanceof BitmapDrawable);

        // the landscape watermark's green frame shows
        Bitmap watermark = ((BitmapDrawable) overlay.getDrawable()).getBitmap();
        // OR-ing with 0xFF000000 sets alpha to full, so only the red, green and blue of the pixel
        // are compared.
        assertEquals(Color.rgb(27, 94, 32), watermark.getPixel(0, 0) | 0xFF000000);
    }
}
