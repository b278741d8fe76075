package ru.lornelix.client.view.dialog;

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

/**
 * Asks whether to cancel the inspection; yes goes to the host activity's onCancelTi.
 */
public class CancelTiDialog extends DialogFragment {

    /** Implemented by the host activity. */
    public interface NoticeCancelTiListener {
        void onCancelTi();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_cancel_ti, null);
        dialogView.findViewById(R.id.yesBtn).setOnClickListener(view ->
                ((NoticeCancelTiListener) requireActivity()).onCancelTi());
        dialogView.findViewById(R.id.noBtn).setOnClickListener(view -> dismiss());
        return dialogView;
    }
}
