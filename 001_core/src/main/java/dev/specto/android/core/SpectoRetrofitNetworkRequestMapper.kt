/*
 * Groups requests by the Retrofit interface method that built them, read from the Invocation tag
 * Retrofit attaches to each request.
 */
package dev.specto.android.core

import okhttp3.Request
import retrofit2.Invocation

class SpectoRetrofitNetworkRequestMapper : SpectoNetworkRequestMapper {
    override fun mapToGroup(request: Request): String? {
        // Requests not created by Retrofit carry no Invocation tag, so they are not logged.
        val invocation = request.tag(Invocation::class.java) ?: return null
        val method = invocation.method()
        return "${method.declaringClass.simpleName} ${method.name}"
    }
}
