/*
 * Staged update plus its origin and modification time, constructible only inside this module.
 */
package dev.garnono.android.fleet

class PreparedAndroidUpdate internal constructor(
    internal val staged: StagedAndroidUpdate,
    internal val origin: String,
    internal val modifiedAt: Long,
)
