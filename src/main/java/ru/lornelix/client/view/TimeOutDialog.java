package ru.lornelix.client.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lornelix.client.R;
import ru.lornelix.client.utils.ViewUtils;

/**
 * Tells that the inspection time ran out; the callers have cleared the car data, so the only way
 * on is starting over from the login screen.
 */
public class TimeOutDialog extends MessageDialog {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_time_out, null);
        setCancelable(false);
        dialogView.findViewById(R.id.okBtn).setOnClickListener(view ->
                ViewUtils.startClearScreen(requireActivity(), MainActivity.class));
        return dialogView;
    }
}
