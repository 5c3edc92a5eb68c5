/*
 * Plain JUnit checks, run without Robolectric, of the encode/decode round trips of SimCheck and
 * Recipients and of the timing rules of Limits and DeliveryPolicy.
 */
package ru.beldero.smsgate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun simCheckSurvivesStorage() {
        val list = SimCheck.remember(emptyList(), 7, "8 912 345-67-89", " check 42 ", 1_800_000_000)
        val back = SimCheck.decode(SimCheck.encode(SimCheck.remember(list, 8, "+79120000000", "other", 1_800_000_001)))
        // Matching ignores the number's format and the text's outer spaces: id 7 was stored as "8
        // 912 345-67-89" with " check 42 " and is found by "+7 912 345 67 89" with "check 42",
        // while "check 43" finds nothing.
        assertEquals(7L, SimCheck.match(back, "+7 912 345 67 89", "check 42", 1_800_000_100)?.id)
        assertEquals(null, SimCheck.match(back, "+79123456789", "check 43", 1_800_000_100))
    }

    @Test
    fun recipientsSurviveStorage() {
        val now = 1_800_000_000L
        val key = Recipients.keyOf("8 (912) 345-67-89")
        val map = Recipients.decode(Recipients.encode(Recipients.mark(emptyMap(), key, now)))
        assertTrue(Recipients.known(map, Recipients.keyOf("+79123456789"), now + 60))
        assertFalse(Recipients.known(map, Recipients.keyOf("+79123456780"), now + 60))
    }

    @Test
    fun apiQueueGapSpacesSends() {
        val now = 1_800_000_000L
        val caps = DeliveryPolicy("api", 120, "Europe/Moscow").caps(Limits.Caps())
        // Worked number: the last send was 90 s ago and the api gap is 120 s, so the verdict is to
        // wait until now + 30.
        assertEquals(Limits.Verdict.Wait(now + 30, "не чаще одной SMS в 2 мин"), Limits.verdict(listOf(now - 90), now, caps = caps))
    }

    @Test
    fun manualQueueOpensNow() {
        val now = 1_800_000_000L
        assertEquals(now, DeliveryPolicy("manual", 60).nextOpenSec(now))
    }
}
