/*
 * Shows the dialog_message layout in a title-less dialog that resizes for the keyboard and closes
 * when its OK button is tapped.
 */
package ru.lornelix.client.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import ru.lornelix.client.R;

/*
Для вывода информационных сообщений
 */
public class MessageDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is set, which is why it is done here
        // before the view is attached.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE); // Без заголовка

        setStyle(DialogFragment.STYLE_NORMAL, 0);
        // ADJUST_RESIZE shrinks the dialog window when the soft keyboard opens, keeping the button
        // visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflating with a null parent drops the root element's layout parameters.
        View dialogView = inflater.inflate(R.layout.dialog_message, null);
        // Задаем обработку нажатия на button
        dialogView.findViewById(R.id.okBtn).setOnClickListener((view) -> getDialog().dismiss());
        return dialogView;
    }
}
