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

import java.util.ArrayList;
import java.util.List;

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
        // All missing permissions go in one request with request code 1, since a second request
        // made while one is pending is refused with empty results.
        List<String> missing = new ArrayList<>();
        for (String permission : VIDEO_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            requestCameraPermission(activity, missing.toArray(new String[0]));
        }
     }

    private static void requestCameraPermission(FragmentActivity activity, String[] permissions) {
        // If the user has already refused one of them, the rationale dialog is shown instead of
        // the system prompt, and its OK asks for these same permissions.
        boolean rationale = false;
        for (String permission : permissions) {
            rationale |= activity.shouldShowRequestPermissionRationale(permission);
        }
        if (rationale) {
            PermissionUtils.ConfirmationDialog.newInstance(permissions).show(activity.getSupportFragmentManager(), "DIALOG");
        } else {
            activity.requestPermissions(permissions, REQUEST_CAMERA_PERMISSION);
        }
    }

    public static boolean onRequestCameraPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults, FragmentActivity activity) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // One grant entry per requested permission. No entries, or any refusal, counts as a
            // failure.
            boolean granted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                granted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (!granted) {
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

        private static final String ARG_PERMISSIONS = "permissions";

        /**
         * The permissions to ask for travel in the arguments bundle, so they survive the fragment
         * being recreated.
         */
        public static PermissionUtils.ConfirmationDialog newInstance(String[] permissions) {
            PermissionUtils.ConfirmationDialog dialog = new PermissionUtils.ConfirmationDialog();
            Bundle args = new Bundle();
            args.putStringArray(ARG_PERMISSIONS, permissions);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Shown from the activity's fragment manager, so the activity asks again or is finished.
            final Activity parent = requireActivity();
            return new android.app.AlertDialog.Builder(getActivity())
                    .setMessage("Требуются права доступа к камере!")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> parent.requestPermissions(
                            getArguments().getStringArray(ARG_PERMISSIONS),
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
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.finish())
                    .create();
        }

    }

}
