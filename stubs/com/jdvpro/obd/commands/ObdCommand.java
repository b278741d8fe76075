/* Stand-in for com.jdvpro.obd's OBD-II command base: hands each command on to pires' obd-java-api. */
package com.jdvpro.obd.commands;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ObdCommand {
    private final com.github.pires.obd.commands.ObdCommand command;

    protected ObdCommand(com.github.pires.obd.commands.ObdCommand command) {
        this.command = command;
    }

    public void run(InputStream in, OutputStream out) throws IOException, InterruptedException {
        command.run(in, out);
    }

    public String getCalculatedResult() {
        return command.getCalculatedResult();
    }
}
