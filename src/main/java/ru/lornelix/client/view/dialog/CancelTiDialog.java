package ru.lornelix.client.view.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lornelix.client.R;
import ru.lornelix.client.view.MessageDialog;

/**
 * Asks whether to cancel the inspection; yes goes to the host activity's onCancelTi.
 */
public class CancelTiDialog extends MessageDialog {

    /** Implemented by the host activity. */
    public interface NoticeCancelTiListener {
        void onCancelTi();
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
