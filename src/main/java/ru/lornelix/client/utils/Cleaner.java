package ru.lornelix.client.utils;

import android.os.Environment;

import java.io.File;

import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.storage.StepScheme;
import ru.lornelix.client.storage.TiStorage;

/**
 * Holds only static helpers that remove stored preferences and files for the current inspection.
 * Being abstract, it cannot be instantiated directly.
 */
public abstract class Cleaner {

    /**
     * Clears the shared start keys, then the data of each stage in turn.
     */
    public static void clearAll() {
        PrefsUtils.remove("start_ti_date");
        PrefsUtils.remove("activity");

        clearMain();
        clearProfile();
        clearPreview();
        clearFinal();
    }

    public static void clearMain() {
        MediaUtils.deleteFiles(GlobalApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "registration_plate.jpg");

        PrefsUtils.clearMainPrefs();
    }

    public static void clearProfile() {
        PrefsUtils.clearProfilePrefs();

        MediaUtils.deleteFiles(GlobalApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "car.jpg");
    }

    /**
     * Step file names come from TiStorage.getSteps(), so this must run while the step list is
     * still loaded. When it is null, no step files are deleted.
     */
    public static void clearPreview() {
        PrefsUtils.remove("last_order");
        PrefsUtils.remove("confirm_record");

        File stepDir = GlobalApplication.getAppContext().getExternalFilesDir("steps");
        if (TiStorage.getSteps() != null) {
            for (StepScheme stepScheme : TiStorage.getSteps()) {
                // Each step leaves up to three files in the "steps" directory: the full image, the
                // small image and a "compressed_"-prefixed copy of the full image.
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
        PrefsUtils.remove("final_stage");
        PrefsUtils.remove("");
        PrefsUtils.remove("current_step");
        PrefsUtils.remove("final_uploading");
    }
}
