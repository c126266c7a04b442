/*
 * Unchecked exception that carries a short error code, also used as its message.
 */
package dev.garnono.android.fleet

class FleetFailure(val code: String) : RuntimeException(code)
