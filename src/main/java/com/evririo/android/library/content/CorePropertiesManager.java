package com.evririo.android.library.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evririo.android.library.log.Logger;

/**
 * Static helpers over the default shared preferences. A null context or key is logged and skipped;
 * getters then return the type's EMPTY constant, not the caller's default.
 */
public abstract class CorePropertiesManager {

    /**
     * Fallbacks returned by the getters when arguments are missing, and the defaults used by the
     * two-argument getters.
     */
    public static final String STRING_EMPTY = "";
    public static final int INTEGER_EMPTY = 0;
    public static final long LONG_EMPTY = 0L;
    public static final float FLOAT_EMPTY = 0.0f;
    public static final boolean BOOLEAN_EMPTY = false;

    /**
     * Removes data for given key from preferences
     *
     * @param context the application environment
     * @param key     key by which data must be removed
     */
    public static void removeValue(Context context, String key) {
        if (context != null && key != null) {
            // Removing a key that is not stored changes nothing, but the commit still runs.
            Logger.d("Remove value for key: " + key);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.remove(key);
            // commit() writes synchronously before returning, so a call on the main thread waits
            // for disk; its boolean result is ignored.
            editor.commit();
        } else {
            Logger.e("Arguments are empty!");
        }
    }

    /**
     * Set float value to application preferences
     *
     * @param context the application environment
     * @param key     key-condition
     * @param value   a value, what must write to sharedPreferences
     */
    public static void setFloatValue(Context context, String key, float value) {
        if (context != null && key != null) {
            Logger.d("Float value has been defined (" + key + ";" + value + ")");

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putFloat(key, value);
            editor.commit();
        } else {
            Logger.e("Arguments are empty!");
        }
    }

    /**
     * Returns float value for a given key
     *
     * @param context the application environment
     * @param key     key by which value was saved
     * @return float data
     */
    public static float getFloatValue(Context context, String key) {
        return getFloatValue(context, key, FLOAT_EMPTY);
    }

    /**
     * Returns float value for a given key
     *
     * @param context  the application environment
     * @param key      key by which value was saved
     * @param defValue default value
     * @return float data
     */
    public static float getFloatValue(Context context, String key, float defValue) {
        // Starts at FLOAT_EMPTY so a null context or key yields 0.0f even when defValue is, say,
        // -1f.
        float result = FLOAT_EMPTY;
        if (context != null && key != null) {
            // If the key was stored with another type, getFloat throws ClassCastException instead
            // of returning defValue.
            result = PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, defValue);
        } else {
            Logger.e("Arguments are empty!");
        }
        return result;
    }

    /**
     * Set long value to application preferences
     *
     * @param context  the application environment
     * @param key      key-condition
     * @param longData a value, what must write to sharedPreferences
     */
    public static void setLongValue(Context context, String key, long longData) {
        if (context != null && key != null) {
            Logger.d("Long value has been defined (" + key + ";" + longData + ")");

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putLong(key, longData);
            editor.commit();
        } else {
            Logger.e("Arguments are empty!");
        }
    }

    /**
     * Returns long value for a given key
     *
     * @param context the application environment
     * @param key     key by which value was saved
     * @return long data
     */
    public static long getLongValue(Context context, String key) {
        return getLongValue(context, key, LONG_EMPTY);
    }

    /**
     * Returns long value for a given key
     *
     * @param context  the application environment
     * @param key      key by which value was saved
     * @param defValue default value
     * @return long data
     */
    public static long getLongValue(Context context, String key, long defValue) {
        // Same rule as the float getter: null arguments give 0L whatever defValue is.
        long result = LONG_EMPTY;
        if (context != null && key != null) {
            result = PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defValue);
        } else {
            Logger.e("Arguments are empty!");
        }
        return result;
    }

    /**
     * Set int value to application preferences
     *
     * @param context  the application environment
     * @param key      key-condition
     * @param intData a value, what must write to sharedPreferences
     */
    public static void setIntValue(Context context, String key, int intData) {
        if (context != null && key != null) {
            Logger.d("Int value has been defined (" + key + ";" + intData + ")");

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt(key, intData);
            editor.commit();
        } else {
            Logger.e("Arguments are empty!");
        }
    }

    /**
     * Returns int value for a given key
     *
     * @param context the application environment
     * @param key     key by which value was saved
     * @return int data
     */
    public static int getIntValue(Context context, String key) {
        return getIntValue(context, key, INTEGER_EMPTY);
    }

    /**
     * Returns int value for a given key
     *
     * @param context  the application environment
     * @param key      key by which value was saved
     * @param defValue default value
     * @return int data
     */
    public static int getIntValue(Context context, String key, int defValue) {
        // Null arguments give 0 here, not defValue.
        int result = INTEGER_EMPTY;
        if (context != null && key != null) {
            result = PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
        } else {
            Logger.e("Arguments are empty!");
        }
        return result;
    }

    /**
     * Set boolean value to application preferences
     *
     * @param context application environment
     * @param key     key-condition
     * @param value a value, what must write to sharedPreferences
     */
    public static void setBooleanValue(Context context, String key, boolean value) {
        if (context != null && key != null) {
            Logger.d("Boolean value has been defined (" + key + ";" + value + ")");

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(key, value);
            editor.commit();
        } else {
            Logger.e("Arguments are empty!");
        }
    }

    /**
     * Returns boolean value for a given key
     *
     * @param context the application environment
     * @param key     key by which value was saved
     * @return boolean data
     */
    public static boolean getBooleanValue(Context context, String key) {
        return getBooleanValue(context, key, BOOLEAN_EMPTY);
    }

    /**
     * Returns boolean value for a given key
     *
     * @param context  the application environment
     * @param key      key by which value was saved
     * @param defValue default value
     * @return boolean data
     */
    public static boolean getBooleanValue(Context context, String key, boolean defValue) {
        // Null arguments give false here, even when defValue is true.
        boolean result = BOOLEAN_EMPTY;
        if (context != null && key != null) {
            result = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
        } else {
            Logger.e("Arguments are empty!");
        }
        return result;
    }

    /**
     * Set string value to application preferences
     *
     * @param context application environment
     * @param key     key-condition
     * @param data a value, what must write to sharedPreferences
     * @throws IllegalArgumentException if an argument is null or loginMethod gets an unsupported value
     */
    public static void setStringValue(Context context, String key, String data) throws IllegalArgumentException {
        // Unlike the other setters, this one also requires non-null data, and it throws instead of
        // only logging when any argument is null.
        if (context != null && key != null && data != null) {
            //loginMethod can be 'FB', 'VIP' or empty only
            Boolean isLoginMethodCorrect = data.equals("VIP") || data.equals("FB") || data.equals(STRING_EMPTY);
            // The check is computed for every key but enforced only for "loginMethod"; matching is
            // exact and case-sensitive, so "fb" or " VIP" is rejected before anything is written.
            if (key.equals("loginMethod") && !isLoginMethodCorrect) {
                throw new IllegalArgumentException("loginMethod must be 'VIP' or 'FB' or empty (\"\")");
            }

            Logger.d("String value has been defined (" + key + ";" + data + ")");

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(key, data);
            editor.commit();
        } else {
            Logger.e("Arguments are empty!");
            // Reached for a null context, key or data; the message prints all three so the null
            // one shows.
            throw new IllegalArgumentException("context = " + context + " name = " + key + " value = " + data);
        }
    }

    /**
     * Returns string value for a given key
     *
     * @param context the application environment
     * @param key     key by which value was saved
     * @return string data
     */
    public static String getStringValue(Context context, String key) {
        return getStringValue(context, key, STRING_EMPTY);
    }

    /**
     * Returns string value for a given key
     *
     * @param context  the application environment
     * @param key      key by which value was saved
     * @param defValue default value
     * @return string data
     */
    public static String getStringValue(Context context, String key, String defValue) {
        String result = STRING_EMPTY;
        // A null default counts as a bad argument, so the result is "" rather than null; a null
        // context or key also gives "" whatever defValue is.
        if (context != null && key != null && defValue != null) {
            // Throws ClassCastException if the key holds a non-string value.
            result = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
        } else {
            Logger.e("Arguments are empty!");
        }
        return result;
    }
}
