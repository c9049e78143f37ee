/*
 * Plain mutable holder for upload request and processed counts, resource ids and a message type.
 */
package com.evtavia.stars.utils;

import java.util.HashMap;

public class uploadStatus {
    public int reqeusted;
    public HashMap<String, String> res_id;
    public int processed;
    public int message_type;
}
