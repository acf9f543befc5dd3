/*
 * Provides image URLs from the resources JSON object and keeps Picasso's cache in step with it. On
 * construction it compares the object's modified value with the one saved earlier in
 * SecurePreferences. When they differ, cached images for the current URLs are invalidated and the
 * new value is saved; when none is saved yet, the value is only stored. The URL getters then read
 * straight from the JSON and return an empty string when a key is missing.
 */
package nl.obbetix.model;

import android.content.Context;

import com.squareup.picasso.Picasso;

import nl.obbetix.custom.SecurePreferences;
import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourcesModel {
    private static final String TAG = ResourcesModel.class.getSimpleName();
    public static final String RESOURCES_TAG = "resources";

    /**
     * Preference key for the last seen modified value, stored as its decimal string.
     */
    private static final String PREF_MODIFIED = "RM:PMT";
    private static final String MODIFIED = "modified";

    private static final String SPLASH = "splash";
    private static final String SPLASH_LOGO = "splash_logo";
    private static final String ICON = "icon";
    private static final String LOGO = "logo";
    private static final String BACKGROUND = "background";

    private static final String PREFERENCES = "RM:PREF";

    private SecurePreferences secPref;
    private JSONObject json;

    private Context mContext;

    protected ResourcesModel(Context context, JSONObject json) {
        this.json = json;
        this.mContext = context;

        // secPref and mContext must be set before verifyModified, which uses the first directly
        // and the second through clearPicassoCache.
        this.secPref = new SecurePreferences(context, PREFERENCES,
                "SECURE_PREFERENCES_KEY_PLACEHOLDER", true);
        verifyModified();
    }

    private void verifyModified() {
        try {
            //Verify stored modified value exists
            if (secPref.containsKey(PREF_MODIFIED)) {
                //If stored modified value differs from the current one
                if (!secPref.getString(PREF_MODIFIED).equals("" + json.getLong(MODIFIED))) {
                    //clear all caches and set modified val to current
                    clearPicassoCache();
                    // Saved only after clearing, so a skipped clear is retried on the next
                    // construction while the value still differs.
                    secPref.put(PREF_MODIFIED, "" + json.getLong(MODIFIED));
                }
            } else {
                //If stored value doesn't exist, we have nothing to match our modified val with so create it
                secPref.put(PREF_MODIFIED, "" + json.getLong(MODIFIED));
            }
        } catch (JSONException e) {
            // Covers a missing or non-numeric modified value; construction still completes.
            UALogger.logException(TAG, e);
        }
    }

    /**
     * A missing URL key is skipped, so the images of the other keys are still invalidated.
     */
    private void clearPicassoCache() {
        try {
            UALogger.log(TAG, "Clearing resource cache");
            // Invalidates by the URLs in the current JSON, so images republished under an
            // unchanged URL get reloaded; optString yields "" for a missing key instead of
            // throwing.
            Picasso.with(mContext).invalidate(json.optString(SPLASH));
            Picasso.with(mContext).invalidate(json.optString(SPLASH_LOGO));
            Picasso.with(mContext).invalidate(json.optString(ICON));
            Picasso.with(mContext).invalidate(json.optString(LOGO));
            Picasso.with(mContext).invalidate(json.optString(BACKGROUND));
        } catch (Exception e) {
            // Any Picasso failure is logged and swallowed, so the constructor never fails on it.
            UALogger.logException(TAG, e, "Exception when trying to clear picasso cache for resource images!");
        }
    }

    public String getSplashUrl() {
        // Empty string is the fallback when the key is missing or the json reference is null;
        // callers should check for it before loading.
        String url = "";
        try {
            url = json.getString(SPLASH);
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }
        return url;
    }

    public String getSplashLogoUrl() {
        String url = "";
        try {
            url = json.getString(SPLASH_LOGO);
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }
        return url;
    }

    public String getIconUrl() {
        String url = "";
        try {
            url = json.getString(ICON);
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }
        return url;
    }

    public String getLogoUrl() {
        String url = "";
        try {
            url = json.getString(LOGO);
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }
        return url;
    }

    public String getBGUrl() {
        String url = "";
        try {
            url = json.getString(BACKGROUND);
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }
        return url;
    }
}
