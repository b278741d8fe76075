/*
 * Collects the mileage and sends it to the remote service before the final screen. MileageWatcher
 * enables the next button only for non-empty, digit-only text; a tap runs NextTask, an AsyncTask
 * that shows a progress dialog, calls updateMileage, then opens FinalActivity in a cleared task
 * or, on failure, cancels itself and toasts the message. The task is retained across a rotation
 * and pointed at the new activity and its restored dialog, and the typed value is kept in the
 * saved instance state.
 */
package ru.lornelix.client.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.lang.ref.WeakReference;

import ru.lornelix.client.R;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.remote.java.JavaRemoteService;
import ru.lornelix.client.utils.PrefsUtils;
import ru.lornelix.client.utils.ViewUtils;

public class MileageActivity extends AppCompatActivity {
    private final static String TAG = "TI24_ACT_MILEAGE";
    /**
     * Bundle key for the typed mileage across recreation.
     */
    public static final String MILEAGE = "mileage";

    private TextInputEditText mileageTi; // Для проверки введенных данных
    private Button nextBtn;
    private NextTask nextTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsUtils.updateActivityPrefs("MileageActivity");
        setContentView(R.layout.activity_mileage);

        // Валидация вводимого текста
        mileageTi = findViewById(R.id.mileageTi);
        mileageTi.addTextChangedListener(new MileageWatcher());

        nextBtn = findViewById(R.id.nextBtn);
        // Disabled until MileageWatcher sees valid text; the saved text set below goes through the
        // watcher, as it is attached first, so it enables the button again.
        nextBtn.setEnabled(false);

        // execute returns the task itself, hence the cast; each tap starts a new task and the
        // latest one is retained.
        nextBtn.setOnClickListener((view) -> nextTask = (NextTask) new NextTask(this).execute(mileageTi.getText().toString()));

        // A task sent before a rotation goes on for this screen and closes the spinner restored
        // here.
        nextTask = (NextTask) getLastCustomNonConfigurationInstance();
        if (nextTask != null) {
            // The old activity is gone after a rotation, so the weak reference is pointed at this
            // one.
            nextTask.weakReference = new WeakReference<>(this);
            nextTask.progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag("progressDialog");
        }

        if (savedInstanceState != null) {
            // Восстановим значение mileageTi
            if (savedInstanceState.containsKey(MILEAGE)) {
                mileageTi.setText(savedInstanceState.getString(MILEAGE));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Без активной сессии возвращаемся на главный экран
        if (!UserSessionManager.getInstance().checkLogin())
            ViewUtils.startClearScreen(this, MainActivity.class);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return nextTask;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Empty text is not saved, so an absent key means nothing to restore.
        if (!TextUtils.isEmpty(mileageTi.getText())) {
            outState.putString(MILEAGE, mileageTi.getText().toString());
        }
    }

    /**
     * Класс для отслеживания изменений состояния поля ввода пробега.
     * <p>
     * В результате обеспечивает включение и выключение кнопки при валидации данных.
     */
    private class MileageWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // mileageTi и nextBtn уже инициализированы в onCreate
            nextBtn.setEnabled(!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s));
        }
    }

    /**
     * Канал передачи данных о пробеге.
     * <p>
     * Пока только всплывающие сообщения о результате.
     */
    private static class NextTask extends AsyncTask<String, Void, Void> {
        /**
         * Weak so the task keeps no strong reference to a screen; onPostExecute and onCancelled
         * act only when it still resolves.
         */
        private WeakReference<MileageActivity> weakReference;
        private ProgressDialog progressDialog;

        /**
         * Message of the exception caught in doInBackground, shown by onCancelled.
         */
        private String mess;

        public NextTask(MileageActivity activity) {
            weakReference = new WeakReference<>(activity);
            progressDialog = new ProgressDialog();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show(weakReference.get().getSupportFragmentManager(), "progressDialog");
        }

        @Override
        protected Void doInBackground(String... strings) {
            Log.d(TAG, "doInBackground");

            try {
                if (!TextUtils.isDigitsOnly(strings[0])) {
                    Toast.makeText(weakReference.get(), "Ошибка : Некорректное значение " + strings[0], Toast.LENGTH_LONG).show();
                    return null;
                }
                // Integer.parseInt throws for digit strings beyond int range, such as
                // "3000000000"; that lands in the catch below.
                JavaRemoteService.getInstance().updateMileage(Integer.parseInt(strings[0]));
            } catch (Exception e) {
                Log.e(TAG, "Exception ", e);
                mess = e.getMessage();
                // cancel(false) makes AsyncTask call onCancelled instead of onPostExecute once
                // this method returns.
                this.cancel(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            Log.d(TAG, "result ");

            // After the state was saved only a dismiss that allows state loss goes through.
            if (progressDialog.isAdded()) progressDialog.dismissAllowingStateLoss();

            // Reached only when the task was not cancelled; a collected screen has nothing to
            // start from.
            if (weakReference.get() != null) ViewUtils.startClearScreen(weakReference.get(), FinalActivity.class);
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "onCancelled ");
            super.onCancelled();
            if (progressDialog.isAdded()) progressDialog.dismissAllowingStateLoss();
            // The error is toasted only while the screen still exists; otherwise it stays in the
            // log alone.
            if (weakReference.get() != null) Toast.makeText(weakReference.get(), "Ошибка : " + mess, Toast.LENGTH_LONG).show();
        }
    }
}
