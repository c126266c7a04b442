/*
 * Checks that app resources load under Robolectric and that StrictJson.parse maps JSON onto
 * org.json values, with whole numbers as Long, other numbers as Double and null as
 * JSONObject.NULL, while it rejects anything outside strict JSON with JSONException.
 */
package dev.garnono.android.transport

import dev.garnono.android.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StrictJsonTest {
    @Test fun resourceApkIsLoaded() {
        assertTrue(RuntimeEnvironment.getApplication().getString(R.string.accessibility_description).contains("LinkingAI"))
    }

    @Test fun wholeNumbersAreLongAndOthersDouble() {
        val value = StrictJson.parse("""{"a":1,"b":[-2.5,1e2,"\u00e9\n",true,null]}""") as JSONObject
        assertEquals(1L, value.get("a"))
        val list = value.get("b") as JSONArray
        assertEquals(-2.5, list.get(0))
        // 1e2 is parsed as the Double 100.0, not a Long, even though its value is whole.
        assertEquals(100.0, list.get(1))
        assertEquals("é\n", list.get(2))
        assertEquals(true, list.get(3))
        assertEquals(JSONObject.NULL, list.get(4))
    }

    @Test fun refusesWhatIsNotStrictJson() {
        // Rejected in order: a duplicate key, trailing text, a trailing comma, a leading zero,
        // single quotes, an unquoted key, a raw tab inside a string, and empty input.
        for (text in listOf("""{"a":1,"a":2}""", "{} x", "[1,]", "01", "'a'", "{a:1}", "\"\t\"", "")) {
            assertThrows(text, JSONException::class.java) { StrictJson.parse(text) }
        }
    }
}
