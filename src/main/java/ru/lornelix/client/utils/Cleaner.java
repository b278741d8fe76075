/*
 * Wipes the saved state of an inspection: preference keys plus photo files in the app's external
 * files directories. Each clear method handles one screen's data, and clearAll chains them.
 */
package ru.lornelix.client.utils;

import android.os.Environment;

import java.io.File;

import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.storage.StepScheme;
import ru.lornelix.client.storage.TiStorage;
import ru.lornelix.client.upload.LornelixUploadService;
import ru.lornelix.client.view.FinalActivity;
import ru.lornelix.client.view.PhotoRegistrationPlateActivity;
import ru.lornelix.client.view.profile.ProfileFragment;

public abstract class Cleaner {

    /**
     * Removes the start and activity keys itself, then clears main, profile, preview and final in
     * that order.
     */
    public static void clearAll() {
        PrefsUtils.remove(PrefsUtils.KEY_START_TI);
        PrefsUtils.remove(PrefsUtils.KEY_ACTIVITY);

        clearMain();
        clearProfile();
        clearPreview();
        clearFinal();
    }

    public static void clearMain() {
        MediaUtils.deleteFiles(GlobalApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                PhotoRegistrationPlateActivity.FILE_NAME);

        PrefsUtils.clearMainPrefs();
    }

    public static void clearProfile() {
        PrefsUtils.clearProfilePrefs();

        MediaUtils.deleteFiles(GlobalApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                ProfileFragment.FILE_CAR);
    }

    /**
     * Step file names come from TiStorage, not from preferences, so the steps must still be loaded
     * there when this runs or their photos stay on disk.
     */
    public static void clearPreview() {
        PrefsUtils.remove(PrefsUtils.KEY_LAST_ORDER);
        PrefsUtils.remove(PrefsUtils.KEY_CONFIRM_RECORD);

        // Per step, three names are deleted from the "steps" folder: the full file, the small file
        // and a copy named with a "compressed_" prefix.
        File stepDir = GlobalApplication.getAppContext().getExternalFilesDir("steps");
        // A null step list skips the file deletion, but the two preference keys above are already
        // removed.
        if (TiStorage.getSteps() != null) {
            for (StepScheme stepScheme : TiStorage.getSteps()) {
                MediaUtils.deleteFiles(stepDir,
                        stepScheme.getFileName(),
                        stepScheme.getSmallFileName(),
                        "compressed_" + stepScheme.getFileName()
                );
            }
        }
    }

    public static void clearFinal() {
        PrefsUtils.removeOrders();
        PrefsUtils.remove(FinalActivity.INTERNAL_FINAL_STAGE);
        PrefsUtils.remove("");
        PrefsUtils.remove(LornelixUploadService.KEY_CURR_STEP);
        PrefsUtils.remove(FinalActivity.KEY_UPLOADING);
    }
}
