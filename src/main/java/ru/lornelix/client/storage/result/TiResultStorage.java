/*
 * Keeps a single TiResult in a static cache backed by the application's shared preferences.
 * getResult loads it from preferences on the first call. saveResult replaces the cached instance
 * and writes its fields. Only the car number, result time, both master names and the fingerprint
 * are persisted, so a reloaded result has no inspection time, zone, comments or allowed flag.
 */
package ru.lornelix.client.storage.result;

import android.content.SharedPreferences;
import android.util.Log;

import java.text.ParseException;

import ru.lornelix.client.GlobalApplication;

public class TiResultStorage {
    private static final String KEY_CAR_LP = "result_lp";
    private static final String KEY_RESULT_DATE = "result_date";
    private static final String KEY_MASTER_FIRST_NAME = "result_master_first_name";
    private static final String KEY_MASTER_SECOND_NAME = "result_master_second_name";
    private static final String KEY_FINGERPRINT = "fingerprint";

    /**
     * Shared by all callers; it stays null until the first successful getResult or saveResult.
     */
    private static TiResult result;

    public static TiResult getResult(){
        if(result == null) {
            try {
                result = load();
            } catch (ParseException e) {
                Log.w("TI24_STORAGE_RESULT", "error: ", e);
            }
        }
        return result;
    }

    /**
     * The result must be non-null. The cache is set before writing, so a later getResult returns
     * this very instance and does not reload it.
     */
    public static void saveResult(TiResult result){
        TiResultStorage.result = result;
        SharedPreferences sharedPreferences = GlobalApplication.getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_CAR_LP, result.getCarNumber());
        // A null result time removes any previously stored date.
        if(result.getResultTime() != null){
            editor.putLong(KEY_RESULT_DATE, result.getResultTime());
        } else {
            editor.remove(KEY_RESULT_DATE);
        }
        editor.putString(KEY_MASTER_FIRST_NAME, result.getMasterFirstName());
        editor.putString(KEY_MASTER_SECOND_NAME, result.getMasterLastName());
        editor.putString(KEY_FINGERPRINT, result.getFingerprint());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private static TiResult load() throws ParseException {
        TiResult result = new TiResult();
        SharedPreferences sharedPreferences = GlobalApplication.getSharedPreferences();
        // Keys that are absent read as empty strings, not null.
        result.setCarNumber(sharedPreferences.getString(KEY_CAR_LP, ""));
        // Checking contains first leaves resultTime null when no date was saved, so the
        // current-time default passed to getLong is never actually used.
        if(sharedPreferences.contains(KEY_RESULT_DATE)){
            result.setResultTime(sharedPreferences.getLong(KEY_RESULT_DATE, System.currentTimeMillis()));
        }
        result.setMasterFirstName(sharedPreferences.getString(KEY_MASTER_FIRST_NAME, ""));
        result.setMasterLastName(sharedPreferences.getString(KEY_MASTER_SECOND_NAME, ""));
        result.setFingerprint(sharedPreferences.getString(KEY_FINGERPRINT, ""));

        return result;
    }
}
