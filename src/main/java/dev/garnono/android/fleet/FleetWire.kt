/*
 * Turns JSON objects into ASCII text frames and rebuilds them on the receiving side. encode
 * returns one frame when the escaped text fits in chunkSize. Otherwise it returns "chunk" frames
 * that share a random mid, are numbered by seq from 0 and carry the total count. Decoder keeps
 * state between calls: each received frame is passed to feed in arrival order. Frames that are not
 * chunks come straight back; chunks wait in pending until the last one arrives, and then the
 * joined text is parsed.
 */
package dev.garnono.android.fleet

import dev.garnono.android.transport.StrictJson
import org.json.JSONObject
import java.util.UUID
import kotlin.math.min

object FleetWire {
    // Escapes characters from 0x7f up so the text stays ASCII, then splits it into "chunk" frames if it is too long.
    fun encode(value: JSONObject, chunkSize: Int = 256 * 1024): List<String> {
        // Without this check, a size of 0 would divide by zero when the chunks are counted.
        require(chunkSize > 0)
        val raw = buildString {
            value.toString().forEach { character ->
                if (character.code < 0x7f) {
                    append(character)
                } else {
                    // Non-ASCII characters can only appear inside JSON strings, so this escape
                    // stays valid JSON; characters outside the BMP become two escapes, one per
                    // UTF-16 unit.
                    append("\\u%04x".format(character.code))
                }
            }
        }
        if (raw.length <= chunkSize) {
            return listOf(raw)
        }
        // The random id lets Decoder keep the chunks of messages that arrive interleaved apart.
        val messageId = UUID.randomUUID().toString()
        // Ceiling division: 600000 characters with 262144 per chunk gives (600000 + 262143) /
        // 262144 = 3 chunks.
        val total = (raw.length + chunkSize - 1) / chunkSize
        return (0 until total).map { index ->
            JSONObject()
                .put("frame", "chunk")
                .put("mid", messageId)
                .put("seq", index)
                .put("total", total)
                .put("data", raw.substring(index * chunkSize, min(raw.length, (index + 1) * chunkSize)))
                .toString()
        }
    }

    class Decoder {
        private data class Parts(val total: Int, val chunks: MutableList<String>)

        /**
         * Partly received messages, keyed by mid and kept in insertion order.
         */
        private val pending = linkedMapOf<String, Parts>()

        // Returns the whole message, or null while chunks of a message are still missing.
        fun feed(raw: String): JSONObject? {
            val value = StrictJson.parse(raw) as? JSONObject ?: throw FleetFailure("WIRE_OBJECT_REQUIRED")
            if (value.opt("frame") != "chunk") {
                return value
            }
            val messageId = value.opt("mid") as? String
            val sequence = numeral(value.opt("seq"))
            val total = numeral(value.opt("total"))
            val data = value.opt("data") as? String
            /**
             * A negative seq passes numeral but fails the range check here.
             */
            if (messageId == null || sequence == null || total == null || data == null || total < 1 || sequence !in 0 until total) {
                throw FleetFailure("INVALID_CHUNK")
            }
            var parts = pending[messageId]
            if (parts == null) {
                // A new message must start at chunk 0; at most 16 messages are assembled at once.
                if (sequence != 0 || pending.size >= 16) {
                    throw FleetFailure("CHUNK_SEQUENCE")
                }
                parts = Parts(total, arrayListOf()).also { pending[messageId] = it }
            }
            /**
             * Chunks must arrive in order with the same total, so a duplicate or skipped seq drops
             * the whole partial message.
             */
            if (parts.total != total || sequence != parts.chunks.size) {
                pending.remove(messageId)
                throw FleetFailure("CHUNK_SEQUENCE")
            }
            parts.chunks += data
            if (sequence + 1 < total) {
                return null
            }
            pending.remove(messageId)
            return StrictJson.parse(parts.chunks.joinToString("")).let {
                it as? JSONObject ?: throw FleetFailure("INVALID_CHUNK_PAYLOAD")
            }.also {
                // A rebuilt payload that is itself a chunk is rejected, so reassembly cannot nest.
                if (it.opt("frame") == "chunk") {
                    throw FleetFailure("INVALID_CHUNK_PAYLOAD")
                }
            }
        }

        /**
         * Accepts Int, or Long within 0..Int.MAX_VALUE; anything else, including doubles and
         * strings, gives null, so feed throws INVALID_CHUNK.
         */
        private fun numeral(value: Any?) = when (value) {
            is Int -> value
            is Long -> value.takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt()
            else -> null
        }
    }
}
