/*
 * Classifies an SMS sender by the shape of its address and, for Russian mobile senders only,
 * checks whether the text looks like a one-time code; reason turns that into a deny reason, or
 * null to allow, and healthy runs reason over fixed samples.
 */
package ru.beldero.smsgate

// Pure decisions for the inbound channel: sender shape and one-time-code-like message text.
object InboundDeny {
    enum class Kind { MOBILE, SHORT, NAME, OTHER, EMPTY }
    enum class Reason(val label: String) {
        EMPTY("пустой отправитель"), SHORT("короткий номер"), NAME("буквенное имя отправителя"),
        NOT_MOBILE("не мобильный номер РФ"), OTP("похоже на код подтверждения")
    }

    // Any character outside digits, '+', '(', ')' and '-' makes the sender a name.
    fun kind(from: String): Kind {
        val compact = from.filterNot { it.isWhitespace() }
        if (compact.isEmpty()) return Kind.EMPTY
        // A '+' is allowed only at the start; anywhere else it makes the sender a name.
        if (!compact.matches(Regex("^\\+?[0-9()\\-]+$"))) return Kind.NAME
        val d = compact.filter { it.isDigit() }
        if (d.isEmpty()) return Kind.NAME
        // A leading 00 prefix is dropped, so 0079001234567 is treated as 79001234567.
        val norm = if (d.startsWith("00")) d.substring(2) else d
        if (norm.length < 10) return Kind.SHORT
        return if (isRuMobile(norm)) Kind.MOBILE else Kind.OTHER
    }

    private fun isRuMobile(digits: String): Boolean {
        val n = when {
            // 89001234567 and 79001234567 both reduce to 9001234567, which starts with 9 and
            // counts as mobile; +74951234567 reduces to 4951234567 and does not. More than 11
            // digits is never mobile.
            digits.length == 11 && (digits[0] == '7' || digits[0] == '8') -> digits.substring(1)
            digits.length == 10 -> digits
            else -> return false
        }
        return n[0] == '9'
    }

    // A 4–8 digit code (after joining digit groups split by spaces or dashes) together with
    // security wording marks a message as a one-time code.
    private val OTP_WORDS = Regex(
        "(?<!\\p{L})(код|code|парол|password|passcode|pin|пин|cvc|cvv|otp|" +
            "подтвержден|verif|одноразов|one-time)"
    )
    private val OTP_PHRASE = Regex(
        "(никому|не)\\s+(не\\s+)?(сообщайте|передавайте|говорите)" +
            "|do not share|don.t share"
    )
    private val DIGIT_GLUE = Regex("(?<=\\d)[ \\-](?=\\d)")
    /**
     * The lookarounds reject longer digit runs, so a nine-digit run, even one glued from groups
     * such as 123 456 789, is not a code.
     */
    private val CODE = Regex("(?<!\\d)\\d{4,8}(?!\\d)")

    fun otpLike(text: String): Boolean {
        if (text.isEmpty()) return false
        // Joining groups first lets 12 34 or 12-34 count as a four-digit code.
        val glued = DIGIT_GLUE.replace(text, "")
        if (!CODE.containsMatchIn(glued)) return false
        val low = text.lowercase()
        return OTP_WORDS.containsMatchIn(low) || OTP_PHRASE.containsMatchIn(low)
    }

    fun reason(from: String, text: String): Reason? {
        val kind = kind(from)
        return when (kind) {
            Kind.MOBILE -> if (otpLike(text)) Reason.OTP else null
            Kind.EMPTY -> Reason.EMPTY
            Kind.SHORT -> Reason.SHORT
            Kind.NAME -> Reason.NAME
            Kind.OTHER -> Reason.NOT_MOBILE
        }
    }

    // Self-test against fixed samples; any exception counts as unhealthy.
    fun healthy(): Boolean = runCatching {
        reason("900", "Перевод 5000р") == Reason.SHORT &&
            reason("SBERBANK", "Ваш код 1111") == Reason.NAME &&
            reason("+74951234567", "Здравствуйте") == Reason.NOT_MOBILE &&
            reason("+79001234567", "Ваш код 1234") == Reason.OTP &&
            reason("+79001234567", "Спасибо, буду") == null
    }.getOrDefault(false)
}
