/*
 * Wraps the "units" array as a list of UnitModel. Entries of type "capture" become UAModelCapture.
 */
package nl.obbetix.units;

import java.util.ArrayList;
import java.util.List;

import nl.obbetix.units.capture.UAModelCapture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The units of the selected instance, in the order of its "units" array.
 */
public class UnitModelManager {
    public static final String TYPE_CAPTURE = "capture";

    private List<UnitModel> unitModels = new ArrayList<UnitModel>();

    public UnitModelManager(JSONArray units) {
        // A null array, such as when the instance has no "units", gives an empty list.
        for (int i = 0; units != null && i < units.length(); i++) {
            JSONObject unit = units.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so list indices can fall behind the
            // array's: with [1, {…}] the object ends up at index 0.
            if (unit != null) {
                UnitModel unitModel = new UnitModel(unit);
                // Capture entries are built as UAModelCapture, so callers can cast
                // getUnitModelByType(TYPE_CAPTURE) to it.
                unitModels.add(TYPE_CAPTURE.equals(unitModel.getType()) ? new UAModelCapture(unit) : unitModel);
            }
        }
    }

    public List<UnitModel> getUnitModels() {
        return unitModels;
    }

    /**
     * The first unit of that type, or null.
     */
    public UnitModel getUnitModelByType(String type) {
        for (UnitModel unitModel : unitModels) {
            // getType uses optString and is never null, so comparing by equals cannot throw here.
            if (unitModel.getType().equals(type)) {
                return unitModel;
            }
        }
        return null;
    }
}
