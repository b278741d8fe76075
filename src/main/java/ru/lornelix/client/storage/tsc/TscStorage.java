/*
 * Persists the list of known printers and the printer config in the application's shared
 * preferences, with a static cache in front of each. Each getter loads on first use. Each save
 * method writes to preferences and then clears the matching cache, so the next getter reloads what
 * was written. The printer list is stored as three parallel strings for titles, addresses and
 * types. Each value is followed by "#", so index i in all three describes the same printer.
 */
package ru.lornelix.client.storage.tsc;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

import ru.lornelix.client.GlobalApplication;

public class TscStorage {
    private static final String KEY_PRINTER_SET_TITLE = "printer_set_title";
    private static final String KEY_PRINTER_SET_ADDRESS = "printer_set_address";
    private static final String KEY_PRINTER_SET_TYPE = "printer_set_type";

    private static final String KEY_PRINTER_FONT = "printer_font";
    private static final String KEY_PRINTER_GAP = "printer_gap";
    private static final String KEY_PRINTER_WIDTH = "printer_width";
    private static final String KEY_PRINTER_HEIGHT = "printer_height";

    /**
     * Cached copies; null means the next getter reads from preferences again.
     */
    private static PrinterConfig config;
    private static List<TscPrinter> printers;

    public static PrinterConfig getPrinterConfig(){
        if(config == null){
            config = loadConfig();
        }
        return config;
    }

    public static List<TscPrinter> getPrinters(){
        if(printers == null){
            printers = loadPrinters();
        }
        return printers;
    }

    /**
     * Returns false and writes nothing when the printer's non-empty address is already stored. For
     * example, with stored addresses "A#B#" and a new address "B", the split gives ["A","B"], a
     * match is found, and the method returns false. Printers with empty addresses are never
     * treated as duplicates.
     */
    public static boolean savePrinter(TscPrinter printer){
        SharedPreferences sharedPreferences = GlobalApplication.getSharedPreferences();
        String title = sharedPreferences.getString(KEY_PRINTER_SET_TITLE, "");
        String address = sharedPreferences.getString(KEY_PRINTER_SET_ADDRESS, "");
        String type = sharedPreferences.getString(KEY_PRINTER_SET_TYPE, "");

        if(!TextUtils.isEmpty(printer.getAddress())) {
            String[] addressArray = address.split("#");
            for (String adr : addressArray) {
                if (adr.equals(printer.getAddress())) {
                    return false;
                }
            }
        }

        // An empty title still appends "#", which keeps this printer's slot aligned with the other
        // two lists.
        if(TextUtils.isEmpty(printer.getTitle())){
            title += "#";
        } else {
            title += printer.getTitle() + "#";
        }
        if(TextUtils.isEmpty(printer.getAddress())){
            address += "#";
        } else {
            address += printer.getAddress() + "#";
        }
        // The printer type must be non-null; its enum name is what loadPrinters passes to valueOf
        // later.
        type += printer.getPrinterType().name() + "#";

        SharedPreferences.Editor editor = GlobalApplication.getSharedPreferences().edit();
        editor.putString(KEY_PRINTER_SET_TITLE, title);
        editor.putString(KEY_PRINTER_SET_ADDRESS, address);
        editor.putString(KEY_PRINTER_SET_TYPE, type);
        editor.apply();
        // apply has already updated the in-memory preferences, so clearing the cache lets the next
        // getPrinters see the new entry.
        printers = null;
        return true;
    }

    public static void savePrinterConfig(PrinterConfig config){
        SharedPreferences.Editor editor = GlobalApplication.getSharedPreferences().edit();
        editor.putInt(KEY_PRINTER_GAP, config.getGap());
        editor.putInt(KEY_PRINTER_WIDTH, config.getSize().getWidth());
        editor.putInt(KEY_PRINTER_HEIGHT, config.getSize().getHeight());
        editor.putString(KEY_PRINTER_FONT, config.getFont().getTitle());
        editor.apply();
        // Forces getPrinterConfig to rebuild the config from the values just written. The config's
        // size and font must be non-null for the writes above.
        TscStorage.config = null;
    }

    private static List<TscPrinter> loadPrinters(){
        SharedPreferences sharedPreferences = GlobalApplication.getSharedPreferences();
        // Keep trailing empty entries so printers saved without a title or address stay aligned
        String[] titles = sharedPreferences.getString(KEY_PRINTER_SET_TITLE, "").split("#", -1);
        String[] addresses = sharedPreferences.getString(KEY_PRINTER_SET_ADDRESS, "").split("#", -1);
        // Split without a limit, which drops the empty piece left by the final "#", so the length
        // equals the number of printers. For example, "USB#BLUETOOTH#" gives 2 entries, while
        // titles stored as "A##" give ["A","",""].
        String[] types = sharedPreferences.getString(KEY_PRINTER_SET_TYPE, "").split("#");

        List<TscPrinter> printers = new ArrayList<>();
        // When nothing is stored, the split yields [""], and the list is returned empty.
        if(!TextUtils.isEmpty(types[0])) {
            for (int i = 0; i < types.length; ++i) {
                TscPrinter printer = new TscPrinter();
                printer.setAddress(addresses[i]);
                printer.setTitle(titles[i]);
                // valueOf throws for a name that matches no constant; savePrinter only writes
                // names taken from name().
                printer.setPrinterType(PrinterType.valueOf(types[i]));

                printers.add(printer);
            }
        }
        return printers;
    }

    private static PrinterConfig loadConfig(){
        PrinterConfig config = new PrinterConfig();
        SharedPreferences sharedPreferences = GlobalApplication.getSharedPreferences();
        // Defaults used before any config has been saved: a gap of 3, a size of 60 by 30, and the
        // 8/12 font.
        config.setGap(sharedPreferences.getInt(KEY_PRINTER_GAP, 3));
        config.setSize(new Size(sharedPreferences.getInt(KEY_PRINTER_WIDTH, 60), sharedPreferences.getInt(KEY_PRINTER_HEIGHT, 30)));

        // A stored title that fromTitle does not recognise leaves the font null.
        config.setFont(TscPrinterFont.fromTitle(sharedPreferences.getString(KEY_PRINTER_FONT, TscPrinterFont.FONT_8_12.getTitle())));
        return config;
    }
}
