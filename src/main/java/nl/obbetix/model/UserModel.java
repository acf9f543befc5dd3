/*
 * Keeps the user's profile in the "UserModel" preferences file. Each field is stored under the key
 * of its UserDetail constant. getInstance returns a new object each time, but every instance reads
 * and writes the same file, so a value set through one is seen by all. Each setter commits on its
 * own.
 */
package nl.obbetix.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's details, kept in SharedPreferences. String getters give "" when unset, except
 * getUserImage, which gives null.
 */
public class UserModel {
    private static final String PREFERENCES = "UserModel";
    /**
     * The activated flag lives outside UserDetail and is stored as a boolean.
     */
    private static final String ACTIVATED = "activated";

    public enum UserDetail {
        USER_UID("user_uid"),
        CLIENT_CODE("clientcode"),
        FIRST_NAME("firstname"),
        LAST_NAME("lastname"),
        PREPOSITION("preposition"),
        EMAIL("email"),
        PHONE("phone"),
        STREET("street"),
        HOUSENUMBER("housenumber"),
        POSTALCODE("postalcode"),
        CITY("city"),
        COUNTRY("country"),
        CREDITS("credits"),
        BARCODE("barcode"),
        USER_IMAGE("image"),
        USER_THUMB("thumb"),
        USER_IMAGE_SOURCE("source"),
        FIELDS("fields");

        /**
         * This is the preference name, which can differ from the constant's name: CLIENT_CODE is
         * stored under "clientcode".
         */
        private final String key;

        UserDetail(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    private SharedPreferences preferences;

    private UserModel(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static UserModel getInstance(Context context) {
        return new UserModel(context);
    }

    private String get(UserDetail detail) {
        // Unset fields read as "", so callers never get null from these getters.
        return preferences.getString(detail.key(), "");
    }

    private void set(UserDetail detail, String value) {
        // commit blocks until the write reaches disk. Setting ten fields means ten separate
        // writes.
        preferences.edit().putString(detail.key(), value).commit();
    }

    public String getUserUid() { return get(UserDetail.USER_UID); }
    public void setUserUid(String value) { set(UserDetail.USER_UID, value); }

    public String getClientcode() { return get(UserDetail.CLIENT_CODE); }
    public void setClientcode(String value) { set(UserDetail.CLIENT_CODE, value); }

    public String getFirstname() { return get(UserDetail.FIRST_NAME); }
    public void setFirstname(String value) { set(UserDetail.FIRST_NAME, value); }

    public String getLastname() { return get(UserDetail.LAST_NAME); }
    public void setLastname(String value) { set(UserDetail.LAST_NAME, value); }

    public String getPreposition() { return get(UserDetail.PREPOSITION); }
    public void setPreposition(String value) { set(UserDetail.PREPOSITION, value); }

    public String getEmail() { return get(UserDetail.EMAIL); }
    public void setEmail(String value) { set(UserDetail.EMAIL, value); }

    public String getPhone() { return get(UserDetail.PHONE); }
    public void setPhone(String value) { set(UserDetail.PHONE, value); }

    public String getStreet() { return get(UserDetail.STREET); }
    public void setStreet(String value) { set(UserDetail.STREET, value); }

    public String getHousenumber() { return get(UserDetail.HOUSENUMBER); }
    public void setHousenumber(String value) { set(UserDetail.HOUSENUMBER, value); }

    public String getPostalcode() { return get(UserDetail.POSTALCODE); }
    public void setPostalcode(String value) { set(UserDetail.POSTALCODE, value); }

    public String getCity() { return get(UserDetail.CITY); }
    public void setCity(String value) { set(UserDetail.CITY, value); }

    public String getCountry() { return get(UserDetail.COUNTRY); }
    public void setCountry(String value) { set(UserDetail.COUNTRY, value); }

    /**
     * Barcode can only be written through this class; there is no getter for it.
     */
    public void setBarcode(String value) { set(UserDetail.BARCODE, value); }

    public String getUserThumb() { return get(UserDetail.USER_THUMB); }
    public void setUserThumb(String value) { set(UserDetail.USER_THUMB, value); }

    /**
     * It defaults to null rather than "", so callers can tell that no image was ever stored.
     */
    public String getUserImage() { return preferences.getString(UserDetail.USER_IMAGE.key(), null); }
    public void setUserImage(String value) { set(UserDetail.USER_IMAGE, value); }

    /**
     * The credits key is read as an int, so it must have been written with putInt. A string stored
     * under "credits" would make getInt throw ClassCastException.
     */
    public int getCredits() { return preferences.getInt(UserDetail.CREDITS.key(), 0); }
    public void setCredits(int value) { preferences.edit().putInt(UserDetail.CREDITS.key(), value).commit(); }

    public boolean getActivated() { return preferences.getBoolean(ACTIVATED, false); }
    public void setActivated(boolean value) { preferences.edit().putBoolean(ACTIVATED, value).commit(); }
}
