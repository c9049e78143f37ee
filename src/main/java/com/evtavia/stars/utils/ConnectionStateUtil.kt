/*
 * Watches Android network changes and reports, through ConnectionCallback, whether any
 * internet-capable network is up. On API 24 or later, each call builds a fresh set of available
 * networks and a fresh 2-second CountDownTimer, then registers a NetworkCallback that adds or
 * removes networks and restarts the timer on each event. The timer fires only after 2 seconds with
 * no new event and reports whether the set is non-empty. The companion keeps the timer, the
 * ignoreFirstTime flag and the last registered callback, so a new call replaces the previous
 * registration.
 */
package com.evtavia.stars.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.CountDownTimer

import com.brivania.common.Logger

import java.util.HashSet

class ConnectionStateUtil {

    companion object {
        /**
         * Skips the first timer report; nothing in this file sets it back to true once cleared.
         */
        var ignoreFirstTime = true
        /**
         * Replaced on every call; the NetworkCallback events lock on it and restart it.
         */
        lateinit var timer: CountDownTimer
        /** The callback of the last call; the next call unregisters it before registering its own. */
        private var networkCallback: ConnectivityManager.NetworkCallback? = null
        /**
         * Does nothing below API 24 or when no ConnectivityManager is available, so callback is
         * then never invoked.
         */
        fun getNetworkState(context: Context, callback: ConnectionCallback?) {
            Logger.d("NetworkState", "getNetworkState")
            // Local to this call and shared by the timer and the NetworkCallback; connected(true)
            // means it holds at least one network.
            val availableNetworks = HashSet<Network>()
            val cm =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            if (cm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // When offline at call time there is no initial onAvailable to swallow, so the
                    // first report must go through.
                    if (!InternetConnection.checkConnection(context)) ignoreFirstTime = false
                    // Debounces network changes; reports the state once no change arrived for 2 seconds
                    timer = object : CountDownTimer(2000, 2000) {
                        override fun onTick(millisUntilFinished: Long) {
                        }

                        override fun onFinish() {
                            Logger.d("NetworkState", "onFinish, firstTime $ignoreFirstTime")
                            // The first report after registering is skipped while already connected
                            if (ignoreFirstTime) ignoreFirstTime = false
                            else callback?.connected(availableNetworks.isNotEmpty())
                        }
                    }
                    val request = NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build()
                    // The also block runs before this call, so the previous callback is
                    // unregistered before the new one is registered.
                    cm.registerNetworkCallback(
                        request,
                        object : ConnectivityManager.NetworkCallback() {
                            override fun onAvailable(network: Network) {
                                availableNetworks.add(network)
                                // cancel then start restarts the full 2-second countdown, keeping
                                // only the latest burst of events.
                                synchronized(timer) {
                                    timer.cancel()
                                    timer.start()
                                }
                                Logger.d("NetworkState", "onAvailable")
                            }

                            override fun onLost(network: Network) {
                                availableNetworks.remove(network)
                                synchronized(timer) {
                                    timer.cancel()
                                    timer.start()
                                }
                                Logger.d("NetworkState", "onLost")
                            }

                            override fun onUnavailable() {
                                // Clears the whole set, so the next report is connected(false).
                                availableNetworks.clear()
                                synchronized(timer) {
                                    timer.cancel()
                                    timer.start()
                                }
                                Logger.d("NetworkState", "onUnavailable")
                            }
                        }.also {
                            networkCallback?.let { old -> cm.unregisterNetworkCallback(old) }
                            networkCallback = it
                        }
                    )
                }
            }
        }
    }


    interface ConnectionCallback {
        fun connected(status: Boolean)
    }
}
