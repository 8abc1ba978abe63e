/*
 * Reads and writes app settings and stored values in the default SharedPreferences of the given
 * context. Each public getter or setter maps one fixed key to a typed private helper, and those
 * helpers hold the shared rules. A null context makes writes do nothing and makes reads return
 * false, 0 or null. Writes use apply, so the value is visible in memory at once and saved to disk
 * in the background. Keys are plain strings repeated in each getter and setter pair, so both must
 * spell a key alike to share its value.
 */
package com.zenvivex.patephone.infrastructure.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 *
 * Class for shared preference related code.
 */

public final class Prefs {
    public static String sharedString;
    public static String sharedExtraString;

    public static boolean isKvDb(Context context) {
        return readBoolean("pref_kv_db", context);
    }

    public static void setKvDb(boolean value, Context context) {
        putBoolean("pref_kv_db", value, context);
    }

    /**
     * Cover art counts as shown until false has been stored under this key.
     */
    public static boolean isShowCoverArt(Context context) {
        return readBooleanOrDefault("pref_show_cover_art", true, context);
    }

    public static boolean isNewEncryption(Context context) {
        return readBoolean("pref_new_encryption", context);
    }

    public static void setNewEncryption(boolean value, Context context) {
        putBoolean("pref_new_encryption", value, context);
    }

    /**
     * This reads 0 when no value has been stored yet.
     */
    public static int getSdkInt(Context context) {
        return readInt("pref_sdk_int", context);
    }

    public static void setSdkInt(int value, Context context) {
        putInt("pref_sdk_int", value, context);
    }

    public static String getExitPrompt(Context context) {
        return readString("pref_fuck_off", context);
    }

    public static void setExitPrompt(String value, Context context) {
        putString("pref_fuck_off", value, context);
    }

    public static boolean isSaveToExternal(Context context) {
        return readBoolean("pref_save_to_external", context);
    }

    public static boolean isSiteAccount(Context context) {
        return readBoolean("pref_site_account", context);
    }

    public static void setSiteAccount(boolean value, Context context) {
        putBoolean("pref_site_account", value, context);
    }

    /**
     * Passing an empty token to setAccessToken removes the key, so this then returns null rather
     * than an empty string.
     */
    public static String getAccessToken(Context context) {
        return readString("pref_access_token", context);
    }

    public static void setAccessToken(String value, Context context) {
        putString("pref_access_token", value, context);
    }

    public static String getAdToken(Context context) {
        return readString("pref_ad_token", context);
    }

    public static void setAdToken(String value, Context context) {
        putString("pref_ad_token", value, context);
    }

    /**
     * Reads, adds and writes back as separate steps and returns the new total. Starting from
     * nothing stored, an increment of 3 stores and returns 3; a second increment of 2 gives 5.
     */
    public static long incrementTestCounter(long increment, Context context) {
        long counter = readLong("pref_trololo_test", context) + increment;

        putLong("pref_trololo_test", counter, context);
        return counter;
    }

    public static void setTestCounter(long counter, Context context) {
        putLong("pref_trololo_test", counter, context);
    }

    public static long getTestCounter(Context context) {
        return readLong("pref_trololo_test", context);
    }

    public static void setMerchantId(String value, Context context) {
        putString("pref_merchant_id", value, context);
    }

    public static String getMerchantId(Context context) {
        return readString("pref_merchant_id", context);
    }

    public static void setTutorialShown(boolean value, Context context) {
        putBoolean("pref_tutorial_shown", value, context);
    }

    public static boolean isTutorialShown(Context context) {
        return readBoolean("pref_tutorial_shown", context);
    }

    public static void setGcmToken(String token, Context context) {
        putString("pref_gcm_token", token, context);
    }

    public static String getGcmToken(Context context) {
        return readString("pref_gcm_token", context);
    }

    /**
     * A null date removes the stored value instead of writing one.
     */
    public static void setExpirationDate(Date date, Context context) {
        putDate("pref_expiration_date", date, context);
    }

    /**
     * This returns null when nothing is stored; see readDate for how values at or before the epoch
     * read back.
     */
    public static Date getExpirationDate(Context context) {
        return readDate("pref_expiration_date", context);
    }

    public static void setEditorsChoiceTitle(String title, Context context) {
        putString("pref_editors_choice_title", title, context);
    }

    public static String getEditorsChoiceTitle(Context context) {
        return readString("pref_editors_choice_title", context);
    }

    public static void setOpenedFbLink(boolean opened, Context context) {
        putBoolean("pref_opened_fb_link", opened, context);
    }

    public static boolean isOpenedFbLink(Context context) {
        return readBoolean("pref_opened_fb_link", context);
    }

    public static void setReceivePush(boolean receivePush, Context context) {
        putBoolean("pref_receive_push", receivePush, context);
    }

    public static boolean isReceivePush(Context context) {
        return readBoolean("pref_receive_push", context);
    }

    public static void setSpeed(float speed, Context context) {
        putFloat("pref_speed", speed, context);
    }

    /**
     * The read defaults to 0, so a missing value and a stored 0 both come back as 1, and callers
     * never receive a zero speed.
     */
    public static float getSpeed(Context context) {
        float speed = readFloat("pref_speed", context);

        if (speed == 0f) {
            return 1;
        }

        return speed;
    }

    /**
     * Null or empty values remove the key instead of storing an empty string, so readString gives
     * null in both cases.
     */
    private static void putString(String key, String value, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (value != null && value.length() > 0) {
                prefs.edit().putString(key, value).apply();
            } else {
                prefs.edit().remove(key).apply();
            }
        }
    }

    /**
     * Null is returned both for a missing key and for a null context.
     */
    private static String readString(String key, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            return prefs.getString(key, null);
        }

        return null;
    }

    private static void putBoolean(String key, boolean flag, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            prefs.edit().putBoolean(key, flag).apply();
        }
    }

    private static boolean readBoolean(String key, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            return prefs.getBoolean(key, false);
        }

        return false;
    }

    /**
     * A null context gives false regardless of defaultValue.
     */
    private static boolean readBooleanOrDefault(String key, boolean defaultValue, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            return prefs.getBoolean(key, defaultValue);
        }

        return false;
    }

    /**
     * The date is stored as milliseconds since the epoch in a long.
     */
    private static void putDate(String key, Date value, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (value != null) {
                prefs.edit().putLong(key, value.getTime()).apply();
            } else {
                prefs.edit().remove(key).apply();
            }
        }
    }

    /**
     * Only values above 0 become a Date. A missing key reads as 0 and gives null, and so would a
     * stored date at or before the epoch.
     */
    private static Date readDate(String key, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long value = prefs.getLong(key, 0);

            if (value > 0) {
                return new Date(value);
            }
        }

        return null;
    }

    /**
     * The exact value is written, including 0, which readLong cannot tell apart from a missing
     * key.
     */
    private static void putLong(String key, long value, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            prefs.edit().putLong(key, value).apply();
        }
    }

    private static long readLong(String key, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            return prefs.getLong(key, 0L);
        }

        return 0;
    }

    private static void putInt(String key, int value, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            prefs.edit().putInt(key, value).apply();
        }
    }

    private static int readInt(String key, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            return prefs.getInt(key, 0);
        }

        return 0;
    }

    private static void putFloat(String key, float value, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            prefs.edit().putFloat(key, value).apply();
        }
    }

    /**
     * A missing key reads as 0, which getSpeed turns into 1.
     */
    private static float readFloat(String key, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            return prefs.getFloat(key, 0);
        }

        return 0;
    }
}
