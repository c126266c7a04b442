/*
 * Pairs a status kind with the message text shown for it.
 */
package dev.garnono.android.ui

internal data class StabilityStatus(
    val kind: StabilityKind,
    val text: String,
)
