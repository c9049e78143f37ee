/*
 * Holds one message style (font size, background colour and an optional font) and converts it to
 * and from a short JSON string of codes: "s" for size (r, l or xl), "c" for colour and "n" for
 * font. The string constructor parses the codes into Attributes, and serialized() writes them
 * back. getBackgroundColor, getFontSize and getFont read SelectedAttributes directly, so they need
 * it non-null. isFontNull and getFontTypeFace check it first, and serialized catches the failure.
 * Static tables map codes to colours, asset paths and sizes, and list preset StyleRowItem rows.
 */
package com.evtavia.stars.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.brivania.common.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class MyStyle {

    /**
     * Key of the preset whose stored string is "system" in both availableDefaultFonts and
     * availableDefaultStyles.
     */
    public static int SYSTEM_STYLE_ID = 1;

    /**
     * Non-static inner class, so instances are made through a MyStyle, as the string constructor
     * does. FontName may be null. BgColor is never null when built from a string, because
     * deserializeBgColors falls back to orange.
     */
    public final class Attributes {
        public int FontSize = 0; //xl - 28, l - 24, and r - 20
        public font FontName;
        public bgColors BgColor;

        Attributes(int FS, bgColors BCol, font FN) {
            this.FontSize = FS;
            this.BgColor = BCol;
            this.FontName = FN;
        }
    }
    public Attributes SelectedAttributes;

    /**
     * Leaves SelectedAttributes null, so getBackgroundColor, getFontSize and getFont throw until
     * it is set.
     */
    public MyStyle() {

    }

    /**
     * Keys "s" and "c" must be present; a missing "n" means no font, as serialized() writes it. A
     * missing key or bad JSON leaves SelectedAttributes null, which isFontNull reports as true.
     */
    public MyStyle(String st) {
        try {
            JSONObject obj = new JSONObject(st);
            String s = obj.getString("s");
            String c = obj.getString("c");
            String n = obj.optString("n");
            SelectedAttributes = new Attributes(deserializeSize(s), deserializeBgColors(c), deserializeFont(n));
        } catch (Exception ex) {
            SelectedAttributes = null;
        }
    }

    /**
     * Maps "l" to 24, "xl" to 28, and "r" or any other code to 20. A null code throws, because a
     * switch on a String dereferences it.
     */
    public static int deserializeSize(String str) {
        switch (str) {
            case "l":
                return 24;
            case "xl":
                return 28;
        }
        return 20;
    }

    /**
     * Inverse of deserializeSize: any size other than 24 or 28 becomes "r". An unknown code such
     * as "m" therefore round-trips as 20 and then "r".
     */
    public static String serializeSize(int s) {
        switch (s) {
            case 24:
                return "l";
            case 28:
                return "xl";
        }
        return "r";
    }

    /**
     * Any code outside the five listed gives null, including "gt" and the empty string.
     */
    public static font deserializeFont(String str) {
        switch (str) {
            case "cr":
                return font.crafty;
            case "ma":
                return font.marker;
            case "sy":
                return font.syno;
            case "gl":
                return font.gloria;
            case "fr":
                return font.fredoka;
        }
        return null;
    }

    /**
     * Same code-to-asset table as availableFonts and the font enum locations.
     */
    public static String getName(String str) {
        switch (str) {
            case "cr":
                return "fonts/CraftyGirls.ttf";
            case "ma":
                return "fonts/PermanentMarker.ttf";
            case "sy":
                return "fonts/Syncopate.ttf";
            case "gl":
                return "fonts/GloriaHallelujah.ttf";
            case "fr":
                return "fonts/FredokaOne.ttf";
        }
        return null;
    }

    /**
     * Every constant passes 1 for custom, so isCustom is true for all five. getFont and
     * getFontTypeFace therefore load each of them from its asset path.
     */
    public enum font {
        crafty("fonts/CraftyGirls.ttf", 1),
        marker("fonts/PermanentMarker.ttf", 1),
        syno("fonts/Syncopate.ttf", 1),
        gloria("fonts/GloriaHallelujah.ttf", 1),
        fredoka("fonts/FredokaOne.ttf", 1);

        private String location;
        private int custom = 0;

        font(String loc, int cus) {
            this.location = loc;
            this.custom = cus;
        }

        boolean isCustom() {
            return custom != 0;
        }

        String showLocation() {
            return location;
        }

        /**
         * Reverse of deserializeFont. Each constant's location appears in the switch, so none of
         * the five returns "gt".
         */
        String getShortCode() {
            switch (location) {
                case "fonts/CraftyGirls.ttf":
                    return "cr";
                case "fonts/PermanentMarker.ttf":
                    return "ma";
                case "fonts/Syncopate.ttf":
                    return "sy";
                case "fonts/GloriaHallelujah.ttf":
                    return "gl";
                case "fonts/FredokaOne.ttf":
                    return "fr";
            }

            return "gt";
        }
    }

    ;

    /**
     * Linear scan over availableColors; an unknown code returns 0, which as an ARGB colour is
     * fully transparent.
     */
    public static int getColorValue(String s) {
        for (Map.Entry<String, Integer> entry : availableColors.entrySet()) {
            if (entry.getKey().equals(s)) {
                return entry.getValue();
            }
        }
        return 0;
    }

    /**
     * Each code is an ARGB int with alpha 0xFF. The values match availableColors entry for entry,
     * except "pu" in dark mode.
     */
    public enum bgColors {
        red(0xFFE60051),
        green(0xFF259B24),
        pink(0xFFCC2EE8),
        orange(0xFFFF9800),
        blue(0xFF248EFF),
        yellow(0xFFFFD200),
        purple(0xFF540A61),
        dblue(0xFF1E6586);

        /**
         * In dark mode purple returns -1, which as an ARGB int is 0xFFFFFFFF, opaque white. This
         * matches the "pu" override in availableColors.
         */
        int showCode() {
            if(StarsApplication.isDarkModeEnabled() && code == purple.code) {
                Logger.d("showCode", "showCoe");
                return -1;
            }
            return code;
        }

        /**
         * Orange maps to "mu", matching deserializeBgColors. The "gr" fallback is not reached by
         * any of the eight constants, since every code is listed.
         */
        String getShortCode() {
            switch (code) {
                case 0xFFE60051:
                    return "re";
                case 0xFF259B24:
                    return "gr";
                case 0xFFCC2EE8:
                    return "pi";
                case 0xFFFF9800:
                    return "mu";
                case 0xFF248EFF:
                    return "bl";
                case 0xFFFFD200:
                    return "ye";
                case 0xFF540A61:
                    return "pu";
                case 0xFF1E6586:
                    return "db";
            }
            return "gr";
        }

        /**
         * Raw colour. showCode applies the dark-mode override, while getShortCode reads this value
         * unchanged, so purple still serialises as "pu" in dark mode.
         */
        int code;

        bgColors(int code) {
            this.code = code;
        }
    }

    ;

    /**
     * "mu" and any unlisted code give orange. A null code throws inside the
     * switch.
     */
    public bgColors deserializeBgColors(String str) {
        switch (str) {
            case "re":
                return bgColors.red;
            case "gr":
                return bgColors.green;
            case "pi":
                return bgColors.pink;
            case "mu":
                return bgColors.orange;
            case "bl":
                return bgColors.blue;
            case "ye":
                return bgColors.yellow;
            case "pu":
                return bgColors.purple;
            case "db":
                return bgColors.dblue;

        }
        return bgColors.orange;
    }


    /**
     * Goes through showCode, so purple comes back as white in dark mode.
     */
    public int getBackgroundColor() {
        return SelectedAttributes.BgColor.showCode();
    }

    /**
     * One of 20, 24 or 28 when the style was built from a string.
     */
    public int getFontSize() {
        return SelectedAttributes.FontSize;
    }

    /**
     * The same true result covers two cases: the string failed to parse, or the attributes exist
     * but carry no font.
     */
    public boolean isFontNull() {
        if (SelectedAttributes == null) {
            return true;
        } else {
            return SelectedAttributes.FontName == null;
        }
    }

    /**
     * Needs both SelectedAttributes and FontName to be non-null, because it does no isFontNull
     * check. For the five enum constants only the asset branch at the end sets the typeface.
     */
    public CustomTypefaceSpan getFont(Context context) {
        Typeface typeface = null;
        if (!SelectedAttributes.FontName.isCustom()) {
            if (SelectedAttributes.FontName.showLocation().equals("serif")) {
                typeface = Typeface.SERIF;
            }
        }

        if (!SelectedAttributes.FontName.isCustom()) {
            if (SelectedAttributes.FontName.showLocation().equals("monospace")) {
                typeface = Typeface.SANS_SERIF;
            }
        }

        if (!SelectedAttributes.FontName.isCustom()) {
            if (SelectedAttributes.FontName.showLocation().equals("sans-serif")) {
                typeface = Typeface.MONOSPACE;
            }
        }

        if (SelectedAttributes.FontName.isCustom()) {
            // Passes the enum's asset path, for example "fonts/Syncopate.ttf" for syno.
            typeface = TypefaceUtils.load(context.getAssets(), SelectedAttributes.FontName.showLocation());
        }
        return new CustomTypefaceSpan(typeface);
    }
    /**
     * Picks the typeface the same way as getFont but returns the bare Typeface. When there are no
     * attributes or no font, it returns null instead of throwing.
     */
    public Typeface getFontTypeFace(Context context) {
        if(isFontNull())
            return null;
        Typeface typeface = null;
        if (!SelectedAttributes.FontName.isCustom()) {
            if (SelectedAttributes.FontName.showLocation().equals("serif")) {
                typeface = Typeface.SERIF;
            }
        }

        if (!SelectedAttributes.FontName.isCustom()) {
            if (SelectedAttributes.FontName.showLocation().equals("monospace")) {
                typeface = Typeface.SANS_SERIF;
            }
        }

        if (!SelectedAttributes.FontName.isCustom()) {
            if (SelectedAttributes.FontName.showLocation().equals("sans-serif")) {
                typeface = Typeface.MONOSPACE;
            }
        }

        if (SelectedAttributes.FontName.isCustom()) {
            typeface = TypefaceUtils.load(context.getAssets(), SelectedAttributes.FontName.showLocation());
        }

        return typeface;
    }

    /**
     * Writes the codes without quotes around the values. For example, size 24, blue and syno give
     * {"s":l, "c":bl, "n":sy}. Any exception, such as SelectedAttributes being null, yields
     * "system", the same string the system preset rows store.
     */
    public String serialized() {
        try {
            if (isFontNull()) {
                return String.format("{\"s\":%s, \"c\":%s}", serializeSize(SelectedAttributes.FontSize), SelectedAttributes.BgColor.getShortCode());
            } else {
                return String.format("{\"s\":%s, \"c\":%s, \"n\":%s}", serializeSize(SelectedAttributes.FontSize), SelectedAttributes.BgColor.getShortCode(), SelectedAttributes.FontName.getShortCode());

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "system";
        }
    }


    /**
     * Built once, when the class is first loaded, so the dark-mode choice for "pu" is fixed at
     * that moment. showCode, by contrast, checks dark mode on every call.
     */
    public static final Map<String, Integer> availableColors;

    static {
        Map<String, Integer> aMap = new HashMap<String, Integer>();
        aMap.put("re", 0xFFE60051);
        aMap.put("gr", 0xFF259B24);
        aMap.put("pi", 0xFFCC2EE8);
        aMap.put("mu", 0xFFFF9800);
        aMap.put("bl", 0xFF248EFF);
        aMap.put("ye", 0xFFFFD200);
        aMap.put("pu", 0xFF540A61);
        // Replaces the "pu" entry just put, since a HashMap keeps the last value stored for a key.
        if(StarsApplication.isDarkModeEnabled())
            aMap.put("pu", 0xFFFFFFFF);
        else
            aMap.put("pu", 0xFF540A61);
        aMap.put("db", 0xFF1E6586);

        availableColors = Collections.unmodifiableMap(aMap);
    }

    public static final Map<String, String> availableFonts;

    static {
        Map<String, String> aMap = new HashMap<String, String>();
        aMap.put("cr", "fonts/CraftyGirls.ttf");
        aMap.put("ma", "fonts/PermanentMarker.ttf");
        aMap.put("sy", "fonts/Syncopate.ttf");
        aMap.put("gl", "fonts/GloriaHallelujah.ttf");
        aMap.put("fr", "fonts/FredokaOne.ttf");
        availableFonts = Collections.unmodifiableMap(aMap);
    }

    /**
     * Presets keyed 1 to 6: key 1 stores "system", and keys 2 to 6 each name one font code. Their
     * "c" code "o" is not in deserializeBgColors' table, so it resolves to orange.
     */
    public static final Map<Integer, StyleRowItem> availableDefaultFonts;

    static {
        Map<Integer, StyleRowItem> aMap = new HashMap<Integer, StyleRowItem>();
        aMap.put(1, new StyleRowItem(1, R.string.my_message_style, "system", 1));
        aMap.put(2, new StyleRowItem(2, R.string.my_message_style, "{s:r,c:o,n:cr}", 0));
        aMap.put(3, new StyleRowItem(3, R.string.my_message_style, "{s:r,c:o,n:ma}", 0));
        aMap.put(4, new StyleRowItem(4, R.string.my_message_style, "{s:r,c:o,n:sy}", 0));
        aMap.put(5, new StyleRowItem(5, R.string.my_message_style, "{s:r,c:o,n:gl}", 0));
        aMap.put(6, new StyleRowItem(6, R.string.my_message_style, "{s:r,c:o,n:fr}", 0));
        availableDefaultFonts = Collections.unmodifiableMap(aMap);

    }

    /**
     * Size code to point size as a string, the same pairs that deserializeSize returns as ints.
     */
    public static final Map<String, String> availableFontSizes;

    static {
        Map<String, String> aMap = new HashMap<String, String>();
        aMap.put("r", "20");
        aMap.put("l", "24");
        aMap.put("xl", "28");
        availableFontSizes = Collections.unmodifiableMap(aMap);
    }

    /**
     * Holds only the system preset, under the same key 1 as SYSTEM_STYLE_ID.
     */
    public static final Map<Integer, StyleRowItem> availableDefaultStyles;

    static {
        Map<Integer, StyleRowItem> aMap = new HashMap<Integer, StyleRowItem>();
        aMap.put(1, new StyleRowItem(1, R.string.my_message_style, "system", 1));
        availableDefaultStyles = Collections.unmodifiableMap(aMap);

    }
}
