package dev.specto.android.core.internal.graph

@JvmField
internal var nullableGraph: Graph? = null

/**
 * Throws IllegalStateException if read before nullableGraph has been assigned.
 */
internal val graph: Graph
  get() = checkNotNull(nullableGraph)
