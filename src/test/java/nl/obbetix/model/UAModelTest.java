/*
 * Tests the configuration UAModel reads from the selected instance: its colour scheme, share
 * options and resource addresses. It also tests the resources' modified stamp, which is stored
 * encrypted and which empties Picasso's cache when it changes. Each test first fetches the
 * instances and selects one through the helper, so that the following UAModel.getInstance call
 * reads that selection.
 */
package nl.obbetix.model;

import android.content.Context;
import android.graphics.Color;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.util.HashMap;

import nl.obbetix.custom.SecurePreferences;
import nl.obbetix.thermen.Host;
import nl.obbetix.thermen.WithBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UAModelTest extends WithBackend {

    /** Fetches the instances, selects one and reads its configuration. */
    private UAModel select(int index) {
        // Fetching comes first, because selecting by index works on the cached list.
        reply(h -> AppInstanceHelper.getAppInstances(app, h));
        AppInstanceHelper.setSelectedApp(app, index);
        return UAModel.getInstance(app);
    }

    @Test
    public void colourSchemeColoursComeFromTheSelectedInstance() {
        ColorSchemeModel colours = select(0).getColorSchemeModel();

        assertEquals(Color.rgb(0, 105, 92), colours.getSplashBGColour());
        assertEquals(Color.argb(204, 0, 77, 64), colours.getHeaderBGColour());
        assertEquals(Color.argb(127, 250, 250, 250), colours.getContentBGColour());
        assertEquals(Color.rgb(250, 250, 250), colours.getContentBGColourNoAlpha());
        // The navigation foreground is the inverse of 224, 242, 241: each channel is taken from
        // 255, which gives 31, 13, 14.
        assertEquals(Color.rgb(255 - 224, 255 - 242, 255 - 241), colours.getNavFGColour());
        assertEquals(Color.rgb(0, 150, 136), colours.getNavActBGColour());
        // The array holds the channels as red, green, blue, then alpha, so an opaque colour ends
        // in 255.
        assertArrayEquals(new int[]{0, 105, 92, 255}, colours.getSplashBGColourAsRGBA());
        assertEquals(Color.WHITE, colours.getLogoBGColour());

        // 0x80FF8000 splits into alpha 0x80, red 0xFF = 255, green 0x80 = 128 and blue 0x00 = 0.
        // The map has no alpha entry.
        HashMap<String, Integer> rgb = colours.getRgb(0x80FF8000);
        assertEquals(255, (int) rgb.get(ColorSchemeModel.RED));
        assertEquals(128, (int) rgb.get(ColorSchemeModel.GREEN));
        assertEquals(0, (int) rgb.get(ColorSchemeModel.BLUE));

        // The second instance has no splash colour: the colour falls back to white, while the RGBA
        // array is null.
        ColorSchemeModel none = select(1).getColorSchemeModel();
        assertEquals(Color.WHITE, none.getSplashBGColour());
        assertNull(none.getSplashBGColourAsRGBA());
    }

    @Test
    public void shareOptionsAreOnOnlyForTheValueOne() {
        FeaturesModel.ShareOptions noord = select(0).getFeaturesModel().getShareOptions();
        assertTrue(noord.canShareFacebook());
        assertFalse(noord.canShareTwitter());
        assertFalse(noord.canShareSms());
        assertTrue(noord.canShareInstagram());

        FeaturesModel.ShareOptions zuid = select(1).getFeaturesModel().getShareOptions();
        assertFalse(zuid.canShareFacebook());
        assertFalse(zuid.canShareEmail());
        assertTrue(zuid.canShareSms());
        assertFalse(zuid.canShareInstagram());
    }

    @Test
    public void resourceUrlsComeFromTheInstanceOrAreEmpty() {
        ResourcesModel noord = select(0).getResourcesModel();
        assertTrue(noord.getSplashUrl().endsWith("/api/images/watermark_portrait.png"));
        assertTrue(noord.getBGUrl().endsWith("/api/images/watermark_landscape.png"));

        ResourcesModel zuid = select(1).getResourcesModel();
        // A resource the instance does not give comes back as an empty string, not null.
        assertEquals("", zuid.getSplashUrl());
        assertTrue(zuid.getLogoUrl().startsWith("http://"));
    }

    @Test
    public void aChangedModifiedStampInvalidatesTheCachedImagesAndIsKeptEncrypted() throws Exception {
        // %d takes the modified stamp, and serveInstances turns the single quotes into double
        // ones.
        String instance = "{'instances': [{'uid': 'n', 'name': 'N', 'resources': {'modified': %d, 'splash': '{base}images/watermark_portrait.png'}}]}";
        serveInstances(String.format(instance, 1765912345L));
        String splash = select(0).getResourcesModel().getSplashUrl();
        // Opening the same preference file through SecurePreferences decodes the stamp that
        // UAModel stored.
        SecurePreferences stamps = new SecurePreferences(app, "RM:PREF", "SECURE_PREFERENCES_KEY_PLACEHOLDER", true);
        assertEquals("1765912345", stamps.getString("RM:PMT"));
        String stored = app.getSharedPreferences("RM:PREF", Context.MODE_PRIVATE).getAll().toString();
        // The raw file contains neither the stamp nor its key name in plain text, which shows both
        // are stored encoded.
        assertFalse(stored.contains("1765912345") || stored.contains("RM:PMT"));

        Picasso picasso = Picasso.with(app);
        PicassoTools.clearCache(picasso);
        // Written from Picasso's callback, so a one-element array is used, and the test waits on
        // it through Host.await.
        final boolean[] cached = new boolean[1];
        picasso.load(splash).fetch(new Callback.EmptyCallback() {
            @Override
            public void onSuccess() {
                cached[0] = true;
            }
        });
        Host.await(() -> cached[0]);

        // Reading the model again with an unchanged stamp leaves the cached image in place.
        UAModel.getInstance(app);
        assertTrue(picasso.getSnapshot().size > 0);

        // A new stamp served and selected again empties the cache and replaces the stored stamp.
        serveInstances(String.format(instance, 1765999999L));
        select(0);
        assertEquals(0, picasso.getSnapshot().size);
        assertEquals("1765999999", stamps.getString("RM:PMT"));
    }
}
