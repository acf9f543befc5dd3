/*
 * Turns a colour-scheme JSON object into packed Android ARGB ints for the splash, logo, header,
 * navigation and content areas. Each colour getter walks a fixed key path down to an object with
 * integer r, g, b channels and an "a" fraction. The path is a section, then sometimes button or
 * element and an active or inactive state, then background or foreground. Most getters pack the
 * channels with Color.argb. The JSON is only read, never written, so getters may be called in any
 * order and repeatedly. A failed lookup is logged and yields white, except in the RGBA-array
 * getter, which yields null.
 */
package nl.obbetix.model;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;

import nl.obbetix.logging.UALogger;

import org.json.JSONObject;

public class ColorSchemeModel {
    private static final String TAG = ColorSchemeModel.class.getName();
    protected static final String COLOUR_SCHEME = "colorscheme";

    private static final String SPLASH = "splash";
    private static final String LOGO = "logo";
    private static final String HEADER = "header";
    private static final String NAVIGATION = "navigation";
    private static final String CONTENT = "content";

    private static final String BACKGROUND = "background";

    private static final String FOREGROUND = "foreground";

    private static final String ELEMENT = "element";
    private static final String BUTTON = "button";
    /**
     * Same string as CONTENT, so both name the same "content" section; the element and button
     * getters use this one, and changing only one constant would split them apart.
     */
    private static final String CONTENT_TAG = "content";

    private static final String BTN_INACTIVE = "inactive";

    /**
     * Shares the value "active" with NAV_ACTIVE, and the content element getters reuse it as well
     * as the button getters.
     */
    private static final String BTN_ACTIVE = "active";

    private static final String NAV_ACTIVE = "active";

    private static final String NAV_INACTIVE = "inactive";

    /**
     * Colour-scheme root; nothing is cached, so every call reads the current contents of this
     * object again.
     */
    private JSONObject json;

    public ColorSchemeModel(Context context, JSONObject json) {
        this.json = json;
    }

    public int getSplashBGColour() {
        // Fallback returned when any key on the path is missing or a channel is not numeric.
        int colour = Color.WHITE;

        try {
            JSONObject bgColour = json.getJSONObject(SPLASH).getJSONObject(BACKGROUND);
            // Alpha is stored as a fraction and scaled with truncation, e.g. a=0.5 gives 127
            // (127.5 cut down) and a=1.0 gives 255; Color.argb expects each component in 0–255.
            colour = Color.argb((int) (bgColour.getDouble("a") * 255), bgColour.getInt("r"),
                    bgColour.getInt("g"), bgColour.getInt("b"));
        } catch (Exception e) {
            // Catching Exception also covers a null json reference, not only JSONException from a
            // missing key.
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    /**
     * Unlike the int getters, this one has no white fallback; callers must handle a null result.
     */
    public int[] getSplashBGColourAsRGBA() {
        int[] colour = null;

        try {
            JSONObject bgColour = json.getJSONObject(SPLASH).getJSONObject(BACKGROUND);
            // Order is r, g, b, a, with alpha last and already scaled, e.g. {r:10, g:20, b:30,
            // a:1.0} gives [10, 20, 30, 255].
            colour = new int[]{bgColour.getInt("r"),
                    bgColour.getInt("g"), bgColour.getInt("b"), (int) (bgColour.getDouble("a") * 255)};
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getLogoBGColour() {
        int colour = Color.WHITE;

        try {
            // Path logo.background.
            JSONObject bgColour = json.getJSONObject(LOGO).getJSONObject(BACKGROUND);
            colour = Color.argb((int) (bgColour.getDouble("a") * 255), bgColour.getInt("r"),
                    bgColour.getInt("g"), bgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getHeaderBGColour() {
        int colour = Color.WHITE;

        try {
            JSONObject bgColour = json.getJSONObject(HEADER).getJSONObject(BACKGROUND);
            colour = Color.argb((int) (bgColour.getDouble("a") * 255), bgColour.getInt("r"),
                    bgColour.getInt("g"), bgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getHeaderFGColour() {
        int colour = Color.WHITE;

        try {
            // Path header.foreground.
            JSONObject fgColour = json.getJSONObject(HEADER).getJSONObject(FOREGROUND);
            colour = Color.argb((int) (fgColour.getDouble("a") * 255), fgColour.getInt("r"),
                    fgColour.getInt("g"), fgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getHeaderButtonActiveFGColour() {
        int colour = Color.WHITE;

        try {
            // Path header.button.active.foreground.
            JSONObject fgColour = json.getJSONObject(HEADER).getJSONObject(BUTTON).getJSONObject(BTN_ACTIVE).getJSONObject(FOREGROUND);
            colour = Color.argb((int) (fgColour.getDouble("a") * 255), fgColour.getInt("r"),
                    fgColour.getInt("g"), fgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getHeaderButtonInactiveFGColour() {
        int colour = Color.WHITE;

        try {
            // Path header.button.inactive.foreground.
            JSONObject fgColour = json.getJSONObject(HEADER).getJSONObject(BUTTON).getJSONObject(BTN_INACTIVE).getJSONObject(FOREGROUND);
            colour = Color.argb((int) (fgColour.getDouble("a") * 255), fgColour.getInt("r"),
                    fgColour.getInt("g"), fgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getHeaderButtonActiveBGColour() {
        int colour = Color.WHITE;

        try {
            // Path header.button.active.background.
            JSONObject bgColour = json.getJSONObject(HEADER).getJSONObject(BUTTON).getJSONObject(BTN_ACTIVE).getJSONObject(BACKGROUND);
            colour = Color.argb((int) (bgColour.getDouble("a") * 255), bgColour.getInt("r"),
                    bgColour.getInt("g"), bgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getHeaderButtonInactiveBGColour() {
        int colour = Color.WHITE;

        try {
            JSONObject bgColour = json.getJSONObject(HEADER).getJSONObject(BUTTON).getJSONObject(BTN_ACTIVE).getJSONObject(BACKGROUND);
            colour = Color.argb(76, bgColour.getInt("r"),
                    bgColour.getInt("g"), bgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getContentBGColour() {
        int colour = Color.WHITE;

        try {
            JSONObject bgColour = json.getJSONObject(CONTENT).getJSONObject(BACKGROUND);
            colour = Color.argb((int) (bgColour.getDouble("a") * 255), bgColour.getInt("r"),
                    bgColour.getInt("g"), bgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    /**
     * Ignores the stored "a" so the result is always opaque, e.g. {r:10, g:20, b:30, a:0.2} gives
     * 0xFF0A141E instead of a translucent colour.
     */
    public int getContentBGColourNoAlpha() {
        int colour = Color.WHITE;

        try {
            JSONObject bgColour = json.getJSONObject(CONTENT).getJSONObject(BACKGROUND);
            colour = Color.rgb(bgColour.getInt("r"),
                    bgColour.getInt("g"), bgColour.getInt("b")
            );
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getContentFGColour() {
        int colour = Color.WHITE;

        try {
            JSONObject fgColour = json.getJSONObject(CONTENT).getJSONObject(FOREGROUND);
            colour = Color.argb((int) (fgColour.getDouble("a") * 255), fgColour.getInt("r"),
                    fgColour.getInt("g"), fgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getElemenActFGColour() {
        int colour = Color.WHITE;

        try {
            // Path content.element.active.foreground, using the button state key for the element
            // state.
            JSONObject fgColour = json.getJSONObject(CONTENT_TAG).getJSONObject(ELEMENT).getJSONObject(BTN_ACTIVE).getJSONObject(FOREGROUND);
            colour = Color.argb((int) (fgColour.getDouble("a") * 255), fgColour.getInt("r"),
                    fgColour.getInt("g"), fgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getElemenInactFGColour() {
        int colour = Color.WHITE;

        try {
            JSONObject fgColour = json.getJSONObject(CONTENT_TAG).getJSONObject(ELEMENT).getJSONObject(BTN_INACTIVE).getJSONObject(FOREGROUND);
            colour = Color.argb((int) (fgColour.getDouble("a") * 255), fgColour.getInt("r"),
                    fgColour.getInt("g"), fgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getElemenActBGColour() {
        int colour = Color.WHITE;

        try {
            // Path content.element.active.background.
            JSONObject bgColour = json.getJSONObject(CONTENT_TAG).getJSONObject(ELEMENT).getJSONObject(BTN_ACTIVE).getJSONObject(BACKGROUND);
            colour = Color.argb((int) (bgColour.getDouble("a") * 255), bgColour.getInt("r"),
                    bgColour.getInt("g"), bgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getElemenInactBGColour() {
        int colour = Color.WHITE;

        try {
            // Path content.element.inactive.background.
            JSONObject bgColour = json.getJSONObject(CONTENT_TAG).getJSONObject(ELEMENT).getJSONObject(BTN_INACTIVE).getJSONObject(BACKGROUND);
            colour = Color.argb((int) (bgColour.getDouble("a") * 255), bgColour.getInt("r"),
                    bgColour.getInt("g"), bgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getNavBGColour() {
        int colour = Color.WHITE;

        try {
            JSONObject bgColour = json.getJSONObject(NAVIGATION).getJSONObject(BACKGROUND);
            colour = Color.argb((int) (bgColour.getDouble("a") * 255), bgColour.getInt("r"),
                    bgColour.getInt("g"), bgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    /**
     * Does not read a navigation foreground key; it derives the colour from navigation.background
     * instead.
     */
    public int getNavFGColour() {
        int colour = Color.WHITE;

        try {
            JSONObject bgColour = json.getJSONObject(NAVIGATION).getJSONObject(BACKGROUND);
            // Each RGB channel is inverted and the background alpha kept, e.g. background {r:30,
            // g:60, b:90, a:1.0} gives foreground (255, 225, 195, 165).
            colour = Color.argb((int) (bgColour.getDouble("a") * 255),
                    255 - bgColour.getInt("r"),
                    255 - bgColour.getInt("g"),
                    255 - bgColour.getInt("b")
            );
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }


    public int getNavInacBGColour() {
        int colour = Color.WHITE;

        try {
            // Path navigation.inactive.background.
            JSONObject bgColour = json.getJSONObject(NAVIGATION).getJSONObject(NAV_INACTIVE).getJSONObject(BACKGROUND);
            colour = Color.argb((int) (bgColour.getDouble("a") * 255), bgColour.getInt("r"),
                    bgColour.getInt("g"), bgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getNavInacFGColour() {
        int colour = Color.WHITE;

        try {
            // Path navigation.inactive.foreground.
            JSONObject fgColour = json.getJSONObject(NAVIGATION).getJSONObject(NAV_INACTIVE).getJSONObject(FOREGROUND);
            colour = Color.argb((int) (fgColour.getDouble("a") * 255), fgColour.getInt("r"),
                    fgColour.getInt("g"), fgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getNavActBGColour() {
        int colour = Color.WHITE;

        try {
            // Path navigation.active.background.
            JSONObject bgColour = json.getJSONObject(NAVIGATION).getJSONObject(NAV_ACTIVE).getJSONObject(BACKGROUND);
            colour = Color.argb((int) (bgColour.getDouble("a") * 255), bgColour.getInt("r"),
                    bgColour.getInt("g"), bgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getNavActFGColour() {
        int colour = Color.WHITE;

        try {
            JSONObject fgColour = json.getJSONObject(NAVIGATION).getJSONObject(NAV_ACTIVE).getJSONObject(FOREGROUND);
            colour = Color.argb((int) (fgColour.getDouble("a") * 255), fgColour.getInt("r"),
                    fgColour.getInt("g"), fgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    /**
     * "Default" maps to the inactive state of content.button, and the pressed getters below map to
     * its active state.
     */
    public int getButtDefaultFG() {
        int colour = Color.WHITE;

        try {
            JSONObject fgColour = json.getJSONObject(CONTENT_TAG).getJSONObject(BUTTON).getJSONObject(BTN_INACTIVE).getJSONObject(FOREGROUND);
            colour = Color.argb((int) (fgColour.getDouble("a") * 255), fgColour.getInt("r"),
                    fgColour.getInt("g"), fgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getButtDefaultBG() {
        int colour = Color.WHITE;

        try {
            JSONObject bgColour = json.getJSONObject(CONTENT_TAG).getJSONObject(BUTTON).getJSONObject(BTN_INACTIVE).getJSONObject(BACKGROUND);
            colour = Color.argb((int) (bgColour.getDouble("a") * 255), bgColour.getInt("r"),
                    bgColour.getInt("g"), bgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getButtPressedBG() {
        int colour = Color.WHITE;

        try {
            JSONObject bgColour = json.getJSONObject(CONTENT_TAG).getJSONObject(BUTTON)
                    .getJSONObject(BTN_ACTIVE).getJSONObject(BACKGROUND);
            colour = Color.argb((int) (bgColour.getDouble("a") * 255), bgColour.getInt("r"),
                    bgColour.getInt("g"), bgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    public int getButtPressedFG() {
        int colour = Color.WHITE;

        try {
            JSONObject fgColour = json.getJSONObject(CONTENT_TAG).getJSONObject(BUTTON).getJSONObject(BTN_ACTIVE).getJSONObject(FOREGROUND);
            colour = Color.argb((int) (fgColour.getDouble("a") * 255), fgColour.getInt("r"),
                    fgColour.getInt("g"), fgColour.getInt("b"));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    /**
     * Keys of the map returned by getRgb.
     */
    public static final String RED = "red";
    public static final String GREEN = "green";

    public static final String BLUE = "blue";

    /**
     * Convert intColor to HashMap with 3 String keys RED, GREEN, BLUE,
     * with int values between 0 and 255.
     * @return RGB
     */
    public HashMap<String, Integer> getRgb(int intColor) {
        // A new map is built on every call, so callers may change it freely.
        HashMap<String, Integer> colors = new HashMap<String, Integer>();

        // Masking with 0xFF drops the sign bits that an arithmetic shift brings in, e.g.
        // 0x80FF8000 gives red 255, green 128 and blue 0; the alpha byte is discarded.
        int red = (intColor >> 16) & 0xFF;
        int green = (intColor >> 8) & 0xFF;
        int blue = (intColor >> 0) & 0xFF;

        colors.put(RED, red);
        colors.put(GREEN, green);
        colors.put(BLUE, blue);

        return colors;
    }
}
