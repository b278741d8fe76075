/* Stand-in for com.jdvpro.obd's OBD-II LineFeedOffCommand: hands on to pires' obd-java-api. */
package com.jdvpro.obd.commands.protocol;

import com.jdvpro.obd.commands.ObdCommand;

public class LineFeedOffCommand extends ObdCommand {
    public LineFeedOffCommand() {
        super(new com.github.pires.obd.commands.protocol.LineFeedOffCommand());
    }
}
