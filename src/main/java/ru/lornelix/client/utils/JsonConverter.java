/*
 * Converts between the app's model objects and JSON text with org.json. The parsers for Car,
 * TiResult and Place copy only keys that are present and not JSON null. On bad input they log the
 * error, report it to Crashlytics and return what was filled so far, while the token parser throws
 * instead. The serializers build one flat JSONObject from getters and return its text.
 */
package ru.lornelix.client.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lornelix.client.Car;
import ru.lornelix.client.Comment;
import ru.lornelix.client.Place;
import ru.lornelix.client.remote.TokenRequest;
import ru.lornelix.client.remote.TokenResponse;
import ru.lornelix.client.storage.Scheme;
import ru.lornelix.client.storage.StepScheme;
import ru.lornelix.client.storage.result.TiResult;

public class JsonConverter {
    private static final String TAG = "TI24_JSON_CONVERT";
    private static final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy_hh-mm");

    /**
     * Accepts a wrapper whose "body" holds the payload or the payload itself:
     * {"body":{"file":"a.jpg"}} and {"file":"a.jpg"} both set file to a.jpg. Invalid text leaves
     * an empty Car, never null.
     */
    public static Car toCar(final String str) {
        Car car = new Car();

        try {
            JSONObject j = new JSONObject(str);
            JSONObject body = j;
            if (!j.isNull("body")) {
                body = j.getJSONObject("body");
            }

            if (!body.isNull("file")) {
                car.setFile(body.getString("file"));
            }

            if (!body.isNull("car")) {
                JSONObject carJson = body.getJSONObject("car");
                if (!carJson.isNull("company")) {
                    // Only the company's title is kept. A company without "title" throws, so
                    // model, vin and number are then skipped by the catch below.
                    car.setCompany(carJson.getJSONObject("company").getString("title"));
                }

                if (!carJson.isNull("model")) {
                    car.setModel(carJson.getString("model"));
                }

                if (!carJson.isNull("vin")) {
                    car.setVin(carJson.getString("vin"));
                }

                if (!carJson.isNull("number")) {
                    car.setNumber(carJson.getString("number"));
                }
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return car;
    }

    /**
     * Every field is required here: a missing body or key throws JSONException to the caller
     * instead of returning a partly filled response.
     */
    public static TokenResponse toTokenResponse(String json) throws JSONException {
        JSONObject j = new JSONObject(json);
        TokenResponse response = new TokenResponse();

        JSONObject body = j.getJSONObject("body");
        response.setAccessToken(body.getString("accessToken"));
        response.setRefreshToken(body.getString("refreshToken"));
        response.setExpiresIn(body.getLong("expiresIn"));
        response.setRefreshExpiresIn(body.getLong("refreshExpiresIn"));

        return response;
    }

    /**
     * JSONObject.put removes a key whose value is null, so a request carrying only a refresh token
     * serializes without password and username.
     */
    public static String fromTokenRequest(TokenRequest request) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("refreshToken", request.getRefreshToken());
        jsonObject.put("password", request.getPassword());
        jsonObject.put("username", request.getUsername());
        return jsonObject.toString();
    }

    /**
     * Returns null only when the response has no "body" or it is JSON null. Text that is not JSON
     * falls into the catch and yields an empty TiResult. A bad value later keeps the fields read
     * before it.
     */
    public static TiResult toResult(String json) {
        Log.d(TAG, ">>> toResult: " + json);
        TiResult result = new TiResult();

        try {
            JSONObject j = new JSONObject(json);
            if (j.isNull("body")) {
                return null;
            }

            JSONObject body = j.getJSONObject("body");
            Log.d(TAG, "toResult body: " + body);
            if (!body.isNull("inspectionTime")) {
                result.setInspectionTime(body.getLong("inspectionTime"));
            }

            if (!body.isNull("resultTime")) {
                result.setResultTime(body.getLong("resultTime"));
            }

            if (!body.isNull("timeZone")) {
                result.setTimeZone(body.getString("timeZone"));
            }

            if (!body.isNull("allowed")) {
                result.setAllowed(body.getBoolean("allowed"));
            }

            if (!body.isNull("masterFirstName")) {
                result.setMasterFirstName(body.getString("masterFirstName"));
            }

            if (!body.isNull("masterLastName")) {
                result.setMasterLastName(body.getString("masterLastName"));
            }

            if (!body.isNull("fingeprint")) {
                result.setFingerprint(body.getString("fingeprint"));
            }

            // A malformed comment element throws out of getComments, leaving comments unset while
            // the earlier fields stay filled.
            if (!body.isNull("comments")) {
                result.setComments(getComments(body.getJSONArray("comments")));
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.w(TAG, "JSONException:", e);
        }

        return result;
    }

    /**
     * Per step, writes only order, title, hint, stepType and time into the "stepSchemas" array.
     * File names and the current flag are written only by fromStep.
     */
    public static String fromScheme(Scheme scheme) throws JSONException {
        JSONObject schemeJson = new JSONObject();
        schemeJson.put("time", scheme.getTime());

        JSONArray stepsJArray = new JSONArray();
        for (StepScheme stepScheme : scheme.getStepSchemes()) {
            JSONObject stepJson = new JSONObject();
            stepJson.put("order", stepScheme.getOrder());
            stepJson.put("title", stepScheme.getTitle());
            stepJson.put("hint", stepScheme.getHint());
            stepJson.put("stepType", stepScheme.getStepType());
            stepJson.put("time", stepScheme.getTime());
            stepsJArray.put(stepJson);
        }
        schemeJson.put("stepSchemas", stepsJArray);

        return schemeJson.toString();
    }

    /**
     * Writes the same per-step fields as fromScheme, plus both file names and the current flag.
     */
    public static String fromStep(StepScheme stepScheme) throws JSONException {
        JSONObject stepJson = new JSONObject();
        stepJson.put("order", stepScheme.getOrder());
        stepJson.put("title", stepScheme.getTitle());
        stepJson.put("hint", stepScheme.getHint());
        stepJson.put("stepType", stepScheme.getStepType());
        stepJson.put("time", stepScheme.getTime());
        stepJson.put("fileName", stepScheme.getFileName());
        stepJson.put("smallFileName", stepScheme.getSmallFileName());
        stepJson.put("current", stepScheme.isCurrent());
        return stepJson.toString();
    }

    /**
     * Includes the Wi-Fi ssid and password; any string getter that returns null has its key
     * dropped by put.
     */
    public static String fromPlace(Place place) throws JSONException {
        JSONObject j = new JSONObject();

        j.put("id", place.getId());
        j.put("title", place.getTitle());
        j.put("address", place.getAddress());
        j.put("latitude", place.getLatitude());
        j.put("longitude", place.getLongitude());
        j.put("ssid", place.getSsid());
        j.put("password", place.getPassword());

        return j.toString();
    }

    /**
     * Unlike toCar, the payload must sit under "body". Without it the JSONException is caught and
     * an empty Place is returned.
     */
    public static Place toPlace(String str) {
        // The raw response holds the place's Wi-Fi password, so it is not logged
        Log.d(TAG, "toPlace");

        Place place = new Place();
        JSONObject j;
        try {
            j = new JSONObject(str);

            JSONObject body = j.getJSONObject("body");
            if (!body.isNull("id")) {
                place.setId(body.getLong("id"));
            }

            // Empty strings are skipped like nulls, so "" from the server never overwrites the
            // title; address, ssid and password follow the same rule.
            if (!body.isNull("title") && !TextUtils.isEmpty(body.getString("title"))) {
                place.setTitle(body.getString("title"));
            }

            if (!body.isNull("address") && !TextUtils.isEmpty(body.getString("address"))) {
                place.setAddress(body.getString("address"));
            }

            if (!body.isNull("latitude")) {
                place.setLatitude(body.getDouble("latitude"));
            }

            if (!body.isNull("longitude")) {
                place.setLongitude(body.getDouble("longitude"));
            }

            if (!body.isNull("ssid") && !TextUtils.isEmpty(body.getString("ssid"))) {
                place.setSsid(body.getString("ssid"));
            }

            if (!body.isNull("password") && !TextUtils.isEmpty(body.getString("password"))) {
                place.setPassword(body.getString("password"));
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.w(TAG, "JSONException:", e);
        }

        return place;
    }


    /**
     * Builds one Comment per element in array order, even when both fields are missing or empty.
     * For example, [{"text":""}] gives a list of one Comment with neither field set. An element
     * that is not an object throws to toResult.
     */
    private static List<Comment> getComments(JSONArray commentsJa) throws JSONException {
        Log.d(TAG, ">> getComments: " + commentsJa.toString());

        List<Comment> commentList = new ArrayList<>();

        for (int i = 0; i < commentsJa.length(); i++) {
            JSONObject j = commentsJa.getJSONObject(i);

            Comment comment = new Comment();

            if (!j.isNull("stepTitle") && !TextUtils.isEmpty(j.getString("stepTitle"))) {
                comment.setStepTitle(j.getString("stepTitle"));
            }

            if (!j.isNull("text") && !TextUtils.isEmpty(j.getString("text"))) {
                comment.setText(j.getString("text"));
            }

            commentList.add(comment);
        }

        Log.d(TAG, "<< getComments: " + commentList);

        return commentList;
    }
}
