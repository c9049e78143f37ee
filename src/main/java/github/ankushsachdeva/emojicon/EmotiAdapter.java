/*
 * Adapter for the emoticon grid in ChatPlusPopup: each cell shows one drawable from the array it
 * is given, and tapping a cell inserts the matching text code into the message field at the
 * cursor. The same position indexes both the drawable array and emoti_code, so the two must stay
 * in the same order.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evtavia.stars.R;
import com.evtavia.stars.ui.EditMessage;
import com.brivania.common.Logger;

class EmotiAdapter extends BaseAdapter {

	private EditMessage mEditMessage;
	
	private Context mContext;
	private int[] emoti;
	
	/**
	 * Each code has a space on each side, so an inserted emoticon stays separate from the text
	 * around it.
	 */
	String[] emoti_code =
	{
		" :) "
		," [lol] "
		," [wink] "
		," [grin] "
		," [poke] "
		," [err] "
		," [sob] "
		," [hmm] "
		," [shock] "
		," [angry] "
		," [seal] "
		," [sleepy] "
		," [sad] "
		," [worry] "
		," [hypno] "
		," [drool] "
		," [money] "
		," [ok] "
		," [yes] "
		," [no] "
		," [awe] "
		," [cool] "
		," [conf] "
		," [tung] "
		," [boring] "
		," [shh] "
		," [eye] "
		," [sick] "
		," [talk_hand] "
		," [elove] "
		," [kiss] "
		," [heart] "
		," [sink] "
		," [angel] "
		," [devil] "
		," [alien] "
	};
	
	public EmotiAdapter(Context context, int[] emoti,EditMessage editText) {
		this.mContext = context;
		this.emoti = emoti;
		this.mEditMessage = editText;
	}
	
	@Override
	public int getCount() {
		return this.emoti.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Recycled views reuse their holder, and the click listener is set again on every bind so
		// it captures this call's position rather than an earlier one.
		if(convertView == null)
		{
			convertView = View.inflate(mContext, R.layout.emojicon_item, null);
			viewHolder = new ViewHolder();
			viewHolder.icon = convertView.findViewById(R.id.emojicon_icon);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.icon.setImageResource(this.emoti[position]);
		convertView.setClickable(false);

		
		viewHolder.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Logger.d("conversations","Got a click here for emoticon " + position);
				
				String oldtext = mEditMessage.getText().toString();
				int runningcursor = mEditMessage.getSelectionStart();
				
				// The code is inserted at the selection start and no selected text is removed: for
				// position 1 with "hi there" and the cursor at 2, the text becomes "hi [lol]
				// there" and the cursor moves to 2 + 7 = 9, just after the code.
				String newtext =  oldtext.substring(0,mEditMessage.getSelectionStart()).concat(emoti_code[position]);
				
				String appendText = oldtext.substring(mEditMessage.getSelectionStart(),oldtext.length());
				newtext = newtext.concat(appendText);
				
				mEditMessage.setText(newtext);
				
				int cursor = runningcursor + emoti_code[position].length();
				mEditMessage.setSelection(cursor); 
			}
		});
		
		
		return convertView;
	}
	
	
	class ViewHolder {
		ImageView icon;
	}
}
