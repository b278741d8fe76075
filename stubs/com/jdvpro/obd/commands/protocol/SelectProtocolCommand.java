/* Stand-in for com.jdvpro.obd's OBD-II SelectProtocolCommand: hands on to pires' obd-java-api. */
package com.jdvpro.obd.commands.protocol;

import com.jdvpro.obd.commands.ObdCommand;
import com.jdvpro.obd.enums.ObdProtocols;

public class SelectProtocolCommand extends ObdCommand {
    public SelectProtocolCommand(ObdProtocols protocol) {
        super(new com.github.pires.obd.commands.protocol.SelectProtocolCommand(protocol.toPires()));
    }
}
