/*
 * Reads the app's package manager data once at construction and exposes it, plus values derived
 * lazily from it, to the rest of the core. The init block fills the identity fields (API key,
 * version, update time, Sentry DSN) that the lazy info proto later copies, so they must be set
 * before info is first read. The lazy values (debuggable, info, installationId, environment,
 * isMainProcess) are computed on first access and then cached. runningAppProcessInfo and
 * processIsOfForegroundImportance are recomputed from ActivityManager on every access.
 */
package dev.specto.android.core.internal

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import android.os.Process
import androidx.core.content.pm.PackageInfoCompat
import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.proto.AppinfoGenerated.AndroidAppInfo
import dev.specto.proto.AppinfoGenerated.AppInfo
import dev.specto.proto.AppinfoGenerated.AppInfo.Platform
import java.util.UUID

internal class ApplicationData(private val application: Application) {

	val id: String = application.packageName
	val apiKey: String
	val lastUpdateTime: Long
	val versionCode: String
	val versionName: String
	val sentryDsn: SentryDsn

	init {
		val packageManager = application.packageManager
		// metaData is null when the manifest declares no meta-data, so the key falls back to an
		// empty string rather than throwing.
		val metaData = packageManager.getApplicationInfo(id, PackageManager.GET_META_DATA).metaData
		apiKey = metaData?.getString("dev.specto.API_KEY") ?: ""
		val packageInfo = packageManager.getPackageInfo(id, 0)
		lastUpdateTime = packageInfo.lastUpdateTime
		// PackageInfoCompat returns the long version code on newer platforms and the int
		// versionCode on older ones, stored here as a decimal string.
		versionCode = PackageInfoCompat.getLongVersionCode(packageInfo).toString()
		versionName = packageInfo.versionName ?: "UNKNOWN"
		// A missing DSN still yields a SentryDsn object, built from an empty string, so callers
		// never see null.
		sentryDsn = SentryDsn(application.metaData("io.sentry.dsn") ?: "")
	}

	/**
	 * Queries the package manager again on each call; nothing is cached.
	 */
	private fun Application.metaData(key: String): String? =
		packageManager.getApplicationInfo(id, PackageManager.GET_META_DATA).metaData?.getString(key)

	val debuggable: Boolean by lazy { @Suppress("DEPRECATION") (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) }

	/**
	 * Debug.isDebuggerConnected is read once, on first access, so a debugger attached later is not
	 * reflected in the cached proto.
	 */
	val info: AppInfo by lazy {
		val infoBuilder = AppInfo.newBuilder()
			.setAppId(id)
			.setAppVersion(versionCode)
			.setAppVersionName(versionName)
			.setPlatform(Platform.ANDROID)
			.setSdkVersion("1.2.5")
			.setIsDebuggerAttached(Debug.isDebuggerConnected())
		val androidInfoBuilder = AndroidAppInfo.newBuilder().apply { setIsDebuggable(debuggable) }
		// The build id is set only when that meta-data exists; otherwise the field stays unset.
		application.metaData("dev.specto.BUILD_ID")?.let { androidInfoBuilder.setBuildId(it) }
		infoBuilder.setAndroidAppInfo(androidInfoBuilder)
		infoBuilder.build()
	}

	/**
	 * The first access creates a random UUID and saves it with apply, which writes asynchronously.
	 * Later accesses and later launches read the stored value back.
	 */
	val installationId: String by lazy {
		val preferences = application.getSharedPreferences("specto.install", Context.MODE_PRIVATE)
		val uuidPreference = "specto.id"
		preferences.getString(uuidPreference, null) ?: UUID.randomUUID().toString().also {
			preferences.edit().putString(uuidPreference, it).apply()
		}
	}

	/**
	 * Any value without a matching id falls back to PRODUCTION. For example "staging" makes find
	 * return null, as does absent meta-data.
	 */
	val environment: Environment by lazy {
		application.metaData("dev.specto.ENVIRONMENT")?.let { value ->
			Environment.values().find { it.id == value }
		} ?: Environment.PRODUCTION
	}

	/**
	 * A secondary process such as "pkg:remote" has a different name, so it yields false. A null
	 * process info also yields false.
	 */
	val isMainProcess: Boolean by lazy {
		runningAppProcessInfo?.processName == application.packageName
	}

	val runningAppProcessInfo: ActivityManager.RunningAppProcessInfo?
		get() {
			val pid = Process.myPid()
			val manager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
			for (processInfo in manager.runningAppProcesses) {
				if (processInfo.pid == pid) {
					return processInfo
				}
			}
			// Reached only when no running process has this pid.
			expect.fail("Could not find current process in running app processes")
			return null
		}

	val processIsOfForegroundImportance: Boolean get() {
		return runningAppProcessInfo?.run {
			val compatForegroundServiceImportance =
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
				} else null
			// setOfNotNull drops the null below API level M, so foreground-service importance
			// counts only from M on. A null process info gives false.
			importance in setOfNotNull(
				ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND,
				ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE,
				compatForegroundServiceImportance
			)
		} ?: false
	}
}
