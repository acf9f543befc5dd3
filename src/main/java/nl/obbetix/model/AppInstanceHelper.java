/*
 * Keeps the server's list of app instances as one JSON string in the default SharedPreferences,
 * and marks the chosen instance with a boolean selected flag on its entry. getAppInstances fetches
 * the list, and its passthrough handler turns a successful response into AppInstanceModel objects
 * through makeAppsHelper, which carries the previous selection over by uid and stores the new
 * list. Each selection read or write parses the stored string, changes flags and writes the whole
 * string back, so all methods share that one preference value. AppInstanceModel is a read-only
 * snapshot of a single entry.
 */
package nl.obbetix.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.thermen.Demo;
import nl.obbetix.thermen.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInstanceHelper
{
	private static final String TAG = AppInstanceHelper.class.getName();

	/**
	 * Preference key under which the JSON object with the app instances is stored
	 */
	private static final String CORP_OBJECT_TAG = "enterprise_json_object";

	/**
	 * JSON Name to retrieve the JSON array of apps
	 */
	protected static final String APP_ARRAY_TAG = "instances";

	private AppInstanceHelper() {}

	private static ArrayList<AppInstanceModel> makeAppsHelper(Context context, JSONObject parsedJSON)
	{
		// The old selection is read before the stored list is overwritten at the end of this
		// method, so the chosen instance keeps its flag across a refresh.
		ArrayList<AppInstanceModel> instances = new ArrayList<AppInstanceModel>();

		AppInstanceModel selectedInstance = AppInstanceHelper.getSelectedApp(context);
		String instance_selection_id = new String();

		if(selectedInstance != null)
			instance_selection_id = AppInstanceHelper.getSelectedApp(context).getAppUid();

		try
		{
			JSONArray appArray = parsedJSON.getJSONArray(APP_ARRAY_TAG);
			for (int i = 0; i < appArray.length(); i++)
			{
				JSONObject appObj = appArray.getJSONObject(i);
				// Entries are re-flagged by comparing each uid with the previously selected uid,
				// replacing any selected value the server sent. If an entry has no uid key, get
				// throws, the loop stops, and the list is not stored.
				if(appObj.get(AppInstanceModel.APP_UID_TAG).equals(instance_selection_id))
					appObj.put(AppInstanceModel.APP_SELECTION_TAG, true);
				else
					appObj.put(AppInstanceModel.APP_SELECTION_TAG, false);
				instances.add(new AppInstanceModel(appObj));
			}

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			if(settings.contains(CORP_OBJECT_TAG))
			{
				editor.remove(CORP_OBJECT_TAG);
				editor.commit();
			}
			// The whole response object is stored, not just the array, because all readers look up
			// the instances array inside it.
			editor.putString(CORP_OBJECT_TAG, parsedJSON.toString());
			editor.commit();
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}

		// With exactly one instance it is selected automatically in storage. The returned models
		// were built before this call, so their isSelected values come from the loop above.
		if(instances.size() == 1)
			setSelectedApp(context, 0);
		
		return instances;
	}

	public static void getAppInstances(final Context context, final Handler handler)
	{		
		Handler passthroughHandler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				// arg1 is treated as a result code: 1 carries the parsed JSONObject in obj, and 0
				// triggers the retry alert.
				if(msg.arg1 == 1)
				{
					JSONObject parsedJSON = (JSONObject) msg.obj;
					ArrayList<AppInstanceModel> instances = makeAppsHelper(context, parsedJSON);
					
					// obj is swapped for the model list, so the outer handler receives an
					// ArrayList of AppInstanceModel rather than raw JSON.
					msg.obj = instances;
				}
				
				if(msg.arg1 == 0)
					UAMessage.showAlert(context,
											context.getResources().getString(R.string.general_alert_noload_title),
											context.getResources().getString(R.string.general_alert_noload_text),
											context.getResources().getString(R.string.general_alert_errorserver_button_retry),
								new Handler()
								{
									@Override
									public void handleMessage(Message msg)
									{
										//restart the app to retry to obtain the list of apps
										AppInstanceHelper.restartApp(context);
									}
								}
					);
				
				//dispatch the message again so that it is received by anyone who initiated this request
				if(handler != null)
					handler.dispatchMessage(msg);
					
				// dispatchMessage runs the outer handler synchronously on this thread before
				// returning.
				return false;
			}
		});
		
		// The URL is three resource strings joined in order: base API URL, app list path, then app
		// uid.
		String appListUrl = context.getResources().getString(R.string.base_api_url);
		appListUrl = appListUrl + context.getResources().getString(R.string.app_get_url);
		appListUrl = appListUrl + context.getResources().getString(R.string.app_uid);
		ApiRequest.makeRequestForResponse(false, appListUrl, context, new JSONObject(), "basic", passthroughHandler);
	}

	/**
	 * Basic method to restart the application
	 * This method starts the "Demo" Activity with the clear top and new task flags.
	 * @param context - Current context
	 */
	public static void restartApp(Context context)
	{
		// FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
		final Intent intent = new Intent(context, Demo.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static ArrayList<AppInstanceModel> getAppsFromPreferences(Context context)
	{
		// Returns an empty list when nothing is stored. On a parse error it returns the entries
		// parsed before the failure. Flags are taken as stored and not recomputed.
		ArrayList<AppInstanceModel> instances = new ArrayList<AppInstanceModel>();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		try
		{
			String jsonString = settings.getString(CORP_OBJECT_TAG, null);
			if(jsonString != null)
			{
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONArray appArray = jsonObj.getJSONArray(AppInstanceHelper.APP_ARRAY_TAG);

				for(int i = 0; i < appArray.length(); i++)
				{
					JSONObject appObj = appArray.getJSONObject(i);
					instances.add(new AppInstanceModel(appObj));
				}
			}
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}

		return instances;
	}

	/*
	 * APP MANAGEMENT
	 */

	public static AppInstanceModel getSelectedApp(Context context)
	{
		// Returns the first stored entry whose selected flag is true. It returns null when nothing
		// is stored, no entry is selected, or parsing fails.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String jsonString = settings.getString(CORP_OBJECT_TAG, null);
		if(jsonString != null)
		{
			try
			{
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONArray appArray = jsonObj.getJSONArray(AppInstanceHelper.APP_ARRAY_TAG);

				for(int i = 0; i < appArray.length(); i++)
				{
					JSONObject appObj = appArray.getJSONObject(i);
					AppInstanceModel app = new AppInstanceModel(appObj);

					if(app.isSelected())
						return app;
				}
			}
			catch (JSONException e)
			{
				UALogger.logException(TAG, e);
			}
		}

		return null;
	}

	public static boolean containsApp(AppInstanceModel app, Context context)
	{
		boolean alreadyExists = false;
		// Matching is by uid only, against a freshly parsed copy of the stored list.
		ArrayList<AppInstanceModel> instances = AppInstanceHelper.getAppsFromPreferences(context);

		for(AppInstanceModel checkApp: instances)
		{
			if(checkApp.getAppUid().equals(app.getAppUid()))
			{
				alreadyExists = true;
				break;
			}
		}

		return alreadyExists;
	}

	public static boolean setSelected(AppInstanceModel app, Context context)
	{
		boolean success = false;
		ArrayList<AppInstanceModel> instances = AppInstanceHelper.getAppsFromPreferences(context);

		// The index found here is valid for setSelectedApp because both methods walk the same
		// stored array in the same order.
		for (int i = 0; i < instances.size(); i++)
		{
			if(instances.get(i).getAppUid().equals(app.getAppUid()))
			{
				success = AppInstanceHelper.setSelectedApp(context, i);
				break;
			}
		}

		return success;
	}

	public static boolean setSelectedApp(Context context, int selectionIndex)
	{
		boolean result = false;
		try
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			String jsonString = settings.getString(CORP_OBJECT_TAG, null);
			JSONObject jsonObj = new JSONObject(jsonString);
			JSONArray appArray = jsonObj.getJSONArray(AppInstanceHelper.APP_ARRAY_TAG);

			// Every entry is rewritten, so after the loop at most one entry is true. An index
			// outside the array, such as 5 with three entries, leaves every entry false.
			for(int i = 0; i < appArray.length(); i++)
			{
				if(i == selectionIndex)
				{
					appArray.getJSONObject(i).remove(AppInstanceHelper.AppInstanceModel.APP_SELECTION_TAG);
					appArray.getJSONObject(i).put(AppInstanceHelper.AppInstanceModel.APP_SELECTION_TAG, true);
				}
				else
				{
					appArray.getJSONObject(i).remove(AppInstanceHelper.AppInstanceModel.APP_SELECTION_TAG);
					appArray.getJSONObject(i).put(AppInstanceHelper.AppInstanceModel.APP_SELECTION_TAG, false);
				}
			}

			SharedPreferences.Editor editor = settings.edit();
			editor.remove(CORP_OBJECT_TAG);
			editor.commit();
			editor.putString(CORP_OBJECT_TAG, jsonObj.toString());
			// The result is that of the final commit, so false means either a JSON failure or a
			// failed preference write.
			result = editor.commit();
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}

		return result;
	}

	public static void removeAppSelection(Context context) {

		try
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			String jsonString = settings.getString(CORP_OBJECT_TAG, null);
			JSONObject jsonObj = new JSONObject(jsonString);
			JSONArray appArray = jsonObj.getJSONArray(AppInstanceHelper.APP_ARRAY_TAG);

			for(int i = 0; i < appArray.length(); i++)
			{
				// After every flag is set to false, getSelectedApp returns null until a new
				// selection is made.
				appArray.getJSONObject(i).remove(AppInstanceHelper.AppInstanceModel.APP_SELECTION_TAG);
				appArray.getJSONObject(i).put(AppInstanceHelper.AppInstanceModel.APP_SELECTION_TAG, false);
			}

			SharedPreferences.Editor editor = settings.edit();
			editor.remove(CORP_OBJECT_TAG);
			editor.commit();
			editor.putString(CORP_OBJECT_TAG, jsonObj.toString());
			editor.commit();
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}
	}

/*
 * INNER CLASS: APP INSTANCE
 */
	public static class AppInstanceModel
	{
		/**
		 * JSON name value for the app UID
		 */
		protected static final String APP_UID_TAG = "uid";

		/**
		 * JSON name value for the selection property
		 */
		protected static final String APP_SELECTION_TAG = "selected";

		/**
		 * JSON name for the app name
		 */
		private static final String APP_NAME_TAG = "name";

		private String appUid;
		private boolean isSelected;
		private String appName;

		private String jsonString;

		/**
		 * Missing or JSON-null keys give defaults: selected is false, and name and uid are null.
		 * Fields are read in order, so a non-boolean selected value throws before name and uid are
		 * read and leaves both null.
		 */
		protected AppInstanceModel(JSONObject json)
		{
			// The raw text is kept as it was at construction, including the selected flag at that
			// moment; later selection changes in storage do not update it.
			jsonString = json.toString();

			try
			{
				isSelected = json.isNull(AppInstanceModel.APP_SELECTION_TAG) ? false : json.getBoolean(AppInstanceModel.APP_SELECTION_TAG);
				appName = json.isNull(AppInstanceModel.APP_NAME_TAG) ? null : json.getString(AppInstanceModel.APP_NAME_TAG);
				appUid = json.isNull(AppInstanceModel.APP_UID_TAG) ? null : json.getString(AppInstanceModel.APP_UID_TAG);
			}
			catch (JSONException e)
			{
				UALogger.logException(TAG, e);
			}
		}

		public String getAppUid()
		{ return appUid; }

		/**
		 * Returns the value read from the name key.
		 */
		public String getCorporationName() {
			return appName;
		}

		public boolean isSelected()
		{ return isSelected; }

		protected String getJsonString()
		{ return jsonString; }
	}
}
