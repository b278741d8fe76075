/*
 * Splash screen that refreshes the push token when Google Play services are available. On each
 * resume it waits three seconds off the main thread and then routes the user. Logged-out users go
 * to MainActivity. Logged-in users go to the screen whose name was last saved through
 * PrefsUtils.updateActivityPrefs, falling back to MainActivity. A saved PreviewActivity is
 * reopened only while PrefsUtils allows the date; otherwise all data is cleared and a timeout
 * dialog is shown.
 */
package ru.lornelix.client.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import ru.lornelix.client.FireBaseMessagingService;
import ru.lornelix.client.R;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.utils.Cleaner;
import ru.lornelix.client.utils.PrefsUtils;
import ru.lornelix.client.utils.ViewUtils;
import ru.lornelix.client.view.profile.ProfileActivity;
import ru.lornelix.client.view.ti.PreviewActivity;

public class SplashActivity extends AppCompatActivity {

  private static final String TAG = "TI24_SPLASH";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i(TAG, "onCreate");
    setContentView(R.layout.activity_splash);
    // Without Play services no token update is attempted; checkGoogleApi shows the error dialog
    // instead.
    if (checkGoogleApi()) {
      FireBaseMessagingService.updateToken();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A new task per resume means coming back to the splash routes the user again.
    new ChooserAsyncTask(this).execute();
  }

  private static class ChooserAsyncTask extends AsyncTask<Void, Void, String> {
    private final WeakReference<SplashActivity> wr;
    private final TimeOutDialog timeOutDialog;

    ChooserAsyncTask(SplashActivity activity) {
      wr = new WeakReference<>(activity);
      timeOutDialog = new TimeOutDialog();
    }

    @Override
    protected String doInBackground(Void... args) {
      try {
        // The fixed three-second delay keeps the splash visible; an interrupt is only logged and
        // routing continues.
        TimeUnit.SECONDS.sleep(3);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      return PrefsUtils.getActivityPrefs();
    }

    @Override
    protected void onPostExecute(String activityName) {
      Log.d(TAG, "activityName is " + activityName);
      // A splash that is gone or in the background routes nothing; onResume routes again on return.
      if (wr.get() == null || wr.get().getSupportFragmentManager().isStateSaved()) return;
      if (!UserSessionManager.getInstance().checkLogin()) {
        ViewUtils.startClearScreen(wr.get(), MainActivity.class);
      } else {
        Log.d(TAG, ">> after checkLogin");
        // Both an empty saved name and "MainActivity" lead to the main screen.
        if (TextUtils.isEmpty(activityName) || activityName.equals("MainActivity")) {
          Log.d(TAG, "activityName is empty");
          ViewUtils.startClearScreen(wr.get(), MainActivity.class);
        } else if (activityName.equals("ProfileActivity")) {
          Log.d(TAG, "start ProfileActivity");
          ViewUtils.startClearScreen(wr.get(), ProfileActivity.class);
        } else if (activityName.equals("FinalActivity")) {
          Log.d(TAG, "start FinalActivity");
          ViewUtils.startClearScreen(wr.get(), FinalActivity.class);
        } else if (activityName.equals("MileageActivity")) {
          Log.d(TAG, "start MileageActivity");
          ViewUtils.startClearScreen(wr.get(), MileageActivity.class);
        } else if (activityName.equals("WifiCameraSettingActivity")) {
          Log.d(TAG, "start WifiCameraSettingActivity");
          ViewUtils.startClearScreen(wr.get(), WifiCameraSettingActivity.class);
        } else if (activityName.equals("ResultActivity")) {
          Log.d(TAG, "start ResultActivity");
          ViewUtils.startClearScreen(wr.get(), ResultActivity.class);
        } else if (activityName.equals("PreviewActivity")) {
          // When the date check fails, Cleaner.clearAll runs before the dialog, and the user stays
          // on the splash instead of opening PreviewActivity.
          if (!PrefsUtils.isPermissibleDate()) {
            Log.d(TAG, "date not Permissible");
            Cleaner.clearAll();
            timeOutDialog.show(wr.get().getSupportFragmentManager(), "timeout_dialog");
          } else {
            Log.d(TAG, "start PreviewActivity");
            ViewUtils.startClearScreen(wr.get(), PreviewActivity.class);
          }
        } else {
          // Any name not listed above is logged and treated like an empty one.
          Log.w(TAG, "activity name is " + activityName + ". Can't find activity with such name!");
          ViewUtils.startClearScreen(wr.get(), MainActivity.class);
        }
      }
    }

    /**
     * Opens MainActivity with a shared-element animation that moves the splash logo view into
     * MainActivity.VIEW_NAME_IMAGE_LOGO.
     */
    private void startMainActivityTransition() {
      Intent intent = new Intent(wr.get(), MainActivity.class);
      ActivityOptionsCompat options =
          ActivityOptionsCompat.makeSceneTransitionAnimation(wr.get(),
              new Pair<View, String>(wr.get().findViewById(R.id.logoIv), MainActivity.VIEW_NAME_IMAGE_LOGO));
      ActivityCompat.startActivity(wr.get(), intent, options.toBundle());
    }
  }

  private boolean checkGoogleApi() {
    GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
    int code = gApi.isGooglePlayServicesAvailable(this);
    if (code == ConnectionResult.SUCCESS) {
      return true;
    } else {
      // Request code 1 is passed to the Play services error dialog; cancelling that dialog closes
      // the splash.
      Dialog dialog = gApi.getErrorDialog(this, code, 1);
      dialog.setOnCancelListener(dialog1 -> finish());
      dialog.show();
      return false;
    }
  }
}
