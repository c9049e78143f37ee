package com.evtavia.stars.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * Extended the class ImageView to have a jid field.
 * So that when loading pictures they can be associated
 * with a jid
 */
public class myImageView extends ImageView{


    /**
     * In the gridView each picture must have an associated jid
     * to allow them a direct 1-to-1 connection for tags
     */
    public String jid;

    /**
     * Only constructor for the ImageView extension
     */
    public myImageView(Context context){
        // Only the Context constructor exists, so this view can be created in code but not
        // inflated from an XML layout.
        super(context);
    }
}
