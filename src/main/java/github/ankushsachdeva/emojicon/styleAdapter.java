/*
 * Feeds a style list that is rebuilt by refreshData: the first row is always the system style,
 * followed by one row for each style object in the cached JSON. getView draws each row's sample
 * text in that row's style and shows a tick for the row matching selectedId and selectedStyle. A
 * tap goes through choose, which stores the pick in the popup and the current conversation,
 * redraws the list and pushes the style to the conversation fragment. Context must be a
 * ConversationActivity, because both getView and choose cast it.
 */
package github.ankushsachdeva.emojicon;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtavia.stars.R;
import com.evtavia.stars.ui.ConversationActivity;
import com.evtavia.stars.ui.ConversationFragment;
import com.evtavia.stars.ui.EditMessage;
import com.evtavia.stars.utils.MyStyle;
import com.evtavia.stars.utils.StyleRowItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The style tab of the chat popup: the system style, then the user's own styles as last fetched
 * from the server (kept in app_pref "cache_response"). Each row shows the user's name in its
 * style; choosing one makes it the conversation's style.
 */
public class styleAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<StyleRowItem> rows;
    private final EditMessage editMessage;
    private final ChatPlusPopup popup;
    /**
     * Id and style string of the current pick, written only by setSelection and refreshData and
     * read by getView to place the tick.
     */
    private int selectedId;
    private String selectedStyle;
    /**
     * Text shown in every row; when it is empty, each row's own string resource is shown instead.
     */
    private String sample = "";

    public styleAdapter(Context context, ArrayList<StyleRowItem> rows, EditMessage editMessage, ChatPlusPopup popup) {
        this.context = context;
        this.rows = rows;
        this.editMessage = editMessage;
        this.popup = popup;
    }

    public void setSelection(int id, String style) {
        this.selectedId = id;
        this.selectedStyle = style;
        notifyDataSetChanged();
    }

    /**
     * A cache that is missing or not JSON leaves only the system style.
     */
    public void refreshData(int id, String username) {
        selectedId = id;
        sample = username == null ? "" : username;
        rows.clear();
        rows.add(MyStyle.availableDefaultStyles.get(MyStyle.SYSTEM_STYLE_ID));
        String cached = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE).getString("cache_response", null);
        try {
            // If a style entry in the middle is malformed, the entries already added stay in the
            // list and the rest are dropped.
            JSONArray styles = new JSONObject(cached).getJSONArray("styles");
            for (int i = 0; i < styles.length(); i++) {
                JSONObject style = styles.getJSONObject(i);
                rows.add(new StyleRowItem(style.getInt("style_id"), R.string.my_message_style, style.getString("style"), 0));
            }
        } catch (Exception ignored) {
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return rows.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.cell_select_font, parent, false);
        }
        final StyleRowItem row = rows.get(position);
        TextView name = convertView.findViewById(R.id.style_row_name);
        ImageView selected = convertView.findViewById(R.id.style_row_selected);
        // Example: refreshData(id, "alice") makes every row read "alice", each in its own style.
        String text = sample.isEmpty() ? context.getString(row.message) : sample;
        if (row.systemFont == 0) {
            // The parsed MyStyle is cached on the row item, so the JSON is parsed only the first
            // time that row is drawn.
            if (row.activeStyle == null) {
                row.activeStyle = new MyStyle(row.style);
            }
            SpannableStringBuilder styled = new SpannableStringBuilder(text);
            MyStyle style = row.activeStyle;
            if (style.SelectedAttributes != null) {
                if (!style.isFontNull()) {
                    styled.setSpan(style.getFont(context), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                styled.setSpan(new ForegroundColorSpan(style.getBackgroundColor()), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The boolean makes the size count in dip rather than raw pixels.
                styled.setSpan(new AbsoluteSizeSpan(style.getFontSize(), true), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            name.setText(styled);
        } else {
            name.setText(text);
            // System-font rows get no spans, only a fixed 20sp size.
            name.setTextSize(20);
        }
        // The id must match, and the style string must also match unless no style string is known
        // or the row is a system-font row. Example: with selectedId 5 and selectedStyle null,
        // every row with id 5 shows the tick.
        boolean isSelected = row.id == selectedId && (row.style.equals(selectedStyle) || selectedStyle == null || row.systemFont == 1);
        selected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        // The listener is reset on every bind, so a recycled view always acts on the row it
        // currently shows.
        convertView.setOnClickListener(v -> choose(row));
        return convertView;
    }

    private void choose(StyleRowItem row) {
        // setSelection also calls notifyDataSetChanged, so the tick moves right away.
        setSelection(row.id, row.style);
        popup.mselectedStyle = row.id;
        popup.mselectedStyleString = row.style;
        ConversationActivity activity = (ConversationActivity) context;
        if (activity.getSelectedConversation() != null) {
            activity.getSelectedConversation().styleid = row.id;
        }
        // The fragment may be missing, in which case only the stored ids change and no style is
        // applied.
        ConversationFragment fragment = (ConversationFragment) activity.getFragmentManager().findFragmentByTag("conversation");
        if (fragment != null) {
            fragment.updateStyle(row.style);
        }
        editMessage.requestFocus();
    }
}
