/*
 * Keeps the inbound queue as pure functions over immutable lists, with no state of its own.
 * Entries enter through add, which rejects duplicate keys and trims the oldest. The list is stored
 * as JSONL through encode and decode. A drain takes the leading entries with batch and sends them
 * with payload. Accepted keys are then removed with without.
 */
package ru.beldero.smsgate

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure model for the inbound queue: dedup key, JSONL encoding, capped add, removal of accepted
 * entries, batching and the request payload.
 *
 * The inbound message carries no id, so a stable key is derived from `from|at|text`; it is what
 * prevents the same message from being parked twice.
 */
object InboundQueue {
    /** Maximum number of parked entries; the oldest are dropped above it. */
    const val CAP = 300

    /** Maximum number of messages in one drain batch. */
    const val BATCH_MAX = 50

    /** Character budget for one drain batch; a batch is sized by accumulating entries up to it. */
    const val BATCH_MAX_CHARS = 60_000

    /** Dedup key: SHA-1 of `from|at|text`, lowercase hex. */
    fun key(from: String, at: Long, text: String): String {
        val md = MessageDigest.getInstance("SHA-1")
        val bytes = md.digest("$from|$at|$text".toByteArray(Charsets.UTF_8))
        // SHA-1 gives 20 bytes, so every key has 40 hex chars; a negative byte such as -1 formats
        // as ff.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Joins multipart parts in the order given into one text; each part is appended raw,
     *  a null part as empty. */
    fun joinParts(parts: List<String?>): String = parts.joinToString("") { it ?: "" }

    fun encode(list: List<InboundEntry>): String = list.joinToString("\n") { it.toJson().toString() }

    fun decode(raw: String): List<InboundEntry> {
        // Blank lines are skipped and malformed lines are dropped one by one, so one corrupt line
        // costs only that entry.
        return raw.split("\n").filter { it.isNotBlank() }.mapNotNull { InboundEntry.fromJson(it) }
    }

    /** @return [list] plus [entry] (oldest dropped above [cap]), or [list] unchanged with
     *  `duplicate = true` when [entry.key] is already a member. */
    fun add(list: List<InboundEntry>, entry: InboundEntry, cap: Int = CAP): Added {
        // On a duplicate the input list itself comes back, and nothing is appended or trimmed.
        if (list.any { it.key == entry.key }) {
            return Added(list, duplicate = true, dropped = 0)
        }
        val next = list.toMutableList()
        next.add(entry)
        var dropped = 0
        // Trims from the front, oldest first: 300 entries plus one at cap 300 drops one entry.
        while (next.size > cap) {
            next.removeAt(0); dropped++
        }
        return Added(next, duplicate = false, dropped = dropped)
    }

    /**
     * dropped counts the entries removed by the cap trim and is 0 for a duplicate.
     */
    data class Added(val list: List<InboundEntry>, val duplicate: Boolean, val dropped: Int)

    /** Removes entries whose key is in [keys]. */
    fun without(list: List<InboundEntry>, keys: Set<String>): List<InboundEntry> =
        if (keys.isEmpty()) list else list.filter { it.key !in keys }

    /** The leading entries forming one drain batch: at most [maxCount] entries and at most [maxChars]
     *  total chars of serialized JSONL. Always includes at least one entry when [list] is non-empty
     *  and [maxCount] is positive, so a single oversize entry can't wedge the queue. */
    fun batch(list: List<InboundEntry>, maxCount: Int = BATCH_MAX, maxChars: Int = BATCH_MAX_CHARS): List<InboundEntry> {
        val take = mutableListOf<InboundEntry>()
        var chars = 0
        for (e in list) {
            if (take.size >= maxCount) break
            val c = e.toJson().toString().length + 1 // +1 for the JSONL newline
            // The first entry is always taken, even if it is oversize. With maxChars 100 and
            // 60-char lines (61 with the newline), the second entry would make 122 and ends the
            // batch.
            if (take.isNotEmpty() && chars + c > maxChars) break
            take.add(e)
            chars += c
        }
        return take
    }

    /** The JSON payload for a batch — `{"messages":[ ... ]}`. */
    fun payload(batch: List<InboundEntry>): String {
        // Each message uses the same toJson fields as the stored JSONL lines.
        val msgs = JSONArray(); for (e in batch) msgs.put(e.toJson())
        return JSONObject().apply { put("messages", msgs) }.toString()
    }
}
