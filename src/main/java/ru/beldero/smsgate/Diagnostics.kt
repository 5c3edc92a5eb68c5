/*
 * Builds a plain-text diagnostic report from saved settings, permission checks, counters and the
 * event log, masking phone numbers in the log records. buildReport reads everything through one
 * Prefs instance and a single wall-clock timestamp, and appends labelled lines to a StringBuilder.
 * It hands the rate-limit line to limitsLine and clockShiftNote. maskPhones runs only over the log
 * records, never over the status lines above them, and none of the helpers keep state between
 * calls.
 */
package ru.beldero.smsgate

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Сборка диагностического отчёта для пользователя — одной кнопкой. Номера телефонов в журнале
 * отчёта маскируются.
 */
object Diagnostics {

    // маска номеров: длинная последовательность цифр с телефонными знаками между ними (пробелы,
    // скобки, дефисы); «#1234» не трогаем — перед ним решётка
    private val PHONE = Regex("(?<![#\\d])\\+?\\d[\\d\\s()\\-]{5,}\\d")

    /**
     * Each setting is read through its getter at the point where it is printed, and the pending
     * lists are only counted, so their contents never enter the report.
     */
    fun buildReport(ctx: Context): String {
        val prefs = Prefs(ctx)
        val now = System.currentTimeMillis()
        // It is created per call and used for every timestamp in the report, so all times appear
        // in the device's default time zone.
        val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.forLanguageTag("ru"))
        val dash = "\u2014"
        // Zero means the event never happened, so a dash is printed instead of the 1970 epoch
        // date.
        fun time(ms: Long): String = if (ms == 0L) dash else fmt.format(Date(ms))

        val power = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val smsPerm = ContextCompat.checkSelfPermission(ctx, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED
        // This is false both when the power service is unavailable and when optimization still
        // applies, so a missing service is reported as battery saving being on.
        val batteryOff = power?.isIgnoringBatteryOptimizations(ctx.packageName) == true
        val journalGone = prefs.anyJournalLostAt()

        val b = StringBuilder()
        fun line(s: String) { b.append(s).append('\n') }
        fun blank() { b.append('\n') }

        line("SMSFlake \u0428\u043b\u044e\u0437 \u2014 \u043e\u0442\u0447\u0451\u0442 ${fmt.format(Date(now))}")
        line("\u0412\u0435\u0440\u0441\u0438\u044f ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}); " +
            "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}); " +
            "${Build.MANUFACTURER} ${Build.MODEL}")
        // elapsedRealtime counts milliseconds since boot, including deep sleep, and dividing by
        // 60000 truncates to whole minutes.
        line("\u0427\u0430\u0441\u043e\u0432\u043e\u0439 \u043f\u043e\u044f\u0441 ${TimeZone.getDefault().id}; " +
            "\u0430\u043f\u0442\u0430\u0439\u043c ${SystemClock.elapsedRealtime() / 60000} \u043c\u0438\u043d")
        blank()
        val url = if (prefs.baseUrl.isEmpty()) dash else prefs.baseUrl
        // Only the token's length goes into the report, never its value.
        val token = if (prefs.token.isEmpty()) "\u043d\u0435 \u0437\u0430\u0434\u0430\u043d"
            else "\u0437\u0430\u0434\u0430\u043d (${prefs.token.length} \u0441\u0438\u043c\u0432.)"
        line("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438: \u0430\u0434\u0440\u0435\u0441 $url; \u0442\u043e\u043a\u0435\u043d $token; " +
            "\u043f\u0430\u0443\u0437\u0430 ${prefs.delaySeconds} \u0441; \u043f\u0430\u0447\u043a\u0430 ${prefs.batchLimit}")
        line("\u0420\u0430\u0441\u0441\u044b\u043b\u043a\u0430: " +
            if (prefs.enabled) "\u0432\u043a\u043b\u044e\u0447\u0435\u043d\u0430 \u0441 ${time(prefs.enabledAt)}" else "\u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u0430")
        line("\u0420\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 SMS: " +
            "${if (smsPerm) "\u0435\u0441\u0442\u044c" else "\u041d\u0415\u0422"}; " +
            "\u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f: " +
            "${if (Notifier.canNotify(ctx)) "\u0435\u0441\u0442\u044c" else "\u041d\u0415\u0422"}; " +
            "\u044d\u043d\u0435\u0440\u0433\u043e\u0441\u0431\u0435\u0440\u0435\u0436\u0435\u043d\u0438\u0435: " +
            if (batteryOff) "\u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u043e" else "\u0412\u041a\u041b\u042e\u0427\u0415\u041d\u041e")
        line("\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0439 \u043f\u0440\u043e\u0445\u043e\u0434: ${time(prefs.lastRunAt)} \u2014 " +
            prefs.lastRunResult.ifEmpty { dash })
        line("\u041f\u0435\u0440\u0438\u043e\u0434\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u043f\u0440\u043e\u0445\u043e\u0434: \u0441\u0442\u0430\u0440\u0442 ${time(prefs.lastStartAt)}, " +
            "\u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u0435 ${time(prefs.lastFinishAt)}; ${Watchdog.statusText(prefs, now)}")
        line("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043d\u043e\u043c\u0435\u0440\u0430: \u0436\u0434\u0451\u043c \u0432\u043e\u0437\u0432\u0440\u0430\u0442\u0430 \u0442\u0435\u0441\u0442\u043e\u0432\u044b\u0445 ${prefs.simPending().size}; " +
            "\u0441\u043e\u043e\u0431\u0449\u0438\u0442\u044c \u0441\u0435\u0440\u0432\u0435\u0440\u0443 ${prefs.simSeenPending().size}; " +
            "\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0439 ${prefs.simConfirmedCount}" +
            (if (prefs.simConfirmedAt != 0L) ", \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u0435 ${time(prefs.simConfirmedAt)}"
            else "") +
            "; \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u043d\u0430 \u043f\u0440\u0438\u0451\u043c " +
            if (Inbound.permissionGranted(ctx)) "\u0435\u0441\u0442\u044c" else "\u041d\u0415\u0422")
        // The server-wait clause is appended only when serverWait is non-null.
        line(LineService.statusText(prefs) + (prefs.serverWait?.let { w ->
            "; сервер: держать ${w.maxSec} с, занято — повтор через ${w.retrySec} с"
        } ?: ""))
        line("Счётчики «подряд»: повторы ${prefs.repeatStreak}" +
            ", не разгружается ${prefs.deferredStreak}")

        // All limit figures use this one nowSec from the limits clock rather than the wall-clock
        // now, so the hour, day and 30-minute counts agree with each other.
        val nowSec = prefs.limitsNowSec(ctx)
        val usage = prefs.limitsUsage(nowSec)
        val caps = prefs.effectiveCaps()
        // части SMS за последние 30 минут
        val partsInWindow = prefs.partStamps().count { it > nowSec - Limits.PART_WINDOW_SEC }
        // nextAllowedSec is in seconds, which is why it is multiplied by 1000 for Date. A null
        // value leaves the clause out.
        val wait = usage.nextAllowedSec?.let {
            "; следующая не раньше ${fmt.format(Date(it * 1000L))}"
        } ?: ""
        // clockShiftNote compares wall-clock seconds with the limits clock. For example, a wall
        // clock at 10000 and a limits clock at 9000 differ by 1000 s, which yields a note of 16
        // minutes forward.
        line(limitsLine(usage, caps, partsInWindow, nowSec) + wait +
            clockShiftNote(now / 1000, nowSec) +
            if (prefs.serverSaysOutdated)
                "; сервер: для тарифа нужна более новая версия приложения" else "")
        line("Журнал попыток: ${prefs.attemptCount()} записей" +
            (if (prefs.journalMissing()) " \u2014 \u041e\u0422\u0421\u0423\u0422\u0421\u0422\u0412\u0423\u0415\u0422 \u043d\u0430 \u0434\u0438\u0441\u043a\u0435" else "") +
            "; отложенных отчётов: ${prefs.pendingAcks().size}")
        line("Ответы клиентов: сервер ${if (prefs.serverReplies) "принимает" else "НЕ принимает"};" +
            " «кому писали» за 30 дней: ${prefs.recipientsCount()};" +
            " отсеяно фильтром: ${prefs.inboundSkipped};" +
            " запрет (короткие номера, имена отправителей, коды)" +
            " ${if (InboundDeny.healthy()) "работает" else "НЕ РАБОТАЕТ — приём остановлен"}" +
            ", не прочитано по запрету: ${prefs.inboundDenied}")
        // The suffix for another address belongs to the else branch, so it can only follow the
        // not-active wording.
        line("\u041a\u0430\u0440\u0430\u043d\u0442\u0438\u043d: " +
            if (prefs.quarantineActive) "АКТИВЕН, разобрано пачек ${prefs.quarantinePasses}"
            else "нет" +
            if (!prefs.quarantineActive && prefs.anyQuarantineActive())
                " (активен для другого адреса)" else "")
        // The acknowledged suffix sits outside the parentheses, so it is appended whether or not a
        // loss date is set.
        line("Пропажа журнала: " +
            (if (journalGone == 0L) "не отмечена"
            else "отмечена ${Prefs.journalLostDateText(journalGone)}" +
                ", проходов под тревогой ${prefs.journalLostPasses}") +
            if (prefs.journalLostAcked) "; подтверждена владельцем" else "")
        line("Входящие: приём ${if (prefs.inboundEnabled) "включён" else "выключен"}; " +
            "разрешение ${if (Inbound.permissionGranted(ctx)) "есть" else "НЕТ"}; " +
            "ждут выгрузки ${prefs.inboundPending().size}; " +
            "вытеснено ${prefs.inboundDropped}; " +
            "сервер ${if (prefs.inboundServerError.isNotEmpty()) "НЕ принимает: ${prefs.inboundServerError}" else "принимает"}; " +
            "последняя выгрузка ${time(prefs.inboundLastOkAt)}")

        blank()
        line("Журнал (последние ${LogStore.KEEP} событий, новые снизу; номера замаскированы):")
        // Each stored record becomes one report line after masking.
        for (record in LogStore.read(ctx)) line(maskPhones(record))
        return b.toString()
    }

    /**
     * A match needs a digit, then at least five digits, spaces, parentheses or hyphens, then a
     * closing digit, so it is at least seven characters long. The lookbehind stops a match from
     * starting right after '#' or in the middle of a digit run.
     */
    fun maskPhones(line: String): String = PHONE.replace(line) { m ->
        val d = m.value.count { it.isDigit() }
        // Only matches with seven or more actual digits are masked, keeping the first and last two
        // characters. For example, "+7 916 123-45-67" becomes "+7****67", while "12-34-56" has six
        // digits and is left unchanged.
        if (d < 7) m.value else m.value.take(2) + "****" + m.value.takeLast(2)
    }

    /**
     * Заметка о переводе системных часов относительно часов лимитов; расхождение до 5 минут
     * не упоминается.
     */
    fun clockShiftNote(wallSec: Long, limitsNowSec: Long): String {
        // A positive drift means the wall clock is ahead of the limits clock.
        val driftSec = wallSec - limitsNowSec
        // Differences of up to five minutes either way produce no note. Minutes are truncated, so
        // a drift of 1000 s is reported as 16.
        if (kotlin.math.abs(driftSec) <= Limits.FUTURE_TOLERANCE_SEC) return ""
        return "; часы переведены на ${kotlin.math.abs(driftSec) / 60} мин " +
            "${if (driftSec > 0) "вперёд" else "назад"} после последней отправки — " +
            "времена по прежним часам до следующей отправки"
    }

    /**
     * Источник лимитов: «(по тарифу с сервера)» или «(зашитые)».
     */
    fun capsSourceNote(caps: Limits.Caps): String =
        if (caps.fromServer) " (по тарифу с сервера)" else " (зашитые)"

    /**
     * The gap is shown in whole minutes by integer division, so 90 s reads as 1. String.format
     * uses the default locale, and the night suffix comes from Limits.isNight with the same caps.
     */
    fun nightNote(caps: Limits.Caps, nowSec: Long): String =
        if (!caps.hasNight) ""
        else ". Ночью (" + String.format("%d:00\u2013%d:00", caps.nightFrom, caps.nightTo) +
            ") пауза " +
            "${caps.nightGapSec / 60} мин \u2014 за проход уходит 1\u2013" +
            "2 сообщения" + if (Limits.isNight(nowSec, caps)) "; сейчас ночь" else ""

    /**
     * Combines usage counts with the caps into one line. Night settings appear only when
     * caps.hasNight is true, and "+03:00" is printed as the zone when caps.tz is empty.
     */
    fun limitsLine(usage: Limits.Usage, caps: Limits.Caps, partsInWindow: Int,
        nowSec: Long): String {
        val srcNote = capsSourceNote(caps)
        val nightGap = if (caps.hasNight) ", ночью ${caps.nightGapSec} с " +
            "(${caps.nightFrom}:00\u2013" + "${caps.nightTo}:00 " +
            caps.tz.ifEmpty { "+03:00" } + ")" else ""
        // PARTS_PER_WINDOW does not depend on caps, so partsInWindow is always shown
        // against that same figure.
        val win =
            "; частей за 30 мин: " +
            "$partsInWindow из ${Limits.PARTS_PER_WINDOW} (окно Android)"
        val night = if (Limits.isNight(nowSec, caps)) "; сейчас ночь" else ""
        return "Лимиты: за час ${usage.lastHour} из ${usage.perHour}, за сутки " +
            "${usage.lastDay} из ${usage.perDay}$srcNote; пауза ${caps.gapSec} с" +
            nightGap + win + night
    }
}
