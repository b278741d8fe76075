/*
 * Holds label-printer settings: a font, a label size and a gap. It is parcelled as the font's
 * title string, then the Size, then the gap int, and the font is rebuilt from its title through
 * TscPrinterFont.fromTitle. TscStorage builds and persists these values, with defaults of a 60 by
 * 30 size, a gap of 3 and the 8/12 font.
 */
package ru.lornelix.client.storage.tsc;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

import java.util.Objects;

public class PrinterConfig implements Parcelable {
    private TscPrinterFont font;
    private Size size;
    private int gap;

    public PrinterConfig() {
    }

    protected PrinterConfig(Parcel in) {
        // Reads fields in the same order that writeToParcel writes them, and turns the title back
        // into the enum constant.
        font = TscPrinterFont.fromTitle(in.readString());
        size = in.readSize();
        gap = in.readInt();
    }

    public static final Creator<PrinterConfig> CREATOR = new Creator<PrinterConfig>() {
        @Override
        public PrinterConfig createFromParcel(Parcel in) {
            return new PrinterConfig(in);
        }

        @Override
        public PrinterConfig[] newArray(int size) {
            return new PrinterConfig[size];
        }
    };

    public TscPrinterFont getFont() {
        return font;
    }

    public void setFont(TscPrinterFont font) {
        this.font = font;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public int getGap() {
        return gap;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PrinterConfig config = (PrinterConfig) o;
        // Enum constants are single instances, so == is enough for the font.
        return gap == config.gap && font == config.font && Objects.equals(size, config.size);
    }

    @Override
    public int hashCode() {
        return Objects.hash(font, size, gap);
    }

    @Override
    public String toString() {
        return "PrinterConfig{" +
                "font=" + font +
                ", size=" + size +
                ", gap=" + gap +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The font must be non-null here, because its title is what goes into the parcel.
        parcel.writeString(font.getTitle());
        parcel.writeSize(size);
        parcel.writeInt(gap);
    }
}
