/*
 * Decides whether an SMS may be sent now and, if not, until which epoch second to wait. It checks
 * stored send timestamps against a minimum gap, an hourly count, a daily count and a sliding
 * window of message parts. Timestamps are stored as CSV strings and limits as a pipe-separated
 * Caps record, and both decoders drop bad values and clamp the numbers. effectiveNow corrects the
 * clock value, and heal, prune and prunePartStamps trim the stored lists. verdict sanitizes its
 * own input again, checks the gap, hour, day and part limits in that order and returns the first
 * Wait it hits; night hours, resolved through zoneOf, only lengthen the gap.
 */
package ru.beldero.smsgate

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

/**
 * Системные ограничения частоты отправки SMS с этого телефона.
 *
 * Все метки времени тут — UTC (epoch, секунды). Интервалы (гэп) и скользящие окна
 * отсчитываются от текущего момента и часовой пояс не учитывают; пояс нужен только
 * для определения ночных часов ([isNight]).
 */
object Limits {
    /**
     * This default gap is also the lower bound sanitizeCaps applies to both the day and night
     * gaps, so a server gap of 30 becomes 60.
     */
    const val MIN_GAP_SEC = 60L              // не чаще 1 SMS за 60 с
    const val PER_HOUR = 15                  // не больше 15 SMS за 60 мин
    const val PER_DAY = 100                  // не больше 100 SMS за 24 ч
    /**
     * Caps how many stamps sanitize and prune keep; they sort first, so takeLast keeps the newest
     * ones.
     */
    const val MAX_STAMPS = 2000              // сколько меток храним (≥ PER_DAY)

    // --- потолки для значений, пришедших с сервера ---
    const val MAX_PER_HOUR = 60
    /**
     * sanitizeCaps cuts server perHour and perDay values above these down to them, while zero or
     * negative values fall back to PER_HOUR and PER_DAY.
     */
    const val MAX_PER_DAY = 2000

    const val DAY_SEC = 86400L
    const val HOUR_SEC = 3600L

    // --- ограничение Android на количество частей SMS ---
    // Считается отдельно от гэпа/часа/суток: по частям (partStamps) в скользящем окне.
    const val PARTS_PER_WINDOW = 28
    /**
     * partVerdict counts part stamps newer than now minus this window; prunePartStamps keeps a
     * full hour, so everything the window needs survives pruning.
     */
    const val PART_WINDOW_SEC = 1800L
    const val MAX_PART_STAMPS = 4000     // сколько меток частей храним

    // --- окно задержки ---
    const val DELAY_DEFAULT_SEC = 60     // стартовое окно
    const val DELAY_MIN_SEC = 60
    const val DELAY_MAX_SEC = 180

    // --- разумные границы приёма времени ---
    const val FUTURE_TOLERANCE_SEC = 300L  // now + 5 мин — ок
    /**
     * Upper clamp for gapSec and nightGapSec in sanitizeCaps, so a server gap of 3600 s becomes
     * 900 s.
     */
    const val MAX_GAP_SEC = 15L * 60       // верхняя граница гэпа — 15 мин

    // Часовой пояс по умолчанию, если в настройках пусто или пояс не распознан.
    const val DEFAULT_TZ_OFFSET_HOURS = 3

    /** Список меток → одна строка CSV (хранение в SharedPreferences). */
    fun encode(stamps: List<Long>): String = stamps.joinToString(",")

    /**
     * Malformed entries are skipped rather than failing the whole list: decoding "1,x, 5" yields
     * [1, 5].
     */
    fun decode(raw: String): List<Long> =
        raw.split(',').mapNotNull { it.trim().toLongOrNull() }

    /** Часы телефона сбиты, если «сейчас» раньше 1 января 2024 UTC. */
    fun clockImplausible(nowSec: Long): Boolean = nowSec < 1704067200L

    /** Действующие лимиты: по умолчанию или пришедшие с сервера. */
    data class Caps(
        val gapSec: Long = MIN_GAP_SEC,
        val perHour: Int = PER_HOUR,
        val perDay: Int = PER_DAY,
        /** Ночной интервал. 0 = не задан (использовать [gapSec]). */
        val nightGapSec: Long = 0L,
        val nightFrom: Int = 0,        // час начала ночи  [from..to) в рабочей зоне
        val nightTo: Int = 0,
        val tz: String = "",           // IANA, "" = дефолт
        val fromServer: Boolean = false // пришли ли с сервера (иначе — дефолт)
    ) {
        /**
         * Night mode needs a night gap strictly longer than the day gap and a non-empty hour
         * range; with nightGapSec 0 or nightFrom equal to nightTo, isNight is always false.
         */
        val hasNight: Boolean get() = nightGapSec > gapSec && nightFrom != nightTo

        /** Компактно для SharedPreferences: поля через '|' в фикс-порядке (без JSON-зависимостей). */
        fun encode(): String = listOf(gapSec, perHour, perDay, nightGapSec, nightFrom, nightTo,
            tz.replace('|', ' '), if (fromServer) 1 else 0).joinToString("|")

        companion object {
            // Reads the eight fields written by encode in the same order; encode turns '|' in tz
            // into a space, so tz cannot split into extra fields, and anything past the eighth
            // field is ignored.
            fun decode(raw: String): Caps? {
                val p = raw.split('|')
                // Too few fields or any unparsable number makes the whole record null rather than
                // partly defaulted; the elvis returns below leave the function early.
                if (p.size < 8) return null
                // Decoded values still pass through sanitizeCaps, so a stored record cannot carry
                // limits outside the allowed bounds.
                return sanitizeCaps(Caps(
                    gapSec = p[0].toLongOrNull() ?: return null,
                    perHour = p[1].toIntOrNull() ?: return null,
                    perDay = p[2].toIntOrNull() ?: return null,
                    nightGapSec = p[3].toLongOrNull() ?: return null,
                    nightFrom = p[4].toIntOrNull() ?: return null,
                    nightTo = p[5].toIntOrNull() ?: return null,
                    tz = p[6],
                    fromServer = p[7] == "1",
                ))
            }

            /** Приводит значения к допустимым границам; неположительные — к значениям по умолчанию. */
            fun sanitizeCaps(c: Caps): Caps =
                Caps(
                    gapSec = if (c.gapSec > 0L) c.gapSec.coerceIn(MIN_GAP_SEC, MAX_GAP_SEC) else MIN_GAP_SEC,
                    perHour = if (c.perHour > 0) c.perHour.coerceAtMost(MAX_PER_HOUR) else PER_HOUR,
                    perDay = if (c.perDay > 0) c.perDay.coerceAtMost(MAX_PER_DAY) else PER_DAY,
                    // ночь — 0 = "не задан", положительный гэп клампится к тем же границам;
                    // часы ночи → 0..23, как их читает [isNight].
                    nightGapSec = if (c.nightGapSec > 0L) c.nightGapSec.coerceIn(MIN_GAP_SEC, MAX_GAP_SEC) else 0L,
                    nightFrom = c.nightFrom.coerceIn(0, 23),
                    nightTo = c.nightTo.coerceIn(0, 23),
                    // tz как ZoneId здесь не проверяется — это делает [zoneOf]; только обрезка длины.
                    tz = c.tz.trim().take(64),
                    fromServer = c.fromServer,
                )
        }
    }

    /**
     * A blank tz, or any identifier that ZoneId.of rejects, falls back to a fixed +03:00 offset,
     * so isNight always has a zone to work with.
     */
    fun zoneOf(tz: String): ZoneId =
        try { if (tz.isBlank()) ZoneOffset.ofHours(DEFAULT_TZ_OFFSET_HOURS) else ZoneId.of(tz) } catch (e: Exception) { ZoneOffset.ofHours(DEFAULT_TZ_OFFSET_HOURS) }

    /** Сейчас ночь в рабочей зоне? Только если ночной интервал реально отличен от дневного. */
    fun isNight(nowSec: Long, caps: Caps): Boolean {
        if (!caps.hasNight) return false
        // Stamps are UTC epoch seconds; this is the only place one is turned into a local hour in
        // the configured zone.
        val hour = ZonedDateTime.ofInstant(Instant.ofEpochSecond(nowSec), zoneOf(caps.tz)).hour
        // A range with from greater than to wraps past midnight: with 22..6, hours 22, 23 and 0 to
        // 5 are night, while 6 is not because the end is exclusive.
        return if (caps.nightFrom > caps.nightTo) hour >= caps.nightFrom || hour < caps.nightTo
               else hour in caps.nightFrom until caps.nightTo
    }

    /** Действующий min-гэп: ночью — длиннее. */
    fun gapFor(nowSec: Long, caps: Caps): Long =
        if (isNight(nowSec, caps)) caps.nightGapSec else caps.gapSec

    /**
     * Битые и запредельные метки выбрасываем; метки чуть впереди (больше допуска,
     * но в пределах суток) прижимаем к [nowSec].
     */
    fun sanitize(stamps: List<Long>, nowSec: Long): List<Long> =
        stamps.filter { it >= 1704067200L && it <= nowSec + DAY_SEC }
            .map { if (it > nowSec + FUTURE_TOLERANCE_SEC) nowSec else it }
            .sorted().takeLast(MAX_STAMPS)

    /**
     * Метки из ближайшего будущего (дальше допуска, но в пределах суток) сдвигаются на [nowSec].
     * null — если часы сбиты или лечить нечего.
     */
    fun heal(stamps: List<Long>, nowSec: Long): List<Long>? {
        // With an implausible clock there is no reliable "now" to move stamps to.
        if (clockImplausible(nowSec)) return null
        // Лечим только (nowSec+300 .. nowSec+DAY]; то, что дальше суток, не трогаем.
        fun inForward(s: Long) = s > nowSec + FUTURE_TOLERANCE_SEC && s <= nowSec + DAY_SEC
        // Returning null when nothing is in range tells the caller that no rewrite is needed.
        if (stamps.none(::inForward)) return null
        // Order is kept, and stamps more than a day ahead or before the cutoff are left untouched;
        // only sanitize and prune drop those.
        return stamps.map { if (inForward(it)) nowSec else it }
    }

    /** Сдвигает все метки на [deltaSec]. */
    fun rebase(stamps: List<Long>, deltaSec: Long): List<Long> = stamps.map { it + deltaSec }

    /**
     * Эффективное «сейчас»: если есть якорь (wall-время + elapsedRealtime) из той же
     * загрузки, время, посчитанное от якоря, заменяет часы телефона, когда они
     * расходятся больше чем на [FUTURE_TOLERANCE_SEC].
     */
    fun effectiveNow(
        nowWallSec: Long, nowElapsedMs: Long, nowBoot: Long,
        anchorWallSec: Long, anchorElapsedMs: Long, anchorBoot: Long,
    ): Long {
        // A missing anchor value, a different boot id, or an elapsed counter below the anchor
        // makes the monotonic time incomparable, so the phone clock is used as is.
        if (anchorWallSec <= 0 || anchorElapsedMs <= 0 ||
            anchorBoot <= 0 ||              // якоря нет — доверяем часам
            nowBoot <= 0 ||                 // нет идентификатора загрузки — доверяем часам
            nowBoot != anchorBoot ||        // в другой загрузке elapsedRealtime несравним
            nowElapsedMs < anchorElapsedMs) // elapsedRealtime меньше якорного — доверяем часам
            return nowWallSec
        // Elapsed milliseconds are truncated to whole seconds: an anchor wall time of 1000 s, an
        // anchor elapsed of 5000 ms and a current elapsed of 605999 ms give 1000 + 600 = 1600.
        val fromAnchor = anchorWallSec + (nowElapsedMs - anchorElapsedMs) / 1000
        // Drifts up to 300 s keep the phone clock; with fromAnchor 1600 and a wall time of 2000,
        // the difference of 400 exceeds the tolerance, so 1600 is returned.
        return if (Math.abs(fromAnchor - nowWallSec) > FUTURE_TOLERANCE_SEC) fromAnchor else nowWallSec
    }

    /** Держим только то, что нужно для вердикта (в пределах суток). */
    fun prune(stamps: List<Long>, nowSec: Long): List<Long> =
        if (clockImplausible(nowSec)) stamps.sorted().takeLast(MAX_STAMPS)
        else stamps.filter { it >= 1704067200L && (it > nowSec - DAY_SEC) && it <= nowSec + DAY_SEC }
            .sorted().takeLast(MAX_STAMPS)

    /** Чистка меток частей: последний час и до суток вперёд. */
    fun prunePartStamps(stamps: List<Long>, nowSec: Long): List<Long> =
        if (clockImplausible(nowSec)) stamps.sorted().takeLast(MAX_PART_STAMPS)
        else stamps.filter { it > nowSec - HOUR_SEC && it <= nowSec + DAY_SEC }
            .sorted().takeLast(MAX_PART_STAMPS)

    /**
     * Вердикт по частям SMS: не больше [PARTS_PER_WINDOW] частей в скользящем окне
     * [PART_WINDOW_SEC], включая части текущего сообщения.
     */
    fun partVerdict(partStamps: List<Long>, nowSec: Long, parts: Int): Verdict {
        // Stamps further ahead than the tolerance are ignored, and sorting lets the index below
        // find the stamp whose expiry frees enough room.
        val live = partStamps.filter { it > nowSec - PART_WINDOW_SEC && it <= nowSec + FUTURE_TOLERANCE_SEC }.sorted()
        // части этого сообщения учитываются вместе с уже отправленными
        val window = live.size + parts.coerceAtLeast(1)
        // Exactly PARTS_PER_WINDOW parts, including this message, is still allowed.
        if (window - PARTS_PER_WINDOW <= 0) return Verdict.Allow
        // окно освободится, когда из него выйдет нужная метка; если её нет — берём самую раннюю
        val leaving = window - PARTS_PER_WINDOW - 1
        // With 27 live stamps and 3 new parts, the window is 30 and two stamps must expire, so
        // leaving is 1 and the wait ends at live[1] + 1800; the fallbacks cover a live list
        // shorter than that index.
        val until = (live.getOrNull(leaving) ?: live.firstOrNull() ?: nowSec) + PART_WINDOW_SEC
        return Verdict.Wait(
            untilSec = until,
            reason = "ограничение Android: не больше 30 частей SMS за 30 минут",
        )
    }

    /**
     * Allow is a singleton, while Wait carries the epoch second at which a retry may pass, plus a
     * human-readable reason.
     */
    sealed class Verdict {
        object Allow : Verdict()
        data class Wait(val untilSec: Long, val reason: String) : Verdict()
    }

    /**
     * Можно ли отправить SMS сейчас; если нет — до какого времени ждать и почему.
     */
    fun verdict(stamps: List<Long>, nowSec: Long, sinceLastSendMs: Long? = null, caps: Caps = Caps(), partStamps: List<Long> = emptyList(), parts: Int = 1): Verdict {
        // Время телефона сбито (год раньше 2024): откладываем до 2024 и говорим почему.
        if (clockImplausible(nowSec)) return Verdict.Wait(1704067200L, "часы телефона сбиты (дата раньше 2024)")
        // Лимит считаем только по разумным меткам, не по сырым.
        val ok = sanitize(stamps, nowSec)
        // Эффективный гэп: ночью — длиннее.
        val gap = gapFor(nowSec, caps)
        // The reason shows whole minutes from integer division, so a 150 s night gap appears as 2.
        val gapWhy = if (gap == MIN_GAP_SEC) "не чаще одной SMS в минуту"
                     else "не чаще одной SMS в ${gap / 60} мин" + if (isNight(nowSec, caps)) " (ночь)" else ""

        // 1) минимальный интервал: по времени с последней отправки, если оно известно,
        // иначе по последней метке.
        val last = ok.lastOrNull()?.coerceAtMost(nowSec)
        // When the time since the last send is measured, it takes priority, and the stored last
        // stamp is not used for the gap.
        if (sinceLastSendMs != null) {
            val elapsedMs = gap * 1000L
            if (sinceLastSendMs < elapsedMs) {
                val remainMs = elapsedMs - sinceLastSendMs
                // Remaining milliseconds are rounded up to a whole second: a 60 s gap with 45500
                // ms elapsed leaves 14500 ms, which gives nowSec + 15.
                return Verdict.Wait((nowSec + (remainMs + 999) / 1000), gapWhy)
            }
        } else if (last != null && (nowSec - last) < gap) {
            // last was capped at nowSec, so a stamp slightly in the future counts as sent now and
            // the wait ends at nowSec + gap.
            return Verdict.Wait((last + gap), gapWhy)
        }

        // 2) лимит в час
        val h = ok.filter { it > nowSec - HOUR_SEC }
        // ok is sorted, so h is sorted too, and the index below picks out the oldest stamps.
        if (h.size >= caps.perHour) {
            val idx = h.size - caps.perHour
            // With perHour 15 and 17 stamps in the hour, idx is 2, so the wait ends when h[2] is
            // an hour old; that leaves 14 stamps and room for one more send.
            val until = (h.getOrNull(idx) ?: h.first()) + HOUR_SEC
            return Verdict.Wait(until, "лимит ${caps.perHour} SMS в час")
        }
        // 3) лимит в сутки
        val d = ok.filter { it > nowSec - DAY_SEC }
        if (d.size >= caps.perDay) {
            val idx = d.size - caps.perDay
            // The same rule applies over 24 h: with perDay 100 and exactly 100 stamps, the wait
            // ends at d[0] + 86400.
            val until = (d.getOrNull(idx) ?: d.first()) + DAY_SEC
            return Verdict.Wait(until, "лимит ${caps.perDay} SMS в сутки")
        }

        // 4) лимит по частям — ограничение Android на многочастные SMS
        val p = partVerdict(partStamps, nowSec, parts)
        // Part limits are checked last, so a message blocked by the gap or by a count limit
        // reports only that earlier reason.
        if (p is Verdict.Wait) return p

        return Verdict.Allow
    }

    /**
     * Pairs the counts with the limits they were checked against, taken from the caps passed in
     * rather than always the defaults.
     */
    data class Usage(val lastHour: Int, val lastDay: Int, val nextAllowedSec: Long?, val perHour: Int = PER_HOUR, val perDay: Int = PER_DAY)

    /** Сколько SMS отправлено за последний час и сутки и когда можно отправить следующую. */
    @Suppress("unused")
    fun usage(stamps: List<Long>, nowSec: Long, caps: Caps = Caps()): Usage {
        /**
         * The counts and the verdict use the same sanitized list, so future stamps already clamped
         * to nowSec count in both the hour and the day totals.
         */
        val ok = sanitize(stamps, nowSec)
        /**
         * No sinceLastSendMs and no part stamps are passed, so nextAllowedSec reflects only the
         * gap from the last stamp and the hour and day limits.
         */
        val v = verdict(ok, nowSec, caps = caps)
        return Usage(
            lastHour = ok.count { it > nowSec - HOUR_SEC },
            lastDay = ok.count { it > nowSec - DAY_SEC },
            nextAllowedSec = (v as? Verdict.Wait)?.untilSec,
            perHour = caps.perHour, perDay = caps.perDay,
        )
    }
}
