/*
 * Schedules or cancels the periodic token-refresh worker through WorkManager, using one unique
 * work name so that enabling and disabling act on the same job.
 */
package dev.specto.android.core.internal.authentication

import android.app.Application
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import dev.specto.android.core.internal.extensions.toConstraints
import java.util.concurrent.TimeUnit

/*
 * Implementation of the AuthenticationManager that uses WorkManager jobs to refresh the auth token.
 */
internal class WorkerAuthenticationManager(private val application: Application) : AuthenticationManager {

    private val isTokenRefreshEnabledLock = Object()

    fun setTokenRefreshEnabled(isEnabled: Boolean) {
        // Serializes toggles made through this method so an enqueue and a cancel do not
        // interleave.
        synchronized(isTokenRefreshEnabledLock) {
            if (isEnabled) {
                enableTokenRefresh()
            } else {
                WorkManager.getInstance(application).cancelUniqueWork(REFRESH_AUTH_WORK_NAME)
            }
        }
    }

    fun enableTokenRefresh() {
        // KEEP leaves an already scheduled refresh untouched, so repeated calls do not reset the
        // hourly timer; the first run waits a full hour, and runs happen only while connected.
        WorkManager.getInstance(application).enqueueUniquePeriodicWork(
            REFRESH_AUTH_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(RefreshAuthWorker::class.java, 60, TimeUnit.MINUTES)
                .setInitialDelay(60, TimeUnit.MINUTES)
                .setConstraints(NetworkType.CONNECTED.toConstraints())
                .build()
        )
    }

    private companion object {
        const val REFRESH_AUTH_WORK_NAME = "specto-refresh-auth"
    }
}
