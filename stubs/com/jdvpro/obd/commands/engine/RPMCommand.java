/* Stand-in for com.jdvpro.obd's OBD-II RPMCommand: hands on to pires' obd-java-api. */
package com.jdvpro.obd.commands.engine;

import com.jdvpro.obd.commands.ObdCommand;

public class RPMCommand extends ObdCommand {
    public RPMCommand() {
        super(new com.github.pires.obd.commands.engine.RPMCommand());
    }
}
