package com.allalin.articlelibrary.kits

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object TWXHttpKit {

    /** Whether the active network can reach the internet, so a server call can be tried. */
    fun isReachable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val capabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
        // NET_CAPABILITY_INTERNET says the network is meant to reach the internet, not that it has
        // been validated.
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
