/*
 * Builds the configuration of the selected app instance from its cached JSON. Each section is
 * handed to its own model, and the "units" array goes to UnitModelManager. getInstance creates a
 * new object on every call, so each caller sees the current selection. The device uid lives in a
 * separate preferences file and is created lazily.
 */
package nl.obbetix.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import nl.obbetix.logging.UALogger;
import nl.obbetix.units.UnitModelManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration of the selected app instance, read from its cached JSON, and the device uid.
 */
public class UAModel {
    private static final String TAG = UAModel.class.getName();
    private static final String PREFERENCES = "UAModel";
    private static final String DEVICE_UID = "device_uid";
    private static final String UNITS_TAG = "units";

    /**
     * Kept only so getDeviceUid can reach SharedPreferences.
     */
    private Context context;
    private String appName;
    private ColorSchemeModel colorSchemeModel;
    private FeaturesModel featuresModel;
    private ResourcesModel resourcesModel;
    private UnitModelManager unitModelManager;

    /**
     * Built from the instance that is selected now. Without a selection the models read an empty
     * object and give their fallbacks.
     */
    private UAModel(Context context) {
        this.context = context;
        // Starts as an empty object, so a missing selection or unparseable JSON still leads to
        // valid, empty sections.
        JSONObject json = new JSONObject();
        AppInstanceHelper.AppInstanceModel app = AppInstanceHelper.getSelectedApp(context);

        if (app != null) {
            appName = app.getCorporationName();
            try {
                // If parsing fails, json stays empty while appName keeps the corporation name.
                json = new JSONObject(app.getJsonString());
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        }

        colorSchemeModel = new ColorSchemeModel(context, section(json, ColorSchemeModel.COLOUR_SCHEME));
        featuresModel = new FeaturesModel(context, section(json, FeaturesModel.FEATURES_TAG));
        resourcesModel = new ResourcesModel(context, section(json, ResourcesModel.RESOURCES_TAG));
        // optJSONArray gives null when "units" is absent or is not an array, and UnitModelManager
        // turns that into an empty list.
        unitModelManager = new UnitModelManager(json.optJSONArray(UNITS_TAG));
    }

    public static UAModel getInstance(Context context) {
        // Not cached, so every call reads the selected instance and parses its JSON again.
        return new UAModel(context);
    }

    private static JSONObject section(JSONObject json, String name) {
        JSONObject section = json.optJSONObject(name);
        // Never returns null, so the section models always receive an object to read from.
        return section == null ? new JSONObject() : section;
    }

    /**
     * A random UUID made on first use and kept in preferences.
     */
    public String getDeviceUid() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The uid is committed before it is read back, so the first call and all later calls
        // return the same value.
        if (!preferences.contains(DEVICE_UID)) {
            preferences.edit().putString(DEVICE_UID, UUID.randomUUID().toString()).commit();
        }
        return preferences.getString(DEVICE_UID, null);
    }

    public String getAppName() {
        return appName;
    }

    public ColorSchemeModel getColorSchemeModel() {
        return colorSchemeModel;
    }

    public FeaturesModel getFeaturesModel() {
        return featuresModel;
    }

    public ResourcesModel getResourcesModel() {
        return resourcesModel;
    }

    public UnitModelManager getUnitModelManager() {
        return unitModelManager;
    }
}
