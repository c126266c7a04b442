package dev.garnono.android.core

import java.util.concurrent.TimeUnit

object ProcessLifetime {
  /** Runs block; when it throws, the process is ended before the failure is rethrown. */
  fun <T> guard(process: Process, block: () -> T): T = try {
    block()
  } catch (failure: Throwable) {
    terminate(process)
    throw failure
  }

  /** Asks the process to end, then kills it after a bounded wait; true once it has exited. */
  fun terminate(process: Process): Boolean {
    process.destroy()
    if (process.waitFor(3, TimeUnit.SECONDS)) return true
    process.destroyForcibly()
    return process.waitFor(3, TimeUnit.SECONDS)
  }
}
