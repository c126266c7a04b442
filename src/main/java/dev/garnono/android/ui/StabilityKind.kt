/*
 * Defines seven plain status categories with no data or behaviour of their own.
 */
package dev.garnono.android.ui

internal enum class StabilityKind { SYSTEM_ON, SYSTEM_OFF, INFORMATION, UNKNOWN, MANUAL, USER_CONFIRMED, NOT_APPLICABLE }
