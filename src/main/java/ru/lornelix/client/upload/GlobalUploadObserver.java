/*
 * Reports each upload's progress, success and failure to the rest of the app as local broadcasts
 * inside the process. onProgress formats a line with the current rate and percent, and sends it
 * with the percent as an extra. onSuccess and onError send a fixed description with STATUS_SUCCESS
 * or STATUS_ERROR. The two completion callbacks send nothing, so STATUS_COMPLETE never comes from
 * this class. The status codes also serve as Handler message codes in LornelixUploadService.
 */
package ru.lornelix.client.upload;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.gotev.uploadservice.data.UploadFile;
import net.gotev.uploadservice.data.UploadRate;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

/**
 * Turns upload library callbacks into local broadcasts on BROADCAST_ACTION. PARAM_TITLE carries
 * the absolute path of the upload's first file, which LornelixUploadService matches against its
 * steps. Only the first file of each upload is ever reported.
 */
public class GlobalUploadObserver implements RequestObserverDelegate {

    private static final String TAG = "TI24_UPL_OBSERVER";

    /**
     * Receivers filter on this action, and LocalBroadcastManager delivers it only within this
     * process.
     */
    public static final String BROADCAST_ACTION = "com.jdvpro.uploadService.upload";

    public static final String PARAM_STATUS = "com.jdvpro.uploadService.status";
    public static final String PARAM_TITLE = "com.jdvpro.uploadService.title";
    public static final String PARAM_DESCRIPTION = "com.jdvpro.uploadService.description";
    public static final String PARAM_PROGRESS = "com.jdvpro.uploadService.progress";

    /**
     * These are the values of PARAM_STATUS, all distinct, so a receiver can branch on them.
     */
    public static final int STATUS_PROGRESS = 100;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_ERROR = 300;
    public static final int STATUS_COMPLETE = 400;

    @Override
    public void onCompletedWhileNotObserving() {
    }

    @Override
    public void onError(Context context, net.gotev.uploadservice.data.UploadInfo uploadInfo, Throwable exception) {
        Log.w(TAG, "uploadInfo: " + uploadInfo);
        Log.w(TAG, "error", exception);
        // AndroidUploadService.upload adds one file per request, so the first file identifies the
        // step.
        String fileName = uploadInfo.getFiles().get(0).getPath();
        // An error is reported as an error even when every byte was sent: the server may have
        // refused the file, so the step stays to be sent again.
        sendBroadcast(STATUS_ERROR, fileName,"Ошибка", context);
    }

    @Override
    public void onSuccess(Context context, net.gotev.uploadservice.data.UploadInfo uploadInfo, ServerResponse serverResponse) {
        String fileName = uploadInfo.getFiles().get(0).getPath();
        sendBroadcast(STATUS_SUCCESS, fileName,"Загружено", context);
    }

    @Override
    public void onProgress(Context context, net.gotev.uploadservice.data.UploadInfo uploadInfo) {
        UploadRate rate = uploadInfo.getUploadRate();
        String rateUnit = "Мбит/c";
        String fileName = uploadInfo.getFiles().get(0).getPath();
        // The unit starts as megabits and changes only for bit or kilobit rates. A rate of 512 in
        // kilobits at 40 percent gives "Загрузка  •  512 Кбит/c (40 %)".
        if(rate.getUnit() == UploadRate.UploadRateUnit.BitPerSecond)
            rateUnit = "Бит/c";
        else if(rate.getUnit() == UploadRate.UploadRateUnit.KilobitPerSecond)
            rateUnit = "Кбит/c";
        String desc = "Загрузка  •  " + rate.getValue() + " " + rateUnit + " (" + uploadInfo.getProgressPercent() + " %)";
        // The same percent goes into the text and is also sent as PARAM_PROGRESS.
        sendBroadcast(fileName, desc, uploadInfo.getProgressPercent(), context);
    }

    @Override
    public void onCompleted(Context context, net.gotev.uploadservice.data.UploadInfo uploadInfo) {
    }

    /**
     * This variant is used for success and error. It leaves out PARAM_PROGRESS, so a receiver
     * reading that extra gets its own default.
     */
    private void sendBroadcast(int status, String title, String description, Context context) {
        Intent localIntent = new Intent(BROADCAST_ACTION);
        localIntent.putExtra(PARAM_STATUS, status);
        localIntent.putExtra(PARAM_TITLE, title);
        localIntent.putExtra(PARAM_DESCRIPTION, description);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    /**
     * This is the progress variant: the status is fixed to STATUS_PROGRESS and the percent is
     * added as an extra.
     */
    private void sendBroadcast(String title, String description, int progress, Context context) {
        Intent localIntent = new Intent(BROADCAST_ACTION);
        localIntent.putExtra(PARAM_STATUS, STATUS_PROGRESS);
        localIntent.putExtra(PARAM_TITLE, title);
        localIntent.putExtra(PARAM_DESCRIPTION, description);
        localIntent.putExtra(PARAM_PROGRESS, progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }


}
