package dev.specto.android.core

import okhttp3.Request

/**
 * Interface to implement to map a network request to a specific group which will in turn be used as the description logged for the said request.
 *
 * Create an implementation of it if you have different URL structures you'd like to map to a single group.
 */
interface SpectoNetworkRequestMapper {
    /**
     * Maps a network request made to a specific group.
     * Return null if the request should not be logged.
     */
    fun mapToGroup(request: Request): String?
}
