package dev.garnono.android.transport

/** A JSON-RPC 2.0 error, such as -32601 for an unknown method. */
class JsonRpcError(val code: Int, message: String) : Exception(message)
