/*
 * Static accessors that keep app state in the one SharedPreferences instance from
 * GlobalApplication.getSharedPreferences. The state covers coordinates, an address, a recognition
 * number, the TI type, a confirmation flag, a push token, a start timestamp, the last order and a
 * set of completed order numbers. Typed getters and setters either wrap the generic save, remove
 * and get helpers at the bottom or call the editor directly. Every write ends in Editor.apply,
 * which updates the in-memory values at once and writes to disk in the background, so a read right
 * after a write already sees the new value. Each key must keep one value type, since
 * SharedPreferences throws ClassCastException when a key written as one type is read as another.
 */
package ru.lornelix.client.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.TiType;
import ru.lornelix.client.view.profile.ProfileFragment;

public class PrefsUtils {
    public static final String TAG                      = "TI24_PREFS_UTIL";

    /**
     * These strings are the stored preference names, so renaming one leaves values saved under the
     * old name unreachable.
     */
    public static final String KEY_ACTIVITY             = "activity";
    public static final String KEY_RECOGNITION_NUMBER   = "recognition_number";
    public static final String KEY_LATITUDE             = "latitude";
    public static final String KEY_LONGITUDE            = "longitude";
    public static final String KEY_ADDRESS              = "address";
    public static final String KEY_TI_TYPE              = "ti_type";
    public static final String KEY_CONFIRM_RECORD       = "confirm_record";
    public static final String KEY_FCM_TOKEN            = "fcm_token";
    /**
     * Holds epoch milliseconds that both getStartTIdate and isPermissibleDate read.
     */
    public static final String KEY_START_TI             = "start_ti_date";
    public static final String KEY_LAST_ORDER           = "last_order";
    public static final String KEY_COMPLETED_TASKS      = "completed_tasks";


    // Записать latitude
    public static void saveLatitude(double value) {
        // The value is stored as decimal text, so 55.75 becomes "55.75". getLatitude parses it
        // back with Double.parseDouble, and reads 0 while nothing is saved.
        save(KEY_LATITUDE, value + "");
    }

    // Считать latitude
    public static double getLatitude() {
        String value = getString(KEY_LATITUDE);
        return TextUtils.isEmpty(value) ? 0 : Double.parseDouble(value);
    }

    // Записать longitude
    public static void saveLongitude(double value) {
        // Stored as text like latitude, not as a number, so getLongitude has to parse it.
        save(KEY_LONGITUDE, value + "");
    }

    // Считать longitude
    public static double getLongitude() {
        // Works like getLatitude: a saved 0.0 and an unset key both read as 0, and non-numeric
        // text makes parseDouble throw NumberFormatException.
        String value = getString(KEY_LONGITUDE);
        return TextUtils.isEmpty(value) ? 0 : Double.parseDouble(value);
    }

    // Записать address
    public static void saveAddress(String value) {
        save(KEY_ADDRESS, value);
    }

    // Считать address
    public static String getAddress() {
        // Returns "" rather than null while no address is saved.
        return getString(KEY_ADDRESS);
    }

    // Записать recognitionNumber
    public static void saveRecognitionNumber(String value) {
        save(KEY_RECOGNITION_NUMBER, value);
    }

    // Считать recognitionNumber
    public static String getRecognitionNumber() {
        return getString(KEY_RECOGNITION_NUMBER);
    }

    // Записать TI Type
    public static void saveTiType(TiType tiType) {
        // Stores the constant's name so getTiType can rebuild it with valueOf; a null tiType
        // throws NullPointerException here.
        save(KEY_TI_TYPE, tiType.name());
    }

    // Считать TI Type
    public static TiType getTiType() {
        String tiType = getString(KEY_TI_TYPE);
        // null means nothing is stored; a stored name that matches no TiType constant makes
        // valueOf throw IllegalArgumentException.
        if (TextUtils.isEmpty(tiType)) return null;
        else return TiType.valueOf(tiType);
    }

    // Считать подтверждение записи
    public static boolean getConfirmRecord(int iteration) {
        // Reads false until saveConfirmRecord has stored a value under KEY_CONFIRM_RECORD.
        return GlobalApplication.getSharedPreferences().getBoolean(KEY_CONFIRM_RECORD, false);
    }

    // Записать подтверждение записи
    public static void saveConfirmRecord(int iteration, boolean value) {
        SharedPreferences.Editor editor = GlobalApplication.getSharedPreferences().edit();
        editor.putBoolean(KEY_CONFIRM_RECORD, value);
        editor.apply();
    }

    // Считать FCM token
    public static String getFcmToken() {
        // Returns "" while no token has been saved.
        return GlobalApplication.getSharedPreferences().getString(KEY_FCM_TOKEN, "");
    }

    // Записать FCM token
    public static void saveFcmToken(String fcmToken) {
        SharedPreferences.Editor editor = GlobalApplication.getSharedPreferences().edit();
        editor.putString(KEY_FCM_TOKEN, fcmToken);
        editor.apply();
    }

    // Считать запомненную дату
    public static Date getStartTIdate() {
        // 0 serves as the unset marker, so a saved timestamp of exactly 0 also reads as null.
        long lastTime = GlobalApplication.getSharedPreferences().getLong(KEY_START_TI, 0);
        if (lastTime == 0) return null;

        // The Calendar only turns the stored milliseconds into a Date; the instant is unchanged.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(lastTime);
        return c.getTime();
    }

    // Сохранить новую дату
    public static final void newStartTIdate(long lastTime) {
        // lastTime must be in epoch milliseconds, the same scale isPermissibleDate compares with
        // System.currentTimeMillis().
        SharedPreferences.Editor editor = GlobalApplication.getSharedPreferences().edit();
        editor.putLong(KEY_START_TI, lastTime);
        editor.apply();
    }

    // Считать последний order
    public static int getLastOrder() {
        // Defaults to 0 when unset, while the generic getInt defaults to -1.
        return GlobalApplication.getSharedPreferences().getInt(KEY_LAST_ORDER, 0);
    }
    // Записать последний order
    public static void updateLastOrder(int lastOrder) {
        SharedPreferences.Editor editor = GlobalApplication.getSharedPreferences().edit();
        editor.putInt(KEY_LAST_ORDER, lastOrder);
        editor.apply();
    }

    /**
     * True only while less than five minutes have passed since the stored start, and false when
     * none is stored. For a stored 1,000,000 ms the limit is 1,300,000 ms: a clock at 1,299,999
     * gives true and one at 1,300,000 gives false. A start time in the future also gives true.
     */
    public static boolean isPermissibleDate() {
        long lastTime = GlobalApplication.getSharedPreferences().getLong(KEY_START_TI, 0);
        if (lastTime == 0) return false;

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(lastTime);
        c.add(Calendar.MINUTE, 5);
        long afterFiveMinutes = c.getTimeInMillis();
        if (System.currentTimeMillis() < afterFiveMinutes)
            return true;
        else
            return false;
    }

    public static Set<Integer> getCompletedTask() {
        // An absent key yields the empty default set, so the result is an empty set, never null.
        Set<String> orders = GlobalApplication.getSharedPreferences().getStringSet(KEY_COMPLETED_TASKS, new HashSet<>());
        Set<Integer> resultSet = new HashSet<>();
        // saveOrder writes each entry as decimal text; an entry that isn't numeric would make
        // Integer.valueOf throw NumberFormatException.
        for (String order: orders)
            resultSet.add(Integer.valueOf(order));
        return resultSet;
    }

    public static void saveOrder(int order) {
        // Копия: набор из SharedPreferences нельзя изменять напрямую
        Set<String> orders = new HashSet<>(GlobalApplication.getSharedPreferences().getStringSet(KEY_COMPLETED_TASKS, new HashSet<>()));
        // The set drops duplicates, so saving the same order twice stores it once.
        orders.add(order + "");
        SharedPreferences.Editor editor = GlobalApplication.getSharedPreferences().edit();
        editor.putStringSet(KEY_COMPLETED_TASKS, orders);
        editor.apply();
    }

    public static void removeOrders() {
        // Drops the whole completed-task set; after that getCompletedTask returns an empty set.
        PrefsUtils.remove(KEY_COMPLETED_TASKS);
    }

    public static void updateActivityPrefs(String activityName) {
        SharedPreferences.Editor editor = GlobalApplication.getSharedPreferences().edit();
        editor.putString(KEY_ACTIVITY, activityName);
        editor.apply();
    }

    public static String getActivityPrefs() {
        return GlobalApplication.getSharedPreferences().getString(KEY_ACTIVITY, "");
    }

    public static void clearMainPrefs() {
        // Only the recognition number is cleared here; coordinates, address and the other keys
        // stay.
        PrefsUtils.remove(KEY_RECOGNITION_NUMBER);
    }

    public static void clearProfilePrefs() {
        // Removes six keys declared in ProfileFragment, each through its own remove call and
        // apply.
        PrefsUtils.remove(ProfileFragment.KEY_CAR);
        PrefsUtils.remove(ProfileFragment.KEY_CAR_FILE);
        PrefsUtils.remove(ProfileFragment.KEY_CAR_COMPANY);
        PrefsUtils.remove(ProfileFragment.KEY_CAR_MODEL);
        PrefsUtils.remove(ProfileFragment.KEY_CAR_NUMBER);
        PrefsUtils.remove(ProfileFragment.KEY_CAR_VIN);
    }


    /**
     * Generic setters that the typed setters above also use; each opens a fresh editor and applies
     * a single value.
     */
    public static void save(String field, String value) {
        SharedPreferences.Editor editor = GlobalApplication.getSharedPreferences().edit();
        editor.putString(field, value);
        editor.apply();
    }

    public static void save(String field, boolean value) {
        SharedPreferences.Editor editor = GlobalApplication.getSharedPreferences().edit();
        editor.putBoolean(field, value);
        editor.apply();
    }

    public static void save(String field, int value) {
        SharedPreferences.Editor editor = GlobalApplication.getSharedPreferences().edit();
        editor.putInt(field, value);
        editor.apply();
    }

    /**
     * Removing a key that is not present leaves the preferences unchanged.
     */
    public static void remove(String key) {
        SharedPreferences prefs = GlobalApplication.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * For an absent key these return false, 0 or "", except getInt, which returns -1, so there an
     * unset key differs from a stored 0.
     */
    public static boolean getBoolean(String field) {
        SharedPreferences prefs = GlobalApplication.getSharedPreferences();
        return prefs.getBoolean(field, false);
    }

    public static long getLong(String field) {
        SharedPreferences prefs = GlobalApplication.getSharedPreferences();
        return prefs.getLong(field, 0);
    }

    public static String getString(String field) {
        SharedPreferences prefs = GlobalApplication.getSharedPreferences();
        return prefs.getString(field, "");
    }

    public static int getInt(String field) {
        SharedPreferences prefs = GlobalApplication.getSharedPreferences();
        return prefs.getInt(field, -1);
    }
}
