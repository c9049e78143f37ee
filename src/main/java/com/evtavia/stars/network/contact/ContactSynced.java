/*
 * Callback that getContactFromServer invokes when its contact paging ends.
 */
package com.evtavia.stars.network.contact;

public interface ContactSynced
{
     void onSyncCompleted();
}
