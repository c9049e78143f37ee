/*
 * Callback of the same shape, passing one Contact to a listener.
 */
package com.evtavia.stars.utils;

import com.evtavia.stars.entities.Contact;

public interface OnProfileInfoFetched {

    public void onProfileFetched(Contact contact);
}
