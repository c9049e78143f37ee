/*
 * Single-method callback that passes a fetched Contact to a listener.
 */
package com.evtavia.stars.utils;

import com.evtavia.stars.entities.Contact;

public interface OnProfileFetched {

    public void onProfileFetched(Contact contact);
}
