/*
 * Font choices, each paired with a title such as "16/24" that is used to store and parcel the
 * font. fromTitle maps a title back to its constant. It needs a non-null title, and it returns
 * null for any title that matches none of the five.
 */
package ru.lornelix.client.storage.tsc;

public enum TscPrinterFont {
    FONT_8_12("8/12"),
    FONT_12_20("12/20"),
    FONT_16_24("16/24"),
    FONT_24_32("24/32"),
    FONT_32_48("32/48");

    private final String title;

    TscPrinterFont(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public static TscPrinterFont fromTitle(String title){
        if(title.equals(FONT_8_12.getTitle())){
            return FONT_8_12;
        } else if(title.equals(FONT_12_20.getTitle())){
            return FONT_12_20;
        } else if(title.equals(FONT_16_24.getTitle())){
            return FONT_16_24;
        } else if(title.equals(FONT_24_32.getTitle())){
            return FONT_24_32;
        } else if(title.equals(FONT_32_48.getTitle())){
            return FONT_32_48;
        }
        return null;
    }

    /**
     * Lists the titles in declaration order, so index 0 is "8/12" and index 4 is "32/48".
     */
    public static String[] fonts(){
        return new String[]{FONT_8_12.getTitle(), FONT_12_20.getTitle(), FONT_16_24.getTitle(), FONT_24_32.getTitle(), FONT_32_48.getTitle()};
    }
}
