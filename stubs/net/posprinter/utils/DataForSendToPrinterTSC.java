/* Stand-in for the posprinter SDK's TSPL label command builder: commands encoded in the set charset. */
package net.posprinter.utils;

import java.nio.charset.Charset;

public class DataForSendToPrinterTSC {
    private static String charsetName = "UTF-8";

    public static void setCharsetName(String name) {
        charsetName = name;
    }

    public static byte[] sizeBymm(int width, int height) {
        return command("SIZE " + width + " mm," + height + " mm");
    }

    public static byte[] cls() {
        return command("CLS");
    }

    public static byte[] codePage(String page) {
        return command("CODEPAGE " + page);
    }

    public static byte[] text(int x, int y, String font, int rotation, int xMul, int yMul, String content) {
        return command("TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xMul + "," + yMul + ",\"" + content + "\"");
    }

    public static byte[] print(int sets) {
        return command("PRINT " + sets + ",1");
    }

    private static byte[] command(String line) {
        return (line + "\r\n").getBytes(Charset.forName(charsetName));
    }
}
