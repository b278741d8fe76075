/* Stand-in for com.jdvpro.obd's OBD-II SpeedCommand: hands on to pires' obd-java-api. */
package com.jdvpro.obd.commands;

public class SpeedCommand extends ObdCommand {
    public SpeedCommand() {
        super(new com.github.pires.obd.commands.SpeedCommand());
    }
}
