package dev.garnono.android.core

import dev.garnono.android.transport.MethodFailure
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UiRulesTest {
    private fun node(ref: String, path: List<Int>, parent: String?, text: String?, resourceId: String? = null, password: Boolean = false) =
        UiNode(ref, path, parent, resourceId, text, null, "android.widget.TextView", Bounds(0, 0, 10, 10), true, true, false, false, false, password)

    private val snapshot = UiSnapshot("s1", "com.example", 1, 0, 1, 0, listOf(
        node("n0", listOf(), null, null, "list"),
        node("n1", listOf(0), "n0", "Item"),
        node("n2", listOf(1), "n0", "Item"),
        node("n3", listOf(2), "n0", "secret", password = true),
    ))

    private fun refs(selector: String) = UiSelection.matches(snapshot, JSONObject(selector)).map { it.ref }

    @Test fun selectorsAreValidated() {
        for (bad in listOf("{}", """{"id":"x"}""", """{"text":1}""", """{"ancestor":"x"}""", """{"ancestor":{"ancestor":{"text":"a"}}}""")) {
            assertEquals(bad, "INVALID_COMMAND", assertThrows(MethodFailure::class.java) { UiSelection.validate(JSONObject(bad)) }.code)
        }
    }

    @Test fun selectorsMatchExactlyAndUniquely() {
        assertEquals(listOf("n1", "n2"), refs("""{"text":"Item","ancestor":{"resourceId":"list"}}"""))
        assertEquals(emptyList<String>(), refs("""{"text":"Item","ancestor":{"resourceId":"other"}}"""))
        assertEquals(emptyList<String>(), refs("""{"text":"secret"}"""))
        val ambiguous = assertThrows(MethodFailure::class.java) { UiSelection.unique(UiSelection.matches(snapshot, JSONObject("""{"text":"Item"}"""))) }
        assertEquals("AMBIGUOUS_TARGET", ambiguous.code)
    }

    @Test fun aFailureOtherThanTheWindowEndsLaunchVerificationAtOnce() {
        var attempts = 0
        val failure = assertThrows(MethodFailure::class.java) {
            verifyAppLaunch({ attempts++; throw MethodFailure("SERVICE_NOT_CONNECTED", "off") }, { JSONObject() }, { 0L }, { error("no sleep") })
        }
        assertEquals("SERVICE_NOT_CONNECTED", failure.code)
        assertEquals(1, attempts)
    }
}
