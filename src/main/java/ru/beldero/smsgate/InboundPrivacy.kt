/*
 * Spaces split runs, so "12 34" becomes "[xxxxxx] [xxxxxx]"; MASK holds no digits.
 */
package ru.beldero.smsgate

// Replaces every run of numeric characters with MASK. Idempotent.
object InboundPrivacy {
    const val MASK = "[xxxxxx]"
    private val numbers = Regex("\\p{N}+")

    // Covers all Unicode numeric characters, not only ASCII 0-9.
    fun redact(text: String): String = numbers.replace(text, MASK)
}
