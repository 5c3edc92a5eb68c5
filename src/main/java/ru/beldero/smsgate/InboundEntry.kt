/*
 * Holds one parked inbound SMS and converts it to and from a single JSON object per JSONL line.
 * of() derives the dedup key from sender, time and text, so the same message always gets the same
 * key. fromJson turns unreadable lines into null.
 */
package ru.beldero.smsgate

import org.json.JSONObject
import ru.beldero.smsgate.Api.Companion.optText

/**
 * One parked inbound SMS. JSON shape: key/from/text/at, plus optional sub/slot when the message
 * carries SIM provenance.
 */
data class InboundEntry(
    val key: String,
    val from: String,
    val text: String,
    val at: Long,
    val sub: Int? = null,
    val slot: Int? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("key", key)
        put("from", from)
        put("text", text)
        put("at", at)
        // sub and slot are written only when non-null, so fromJson reads them back as null.
        sub?.let { put("sub", it) }
        slot?.let { put("slot", it) }
    }

    companion object {
        /**
         * The key ignores sub and slot, so the same message received on another SIM counts as a
         * duplicate.
         */
        fun of(from: String, text: String, at: Long, sub: Int? = null, slot: Int? = null): InboundEntry =
            InboundEntry(InboundQueue.key(from, at, text), from, text, at, sub, slot)

        /** Parses one JSONL line; null when it is malformed or has no key. */
        fun fromJson(line: String): InboundEntry? {
            return runCatching {
                val o = JSONObject(line)
                val k = o.optText("key")
                // runCatching is inline, so this returns null from fromJson itself; parse
                // exceptions also end as null.
                if (k.isEmpty()) return null
                InboundEntry(
                    key = k,
                    from = o.optText("from"),
                    text = o.optText("text"),
                    at = o.optLong("at", 0L),
                    sub = if (o.has("sub") && !o.isNull("sub")) o.optInt("sub") else null,
                    slot = if (o.has("slot") && !o.isNull("slot")) o.optInt("slot") else null,
                )
            }.getOrNull()
        }
    }
}
