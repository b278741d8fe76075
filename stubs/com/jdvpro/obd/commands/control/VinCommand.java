/* Stand-in for com.jdvpro.obd's OBD-II VinCommand: hands on to pires' obd-java-api. */
package com.jdvpro.obd.commands.control;

import com.jdvpro.obd.commands.ObdCommand;

public class VinCommand extends ObdCommand {
    public VinCommand() {
        super(new com.github.pires.obd.commands.control.VinCommand());
    }
}
