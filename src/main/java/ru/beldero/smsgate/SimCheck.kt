package ru.beldero.smsgate

import java.util.Base64

/**
 * Список недавних неудачных отправок (pending), с которыми сверяются входящие сообщения.
 *
 * Матч: входящая с того же НОРМАЛИЗОВАННОГО адреса и с тем же текстом (после trim), что pending,
 * в пределах [TTL_SEC]. Хранится не больше [MAX] самых свежих записей.
 *
 * Сериализация: по строке на запись, `id|digits|atSec|base64(text)`.
 * Объект — чистая логика без Android-зависимостей; время передаётся аргументом.
 */
object SimCheck {
    const val TTL_SEC = 86400L
    const val MAX = 5

    data class Pending(val id: Long, val digits: String, val text: String, val atSec: Long)

    /** Добавить неудачную отправку: выкинуть протухшее, убрать прежнюю запись с тем же id,
     *  дописать новую и оставить последние [MAX]. Неположительный id, пустой номер после
     *  нормализации или пустой текст — ничего не добавляем, только чистим. Возвращает новый список. */
    fun remember(list: List<Pending>, id: Long, phone: String, text: String, nowSec: Long): List<Pending> {
        val d = Recipients.normalize(phone)
        if (id <= 0L || d.isEmpty() || text.isBlank()) return prune(list, nowSec)
        val kept = prune(list, nowSec).filter { it.id != id }
        return (kept + Pending(id, d, text.trim(), nowSec)).takeLast(MAX)
    }

    /** Выбросить записи старше TTL_SEC и записи, отстоящие в будущее больше чем на час. */
    fun prune(list: List<Pending>, nowSec: Long): List<Pending> =
        list.filter { it.atSec > nowSec - TTL_SEC && it.atSec <= nowSec + Limits.HOUR_SEC }

    /** Последний актуальный pending с тем же нормализованным адресом и тем же текстом (после trim).
     *  null — совпадения нет или адрес после нормализации пуст. */
    fun match(list: List<Pending>, from: String, text: String, nowSec: Long): Pending? {
        val digits = Recipients.normalize(from).ifEmpty { return null }
        val body = text.trim()
        return prune(list, nowSec).lastOrNull { it.digits == digits && it.text == body }
    }

    fun encode(list: List<Pending>): String = list.joinToString("\n") {
        "${it.id}|${it.digits}|${it.atSec}|${Base64.getEncoder().encodeToString(it.text.toByteArray())}"
    }

    fun decode(raw: String): List<Pending> {
        if (raw.isBlank()) return emptyList()
        return raw.split('\n').mapNotNull {
            val q = it.split('|', limit = 4); if (q.size != 4) null else {
                val id = q[0].toLongOrNull() ?: return@mapNotNull null
                val at = q[2].toLongOrNull() ?: return@mapNotNull null
                // Ошибка декодирования base64 пропускает запись, а не роняет весь разбор.
                runCatching { String(Base64.getDecoder().decode(q[3]), Charsets.UTF_8) }
                    .getOrNull()?.let { if (id > 0 && q[1].isNotEmpty()) Pending(id, q[1], it, at) else null }
            }
        }
    }
}
