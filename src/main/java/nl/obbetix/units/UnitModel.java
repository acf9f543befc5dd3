package nl.obbetix.units;

import org.json.JSONObject;

/**
 * One unit of an app instance, as listed in its "units" array.
 */
public class UnitModel {
    private static final String TYPE_TAG = "type";
    private static final String TITLE_TAG = "title";

    protected JSONObject json;

    public UnitModel(JSONObject json) {
        this.json = json;
    }

    public String getType() {
        return json.optString(TYPE_TAG);
    }

    public String getTitle() {
        return json.optString(TITLE_TAG);
    }
}
