/*
 * Shows a dialog with three buttons for choosing between a pre-trip and a post-trip action. Pre
 * reports true and Post reports false to the listener given through setListener, then dismisses
 * the dialog; Cancel closes it without calling the listener. setListener must be called before Pre
 * or Post is tapped.
 */
package ru.lornelix.client.view.profile;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import ru.lornelix.client.R;

public class PrePostDialog extends DialogFragment {

    private PreTripListener preTripListener;

    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        setStyle(STYLE_NORMAL, 0);
        setCancelable(true);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Set in onStart, once the dialog has its window: full screen width, height wrapped to
            // the content.
            Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pre_post, null);
        final Button preTiBtn = view.findViewById(R.id.preTiBtn);
        preTiBtn.setOnClickListener(v -> {
            // Reports the choice before dismissing, so the listener runs while the dialog is still
            // shown.
            preTripListener.onChange(true);
            Objects.requireNonNull(getDialog()).dismiss();
        });
        final Button postTiBtn = view.findViewById(R.id.postTiBtn);
        postTiBtn.setOnClickListener(v -> {
            preTripListener.onChange(false);
            Objects.requireNonNull(getDialog()).dismiss();
        });
        final Button cancelTiBtn = view.findViewById(R.id.cancelBtn);
        // Cancel closes the dialog without calling the listener, so no choice is reported.
        cancelTiBtn.setOnClickListener(v -> Objects.requireNonNull(getDialog()).cancel());
        return view;
    }

    public void setListener(final PreTripListener listener) {
        this.preTripListener = listener;
    }

    /**
     * Package-private, so only classes in this package can implement it; isPre is true for Pre and
     * false for Post.
     */
    interface PreTripListener {
        void onChange(boolean isPre);
    }
}
