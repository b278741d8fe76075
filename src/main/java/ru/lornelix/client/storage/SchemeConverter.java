/*
 * Builds Scheme and StepScheme objects from JSON text. toScheme expects the scheme inside a "body"
 * object and hands its step array to getSteps. toStep parses one step given as its own JSON text.
 * A missing or null key is skipped and leaves the field's default, and an empty string for a text
 * field is skipped the same way.
 */
package ru.lornelix.client.storage;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lornelix.client.StepType;

public class SchemeConverter {
    private static final String TAG = "TI24_SCHEME_JSON";

    /**
     * Returns null only when "body" is absent or null. A JSONException is logged and reported, and
     * the scheme filled so far is returned. For example, text that is not JSON yields a Scheme
     * with time 0 and a null step list.
     */
    public static Scheme toScheme(String json) {
        Log.d(TAG, ">>> toScheme: " + json);
        Scheme scheme = new Scheme();
        try {
            JSONObject rootJson = new JSONObject(json);
            if (!rootJson.isNull("body")) {
                JSONObject schemeJson = rootJson.getJSONObject("body");
                Log.d(TAG, "toScheme body: " + schemeJson);
                if (!schemeJson.isNull(Scheme.TIME)) {
                    scheme.setTime(schemeJson.getInt(Scheme.TIME));
                }
                if (!schemeJson.isNull(Scheme.STEP_SCHEMES)) {
                    JSONArray stepsJson = schemeJson.getJSONArray(Scheme.STEP_SCHEMES);
                    scheme.setStepSchemes(getSteps(stepsJson));
                }
            } else {
                return null;
            }

        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.w(TAG, "JSONException:", e);
        }
        return scheme;
    }

    /**
     * Also reads fileName, smallFileName and current, which getSteps does not. A JSONException or
     * an unknown step type returns the step filled up to that point.
     */
    public static StepScheme toStep(String str) {
        Log.d(TAG, "toStep str: " + str);
        StepScheme step = new StepScheme();
        try {
            JSONObject json = new JSONObject(str);
            if (!json.isNull(StepScheme.ORDER)) {
                step.setOrder(json.getInt(StepScheme.ORDER));
            }
            if (!json.isNull(StepScheme.TITLE) && !TextUtils.isEmpty(json.getString(StepScheme.TITLE))) {
                step.setTitle(json.getString(StepScheme.TITLE));
            }
            if (!json.isNull(StepScheme.HINT) && !TextUtils.isEmpty(json.getString(StepScheme.HINT))) {
                step.setHint(json.getString(StepScheme.HINT));
            }
            if (!json.isNull(StepScheme.TIME)) {
                step.setTime(json.getInt(StepScheme.TIME));
            }
            if (!json.isNull(StepScheme.FILE_NAME) && !TextUtils.isEmpty(json.getString(StepScheme.FILE_NAME))) {
                step.setFileName(json.getString(StepScheme.FILE_NAME));
            }
            if (!json.isNull(StepScheme.SMALL_FILE_NAME) && !TextUtils.isEmpty(json.getString(StepScheme.SMALL_FILE_NAME))) {
                step.setSmallFileName(json.getString(StepScheme.SMALL_FILE_NAME));
            }
            if (!json.isNull(StepScheme.CURRENT)) {
                step.setCurrent(json.getBoolean(StepScheme.CURRENT));
            }
            // setStepType rebuilds fileName and smallFileName from order and type. When a type is
            // present, the names read just above are therefore replaced. Order is already set by
            // this point, so the rebuilt names use it.
            if (!json.isNull(StepScheme.STEP_TYPE) && !TextUtils.isEmpty(json.getString(StepScheme.STEP_TYPE))) {
                // An unknown name makes valueOf throw IllegalArgumentException, caught below.
                StepType stepType = StepType.valueOf(json.getString(StepScheme.STEP_TYPE));
                step.setStepType(stepType);
            }

        } catch (JSONException | IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.w(TAG, "JSONException:", e);
        }
        return step;
    }

    /**
     * Reads each element as toStep does, but without file names or the current flag; a step type
     * still makes setStepType derive the names. A JSONException on any element ends the whole call
     * and reaches toScheme, which then leaves the scheme's step list unset.
     */
    private static List<StepScheme> getSteps(JSONArray stepsJson) throws JSONException {
        Log.d(TAG, ">> getSteps: " + stepsJson.toString());
        List<StepScheme> steps = new ArrayList<>();
        for (int i = 0; i < stepsJson.length(); i++) {
            JSONObject stepJson = stepsJson.getJSONObject(i);
            StepScheme step = new StepScheme();
            if (!stepJson.isNull(StepScheme.ORDER)) {
                step.setOrder(stepJson.getInt(StepScheme.ORDER));
            }
            if (!stepJson.isNull(StepScheme.TITLE) && !TextUtils.isEmpty(stepJson.getString(StepScheme.TITLE))) {
                step.setTitle(stepJson.getString(StepScheme.TITLE));
            }
            if (!stepJson.isNull(StepScheme.HINT) && !TextUtils.isEmpty(stepJson.getString(StepScheme.HINT))) {
                step.setHint(stepJson.getString(StepScheme.HINT));
            }
            if (!stepJson.isNull(StepScheme.TIME)) {
                step.setTime(stepJson.getInt(StepScheme.TIME));
            }
            if (!stepJson.isNull(StepScheme.STEP_TYPE) && !TextUtils.isEmpty(stepJson.getString(StepScheme.STEP_TYPE))) {
                StepType stepType = StepType.valueOf(stepJson.getString(StepScheme.STEP_TYPE));
                step.setStepType(stepType);
            }
            // Steps keep the array's order here; TiStorage.getSteps sorts them by order.
            steps.add(step);
        }
        return steps;
    }

}
