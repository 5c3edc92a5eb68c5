package ru.beldero.smsgate

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Сторож: будильник раз в час проверяет, не простаивает ли рассылка, и сообщает
 * уведомлением, если будильник взвести не удалось.
 */
object Watchdog {

    const val ID_WATCHDOG_ARM = 9
    const val ACTION_CHECK = "ru.beldero.smsgate.WATCHDOG_CHECK"

    /** Интервал будильника — час, по elapsedRealtime. */
    const val INTERVAL_MS = 3_600_000L

    /** Простой дольше полутора интервалов считается сбоем. */
    const val STALE_MS = INTERVAL_MS + INTERVAL_MS / 2

    /** Жёсткий порог: столько времени без завершённого цикла — сбой в любом случае. */
    const val HARD_STALE_MS = 16_200_000L

    /** Начатый и не завершённый за это время цикл считается зависшим. */
    const val HANG_MS = 12 * 60_000L

    /**
     * Однопоточный фоновый исполнитель для работы, вызванной с главного потока.
     */
    private val UI_OFFLOAD: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "smsgate-watchdog").apply {
            isDaemon = true
            uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, _ -> }
        }
    }

    /**
     * С главного потока работа уходит в UI_OFFLOAD, чтобы не блокировать UI;
     * с любого другого выполняется сразу.
     */
    private inline fun offMainThread(crossinline block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runCatching { UI_OFFLOAD.execute { block() } }
        } else {
            block()
        }
    }

    /**
     * Ставит будильник на час вперёд и запоминает время следующей проверки.
     *
     * @param ctx контекст
     */
    fun arm(ctx: Context) {
        offMainThread { armNow(ctx) }
    }

    private fun armNow(ctx: Context) {
        val next = System.currentTimeMillis() + INTERVAL_MS
        val arm = runCatching {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val at = SystemClock.elapsedRealtime() + INTERVAL_MS
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pendingIntent(ctx, PendingIntent.FLAG_UPDATE_CURRENT)!!)
        }
        arm.onSuccess {
            val persisted = runCatching { Prefs(ctx).setWatchdogNextAt(next) }
            if (persisted.getOrElse { false }) {
                runCatching { Notifier.clear(ctx, ID_WATCHDOG_ARM) }
            } else {
                runCatching { LogStore.add(ctx, "СТОРОЖ: будильник стоит, но время не записалось на диск (переполнен?)") }
                runCatching { Notifier.problem(ctx, ID_WATCHDOG_ARM,
                    "Сторож взведён ненадёжно",
                    "Время следующей проверки не записалось на диск. Освободите место на телефоне.") }
            }
        }
        arm.exceptionOrNull()?.let {
            // Статус не ЛЖЁТ о будильнике, который не заведён, — но честно говорит, что
            // не так: не «тикает», а «НЕ взведён».
            runCatching { Prefs(ctx).watchdogNextAt = 0L }
            runCatching { LogStore.add(ctx, "СТОРОЖ: не удалось взвести будильник: ${it.message}") }
            runCatching { Notifier.problem(ctx, ID_WATCHDOG_ARM,
                "Сторож не взведён",
                "Система не дала поставить будильник (${it.message}). Контроль простоя рассылки не работает.") }
        }
    }

    /**
     * Перевзводит будильник, если его нет, а сохранённое время проверки пустое,
     * просроченное или сбитое.
     */
    fun armIfMissing(ctx: Context) {
        offMainThread { armIfMissingNow(ctx) }
    }

    private fun armIfMissingNow(ctx: Context) {
        val next = Prefs(ctx).watchdogNextAt
        val now = System.currentTimeMillis()
        if (pendingIntent(ctx, PendingIntent.FLAG_NO_CREATE) == null || next == 0L || overdue(next, now) || bogus(next, now)) {
            armNow(ctx)
        }
    }

    /**
     * Текстовый статус сторожа.
     */
    fun statusText(prefs: Prefs, now: Long): String {
        if (!prefs.enabled) return "Сторож: выключен вместе с рассылкой"
        val next = prefs.watchdogNextAt
        return when {
            next == 0L && now - prefs.enabledAt < 15_000L -> "Сторож: взводится…"
            next == 0L -> "Сторож: НЕ взведён"
            overdue(next, now) -> "Сторож: просрочен, будет перевзведён"
            bogus(next, now) -> "Сторож: время было сбито, будет перевзведён"
            else -> "Сторож: взведён, проверка ~" +
                SimpleDateFormat("HH:mm", Locale.forLanguageTag("ru")).format(Date(next))
        }
    }

    fun disarm(ctx: Context) {
        offMainThread { disarmNow(ctx) }
    }

    private fun disarmNow(ctx: Context) {
        // Сначала сбрасываем время, чтобы статус не показывал «взведён» после отмены.
        runCatching { Prefs(ctx).watchdogNextAt = 0L }
        runCatching {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = pendingIntent(ctx, PendingIntent.FLAG_NO_CREATE) ?: return
            runCatching { am.cancel(pi) }
            runCatching { pi.cancel() }
        }
    }

    private fun pendingIntent(ctx: Context, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(
            ctx, 0,
            Intent(ctx, WatchdogReceiver::class.java).setAction(ACTION_CHECK),
            flags or PendingIntent.FLAG_IMMUTABLE
        )

    /** Чистая логика сторожа. Возвращает минуты простоя (мягкого или жёсткого порога),
     *  null если всё ок, шлюз выключен или телефон загрузился недавно. */
    fun staleMinutes(
        enabled: Boolean, lastStartAt: Long, lastFinishAt: Long, enabledAt: Long,
        now: Long, uptimeMs: Long
    ): Long? {
        if (!enabled) return null
        if (uptimeMs < STALE_MS) return null // телефон только что загрузился — история просто не успела накопиться
        val watchdogStart = if (lastStartAt > lastFinishAt && now - lastStartAt > HANG_MS) {
            lastFinishAt
        } else {
            lastStartAt.coerceAtLeast(lastFinishAt)
        }.coerceAtLeast(enabledAt)
        val hardReference = lastFinishAt.coerceAtLeast(enabledAt)
        if (hardReference != 0L && now - hardReference > HARD_STALE_MS) return (now - hardReference) / 60_000L
        if (watchdogStart == 0L) return null
        val stale = now - watchdogStart
        return if (stale > STALE_MS) stale / 60_000L else null
    }

    /** Обёртка над [staleMinutes]: берёт значения из [Prefs] и время с загрузки. */
    fun staleMinutes(prefs: Prefs, now: Long): Long? =
        staleMinutes(
            prefs.enabled, prefs.lastStartAt, prefs.lastFinishAt, prefs.enabledAt,
            now, SystemClock.elapsedRealtime()
        )

    fun bogus(next: Long, now: Long): Boolean =
        next != 0L && next > now + 7_200_000L

    fun overdue(next: Long, now: Long): Boolean =
        next != 0L && now > next + 7_200_000L
}
