/*
 * Every auto-play check reduces to isWifiConnected. isConnected and isMobileNetwork rest on
 * isNetworkAvailable, so mobile data alone never enables auto-play.
 */
package com.renrorel.german.utils

/**
 * When videos and GIFs in the feeds play by themselves: on Wi-Fi only, so mobile data is not spent.
 */
object AutoPlayConfig {
    fun isEnabled(): Boolean = isWifiConnected()

    fun isAutoPlay() = isEnabled()

    fun isAutoPlayEnabled() = isEnabled()

    fun isConnected(): Boolean = isNetworkAvailable()

    /** Connected, but not over Wi-Fi. */
    fun isMobileNetwork(): Boolean = isNetworkAvailable() && !isWifiConnected()
}
