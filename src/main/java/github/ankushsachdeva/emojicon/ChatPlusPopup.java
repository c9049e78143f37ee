/*
 * Provides a popup panel anchored to the bottom of the root view and sized to the soft keyboard,
 * with two tabs: a grid of emoticons that inserts text codes into the message field, and a list of
 * message styles. setSizeForSoftKeyboard installs a layout listener that measures the keyboard,
 * resizes the popup, tracks isOpened and notifies an optional OnSoftKeyboardOpenCloseListener.
 * showAtBottomPending either shows the popup at once or sets pendingOpen, which that listener
 * fulfils the next time it sees the keyboard open. The context must be a ConversationActivity,
 * because the tab listener, showAtBottom and createCustomView cast it to reach the selected
 * conversation.
 */
package github.ankushsachdeva.emojicon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.ui.AddStyleActivity;
import com.evtavia.stars.ui.ConversationActivity;
import com.evtavia.stars.ui.EditMessage;
import com.evtavia.stars.xmpp.jid.Jid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ChatPlusPopup extends PopupWindow {

	Context mContext;
    private EditMessage mEditMessage;
    View rootView;
    
    private GridView emojiGridView;
    private ListView styleListView;
    
    LinearLayout footer_layout;
    
    TextView txt_msg_styles, txt_emoji;
    
    /**
     * A map holding all available emojis with their key and resource id.
     */
    public static final Map<String, Integer> availableEmotis;
    static {
        // Keys are the bare codes that EmotiAdapter inserts with a space on each side, e.g.
        // "[lol]" for " [lol] ".
        Map<String, Integer> aMap = new HashMap<String, Integer>();
        
        aMap.put(":)", R.drawable.emoti_smile);
        aMap.put("[lol]", R.drawable.emoti_lol);
        aMap.put("[wink]", R.drawable.emoti_wink);
        aMap.put("[grin]", R.drawable.emoti_grin);
        aMap.put("[poke]", R.drawable.emoti_poke);
        aMap.put("[err]", R.drawable.emoti_err);
        aMap.put("[sob]", R.drawable.emoti_sob);
        aMap.put("[hmm]", R.drawable.emoti_hmm);
        aMap.put("[shock]", R.drawable.emoti_shock);
        aMap.put("[angry]", R.drawable.emoti_angry);
        aMap.put("[seal]", R.drawable.emoti_sealed);
        aMap.put("[sleepy]", R.drawable.emoti_sleepy);
        aMap.put("[sad]", R.drawable.emoti_sad);
        aMap.put("[worry]", R.drawable.emoti_worry);
        aMap.put("[hypno]", R.drawable.emoti_hypno);
        aMap.put("[drool]", R.drawable.emoti_drool);
        aMap.put("[money]", R.drawable.emoti_money);
        aMap.put("[ok]", R.drawable.emoti_ok);
        aMap.put("[yes]", R.drawable.emoti_yes);
        aMap.put("[no]", R.drawable.emoti_no);
        aMap.put("[awe]", R.drawable.emoti_awe);
        aMap.put("[cool]", R.drawable.emoti_cool);
        aMap.put("[conf]", R.drawable.emoti_conf);
        aMap.put("[tung]", R.drawable.emoti_tongue);
        aMap.put("[boring]", R.drawable.emoti_boring);
        aMap.put("[shh]", R.drawable.emoti_shh);
        aMap.put("[eye]", R.drawable.emoti_eye);
        aMap.put("[sick]", R.drawable.emoti_sick);
        aMap.put("[talk_hand]", R.drawable.emoti_talk_hand);
        aMap.put("[elove]", R.drawable.emoti_eye_love);
        aMap.put("[kiss]", R.drawable.emoti_kiss);
        aMap.put("[heart]", R.drawable.emoti_heart);
        aMap.put("[sink]", R.drawable.emoti_sink);
        aMap.put("[angel]", R.drawable.emoti_angel);
        aMap.put("[devil]", R.drawable.emoti_devil);
        aMap.put("[alien]", R.drawable.emoti_alien);
        
        // Only the unmodifiable view is published, so callers cannot change this shared static map
        // after class initialization.
        availableEmotis = Collections.unmodifiableMap(aMap);
    }
    
    /**
     * EmotiAdapter indexes this array by grid position, so its order must match emoti_code there;
     * position 1 shows emoti_lol and inserts " [lol] ".
     */
    int[] emoti_resources = {
    		R.drawable.emoti_smile,
    		R.drawable.emoti_lol,
        	R.drawable.emoti_wink,
        	R.drawable.emoti_grin,
        	R.drawable.emoti_poke,
        	R.drawable.emoti_err,
        	R.drawable.emoti_sob,
        	R.drawable.emoti_hmm,
        	R.drawable.emoti_shock,
        	R.drawable.emoti_angry,
        	R.drawable.emoti_sealed,
        	R.drawable.emoti_sleepy,
        	R.drawable.emoti_sad,
        	R.drawable.emoti_worry,
        	R.drawable.emoti_hypno,
        	R.drawable.emoti_drool,
        	R.drawable.emoti_money,
        	R.drawable.emoti_ok,
        	R.drawable.emoti_yes,
        	R.drawable.emoti_no,
        	R.drawable.emoti_awe,
        	R.drawable.emoti_cool,
        	R.drawable.emoti_conf,
        	R.drawable.emoti_tongue,
        	R.drawable.emoti_boring,
        	R.drawable.emoti_shh,
        	R.drawable.emoti_eye,
        	R.drawable.emoti_sick,
        	R.drawable.emoti_talk_hand,
        	R.drawable.emoti_eye_love,
        	R.drawable.emoti_kiss,
        	R.drawable.emoti_heart,
        	R.drawable.emoti_sink,
        	R.drawable.emoti_angel,
        	R.drawable.emoti_devil,
        	R.drawable.emoti_alien,
        };
    
    
    /**
     * Last measured keyboard height in pixels, after subtracting the status bar and offset; it
     * stays 0 until the layout listener first sees the keyboard.
     */
    private int keyBoardHeight = 0;
    /**
     * Only the layout listener in setSizeForSoftKeyboard sets this, and isKeyBoardOpen reports it.
     */
    private Boolean isOpened = false;
    /**
     * showAtBottomPending sets this when the keyboard is closed; the layout listener shows the
     * popup and clears it once a positive keyboard height is measured.
     */
    private Boolean pendingOpen = false;
    
    OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        this.onSoftKeyboardOpenCloseListener = listener;
    }

    /**
     * Switches between the two tabs: the clicked tab gets the filled background and white text,
     * the other gets the bordered background and gray text, and the footer is hidden in both
     * cases.
     */
    public View.OnClickListener PanelButtonListener= new View.OnClickListener() {
        public void onClick(View v) {

            switch (v.getId()) {
            	case R.id.txt_emoji:
            		footer_layout.setVisibility(View.GONE);
            		emojiGridView.setVisibility(View.VISIBLE);
            		styleListView.setVisibility(View.GONE);
            		txt_emoji.setBackgroundResource(R.drawable.chat_popup_fill_rounded);
            		txt_emoji.setTextColor(ContextCompat.getColor(mContext,R.color.override_white));
            		txt_msg_styles.setBackgroundResource(R.drawable.chat_popup_border_rounded);
            		txt_msg_styles.setTextColor(ContextCompat.getColor(mContext,R.color.gray_1));
            		
            		break;
            	case R.id.txt_msg_styles:
            		
            		footer_layout.setVisibility(View.GONE);
            		emojiGridView.setVisibility(View.GONE);
            		styleAdapter sAdapter = ((styleAdapter)styleListView.getAdapter());
            		
            		Conversation conversation = ((ConversationActivity)mContext).getSelectedConversation();
            		
                    // Before the style list becomes visible, it is reloaded for mselectedStyle and
                    // the local part of the current account's JID.
                    sAdapter.refreshData(ChatPlusPopup.this.mselectedStyle, ((ConversationActivity)mContext).getSelectedConversation().getAccount().getJid().getLocalpart());
            		styleListView.setVisibility(View.VISIBLE);
            		txt_msg_styles.setBackgroundResource(R.drawable.chat_popup_fill_rounded);
            		txt_msg_styles.setTextColor(ContextCompat.getColor(mContext,R.color.override_white));
            		txt_emoji.setBackgroundResource(R.drawable.chat_popup_border_rounded);
            		txt_emoji.setTextColor(ContextCompat.getColor(mContext,R.color.gray_1));
            		break;
            	

            }
        }
    };
    /**
     * Holds the style last passed to showAtBottom or showAtBottomPending, so the style tab and the
     * deferred show in the layout listener use the same style.
     */
    public  int mselectedStyle;
    public  String mselectedStyleString;
    /**
     * Height of a small strip below the visible frame; the layout listener captures it and
     * subtracts it from each measured keyboard height.
     */
    private int offset = 0;

    public ChatPlusPopup(View rootView,Context mContext,EditMessage editview){
        super(mContext);
        this.mContext = mContext;
        // rootView and mEditMessage must be set before createCustomView runs, since it hands them
        // to both adapters.
        this.rootView = rootView;
        this.mEditMessage = editview;
        Activity act = (Activity) mContext;

        //setting the PopUp properties
        setContentView(createCustomView());
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // This is only the starting height; the layout listener replaces it with the measured
        // keyboard height.
        int height = (int) mContext.getResources().getDimension(R.dimen.keyboard_height);
        setSize(WindowManager.LayoutParams.MATCH_PARENT, height);
        setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(android.R.color.transparent)));
    }

    /**
     * Shows the popup at the bottom of the root view.
     */
    public void showAtBottom(int styleid, String stylestring)
    {
        mselectedStyle = styleid;
        // The selection and data are refreshed before showing so the list reflects the given
        // style; mselectedStyleString is updated only in showAtBottomPending, not here.
        adapter.setSelection(styleid, stylestring);

        adapter.refreshData(ChatPlusPopup.this.mselectedStyle, ((ConversationActivity) mContext).getSelectedConversation().getAccount().getJid().getLocalpart());
        
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    public void showAtBottomPending(int styleid, String stylestring) {
        mselectedStyle = styleid;
        mselectedStyleString = stylestring;
        adapter.setSelection(styleid, stylestring);

        // While the keyboard is closed there is no measured height, so showing is left to the
        // layout listener in setSizeForSoftKeyboard.
        if (!isKeyBoardOpen()) {
            pendingOpen = true;
        }
        else{ 
            showAtBottom(styleid, stylestring);
        }
    }

    public Boolean isKeyBoardOpen(){
    	return isOpened;
    }
    
    @Override
    public void dismiss()
    {
        super.dismiss();
    }


    /**
     * Each call registers another global layout listener, which then runs on every layout pass of
     * the root view, so this should be called once.
     */
    public void setSizeForSoftKeyboard(){
    	
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener(){

                    @Override
                    public void onGlobalLayout() {

                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);

                        int screenHeight = rootView.getRootView().getHeight();
                        // Everything the visible frame leaves uncovered counts toward the
                        // keyboard: for a screen of 1920 with frame top 60 and bottom 1000, the
                        // difference is 1920 - 940 = 980.
                        int heightDifference = screenHeight - (r.bottom - r.top);
                        
                        
                        // A gap of 51 to 199 px between the frame bottom and the screen bottom is
                        // stored as offset; e.g. a closed keyboard with frame bottom 1800 gives a
                        // gap of 120, while the 920 gap of an open keyboard is ignored.
                        if(   ( (screenHeight - r.bottom) > 50 )  &&  ( (screenHeight - r.bottom) < 200 ) ){
                        	offset = screenHeight - r.bottom;
                        }
                        
                        int resourceId = mContext.getResources()
                                .getIdentifier("status_bar_height", "dimen", "android");
                        // getIdentifier returns 0 when the platform has no such dimension, and
                        // then no status bar height is subtracted.
                        if (resourceId > 0) {
                            heightDifference -= mContext.getResources().getDimensionPixelSize(resourceId);
                        }
                        // Differences of 100 px or less count as no keyboard; continuing the
                        // example, 980 - 60 status bar = 920 passes, giving keyBoardHeight 920 -
                        // 120 offset = 800.
                        if (heightDifference > 100) {
                            keyBoardHeight = heightDifference;
                            keyBoardHeight -= offset;  //reduce offset 
                            setSize(WindowManager.LayoutParams.MATCH_PARENT, keyBoardHeight);
                            // The open callback fires only on a change from closed to open, not on
                            // every layout pass while the keyboard stays open.
                            if (!isOpened) {
                                if (onSoftKeyboardOpenCloseListener != null) {
                                    onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
                                }
                            }
                            // The offset can cancel the difference entirely: a closed-keyboard
                            // frame with top 60 and bottom 1800 gives 180 - 60 = 120, minus offset
                            // 120 = 0, so the popup is dismissed.
                            if (keyBoardHeight > 0) {
                                isOpened = true;
                                // Completes a showAtBottomPending request, using the style that
                                // call stored.
                                if(pendingOpen){
                                    showAtBottom(mselectedStyle, mselectedStyleString);
                                    pendingOpen = false;
                                }
                            } else {
                                isOpened = false;
                                dismiss();
                            }
                        } else {
                            isOpened = false;
                            if (onSoftKeyboardOpenCloseListener != null) {
                                onSoftKeyboardOpenCloseListener.onKeyboardClose();
                            }
                        }
                    }
                });
    }

    public void setSize(int w,int h){
        setWidth(w);
        setHeight(h);
    }



    private styleAdapter adapter;

    /**
     * Inflates the chat_plus layout, wires both tab buttons to PanelButtonListener and builds both
     * adapters; it runs from the constructor after mContext, rootView and mEditMessage are
     * assigned.
     */
    private View createCustomView() {
    	LayoutInflater inflater = (LayoutInflater) this.mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
    	View view = inflater.inflate(R.layout.chat_plus, null, false);

    	txt_msg_styles = view.findViewById(R.id.txt_msg_styles);
    	txt_emoji = view.findViewById(R.id.txt_emoji);
    	
    	txt_msg_styles.setOnClickListener(PanelButtonListener);
    	txt_emoji.setOnClickListener(PanelButtonListener);
    	
    	emojiGridView = view.findViewById(R.id.Emoji_GridView1);
    	// This local EmotiAdapter is separate from the adapter field, which holds the style
    	// adapter created below.
    	EmotiAdapter adapter = new EmotiAdapter(rootView.getContext(),emoti_resources,mEditMessage);
        
        emojiGridView.setAdapter(adapter);

        styleListView = view.findViewById(R.id.style_picker_listview);
        footer_layout = view.findViewById(R.id.footer_layout);
        
        View footer = footer_layout.findViewById(R.id.txt_add_new);	
        footer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Launch add style intent
				String usernameJid = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "");
				String password = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "");
				
				// If the stored PREF_VID value fails to parse as a JID, the exception is printed
				// and ownerusername keeps its default.
				String ownerusername = "";
				try {
					Jid vid = Jid.fromString(usernameJid);
					ownerusername = vid.getLocalpart();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The result returns to ConversationActivity's onActivityResult under request code
				// 923; the intent carries the username and password read from shared preferences.
				Intent addStyleIntent = new Intent(ChatPlusPopup.this.mContext, AddStyleActivity.class);
				addStyleIntent.putExtra("username", ownerusername);
				addStyleIntent.putExtra("password", password);
				((ConversationActivity)ChatPlusPopup.this.mContext).startActivityForResult(addStyleIntent,923);
			}
		});
        
        
        Conversation selected = ((ConversationActivity)mContext).getSelectedConversation();
        
        // The style adapter starts with an empty list, and refreshData in showAtBottom or the
        // style tab loads its rows.
        this.adapter = new styleAdapter(rootView.getContext(), new ArrayList<>(), mEditMessage,this);
        styleListView.setAdapter(this.adapter);
        
        styleListView.setClickable(true);
        // With no selected conversation, the selection falls back to style id 1 named "system";
        // otherwise the conversation's own style is preselected.
        if(selected == null) {
        	this.adapter.setSelection(1,"system");
        } else {
        	this.adapter.setSelection(selected.styleid, selected.styleString);
        }

    	return view;
    }
}
