/*
 * Shows the user's latest inspection result, fetched from the remote service. GetResultTask loads
 * it on every onResume, on a restart tap and on every local push broadcast. Each load first puts
 * the screen into a loading state through getFromServer, then fetches and stores the result in the
 * background. It finishes in onResult, or in onErrorResult when the fetch throws. Buttons stay
 * disabled from the start of a load until one of those two handlers runs.
 */
package ru.lornelix.client.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.lornelix.client.FireBaseMessagingService;
import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.R;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.remote.java.JavaRemoteService;
import ru.lornelix.client.storage.result.TiResult;
import ru.lornelix.client.storage.result.TiResultStorage;
import ru.lornelix.client.utils.PrefsUtils;
import ru.lornelix.client.utils.ViewUtils;
import ru.lornelix.client.view.profile.ProfileFragment;

public class ResultActivity extends AppCompatActivity {

  public static final String KEY_RESULT = "result";

  /**
   * True only while this screen is between onResume and onPause; it is static, so it is shared by
   * every instance of the screen.
   */
  public static final AtomicBoolean RUNNING = new AtomicBoolean(false);

  private static final String TAG = "TI24_ACT_RESULT";

  private LinearLayout progressLl;

  private ProgressBar progressPb;

  private TextView progressTv;

  private TextView statusTv;

  private TextView dateStartTv;

  private TextView dateEndLabelTv;

  private TextView dateEndTv;

  private TextView masterLabelTv;

  private TextView masterTv;

  private RecyclerView commentsRv;

  private CommentRecyclerAdapter commentRecyclerAdapter;

  private ConstraintLayout resultCl;

  private Button restartBtn;

  private Button closeBtn;

  private Button printBtn;

  /**
   * Registered in onCreate for FireBaseMessagingService.PUSH_IN_ACTION, so each push delivered
   * while the screen exists starts a fresh load.
   */
  private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      new GetResultTask(ResultActivity.this).execute();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Saves this screen's name; SplashActivity reads it back on the next launch and reopens
    // "ResultActivity" directly.
    PrefsUtils.updateActivityPrefs("ResultActivity");
    setContentView(R.layout.activity_result);

    dateStartTv = findViewById(R.id.dateStartTv);
    statusTv = findViewById(R.id.statusTv);
    dateEndLabelTv = findViewById(R.id.dateEndLabelTv);
    dateEndTv = findViewById(R.id.dateEndTv);
    progressTv = findViewById(R.id.progressTv);
    masterLabelTv = findViewById(R.id.masterLabelTv);
    masterTv = findViewById(R.id.line5Tv);
    progressPb = findViewById(R.id.progressPb);
    resultCl = findViewById(R.id.resultCl);
    progressLl = findViewById(R.id.progressLl);

    commentsRv = findViewById(R.id.commentsRv);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    commentsRv.setLayoutManager(layoutManager);
    commentRecyclerAdapter = new CommentRecyclerAdapter();
    commentsRv.setAdapter(commentRecyclerAdapter);

    restartBtn = findViewById(R.id.restartBtn);
    restartBtn.setOnClickListener(v -> {
      new GetResultTask(ResultActivity.this).execute();
    });

    closeBtn = findViewById(R.id.closeBtn);
    closeBtn.setOnClickListener(v -> ViewUtils.startClearScreen(this, MainActivity.class));

    printBtn = findViewById(R.id.printBtn);
    printBtn.setOnClickListener(v -> ViewUtils.startClearScreen(this, PrintActivity.class));

    LocalBroadcastManager.getInstance(this)
        .registerReceiver(updateReceiver, new IntentFilter(FireBaseMessagingService.PUSH_IN_ACTION));
  }

  @Override
  protected void onDestroy() {
    // A closed or recreated screen no longer reloads on a push.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A logged-out user is sent to MainActivity and no load starts; otherwise the screen reloads
    // on every return to the foreground.
    if (!UserSessionManager.getInstance().checkLogin()) {
      ViewUtils.startClearScreen(this, MainActivity.class);
    } else {
      ResultActivity.RUNNING.set(true);
      new GetResultTask(ResultActivity.this).execute();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    ResultActivity.RUNNING.set(false);
  }

  /**
   * Reached from GetResultTask.onCancelled after a failed fetch. Unlike onResult it also enables
   * print, and it leaves the progress panel visible with the error text instead of the result
   * layout.
   */
  private void onErrorResult() {
    restartBtn.setEnabled(true);
    closeBtn.setEnabled(true);
    printBtn.setEnabled(true);

    setVisibilityExtraData(View.GONE);

    progressPb.setVisibility(View.GONE);
    progressTv.setText("Ошибка подключения!");
  }

  /**
   * Picks one of three states. A null result means no inspection exists. A result with neither
   * result time nor master first name is still pending and shows only the start date. Anything
   * else shows the full verdict. For example, a null result time with a master first name set
   * takes the full branch with the end date hidden.
   */
  private void onResult(TiResult result) {
    Log.d(TAG, ">>> onResult: " + result);
    restartBtn.setEnabled(true);
    closeBtn.setEnabled(true);

    if (result == null) {
      setVisibilityExtraData(View.GONE);
      progressPb.setVisibility(View.GONE);
      progressTv.setText("У вас нет ни одного Тех. Осмотра");
    } else {
      // Both fields must be null for the pending state; either one being present is treated as a
      // finished inspection.
      if (result.getResultTime() == null && result.getMasterFirstName() == null) {
        setVisibilityExtraData(View.GONE);
        dateStartTv.setText(result.formatInspectionTime());
        statusTv.setText("Ожидает...");
        statusTv.setTextColor(Color.BLACK);

        progressLl.setVisibility(View.GONE);
        resultCl.setVisibility(View.VISIBLE);
      } else {
        // Extra data is shown first so that the end-date pair can then be hidden individually when
        // no result time exists.
        setVisibilityExtraData(View.VISIBLE);
        dateStartTv.setText(result.formatInspectionTime());
        if (result.getResultTime() != null) {
          dateEndTv.setText(result.formatResultTime());
          dateEndTv.setVisibility(View.VISIBLE);
          dateEndLabelTv.setVisibility(View.VISIBLE);
        } else {
          dateEndTv.setVisibility(View.GONE);
          dateEndLabelTv.setVisibility(View.GONE);
        }
        // Print is enabled only here; the null and pending states keep it disabled from
        // getFromServer.
        printBtn.setEnabled(true);
        statusTv.setText(result.isAllowed() ? "Допущен" : "Не допущен");
        statusTv.setTextColor(result.isAllowed() ? Color.GREEN : Color.RED);
        masterTv.setText(getMasterName(result));
        if (result.getComments() != null && !result.getComments().isEmpty()) {
          commentRecyclerAdapter.setCommentItems(result.getComments());
        } else {
          // An empty list is still set so that comments from an earlier load do not stay on
          // screen.
          commentRecyclerAdapter.setCommentItems(new ArrayList<>());
        }

        progressLl.setVisibility(View.GONE);
        resultCl.setVisibility(View.VISIBLE);
      }

    }
  }

  /**
   * Holds the activity only weakly so a running fetch does not keep a destroyed screen in memory.
   * onPreExecute and the result callbacks run on the main thread and doInBackground on a worker
   * thread.
   */
  private static class GetResultTask extends AsyncTask<Void, Void, TiResult> {
    private final WeakReference<ResultActivity> weakReference;
    private String mess;

    public GetResultTask(ResultActivity resultActivity) {
      weakReference = new WeakReference<>(resultActivity);
    }

    @Override
    protected void onPreExecute() {
      weakReference.get().getFromServer();
    }

    @Override
    protected TiResult doInBackground(Void... lon) {
      Log.d(TAG, "doInBackground");
      try {
        SharedPreferences sp = GlobalApplication.getSharedPreferences();
        TiResult result = JavaRemoteService.getInstance().getLastResult();
        // No inspection yet: onPostExecute shows the "none" state.
        if (result == null) return null;
        // A car number saved in preferences replaces the one from the server before the result is
        // stored and shown.
        if (sp.contains(ProfileFragment.KEY_CAR_NUMBER)) {
          result.setCarNumber(sp.getString(ProfileFragment.KEY_CAR_NUMBER, ""));
        }
        // Saving before returning means the stored copy always matches what the screen is about to
        // show.
        TiResultStorage.saveResult(result);
        return result;
      } catch (Exception e) {
        Log.e(TAG, "Exception ", e);
        this.mess = e.getMessage();
        // cancel makes AsyncTask call onCancelled instead of onPostExecute, which routes the
        // failure to onErrorResult; the null returned below is then not delivered.
        this.cancel(false);
      }
      return null;
    }

    @Override
    protected void onPostExecute(final TiResult result) {
      Log.d(TAG, "result " + result);
      weakReference.get().onResult(result);
    }

    @Override
    protected void onCancelled() {
      Log.i(TAG, "onCancelled ");
      super.onCancelled();
      weakReference.get().onErrorResult();
    }
  }


  /**
   * Only switches the UI into the loading state and sends no request; it is run from
   * GetResultTask.onPreExecute before the background fetch starts.
   */
  private void getFromServer() {
    restartBtn.setEnabled(false);
    closeBtn.setEnabled(false);
    printBtn.setEnabled(false);

    resultCl.setVisibility(View.GONE);
    // The comment list is hidden separately because it sits outside resultCl's toggle here;
    // setVisibilityExtraData shows it again in the full-result branch.
    commentsRv.setVisibility(View.GONE);
    progressLl.setVisibility(View.VISIBLE);

    progressPb.setVisibility(View.VISIBLE);
    progressTv.setText("Загружаем результат...");
  }

  /**
   * Joins last and first name with a space when both are present, for example "L" and "F" give "L
   * F". Otherwise it returns whichever one is non-empty, or a fixed no-name text.
   */
  private String getMasterName(TiResult result) {
    if (!TextUtils.isEmpty(result.getMasterLastName())
        && !TextUtils.isEmpty(result.getMasterFirstName())) {
      return result.getMasterLastName() + " " + result.getMasterFirstName();
    } else if (!TextUtils.isEmpty(result.getMasterLastName())) {
      return result.getMasterLastName();
    } else {
      if (!TextUtils.isEmpty(result.getMasterFirstName())) {
        return result.getMasterFirstName();
      }
    }
    return "Нет имени";
  }

  /**
   * Toggles the end-date pair, the master pair and the comment list together. Callers may override
   * the end-date pair afterwards.
   */
  private void setVisibilityExtraData(int visibility) {
    dateEndLabelTv.setVisibility(visibility);
    dateEndTv.setVisibility(visibility);
    masterTv.setVisibility(visibility);
    masterLabelTv.setVisibility(visibility);
    commentsRv.setVisibility(visibility);
  }

  @Override
  public void onBackPressed() {
    // Back closes this screen only, without routing to another one as the close button does.
    finish();
  }
}
