/*
 * Wraps the features JSON object and exposes its share section as a ShareOptions view whose flags
 * tell which share channels are enabled. getShareOptions builds a fresh ShareOptions over the
 * nested share object on each call. It returns null when that object is missing, so callers must
 * check before asking for flags. A flag is on only when its value reads as the integer 1; any
 * other number, a missing key or an unreadable value gives false.
 */
package nl.obbetix.model;

import android.content.Context;

import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

public class FeaturesModel {
    private static String TAG = "FeaturesModel";

    protected static final String FEATURES_TAG = "features";

    private JSONObject json;

    private Context context;

    protected FeaturesModel(Context context, JSONObject featuresJsonObject) {
        this.json = featuresJsonObject;
    }

    public ShareOptions getShareOptions() {
        ShareOptions shareOptions = null;

        try {
            // A missing or non-object "share" value throws here, so the method returns null.
            JSONObject shareOptionsObj = json.getJSONObject(ShareOptions.SHARE_TAG);
            shareOptions = new ShareOptions(shareOptionsObj);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        return shareOptions;
    }

    /**
     * Inner (non-static) class, so an instance needs an enclosing FeaturesModel; it sees only the
     * share object handed to it.
     */
    public class ShareOptions {
        private static final String TAG = "FeaturesModel.ShareOptions";

        protected static final String SHARE_TAG = "share";
        private static final String FACEBOOK_TAG = "facebook";
        private static final String TWITTER_TAG = "twitter";
        private static final String EMAIL_TAG = "email";
        private static final String SMS_TAG = "sms";
        private static final String INSTAGRAM_TAG = "instagram";

        private JSONObject json;

        protected ShareOptions(JSONObject shareJson) {
            this.json = shareJson;
        }

        public boolean canShareFacebook() {
            boolean canShareFacebook = false;
            try {
                // Only exactly 1 enables sharing, e.g. 0 or 2 give false; a missing key throws, is
                // logged and also gives false.
                canShareFacebook = json.getInt(FACEBOOK_TAG) == 1;
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
            return canShareFacebook;
        }

        public boolean canShareEmail() {
            boolean canShareEmail = false;
            try {
                canShareEmail = json.getInt(EMAIL_TAG) == 1;
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
            return canShareEmail;
        }

        public boolean canShareTwitter() {
            boolean canShareTwitter = false;
            try {
                canShareTwitter = json.getInt(TWITTER_TAG) == 1;
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
            return canShareTwitter;
        }

        public boolean canShareSms() {
            try {
                // Checks presence, JSON null and the literal string "null" first, so an absent or
                // null flag returns false without logging; only a non-numeric value reaches the
                // catch.
                if (json.has(SMS_TAG) && !json.isNull(SMS_TAG) && !json.get(SMS_TAG).equals("null")) {
                    return json.getInt(SMS_TAG) == 1;
                }
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
            return false;
        }

        public boolean canShareInstagram() {
            try {
                // Same guards as canShareSms, for the instagram key.
                if (json.has(INSTAGRAM_TAG) && !json.isNull(INSTAGRAM_TAG) && !json.get(INSTAGRAM_TAG).equals("null")) {
                    return json.getInt(INSTAGRAM_TAG) == 1;
                }
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
            return false;
        }
    }
}
