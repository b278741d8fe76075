/* Stand-in for the posprinter SDK's ProcessData: builds the byte blocks to send, off the main thread. */
package net.posprinter.posprinterface;

import java.util.List;

public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
