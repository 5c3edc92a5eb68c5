package ru.beldero.smsgate

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

/**
 * Лог попыток отправки: строка "id:status" через запятую. Утилита чистая и без
 * Android-зависимостей.
 */
object AttemptLog {

    /** Статусы попытки в attempt-логе. */
    const val STATUS_ATTEMPTED = 'a'
    const val STATUS_SENT = 's'
    const val STATUS_UNKNOWN = 'u'

    /** raw -> список из пар "id:status". Порядок сохраняется. */
    fun parse(raw: String): MutableList<String> =
        raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()

    fun encode(list: List<String>): String = list.joinToString(",")

    /** последний статус из пар "id:status" (Char) или null. */
    fun statusOf(list: List<String>, id: Long): Char? {
        val prefix = "$id:"
        val match = list.lastOrNull { it.startsWith(prefix) } ?: return null
        return match.substringAfter(':').firstOrNull() ?: STATUS_ATTEMPTED
    }

    /** положить статус в пару "id:status" (заменить предыдущий) и обрезать до max. */
    fun put(list: MutableList<String>, id: Long, status: Char, max: Int) {
        list.removeAll { it.startsWith("$id:") }
        list.add("$id:$status")
        while (list.size > max) list.removeAt(0)
    }

    fun remove(list: MutableList<String>, id: Long): Boolean {
        return list.removeAll { it.startsWith("$id:") }
    }

    /**
     * Область для конкретного адреса сервера: хэш origin, не сам URL с path.
     * Логически одинаковые origin дают одну область
     * (`HTTPS://EXAMPLE.COM/api` == `https://example.com/api`), а HTTPS и HTTP,
     * хосты и явные порты различаются.
     */
    fun urlScope(baseUrl: String): String {
        val trimmed = baseUrl.trim()
        if (trimmed.isEmpty()) return ""
        val origin = originOf(trimmed)
        return MessageDigest.getInstance("SHA-1").digest(origin.toByteArray(Charsets.UTF_8))
            .take(5).joinToString("") { "%02x".format(it) }
    }

    fun originOf(url: String): String {
        val parsed = runCatching { URI(url.trim()) }.getOrNull()
        val scheme = parsed?.scheme?.lowercase(Locale.ROOT)
        val host = parsed?.host?.lowercase(Locale.ROOT)
        if (parsed != null && scheme != null && host != null) {
            val port = parsed.port
            val defaultPort = (scheme == "https" && port == 443) || (scheme == "http" && port == 80)
            val authority = if (port == -1 || defaultPort) host else "$host:$port"
            return "$scheme://$authority"
        }
        return url.trim().lowercase(Locale.ROOT)
    }

    /**
     * Разовый перевод legacy-формата без статуса: все числовые id переносятся
     * со статусом unknown.
     */
    fun migrateLegacy(rawV1: String): String {
        val ids = parse(rawV1).filter { it.all(Char::isDigit) }
        return encode(ids.map { "$it:$STATUS_UNKNOWN" })
    }
}
