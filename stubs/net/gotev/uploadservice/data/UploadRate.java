/* Small replacement of the upload library's (4.x) UploadRate (that API is not served on Maven Central). */
package net.gotev.uploadservice.data;

public class UploadRate {

    public enum UploadRateUnit { BitPerSecond, KilobitPerSecond, MegabitPerSecond }

    private final int value;
    private final UploadRateUnit unit;

    /** The rate in the largest unit in which it is at least 1. */
    public UploadRate(long bitsPerSecond) {
        if (bitsPerSecond < 1000) {
            value = (int) bitsPerSecond;
            unit = UploadRateUnit.BitPerSecond;
        } else if (bitsPerSecond < 1000000) {
            value = (int) (bitsPerSecond / 1000);
            unit = UploadRateUnit.KilobitPerSecond;
        } else {
            value = (int) (bitsPerSecond / 1000000);
            unit = UploadRateUnit.MegabitPerSecond;
        }
    }

    public int getValue() {
        return value;
    }

    public UploadRateUnit getUnit() {
        return unit;
    }
}
