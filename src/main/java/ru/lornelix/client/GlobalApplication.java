/*
 * Sets up process-wide state when the application starts and exposes it through static getters. It
 * holds the context, resources, three private SharedPreferences files and a Russian locale. Any
 * getter returns null until onCreate has run. onCreate also creates the notification channel,
 * starts the upload service on that channel and registers a global upload observer.
 */
package ru.lornelix.client;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.observer.request.GlobalRequestObserver;

import ru.lornelix.client.log.LogService;
import ru.lornelix.client.upload.GlobalUploadObserver;

public class GlobalApplication extends Application {

    private static final String TAG = "TI24_APPLICATION";
    private static final String SHARED_PREFS = "shared_prefs";
    private static final String TI_PREFS = "ti_prefs";
    private static final String EXT_CAMERA_PREFS = "ext_camera_prefs";

    /**
     * The same id is used to create the channel and to initialize UploadServiceConfig, so the two
     * must stay equal.
     */
    public static String CHANNEL = "TI24channel";

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Shared formatter producing the day, abbreviated Russian month name, year and 24-hour time.
     */
    public static final SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm", new Locale("ru", "RU"));

    private static Context appContext;
    private static Resources resources;
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences tiPreferences;
    private static SharedPreferences extCameraPreferences;
    private static Locale locale;

    public static Context getAppContext() {
        return GlobalApplication.appContext;
    }

    public static Resources getAppResources() {
        return GlobalApplication.resources;
    }

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public static SharedPreferences getTiPreferences() {
        return tiPreferences;
    }

    public static SharedPreferences getExtCameraPreferences() {
        return extCameraPreferences;
    }

    public static Locale getLocale() {
        return locale;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalApplication.appContext = this;
        resources = getResources();
        sharedPreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        tiPreferences = getSharedPreferences(TI_PREFS, Context.MODE_PRIVATE);
        extCameraPreferences = getSharedPreferences(EXT_CAMERA_PREFS, Context.MODE_PRIVATE);

        // The channel is created before the upload service is initialized, which posts its
        // notifications to it.
        createNotificationChannel();

        UploadServiceConfig.initialize(this, CHANNEL, false);

        // No reference is kept: the observer is built with the application, so it covers uploads
        // for the life of the process.
        new GlobalRequestObserver(this, new GlobalUploadObserver());

        locale = new Locale("ru", "RU");

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Creating a channel whose id already exists does not change its importance, so repeated
     * starts are harmless.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel =
                new NotificationChannel(CHANNEL,
                        "TI24 Client service",
                        NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Returns the "TI24" folder under the app's external files directory, creating it and any
     * parent folders when it is absent.
     */
    public static File getExternalAppDirectory() {
        File folder = new File(GlobalApplication.getAppContext().getExternalFilesDir(null), "TI24");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Writes the message to logcat and also to LogService.
     */
    public static void log(String mess) {
        Log.d(TAG, "mess: " + mess);
        LogService.getInstance().log(mess);
    }
}
