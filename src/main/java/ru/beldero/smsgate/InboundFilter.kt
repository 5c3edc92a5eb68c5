/*
 * Reduces the facts about one incoming SMS to a single accept or skip decision, checked in fixed
 * order.
 */
package ru.beldero.smsgate

// Pure decision for one incoming SMS, in precedence order: a denied sender is skipped
// even when filtering is off.
object InboundFilter {
    enum class Decision {
        ACCEPT,
        SKIP_INACTIVE, SKIP_DENIED, SKIP_PLAN, SKIP_UNKNOWN, SKIP_OTHER_SIM, SKIP_EMPTY
    }

    fun decide(
        active: Boolean,
        filter: Boolean,
        denied: Boolean,
        serverReplies: Boolean,
        known: Boolean,
        subOk: Boolean,
        textBlank: Boolean,
    ): Decision = when {
        !active -> Decision.SKIP_INACTIVE
        denied -> Decision.SKIP_DENIED
        textBlank -> Decision.SKIP_EMPTY
        // With filtering off, the plan, SIM and known-sender checks are never reached, but blank
        // text is still skipped.
        !filter -> Decision.ACCEPT
        !serverReplies -> Decision.SKIP_PLAN
        !subOk -> Decision.SKIP_OTHER_SIM
        !known -> Decision.SKIP_UNKNOWN
        else -> Decision.ACCEPT
    }
}
