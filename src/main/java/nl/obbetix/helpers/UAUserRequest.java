/*
 * Builds the JSON bodies for the user endpoints (migrate, register, update, delete, credit sync)
 * and sends them through ApiRequest.makeRequestForResponse. The response goes to the caller's
 * Handler unchanged. Request bodies come from the profile kept in UserModel and the device uid
 * from UAModel, assembled by getUserData. In the other direction, setUser copies a server user
 * object back into UserModel and marks the user activated. Every endpoint URL is the base_api_url
 * resource followed by an endpoint-specific resource string.
 */
package nl.obbetix.helpers;

import android.content.Context;
import android.os.Handler;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UserModel;
import nl.obbetix.thermen.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UAUserRequest
{
	private static final String TAG = UAUserRequest.class.getName();

	/**
	 * Root key that setUser reads for the user uid; outgoing requests name the uid through
	 * UserModel.UserDetail.USER_UID instead.
	 */
	public static final String USER_UID = "user_uid";
	public static final String DEVICE_UID = "device_uid";
	public static final String CLIENTCODE = "clientcode";
	public static final String SUCCESS = "success";
	public static final String REGISTER_IMAGE = "image";
	
	/**
	 * Migrate a previous instance by sending the client code and the device uid to the backend
	 */
	public static void migrate(Context context, String clientcode, Handler responseHandler)
	{
		// A JSONException while filling the body is only logged, and the request is still sent
		// with whatever keys were added before it.
		JSONObject userObject = new JSONObject();
		try
		{
			userObject.put(CLIENTCODE, clientcode);
			userObject.put(DEVICE_UID, UAModel.getInstance(context).getDeviceUid());
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}

		// The migrate response is not parsed here; the caller's handler receives it and decides
		// whether to call setUser.
		ApiRequest.makeRequestForResponse(true, context.getResources().getString(R.string.base_api_url) + context.getResources().getString(R.string.migrate_user_url), context, userObject, "basic", responseHandler);
	}
	
	
	/**
	 * Register a user; the flag is not used
	 */
	public static void register(Context context, Handler responseHandler, boolean isCheck)
	{
		// The body is rebuilt from the stored profile at call time, so the profile must be saved
		// in UserModel before registering.
		ApiRequest.makeRequestForResponse(true, context.getResources().getString(R.string.base_api_url) + context.getResources().getString(R.string.register_user_url), context, getUserData(context), "basic", responseHandler);
	}

	/**
	 * Register a user
	 */
	public static void register(Context context, Handler responseHandler)
	{		
		ApiRequest.makeRequestForResponse(true, context.getResources().getString(R.string.base_api_url) + context.getResources().getString(R.string.register_user_url), context, getUserData(context), "basic", responseHandler);
	}

	public static void update(Context context, String userUid, JSONObject userData, Handler responseHandler)
	{
		// The uid is concatenated directly onto the edit_user_url string, with no separator added
		// here.
		String url = context.getResources().getString(R.string.base_api_url) + context.getResources().getString(R.string.edit_user_url) + userUid;
		// A null userData falls back to the full profile from getUserData, so callers can send
		// either a partial object or the whole stored profile.
		ApiRequest.makeRequestForResponse(true, url, context, (userData == null ? getUserData(context) : userData), "basic", responseHandler);
	}

	public static void delete(Context context, String userUid, Handler responseHandler)
	{
		String url = context.getResources().getString(R.string.base_api_url) + context.getResources().getString(R.string.delete_user_url) + userUid;
		// No body is sent; the user is identified only by the uid at the end of the URL.
		ApiRequest.makeRequestForResponse(true, url, context, null, "basic", responseHandler);
	}

	/**
	 * Method to request user data. This method only asks for the credits property of the user.
	 */
	public static void syncCredits(Context context, boolean blockUi, Handler responseHandler)
	{
		UALogger.log(TAG, "syncCredits");
		String url = context.getResources().getString(R.string.base_api_url) + context.getResources().getString(R.string.get_user_url);
		JSONObject userObject = new JSONObject();
		
		try
		{
			// The body holds the user uid plus a fields array containing only the credits key, so
			// the response is expected to carry just that property.
			userObject.put(UserModel.UserDetail.USER_UID.key(), UserModel.getInstance(context).getUserUid());
			
			JSONArray fields = new JSONArray();
			fields.put(UserModel.UserDetail.CREDITS.key());
			userObject.put(UserModel.UserDetail.FIELDS.key(), fields);
			UALogger.log(TAG, "get credits object: " + userObject.toString());
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}
		
		// Unlike the other calls, which pass true in this position, this one forwards the caller's
		// blockUi flag.
		ApiRequest.makeRequestForResponse(blockUi, url, context, userObject, "basic", responseHandler);
	}

	/*
	 * Helpers
	 */


	private static JSONObject getUserData(Context context)
	{
		// Collects the stored profile into a request body. First name, last name, email and device
		// uid are put unconditionally, while the other fields are added only when non-empty.
		UserModel usrModel = UserModel.getInstance(context);
		UAModel uaModel = UAModel.getInstance(context);
		JSONObject registeredUser = new JSONObject();
		
		try
		{
			registeredUser.put(DEVICE_UID, uaModel.getDeviceUid());
			registeredUser.put(UserModel.UserDetail.FIRST_NAME.key(), usrModel.getFirstname());
			registeredUser.put(UserModel.UserDetail.LAST_NAME.key(), usrModel.getLastname());
			registeredUser.put(UserModel.UserDetail.EMAIL.key(), usrModel.getEmail());
			try
			{
				// If getUserImage returns null, isEmpty throws a NullPointerException. It is
				// caught just below, so the body is sent without an image instead of failing.
				if(!usrModel.getUserImage().isEmpty())
				{
					// The stored image value is treated as a file path, and its contents are sent
					// inline as a Base64 string.
					String base64 = BitmapHelper.getBase64StringFromPath(usrModel.getUserImage());
					registeredUser.put(UserModel.UserDetail.USER_IMAGE.key(), base64);
				}
			}
			catch(NullPointerException e)
			{
				UALogger.logException(TAG, e);
			}
			
			if(!usrModel.getPreposition().isEmpty())
				registeredUser.put(UserModel.UserDetail.PREPOSITION.key(), usrModel.getPreposition());

			if(!usrModel.getPhone().isEmpty())
				registeredUser.put(UserModel.UserDetail.PHONE.key(), usrModel.getPhone());

			if(!usrModel.getStreet().isEmpty())
			{
				// The house number has no key of its own in this body; it is joined to the street
				// with a space. For example, street "Dorpsstraat" and house number "12" become
				// "Dorpsstraat 12", and a street with no number is sent alone.
				String address = "";
				
				if(!usrModel.getHousenumber().isEmpty())
					address = usrModel.getStreet() + " " + usrModel.getHousenumber();
				else
					address = usrModel.getStreet();
					
				registeredUser.put(UserModel.UserDetail.STREET.key(), address);
			}

			if(!usrModel.getPostalcode().isEmpty())
				registeredUser.put(UserModel.UserDetail.POSTALCODE.key(), usrModel.getPostalcode());

			if(!usrModel.getCity().isEmpty())
				registeredUser.put(UserModel.UserDetail.CITY.key(), usrModel.getCity());

			if(!usrModel.getCountry().isEmpty())
				registeredUser.put(UserModel.UserDetail.COUNTRY.key(), usrModel.getCountry());
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}

		// After a JSONException the object is returned with only the keys put before the failure.
		return registeredUser;
	}
	
	/**
	 * Store user details
	 */
	public static boolean setUser(Context context, JSONObject response)
	{
		// Returns false if any value has an unexpected type, for example credits that are not
		// numeric. Fields copied before the failing key stay written to UserModel, and the user is
		// not marked activated.
		UserModel usrModel = UserModel.getInstance(context);
		try
		{
			// Each field is copied only when its key is present, so a partial response, such as
			// the credits-only reply to syncCredits, leaves the other stored fields untouched.
			if(response.has(UserModel.UserDetail.CLIENT_CODE.key()))
				usrModel.setClientcode(response.getString(UserModel.UserDetail.CLIENT_CODE.key()));
			
			if(response.has(UserModel.UserDetail.FIRST_NAME.key()))
				usrModel.setFirstname(response.getString(UserModel.UserDetail.FIRST_NAME.key()));

			if(response.has(UserModel.UserDetail.LAST_NAME.key()))
				usrModel.setLastname(response.getString(UserModel.UserDetail.LAST_NAME.key()));

			if(response.has(UserModel.UserDetail.PREPOSITION.key()))
				usrModel.setPreposition(response.getString(UserModel.UserDetail.PREPOSITION.key()));

			if(response.has(UserModel.UserDetail.EMAIL.key()))
				usrModel.setEmail(response.getString(UserModel.UserDetail.EMAIL.key()));

			if(response.has(UserModel.UserDetail.PHONE.key()))
				usrModel.setPhone(response.getString(UserModel.UserDetail.PHONE.key()));

			if(response.has(UserModel.UserDetail.STREET.key()))
				usrModel.setStreet(response.getString(UserModel.UserDetail.STREET.key()));

			if(response.has(UserModel.UserDetail.HOUSENUMBER.key()))
				usrModel.setHousenumber(response.getString(UserModel.UserDetail.HOUSENUMBER.key()));

			if(response.has(UserModel.UserDetail.POSTALCODE.key()))
				usrModel.setPostalcode(response.getString(UserModel.UserDetail.POSTALCODE.key()));

			if(response.has(UserModel.UserDetail.CITY.key()))
				usrModel.setCity(response.getString(UserModel.UserDetail.CITY.key()));

			if(response.has(UserModel.UserDetail.COUNTRY.key()))
				usrModel.setCountry(response.getString(UserModel.UserDetail.COUNTRY.key()));

			if(response.has(USER_UID))
				usrModel.setUserUid(response.getString(USER_UID));

			if(response.has(UserModel.UserDetail.CREDITS.key()))
				usrModel.setCredits(response.getInt(UserModel.UserDetail.CREDITS.key()));

			if(response.has(UserModel.UserDetail.BARCODE.key()))
				usrModel.setBarcode(response.getString(UserModel.UserDetail.BARCODE.key()));

			// The image can arrive in two shapes. Here the thumbnail and image are plain strings
			// on the root object, and the image is read only when a root thumbnail exists.
			if(response.has(UserModel.UserDetail.USER_THUMB.key()))
			{
				UALogger.log(TAG, "have thumb property in the root of the user object");
				
				usrModel.setUserThumb(response.getString(UserModel.UserDetail.USER_THUMB.key()));

				if(response.has(UserModel.UserDetail.USER_IMAGE.key()))
				{	
					UALogger.log(TAG, "have image property in the root of the user object");
					usrModel.setUserImage(response.getString(UserModel.UserDetail.USER_IMAGE.key()));
				}
			}
			else if(!response.has(UserModel.UserDetail.USER_THUMB.key()) && response.has(UserModel.UserDetail.USER_IMAGE.key()))
			{
				UALogger.log(TAG, "no thumb property in the root of the user object");

				// In this shape the image key holds a nested object with separate thumbnail and
				// source keys. If the value is not an object, getJSONObject throws and setUser
				// returns false.
				JSONObject jsonObj = response.getJSONObject(UserModel.UserDetail.USER_IMAGE.key());
				
				if(jsonObj.has(UserModel.UserDetail.USER_THUMB.key()))
				{
					UALogger.log(TAG, "have thumb property in the image object");
					usrModel.setUserThumb(jsonObj.getString(UserModel.UserDetail.USER_THUMB.key()));
				}
				
				if(jsonObj.has(UserModel.UserDetail.USER_IMAGE_SOURCE.key()))
				{
					UALogger.log(TAG, "have image property in the image object");
					usrModel.setUserImage(jsonObj.getString(UserModel.UserDetail.USER_IMAGE_SOURCE.key()));
				}
			}
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
			
			return false;
		}

		// Activation is set only after the whole response was read without a JSONException.
		if(!usrModel.getActivated())
			usrModel.setActivated(true);

		return true;
	}

}
