package dev.garnono.android.core

/** Process-wide flags shared by the local MCP server and the tunnel. */
object RuntimeState {
  /** True exactly while the local MCP server serves. */
  @Volatile var enabled = false
}
