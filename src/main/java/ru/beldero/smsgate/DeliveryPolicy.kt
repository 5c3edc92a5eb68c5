/*
 * Decides when an outgoing message may be sent: a manual queue is always open, an api queue only
 * during local hours 10 to 18 in its zone. parse builds a policy only from exact accepted JSON
 * shapes, caps copies the gap into the day and night gaps, and nextOpenSec uses open to give the
 * current or next window start.
 */
package ru.beldero.smsgate

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

import org.json.JSONObject

data class DeliveryPolicy(val queue: String, val gapSec: Long, val timezone: String = "") {
    fun open(nowSec: Long) =
        queue == "manual" || (queue == "api" && !Limits.clockImplausible(nowSec) && try {
            // Hours 10..18 inclusive keep the window open until 18:59:59, matching to_hour 19 in
            // parse.
            Instant.ofEpochSecond(nowSec).atZone(ZoneId.of(timezone)).hour in 10..18
        } catch (_: Exception) {
            false
        })

    fun caps(base: Limits.Caps) = base.copy(
        gapSec = gapSec,
        nightGapSec = gapSec
    )

    fun nextOpenSec(nowSec: Long): Long = if (open(nowSec)) nowSec else try {
        val z: ZonedDateTime = Instant.ofEpochSecond(nowSec).atZone(ZoneId.of(timezone))
        (if (z.hour >= 19) z.plusDays(1) else z).withHour(10).withMinute(0).withSecond(0).withNano(0)
            .toEpochSecond()
    } catch (_: Exception) {
        nowSec + 60
    }

    companion object {
        // Anything not exactly recognized is rejected with null.
        fun parse(o: JSONObject): DeliveryPolicy? {
            val queue = Api.optText(o, "queue")
            val gap = o.optLong("gap_sec", 0)
            if (queue == "manual" && gap == 60L) return DeliveryPolicy(queue, gap)
            if (queue != "api" || gap !in 60..180 || o.optInt("from_hour", -1) != 10 || o.optInt(
                    "to_hour",
                    -1
                ) != 19
            ) return null
            val tz = Api.optText(o, "timezone")
            return try {
                ZoneId.of(tz); DeliveryPolicy(queue, gap, tz)
            } catch (_: Exception) {
                null
            }
        }
    }
}
