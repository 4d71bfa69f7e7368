/*
 * Records OkHttp call timings into protobuf metric builders, keyed by `Call` in a map shared by
 * every listener instance. `callStart` creates a builder only when the graph's network request
 * plugin is active. Every other event looks the builder up and returns at once when there is none,
 * so calls that are not tracked cost one map lookup. Each timestamp after `callStartNs` is stored
 * as nanoseconds elapsed since that start, and per-phase values are appended to repeated fields
 * rather than overwritten. `callEnd`, `callFailed` and `canceled` hand the call to
 * `deleteMetrics`, which later calls `removeMetrics` to take the entry out of the map and build
 * the final message.
 */
package dev.specto.android.core

import android.os.SystemClock
import androidx.annotation.VisibleForTesting
import dev.specto.android.core.internal.graph.DefaultGraph
import dev.specto.android.core.internal.graph.nullableGraph
import dev.specto.proto.TransactionmetricsGenerated
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class SpectoEventListener : EventListener() {
  /**
   * Read from the graph on every access, so it is null whenever the graph or its executors are
   * missing; `deleteMetrics` relies on that null to choose immediate removal.
   */
  private val tracingExecutor: ScheduledExecutorService?
    get() = nullableGraph?.executors?.tracing

  private fun deleteMetrics(call: Call) {
    // Removal is delayed so the metrics can still be collected shortly after the call ends.
    val scheduledFuture =
      tracingExecutor?.schedule(
        Runnable {
          removeMetrics(call)
        },
        1,
        TimeUnit.SECONDS,
      )
    // A null future means the `?.` chain found no tracing executor, so the entry is removed
    // synchronously instead of being left in the map with nothing scheduled to clear it.
    if (scheduledFuture == null) {
      removeMetrics(call)
    }
  }

  override fun callStart(call: Call) {
    val graph = nullableGraph as DefaultGraph?
    val networkRequestPlugin = graph?.networkRequestPlugin ?: return
    // When the plugin is inactive no builder is stored, which turns every later event for this
    // call into a no-op.
    if (!networkRequestPlugin.isActive) {
      return
    }
    val callMetricsBuilder = TransactionmetricsGenerated.OkHttpRequestEventMetrics.newBuilder()
    callMetricsMap[call] = callMetricsBuilder
    // This is the only absolute timestamp; all others subtract it. Example: start at 5_000_000_000
    // ns and DNS start at 5_002_000_000 ns gives a stored value of 2_000_000.
    callMetricsBuilder.callStartNs = SystemClock.elapsedRealtimeNanos()
  }

  override fun proxySelectStart(
    call: Call,
    url: HttpUrl,
  ) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    // Proxy, cache and call-end values are single fields, so a repeated event overwrites the
    // earlier value instead of adding another.
    callMetricsBuilder.proxyStartNs =
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs
  }

  override fun proxySelectEnd(
    call: Call,
    url: HttpUrl,
    proxies: List<Proxy>,
  ) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.proxyEndNs =
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs
  }

  override fun satisfactionFailure(
    call: Call,
    response: Response,
  ) {
    // Not used
  }

  override fun cacheConditionalHit(
    call: Call,
    cachedResponse: Response,
  ) {
    // The conditional-hit time fills `cacheStartNs`, and `cacheHit`/`cacheMiss` later fill
    // `cacheEndNs` together with the hit flag.
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.cacheStartNs =
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs
  }

  override fun cacheHit(
    call: Call,
    response: Response,
  ) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.cacheEndNs =
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs
    callMetricsBuilder.cacheHit = true
  }

  override fun cacheMiss(call: Call) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.cacheEndNs =
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs
    // The flag is set explicitly on a miss, so it is false both when a miss was seen and when no
    // cache event fired at all.
    callMetricsBuilder.cacheHit = false
  }

  override fun dnsStart(
    call: Call,
    domainName: String,
  ) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    // DNS and the connection phases use `add*`, so each time the event fires for the same call it
    // leaves its own entry in order.
    callMetricsBuilder.addDnsStartNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun dnsEnd(
    call: Call,
    domainName: String,
    inetAddressList: List<InetAddress>,
  ) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addDnsEndNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun connectStart(
    call: Call,
    inetSocketAddress: InetSocketAddress,
    proxy: Proxy,
  ) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addConnectStartNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun secureConnectStart(call: Call) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addSecureConnectStartNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun secureConnectEnd(
    call: Call,
    handshake: Handshake?,
  ) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addSecureConnectEndNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun connectEnd(
    call: Call,
    inetSocketAddress: InetSocketAddress,
    proxy: Proxy,
    protocol: Protocol?,
  ) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addConnectEndNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun connectFailed(
    call: Call,
    inetSocketAddress: InetSocketAddress,
    proxy: Proxy,
    protocol: Protocol?,
    ioe: IOException,
  ) {
    // A failed connect adds the failure time as the end of both the connect and the secure-connect
    // phases at once.
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addConnectEndNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
    callMetricsBuilder.addSecureConnectEndNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun connectionAcquired(
    call: Call,
    connection: Connection,
  ) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addConnectionAcquiredNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun requestHeadersStart(call: Call) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addRequestHeadersStartNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun requestHeadersEnd(
    call: Call,
    request: Request,
  ) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addRequestHeadersEndNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun requestBodyStart(call: Call) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addRequestBodyStartNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun requestBodyEnd(
    call: Call,
    byteCount: Long,
  ) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addRequestBodyEndNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun requestFailed(
    call: Call,
    ioe: IOException,
  ) {
    // A failed request closes both the header and body phases at the failure time, whichever of
    // them was actually in progress.
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addRequestHeadersEndNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
    callMetricsBuilder.addRequestBodyEndNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun responseFailed(
    call: Call,
    ioe: IOException,
  ) {
    // Same as for requests: the response header and body phases both get the failure time as their
    // end.
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addResponseHeadersEndNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
    callMetricsBuilder.addResponseBodyEndNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun responseHeadersStart(call: Call) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addResponseHeadersStartNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun responseHeadersEnd(
    call: Call,
    response: Response,
  ) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addResponseHeadersEndNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun responseBodyStart(call: Call) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addResponseBodyStartNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun responseBodyEnd(
    call: Call,
    byteCount: Long,
  ) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addResponseBodyEndNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun connectionReleased(
    call: Call,
    connection: Connection,
  ) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.addConnectionReleasedNs(
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs,
    )
  }

  override fun callEnd(call: Call) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    // `callEndNs` is set before removal is scheduled, so `removeMetrics` keeps this value rather
    // than filling in its own.
    callMetricsBuilder.callEndNs =
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs
    deleteMetrics(call)
  }

  override fun callFailed(
    call: Call,
    ioe: IOException,
  ) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    callMetricsBuilder.callEndNs =
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs
    deleteMetrics(call)
  }

  override fun canceled(call: Call) {
    val callMetricsBuilder = callMetricsMap[call] ?: return
    // Cancellation writes `callCanceledNs` only; `callEndNs` stays 0 unless an end or failure
    // event sets it, and otherwise `removeMetrics` fills it when the entry is removed.
    callMetricsBuilder.callCanceledNs =
      SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs
    deleteMetrics(call)
  }

  companion object {
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal val callMetricsMap =
      ConcurrentHashMap<Call, TransactionmetricsGenerated.OkHttpRequestEventMetrics.Builder>()

    /**
     * Returns the built message for a tracked call, or null if the call was never tracked or was
     * already removed, so a second call for the same `Call` yields nothing.
     */
    internal fun removeMetrics(call: Call): TransactionmetricsGenerated.OkHttpRequestEventMetrics? {
      val callMetricsBuilder = callMetricsMap.remove(call)
      if (callMetricsBuilder != null) {
        // A zero end means no end was recorded, so the current elapsed time is used. Example:
        // start at 1_000_000_000 ns and removal at 1_250_000_000 ns gives `callEndNs` =
        // 250_000_000.
        if (callMetricsBuilder.callEndNs == 0L) {
          callMetricsBuilder.callEndNs =
            SystemClock.elapsedRealtimeNanos() - callMetricsBuilder.callStartNs
        }
        return callMetricsBuilder.build()
      }
      return null
    }
  }
}
