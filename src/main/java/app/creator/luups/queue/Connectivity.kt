/*
 * Tracks networks with both internet and validated capabilities and reports an online flag to a
 * caller's listener. start registers a system callback whose events change a shared set through
 * update, then seeds the flag from the active network and reports it once. One lock guards the set
 * and flag, because callbacks arrive on a system thread while isOnline may be read elsewhere. stop
 * unregisters and empties the set.
 */
package app.creator.luups.queue

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/**
 * Reports whether any internet-validated network is currently available.
 */
class Connectivity(context: Context) {
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val lock = Any()
    private val satisfied = mutableSetOf<Network>()
    private var online = false
    private var callback: ConnectivityManager.NetworkCallback? = null

    val isOnline: Boolean
        get() = synchronized(lock) { online }

    fun start(onChange: (Boolean) -> Unit) {
        // A second start while registered is ignored, so the first listener stays in effect.
        if (callback != null) return

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = update(onChange) { add(network) }
            override fun onLost(network: Network) = update(onChange) { remove(network) }
            override fun onUnavailable() = update(onChange) { clear() }
        }
        callback = cb
        manager.registerNetworkCallback(request, cb)

        // Seed current state.
        val current = currentlyValidated()
        synchronized(lock) { online = current }
        onChange(current)
    }

    fun stop() {
        val cb = callback ?: return
        callback = null
        // runCatching swallows any failure from unregistering, so stop never throws; online keeps
        // its last value.
        runCatching { manager.unregisterNetworkCallback(cb) }
        synchronized(lock) { satisfied.clear() }
    }

    // Notifies when the online state flips, and on every update while some network is satisfied.
    private fun update(onChange: (Boolean) -> Unit, mutate: MutableSet<Network>.() -> Unit) {
        val changed: Boolean
        val newState: Boolean
        synchronized(lock) {
            satisfied.mutate()
            // Example: losing the only network in the set leaves it empty, so newState is false
            // and, with online previously true, the listener receives false.
            newState = satisfied.isNotEmpty()
            changed = online != newState || satisfied.isNotEmpty()
            online = newState
        }
        if (changed) onChange(newState)
    }

    private fun currentlyValidated(): Boolean {
        val net = manager.activeNetwork ?: return false
        val caps = manager.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
