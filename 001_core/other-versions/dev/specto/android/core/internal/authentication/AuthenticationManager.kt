/*
 * Marker type for the SDK's authentication managers; declares no members.
 */
package dev.specto.android.core.internal.authentication

interface AuthenticationManager
