/*
 * Replaces MessageDialog's content with dialog_progress and turns cancelling off, so Back cannot
 * close it; the code that showed it has to dismiss it.
 */
package ru.lornelix.client.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lornelix.client.R;

/**
 * Not cancelable spinner shown while a server call runs.
 */
public class ProgressDialog extends MessageDialog {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setCancelable(false);
        return inflater.inflate(R.layout.dialog_progress, null);
    }
}
