/*
 * Callback that hands a listener a set of strings after deletion.
 */
package com.evtavia.stars.utils;

import java.util.HashSet;

public interface OnDeletedMsgCallback {
    void deletedMsgList(HashSet<String> deletedList);
}
