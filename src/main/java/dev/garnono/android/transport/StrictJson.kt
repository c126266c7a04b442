package dev.garnono.android.transport

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * RFC 8259 JSON only: whole numbers come back as Long, other numbers as Double, null as
 * JSONObject.NULL. Duplicate keys and trailing text are refused.
 */
object StrictJson {
    fun parse(text: String): Any? = Reader(text).run {
        val value = value()
        space()
        if (index != text.length) fail("trailing text")
        value
    }

    private class Reader(val text: String) {
        var index = 0

        fun fail(reason: String): Nothing = throw JSONException("Invalid JSON at $index: $reason")

        fun space() {
            while (index < text.length && text[index] in " \t\r\n") index++
        }

        fun value(): Any? {
            space()
            if (index >= text.length) fail("value expected")
            return when (text[index]) {
                '{' -> objectValue()
                '[' -> arrayValue()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", JSONObject.NULL)
                else -> number()
            }
        }

        private fun word(word: String, value: Any): Any {
            if (!text.startsWith(word, index)) fail("unknown literal")
            index += word.length
            return value
        }

        private fun objectValue(): JSONObject {
            val out = JSONObject()
            index++
            space()
            if (text.getOrNull(index) == '}') return out.also { index++ }
            while (true) {
                space()
                if (text.getOrNull(index) != '"') fail("key expected")
                val key = string()
                if (out.has(key)) fail("duplicate key $key")
                space()
                if (text.getOrNull(index++) != ':') fail("':' expected")
                out.put(key, value())
                space()
                when (text.getOrNull(index++)) {
                    ',' -> continue
                    '}' -> return out
                    else -> fail("',' or '}' expected")
                }
            }
        }

        private fun arrayValue(): JSONArray {
            val out = JSONArray()
            index++
            space()
            if (text.getOrNull(index) == ']') return out.also { index++ }
            while (true) {
                out.put(value())
                space()
                when (text.getOrNull(index++)) {
                    ',' -> continue
                    ']' -> return out
                    else -> fail("',' or ']' expected")
                }
            }
        }

        private fun string(): String {
            val out = StringBuilder()
            index++
            while (true) {
                val character = text.getOrNull(index++) ?: fail("unterminated string")
                when {
                    character == '"' -> return out.toString()
                    character < ' ' -> fail("control character in string")
                    character != '\\' -> out.append(character)
                    else -> when (val escape = text.getOrNull(index++)) {
                        '"', '\\', '/' -> out.append(escape)
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000c')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            val hex = text.substring(index, minOf(text.length, index + 4))
                            if (!Regex("[0-9A-Fa-f]{4}").matches(hex)) fail("bad unicode escape")
                            out.append(hex.toInt(16).toChar())
                            index += 4
                        }
                        else -> fail("bad escape")
                    }
                }
            }
        }

        private fun number(): Any {
            val match = NUMBER.matchAt(text, index) ?: fail("value expected")
            index += match.value.length
            if (match.groups[1] == null && match.groups[2] == null) match.value.toLongOrNull()?.let { return it }
            return match.value.toDouble()
        }
    }

    private val NUMBER = Regex("-?(?:0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}
