/*
 * Reads a capture unit's watermark URLs and message from its JSON, leaving type and title to
 * UnitModel.
 */
package nl.obbetix.units.capture;

import nl.obbetix.units.UnitModel;

import org.json.JSONObject;

/**
 * A capture unit: its portrait and landscape watermark URLs and an optional message.
 */
public class UAModelCapture extends UnitModel {
    private static final String WATERMARK_TAG = "watermark";
    private static final String LANDSCAPE_WATERMARK_TAG = "landscape_watermark";
    private static final String MESSAGE_TAG = "message";

    public UAModelCapture(JSONObject json) {
        super(json);
    }

    public boolean hasPortrait() {
        // has is true even when the value is JSON null, and getWatermark then returns null, so
        // check both.
        return json.has(WATERMARK_TAG);
    }

    public boolean hasLandscape() {
        return json.has(LANDSCAPE_WATERMARK_TAG);
    }

    public String getWatermark() {
        // Without the isNull check, optString would turn a JSON null into the text "null".
        return json.isNull(WATERMARK_TAG) ? null : json.optString(WATERMARK_TAG);
    }

    public String getLandscapeWatermark() {
        return json.isNull(LANDSCAPE_WATERMARK_TAG) ? null : json.optString(LANDSCAPE_WATERMARK_TAG);
    }

    public boolean hasMessage() {
        // An absent key and an empty string both count as no message.
        return !json.optString(MESSAGE_TAG).isEmpty();
    }
}
