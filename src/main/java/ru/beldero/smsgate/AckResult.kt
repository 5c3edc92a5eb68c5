/*
 * Holds one delivery report for a message id, with its status and an optional error. The factories
 * fix the status constant, and toJson builds the JSON form.
 */
package ru.beldero.smsgate

import org.json.JSONObject

// Статус отчёта об отправке.
data class AckResult(
    val id: Long,
    val status: String,          // sent | failed | rejected | unknown
    val error: String? = null
) {
    companion object {
        const val STATUS_SENT = "sent"
        const val STATUS_FAILED = "failed"
        const val STATUS_REJECTED = "rejected"
        const val STATUS_UNKNOWN = "unknown"

        fun sent(id: Long) = AckResult(id, STATUS_SENT)
        fun failed(id: Long, error: String?) = AckResult(id, STATUS_FAILED, error)
        fun rejected(id: Long, error: String?) = AckResult(id, STATUS_REJECTED, error)
        fun unknown(id: Long, error: String?) = AckResult(id, STATUS_UNKNOWN, error)
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("status", status)
        // Error text is written only for non-sent statuses and only if it is not null or blank, so
        // a sent result serializes to just id and status.
        if (status != STATUS_SENT && !error.isNullOrBlank()) put("error", error)
    }
}
