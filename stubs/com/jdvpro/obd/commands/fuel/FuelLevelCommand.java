/* Stand-in for com.jdvpro.obd's OBD-II FuelLevelCommand: hands on to pires' obd-java-api. */
package com.jdvpro.obd.commands.fuel;

import com.jdvpro.obd.commands.ObdCommand;

public class FuelLevelCommand extends ObdCommand {
    public FuelLevelCommand() {
        super(new com.github.pires.obd.commands.fuel.FuelLevelCommand());
    }
}
