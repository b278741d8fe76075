/* Stand-in for com.jdvpro.obd's OBD-II EchoOffCommand: hands on to pires' obd-java-api. */
package com.jdvpro.obd.commands.protocol;

import com.jdvpro.obd.commands.ObdCommand;

public class EchoOffCommand extends ObdCommand {
    public EchoOffCommand() {
        super(new com.github.pires.obd.commands.protocol.EchoOffCommand());
    }
}
