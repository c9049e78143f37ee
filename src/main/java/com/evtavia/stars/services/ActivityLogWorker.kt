/*
 * Uploads activity log events to the server as JSON. Stored rows are read through DatabaseBackend,
 * serialized with Gson together with two shared-preference values, and posted with action
 * user_event. When the reply carries retCode 0, exactly those row ids are deleted. A WorkManager
 * job starts that path once a network is connected, while the group helpers post freshly built
 * events with action user_event_group_add and never touch the database.
 */
package com.evtavia.stars.services

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.evtavia.stars.StarsApplication
import com.evtavia.stars.entities.ActivityLogEntity
import com.evtavia.stars.persistance.DatabaseBackend
import com.evtavia.stars.xmpp.jid.Jid
import com.brivania.common.Logger
import com.brivania.networking.caller.OkHttpSync
import com.brivania.networking.constant.AppUrl
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ActivityLogWorker(private val context: Context, workerParams: WorkerParameters) :
        Worker(context, workerParams) {
    private val TAG: String = "ActivityLogWorker"
    /**
     * Starts the upload of the stored rows through sendLogsV2 and reports success; rows the server
     * does not accept stay for the next upload.
     */
    override fun doWork(): Result {
        sendLogsV2(context)
        // Success is reported as soon as the upload is subscribed; the network call finishes later
        // on the io scheduler, so a failed upload never makes WorkManager retry this job.
        return Result.success()
    }

    @SuppressLint("CheckResult")
    public companion object {
        val TAG: String = "ActivityLogWorker"

        /**
         * Queues one upload of the stored rows for when a network is available; a newer request
         * replaces one still waiting.
         */
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(ActivityLogWorker::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
            // The unique work name is TAG, so at most one pending upload exists at a time.
            WorkManager.getInstance(context).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request)
        }

        fun sendLogsV2(context:Context) {
            // Every stored row goes into one request; for example, 40 rows produce one events
            // array of 40 objects.
            val list   = DatabaseBackend.getInstance(context).getActivityLogs()
            Logger.d("ActivityLogWorker", "doWork size = " + list.size)
            // With no stored rows, no request is made at all.
            if(list.size == 0) {
                return
            }
            sendLogsV2(context, list)
        }

        fun sendLogsV2(context:Context, logEntity: ActivityLogEntity) {
            // Wraps a single entity in a one-element list so it follows the same upload and delete
            // path.
            sendLogsV2(context, arrayListOf(logEntity))
        }

        fun sendLogsV2(context:Context, list: ArrayList<ActivityLogEntity>) {
            Logger.d(TAG, "doWork size = " + list.size)
            Observable.fromCallable {
                try {
                    // Gson writes each entity's fields under their field names, e.g.
                    // {"id":7,"who":"a@x","event":"call","timestamp":1,"duration":"12","group_jid":"g@x"},
                    // and by default leaves out an id that is null.
                    val userEventsArray = Gson().toJsonTree(list) as JsonArray
                    //JSON request for user event log.
                    var jsonObj = JsonObject()
                    // A missing preference yields the default empty string, which is still added
                    // to the body.
                    val vid = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "")
                    val vpass = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "")

                    jsonObj.addProperty("vid", vid)
                    jsonObj.addProperty("vpass", vpass)
                    jsonObj.add("events", userEventsArray)

                    Logger.d(TAG, userEventsArray.toString())

                    // create request and assign type and url
                    val hashMap = HashMap<String, String>()
                    hashMap["action"] = "user_event"
                    OkHttpSync().call(AppUrl.GET_STARS_APP, hashMap, jsonObj)

                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    { response ->
                        if (response == null) {
                            Logger.d("response", "response is null")
                        } else {
                            try {
                                // retCode 0 means the server accepted the events, so drop them locally
                                val retCode = response["retCode"]?.asInt
                                // When retCode is absent or non-zero nothing is deleted, so the
                                // same rows are sent again on the next upload.
                                retCode?.let {
                                    if(it == 0) {
                                        // Only ids taken from this batch are removed, so rows
                                        // stored after getActivityLogs was read stay until a later
                                        // upload.
                                        val ids = list.map { log -> log.id }
                                        DatabaseBackend.getInstance(context).removeActivityLogs(ids)
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }, { throwable ->
                Logger.d("throwable", throwable.message)
                // Errors are logged and then init is called on the application instance; the
                // stored rows stay in place.
                StarsApplication.getInstance().init()

            }, {
                Logger.d("response", "response is completed")
            })
        }

        fun sendGroupEventDirectly(context:Context, invitee:String, eventName: String, timestamp: Long, groupJid: String) {
            val arr = ArrayList<String>()
            arr.add(invitee)
            sendGroupEventDirectly(context, arr, eventName, timestamp, groupJid)
        }

        fun sendGroupEventDirectlyByJid(context:Context,  inviteList: List<Jid>, eventName:String, timestamp: Long, groupJid: String) {
            val invitee = ArrayList<String>()
            for (user in inviteList)
                // Each Jid is reduced to its bare form and sent as a string.
                invitee.add(user.toBareJid().toString())
            sendGroupEventDirectly(context, invitee, eventName, timestamp, groupJid)
        }

        fun sendGroupEventDirectly(context:Context,  inviteList: List<String>, eventName:String, timestamp: Long, groupJid: String) {

            Observable.fromCallable {
                try {
                    val list = ArrayList<ActivityLogEntity>()
                    for (user in inviteList)
                        // Every event gets id 1 and duration "0"; these entities exist only for
                        // this request and are never written to or removed from the database.
                        list.add(ActivityLogEntity(1, user, eventName, timestamp, "0", groupJid))
                    val userEventsArray = Gson().toJsonTree(list) as JsonArray
                    //JSON request for user event log.
                    var jsonObj = JsonObject()
                    val vid = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "")
                    val vpass = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "")

                    jsonObj.addProperty("vid", vid)
                    jsonObj.addProperty("vpass", vpass)
                    jsonObj.add("events", userEventsArray)

                    Logger.d(TAG, userEventsArray.toString())

                    // create request and assign type and url
                    val hashMap = HashMap<String, String>()
                    hashMap["action"] = "user_event_group_add"
                    OkHttpSync().call(AppUrl.GET_STARS_APP, hashMap, jsonObj)

                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    { response ->
                        if (response == null) {
                            // The reply is only checked for null, so no outcome triggers a retry
                            // or any local bookkeeping.
                            Logger.d("response", "response is null")
                        }
                    }, { throwable ->
                Logger.d("throwable", throwable.message)
                StarsApplication.getInstance().init()

            }, {
                Logger.d("response", "response is completed")
            })
        }
    }
}
