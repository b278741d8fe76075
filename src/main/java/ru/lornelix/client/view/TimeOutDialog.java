package ru.lornelix.client.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import ru.lornelix.client.R;
import ru.lornelix.client.utils.ViewUtils;
import ru.lornelix.client.view.profile.ProfileActivity;

/**
 * Tells that the inspection time ran out; the only way on is starting over from the profile.
 */
public class TimeOutDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_time_out, null);
        // The callers have already cleared the inspection data; the session stays.
        dialogView.findViewById(R.id.okBtn).setOnClickListener(view ->
                ViewUtils.startClearScreen(requireActivity(), ProfileActivity.class));
        return dialogView;
    }
}
