package com.evtavia.stars.ui;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtavia.stars.R;
import com.evtavia.stars.utils.MyStyle;
import com.evtavia.stars.utils.StyleRowItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The adapter used with the list of fonts and style options.
 */
class styleListAdapter extends BaseAdapter {


    Context mctx;
    List<StyleRowItem> mrowItems;

    // int to keep track of the style that is currently selected
    int selectedPos;

    /**
     * Constructor
     *
     * @param ctx the context used to inflate and style the rows
     */
    public styleListAdapter(Context ctx) {
        this.mctx = ctx;
        // Rows are built immediately so getCount is valid before any explicit refresh.
        refreshData();
    }

    /**
     * Sets the selected style index
     *
     * @param pos  the index of the selected style
     */
    public void setSelection(int pos) {
        this.selectedPos = pos;
    }

    /***
     * Repopulates the data
     */
    public void refreshData() {
        // Each call builds a fresh list. The system style always comes first, then the other
        // defaults in the map's iteration order.
        mrowItems = new ArrayList<>();
        Map<Integer, StyleRowItem> defaults = MyStyle.availableDefaultFonts;
        mrowItems.add(defaults.get(MyStyle.SYSTEM_STYLE_ID));
        // The system style was already added as row 0, so the loop skips it to avoid listing it
        // twice.
        for (Map.Entry<Integer, StyleRowItem> item : defaults.entrySet()) {
            Integer key = item.getKey();
            StyleRowItem value = item.getValue();
            if (key != MyStyle.SYSTEM_STYLE_ID && key != MyStyle.SYSTEM_STYLE_ID)
                mrowItems.add(value);
        }
    }

    @Override
    public int getCount() {
        return mrowItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mrowItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mrowItems.get(position).id;
    }

    /**
     * Creates a new view based on the current style item
     *
     * @param pos         index of the current style item
     * @param convertView the view to convert from
     * @param parent      who is requesting the view
     * @return the new view
     */
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        StyleRowItem rowItem = mrowItems.get(pos);
        // System-font rows never reuse convertView; they always get a freshly inflated row.
        if (convertView == null || rowItem.systemFont == 1) {
            LayoutInflater mInflater = ((Activity) mctx).getLayoutInflater();
            convertView = mInflater.inflate(R.layout.cell_select_font, parent, false);
        }
        TextView nameText = convertView.findViewById(R.id.style_row_name);
        ImageView selectedImg = convertView.findViewById(R.id.style_row_selected);
        if (rowItem.systemFont == 0) {
            // The MyStyle is created once per row item and cached on it, so later getView calls
            // reuse it.
            if (rowItem.activeStyle == null)
                rowItem.activeStyle = new MyStyle(rowItem.style);
            SpannableStringBuilder message_style = new SpannableStringBuilder();
            message_style.append(mctx.getString(rowItem.message));
            // The font span covers the whole label, from 0 to its length.
            message_style.setSpan(rowItem.activeStyle.getFont(mctx), 0, message_style.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameText.setText(message_style, TextView.BufferType.SPANNABLE);
            nameText.setTextSize(20);
        } else {
            nameText.setText(mctx.getString(rowItem.message));
            nameText.setTextSize(20);
        }

        // Row 0, the system style, always gets the selected state, independent of selectedPos,
        // which only drives the check image.
        if (pos == 0)
            convertView.setSelected(true);
        convertView.setTag(rowItem.style);
        // Both branches set visibility because a reused row keeps its previous state.
        if(selectedPos==pos)
            selectedImg.setVisibility(View.VISIBLE);
        else
            selectedImg.setVisibility(View.GONE);
        return convertView;
    }

}
