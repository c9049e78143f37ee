/*
 * Declares an empty callback interface with no methods to implement.
 */
package com.evtavia.stars.utils;

public interface UpdateAvailableCallBack {
}
