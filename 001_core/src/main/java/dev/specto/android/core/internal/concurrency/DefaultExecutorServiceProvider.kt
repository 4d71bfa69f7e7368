/*
 * Builds plain production executors for the ExecutorServiceProvider interface. Plain tasks go to a
 * fixed-size ThreadPoolExecutor, and scheduled tasks go to the exception-forwarding scheduled
 * pool.
 */
package dev.specto.android.core.internal.concurrency

import java.lang.Thread.UncaughtExceptionHandler
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class DefaultExecutorServiceProvider : ExecutorServiceProvider {
	/**
	 * Core and maximum sizes are equal and the queue is unbounded, so no threads are added beyond
	 * poolSize and extra tasks wait in the queue. Capacity never triggers the rejection handler.
	 */
	override fun newExecutor(
		resourceName: String,
		threadFactory: ThreadFactory,
		poolSize: Int,
		rejectedExecutionHandler: RejectedExecutionHandler,
		exceptionHandler: UncaughtExceptionHandler,
	): ExecutorService =
		ThreadPoolExecutor(
			/* corePoolSize = */ poolSize,
			/* maximumPoolSize = */ poolSize,
			/* keepAliveTime = */ 0L,
			/* unit = */ TimeUnit.MILLISECONDS,
			/* workQueue = */ LinkedBlockingQueue(),
			/* threadFactory = */ UncaughtExceptionHandlerThreadFactoryWrapper(threadFactory, exceptionHandler),
			/* handler = */ rejectedExecutionHandler,
		)

	/**
	 * Failures of scheduled tasks reach exceptionHandler through the decorated tasks in
	 * ExceptionHandlingScheduledThreadPoolExecutor.
	 */
	override fun newScheduledExecutor(
		resourceName: String,
		threadFactory: ThreadFactory,
		poolSize: Int,
		rejectedExecutionHandler: RejectedExecutionHandler,
		exceptionHandler: UncaughtExceptionHandler,
	): ScheduledExecutorService =
		ExceptionHandlingScheduledThreadPoolExecutor(poolSize, threadFactory, rejectedExecutionHandler, exceptionHandler)
}
