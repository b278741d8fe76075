/*
 * Caches the current place, scheme and step list in static fields and persists them in the Ti
 * preferences. The scheme is stored as its time, a step count and one JSON string per step under
 * "step" plus the step's order. loadScheme rebuilds the scheme by reading those step keys in turn.
 * getSteps and getScheme fall back to this reload when their cache is empty, and saveScheme writes
 * whichever scheme was cached last.
 */
package ru.lornelix.client.storage;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.Place;
import ru.lornelix.client.utils.JsonConverter;

public class TiStorage {
    private static final String TAG = "TI24_DATA_INIT";

    public static final String KEY_PLACE = "place";

    public static final String KEY_SCHEME_TIME = "scheme_time";
    public static final String KEY_SCHEME_STEPS = "scheme_steps";
    public static final String KEY_STEP = "step";

    /**
     * Shared by all callers. After each assignment, steps is the scheme's own list object rather
     * than a copy.
     */
    private static Place place;
    private static Scheme scheme;
    private static List<StepScheme> steps;

    /**
     * Replaces the cache with sc but saves nothing; persisting needs a separate saveScheme call.
     */
    public static List<StepScheme> init(Scheme sc) {
        scheme = sc;
        steps = scheme.getStepSchemes();
        Log.d(TAG, "steps: " + steps);
        FirebaseCrashlytics.getInstance().log(">> init steps: " + steps);
        return steps;
    }

    /**
     * Reloads from preferences when the cache is null or empty, then sorts in place by order on
     * every call. Because steps is the scheme's own list, this sort also reorders
     * scheme.getStepSchemes().
     */
    public static List<StepScheme> getSteps() {
        if (steps == null || steps.isEmpty()) {
            scheme = loadScheme();
            FirebaseCrashlytics.getInstance().log(">> getSteps scheme: " + scheme);
            steps = scheme.getStepSchemes();
        }
        Collections.sort(steps);
        Log.d(TAG, "steps: " + steps);
        FirebaseCrashlytics.getInstance().log(">> getSteps steps: " + steps);
        return steps;
    }

    public static Scheme getScheme() {
        if (scheme == null) {
            scheme = loadScheme();
            steps = scheme.getStepSchemes();
        }
        return scheme;
    }

    public static Place getPlace() {
        if (place == null) {
            place = loadPlace();
        }
        return place;
    }

    public static void savePlace(Place place) {
        String str = null;
        try {
            str = JsonConverter.fromPlace(place);
        } catch (JSONException e) {
            Log.e(TAG, "error ", e);
        }
        save(KEY_PLACE, str);
    }

    /**
     * Needs a scheme already cached by init, getScheme or getSteps. The step count written here is
     * not read back by loadScheme, which stops at the first missing step instead.
     */
    public static void saveScheme() {
        SharedPreferences preferences = GlobalApplication.getTiPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(KEY_SCHEME_TIME, scheme.getTime());
        editor.putInt(KEY_SCHEME_STEPS, scheme.getStepSchemes().size());
        editor.apply();

        for (StepScheme step : scheme.getStepSchemes()) {
            saveStep(step);
        }
    }

    /**
     * Removes every stored key but leaves the cached place, scheme and steps in memory, so the
     * getters keep returning those.
     */
    public static void clear() {
        SharedPreferences preferences = GlobalApplication.getTiPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    private static void saveStep(StepScheme step) {
        String stepStr = null;
        try {
            stepStr = JsonConverter.fromStep(step);
        } catch (JSONException e) {
            Log.e(TAG, "error ", e);
        }
        // The key is "step" plus the order; for example, order 3 is stored under "step3".
        save(KEY_STEP + step.getOrder(), stepStr);
    }

    private static Place loadPlace() {
        String placeStr = GlobalApplication.getTiPreferences().getString(KEY_PLACE, "");
        return TextUtils.isEmpty(placeStr) ? null : JsonConverter.toPlace(placeStr);
    }

    private static StepScheme loadStep(int order) {
        String stepStr = GlobalApplication.getTiPreferences().getString(KEY_STEP + order, "");
        return TextUtils.isEmpty(stepStr) ? null : SchemeConverter.toStep(stepStr);
    }

    private static Scheme loadScheme() {
        // 300 is used when no time has been saved.
        int time = GlobalApplication.getTiPreferences().getInt(KEY_SCHEME_TIME, 300);

        Scheme scheme = new Scheme();
        scheme.setTime(time);

        List<StepScheme> steps = new ArrayList<>();

        // Reads step1, step2 and so on, and stops at the first key that is missing or empty. For
        // example, if step1, step2 and step4 are stored, only two steps load. Orders outside 1 to
        // 99 are never read back.
        for (int i = 1; i < 100; i++) {
            StepScheme step = loadStep(i);
            if (step != null) {
                steps.add(step);
            } else {
                break;
            }
        }
        scheme.setStepSchemes(steps);
        return scheme;
    }

    private static void save(String key, String val) {
        SharedPreferences preferences = GlobalApplication.getTiPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, val);
        editor.apply();
    }

}
