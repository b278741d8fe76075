/* Stand-in for the posprinter SDK's ESC/POS (80 mm) command builder. */
package net.posprinter.utils;

public class DataForSendToPrinterPos80 {
    /** GS a n: sets which printer states are sent back automatically. */
    public static byte[] openOrCloseAutoReturnPrintState(int n) {
        return new byte[]{0x1D, 0x61, (byte) n};
    }
}
