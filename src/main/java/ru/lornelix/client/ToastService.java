/*
 * Started service that repeats a toast with the given text every two seconds on a single worker
 * thread. The loop only ends when the thread is interrupted, which happens when the service is
 * destroyed.
 */
package ru.lornelix.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.lornelix.client.utils.ViewUtils;

public class ToastService extends Service {

    final String LOG_TAG = "TI24_TOAST_SERVICE";
    /**
     * One thread only, so a second start waits behind the first endless loop and its text is not
     * shown while that loop runs.
     */
    ExecutorService executor;

    public ToastService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newFixedThreadPool(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // shutdownNow interrupts the sleeping loop so it exits, and drops any queued runs.
        executor.shutdownNow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "ToastService onStartCommand");

        // The default return value is START_STICKY, so after a restart by the system the intent
        // can be null.
        if (intent != null) {
            final String text = intent.getStringExtra("text");

            TimerRun run = new TimerRun(text);
            this.executor.execute(run);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    class TimerRun implements Runnable {
        String text;

        public TimerRun(String text) {
            this.text = text;
        }

        /**
         * Seconds between toasts; the first toast appears only after the first pause.
         */
        int time = 2;

        @Override
        public void run() {
            while (true) {
                try {

                    // ожидаем 2 секунды
                    TimeUnit.SECONDS.sleep(time);

                    ViewUtils.toast(getApplication(), text);
                }
                catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
