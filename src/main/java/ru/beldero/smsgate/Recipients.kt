package ru.beldero.smsgate

import java.security.MessageDigest

/** Карта недавно виденных адресов получателей. Номера открыто не хранятся: каждый номер
 *  нормализуется и превращается в короткий хэш, в карте лежит только ХЭШ -> Unix-время
 *  последней отметки. Записи старше TTL_SEC отбрасываются; при превышении CAP остаются
 *  самые свежие по времени отметки. Объект — чистая логика, без Android-зависимостей. */
object Recipients {
    const val TTL_SEC = 30 * 24 * 3600L
    const val CAP = 40_000
    /** Длина ключа: первые 16 символов хэша. */
    private const val HASH_LEN = 16
    /** Нормализация номера: оставляем только цифры; префикс «00» отрезается; 11 цифр,
     *  начинающиеся с «8», → «7» + остальные 10; 10 цифр без кода страны → префикс «7»;
     *  иначе цифры как есть. */
    fun normalize(raw: String): String {
        val digits = raw.filter { it.isDigit() }.let { if (it.startsWith("00")) it.drop(2) else it }
        val canon = when {
            digits.length == 11 && digits.startsWith("8") -> "7" + digits.drop(1)
            digits.length == 10 -> "7$digits"
            else -> digits
        }
        return canon
    }
    fun hash(digits: String): String {
        val sha = MessageDigest.getInstance("SHA-1").digest(digits.toByteArray())
        val hex = sha.joinToString("") { "%02x".format(it) }
        return hex.take(HASH_LEN)
    }

    /** Каноничный хэш адреса из сырой строки (или "" когда после нормализации ничего не осталось). */
    fun keyOf(raw: String): String {
        val d = normalize(raw)
        return if (d.isEmpty()) "" else hash(d)
    }

    /** Пометить адрес как виденный сейчас (last-seen = now), затем ужать. Карта вызывающего не
     *  меняется: возвращается новая. Пустой ключ — ничего не пишем, возвращаем карту как есть. */
    fun mark(map: Map<String, Long>, key: String, nowSec: Long): Map<String, Long> {
        if (key.isEmpty()) return map
        val next = HashMap(map)
        next[key] = nowSec
        return prune(next, nowSec)
    }

    /** Отбросить записи старше TTL_SEC и записи, отстоящие в будущее больше чем на сутки.
     *  Если оставшихся больше CAP — сохраняются CAP самых свежих по времени отметки. */
    fun prune(map: Map<String, Long>, nowSec: Long): Map<String, Long> {
        val fresh = map.filter { it.value > nowSec - TTL_SEC && it.value <= nowSec + Limits.DAY_SEC }
        return if (fresh.size <= CAP) fresh
        else fresh.entries.sortedByDescending { it.value }.take(CAP).associate { it.key to it.value }
    }

    /** Был ли этот ключ отмечен за последние TTL_SEC. */
    fun known(map: Map<String, Long>, key: String, nowSec: Long): Boolean {
        val at = map[key] ?: return false
        return at > nowSec - TTL_SEC
    }

    /** Сериализация в компактную строку `key:seenAtSec,key:seenAtSec,…`. */
    fun encode(map: Map<String, Long>): String = map.entries.joinToString(",") { "${it.key}:${it.value}" }

    /** Разбор `key:seenAtSec,…`; пустые/битые куски и ключи не той длины молча пропускаются. */
    fun decode(raw: String): Map<String, Long> = if (raw.isBlank()) emptyMap() else raw.split(',')
        .mapNotNull {
            val i = it.indexOf(':'); if (i <= 0) null
            else it.substring(0, i) to (it.substring(i + 1).toLongOrNull() ?: return@mapNotNull null)
        }
        .filter { it.first.length == HASH_LEN }
        .toMap(HashMap())
}
