package ru.lornelix.android.camera2.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Helpers that request camera and audio permissions and show dialogs when they are refused.
 */
public class PermissionUtils {

    private static final String[] VIDEO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    public static void checkCameraPermission(FragmentActivity activity) {
        // Each missing permission gets its own request, all with request code 1. So each result
        // carries exactly one grant entry.
        for (String permission : VIDEO_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission(activity, permission);
            }
        }
     }

    private static void requestCameraPermission(FragmentActivity activity, String permission) {
        // If the user has already refused once, the rationale dialog is shown instead of the
        // system prompt.
        if (activity.shouldShowRequestPermissionRationale(permission)) {
            new PermissionUtils.ConfirmationDialog().show(activity.getSupportFragmentManager(), "DIALOG");
        } else {
            activity.requestPermissions(new String[]{permission}, REQUEST_CAMERA_PERMISSION);
        }
    }

    public static boolean onRequestCameraPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults, FragmentActivity activity) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Only one grant entry is expected per request. Anything else, or a refusal, counts as
            // a failure.
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                PermissionUtils.ErrorDialog.newInstance("Требуются права доступа к камере!")
                        .show(activity.getSupportFragmentManager(), "DIALOG");
            }
            // True means the request code was ours, whatever the outcome, so the caller can stop
            // dispatching.
            return true;
        }
        return false;
    }

    public static class ConfirmationDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Shown from the activity's fragment manager, so the activity asks again or is finished.
            final Activity parent = requireActivity();
            return new android.app.AlertDialog.Builder(getActivity())
                    .setMessage("Требуются права доступа к камере!")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> parent.requestPermissions(
                            new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA_PERMISSION))
                    .setNegativeButton(android.R.string.cancel,
                            (dialog, which) -> {
                                // Cancelling the rationale closes the host activity.
                                parent.finish();
                            })
                    .create();
        }

    }

    public static class ErrorDialog extends DialogFragment {

        private static final String ARG_MESSAGE = "message";

        /**
         * The message travels in the arguments bundle, so it survives the fragment being
         * recreated.
         */
        public static PermissionUtils.ErrorDialog newInstance(String message) {
            PermissionUtils.ErrorDialog dialog = new PermissionUtils.ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            // Pressing OK always finishes the activity. The error is treated as fatal for the
            // screen.
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> activity.finish())
                    .create();
        }

    }

}
