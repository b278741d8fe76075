/* Stand-in for com.jdvpro.obd's OBD-II ConsumptionRateCommand: hands on to pires' obd-java-api. */
package com.jdvpro.obd.commands.fuel;

import com.jdvpro.obd.commands.ObdCommand;

public class ConsumptionRateCommand extends ObdCommand {
    public ConsumptionRateCommand() {
        super(new com.github.pires.obd.commands.fuel.ConsumptionRateCommand());
    }
}
