/*
 * Drives a once-per-second refresh of FitFragment's measurement views while its measureWork flag
 * is set. Each message with what 1 reads the latest heart rate from ECGFilter and runs it through
 * ECGUtils to get blood pressure, health, fatigue and load figures. It writes these to the
 * fragment's text views and posts the next message one second later. The cycle must be started by
 * sending message 1, and it ends when a message arrives while measureWork is false, since no
 * further message is then posted.
 */
package ru.lornelix.client.fit;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.view.profile.fit.FitFragment;

/**
 * UI сообщения
 */
public class UiHandler extends Handler {

    private final static String TAG = "TI24_HANDL_UI";

    private final FitFragment fitFragment;

    public UiHandler(FitFragment fitFragment) {
        // Binding to the main looper makes handleMessage run on the UI thread, where the
        // fragment's views can be updated.
        super(Looper.getMainLooper());
        this.fitFragment = fitFragment;
    }

    @Override
    public void handleMessage(Message message) {
        GlobalApplication.log(">> handleMessage measureWork: " + fitFragment.measureWork);
        if (message.what == 1 && fitFragment.measureWork) {
            int systolic = 0;
            int diastolic = 0;
            int pulse = ECGFilter.lastHeartRate;
            // Rates outside 40..280 bpm are shown as dashes and skip all calculations, which
            // leaves systolic and diastolic at 0 for the log line.
            if (pulse > 280 || pulse < 40) {
                fitFragment.pulseTv.setText("- -");
                fitFragment.pressureTv.setText("- -");
            } else {
                // The displayed pulse comes from the fragment's pulse field, while every
                // calculation below uses ECGFilter.lastHeartRate.
                fitFragment.pulseTv.setText(fitFragment.pulse + "");
                systolic = ECGUtils.computeSystolicPressure(pulse, fitFragment.calibrationHeart, fitFragment.calibrationParth1);
                diastolic = ECGUtils.computeDiastolicPressure(pulse, fitFragment.calibrationHeart, fitFragment.calibrationParth1);
                fitFragment.pressureTv.setText(systolic + " / " + diastolic);

                // Body values are fixed here. With 0 steps the step penalty is always at its
                // maximum of 10, so an 80 bpm reading shows health 78, fatigue 50 and load 55.
                int user_height_cm = 170;
                int user_weight_kg = 65;
                int step_count = 0;
                int heart_rate = pulse;
                int healthIndex = ECGUtils.computeHealthIndexWithSteps(user_height_cm, user_weight_kg, step_count, heart_rate);
                int fatigueIndex = ECGUtils.computeFatigueIndex(heart_rate);
                int physicalLoad = ECGUtils.computePhysicalLoad(user_height_cm, user_weight_kg, heart_rate);

                fitFragment.healthIndexTv.setText(healthIndex + "");
                fitFragment.fatigueTv.setText(fatigueIndex + "");
                fitFragment.physAndMentLoadTv.setText(physicalLoad + "");
            }
            // Re-posting happens inside the measureWork check, so clearing that flag stops the
            // loop after the current tick.
            sendEmptyMessageDelayed(1, 1_000);
            GlobalApplication.log(">> handleMessage pulse: " + pulse + "; pressure: " + systolic + " / " + diastolic);
        }
    }

}
