package com.melriria.radioportugalrfm.utilities

/**
 * One station as the channel API lists it.
 */
data class RadioChannelData(
    val channelName: String? = null,
    val radioUrl: String? = null,
    val imageUrl: String? = null
)
