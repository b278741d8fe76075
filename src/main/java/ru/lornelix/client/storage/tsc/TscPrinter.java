package ru.lornelix.client.storage.tsc;

/**
 * A saved label printer. A USB printer's address is VENDOR_ID, a Bluetooth one's its MAC.
 */
public class TscPrinter {
    /**
     * TSC's USB vendor id, 0x1203.
     */
    public static final int VENDOR_ID = 4611;

    private String title;
    private String address;
    private PrinterType printerType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public PrinterType getPrinterType() {
        return printerType;
    }

    public void setPrinterType(PrinterType printerType) {
        this.printerType = printerType;
    }

    /**
     * The printer spinner shows this.
     */
    @Override
    public String toString() {
        return title;
    }
}
