package com.evtavia.stars.utils;

/**
 * One row of a style list: its id, the label resource, the style string ("system" or the short
 * JSON form MyStyle reads) and whether it is the system font (1) or a styled one (0).
 */
public class StyleRowItem {

    public int id;
    public int message;
    public String style;
    public int systemFont;
    /**
     * The parsed style, made on first display and kept for later rows.
     */
    public MyStyle activeStyle;

    public StyleRowItem(int id, int message, String style, int systemFont) {
        this.id = id;
        this.message = message;
        this.style = style;
        this.systemFont = systemFont;
    }
}
