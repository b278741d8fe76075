/*
 * Pairs one OBD command with the TextView that shows its result, so the polling loop can run the
 * command and write its calculated result into the right view. Equality and hashing use both
 * fields, and toString appears in the debug log before each run.
 */
package ru.lornelix.client.view.profile;

import android.widget.TextView;

import com.jdvpro.obd.commands.ObdCommand;

import java.util.Objects;

public class ObdModel {
    private final ObdCommand command;
    private final TextView textView;

    public ObdModel(ObdCommand command, TextView textView) {
        this.command = command;
        this.textView = textView;
    }

    public ObdCommand getCommand() {
        return command;
    }

    public TextView getTextView() {
        return textView;
    }

    @Override
    public String toString() {
        return "ObdModel{" +
                "command=" + command +
                ", textView=" + textView +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ObdModel obdModel = (ObdModel) o;
        return Objects.equals(command, obdModel.command) && Objects.equals(textView, obdModel.textView);
    }

    @Override
    public int hashCode() {
        return Objects.hash(command, textView);
    }
}
