/*
 * Holds one activity log row and converts it both ways: getContentValues feeds database writes and
 * fromCursor rebuilds an entity. When Gson serializes an instance it uses the field names, so the
 * JSON keys are who and event while the columns are jid and event_name.
 */
package com.evtavia.stars.entities

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.Cursor

data class ActivityLogEntity(
        val id : Int?,
        private val who: String,
        val event : String,
        private val timestamp:Long,
        private val duration: String,
        private val group_jid: String
) {


    /**
     * The id is not put, so values built here never set the id column.
     */
    fun getContentValues(): ContentValues {
        return ContentValues().apply {
            put("jid", who)
            put("event_name", event)
            put("timestamp",timestamp)
            put("duration", duration)
            put("group_jid", group_jid)
        }
    }

    companion object {

        /**
         * Reads whichever row the cursor currently points at, so positioning is the caller's job.
         * A missing column gives index -1, which is what the suppressed Range lint check warns
         * about.
         */
        @SuppressLint("Range")
        fun fromCursor(cursor: Cursor): ActivityLogEntity {
            val id = cursor.getInt(cursor.getColumnIndex("id"))
            val who = cursor.getString(cursor.getColumnIndex("jid"))
            val event_name = cursor.getString(cursor.getColumnIndex("event_name"))
            val timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"))
            val duration = cursor.getString(cursor.getColumnIndex("duration"))
            val group_jid = cursor.getString(cursor.getColumnIndex("group_jid"))
            return ActivityLogEntity(id,who, event_name,timestamp,duration, group_jid)
        }
    }
}
