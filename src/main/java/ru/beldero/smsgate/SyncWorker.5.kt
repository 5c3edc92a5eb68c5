/*
 * Helpers for a WorkManager coroutine worker that paces SMS sending. pauseNowSec picks the gap
 * before the next send from the configured delay and the limit-derived gap, and pullLimit uses
 * that pause to cap how many messages one pull requests. The storage helpers write a log entry and
 * raise or clear the notification with id 11. finish stores the run's outcome in Prefs. A
 * companion Mutex keeps passes from overlapping, and passBusy only reports whether it is held.
 */
package ru.beldero.smsgate

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

class SyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    companion object {
        internal suspend fun pauseBeforeSend(waitMs: Long, canSend: () -> Boolean): Boolean {
            // The wait comes before the canSend check, so a change made during the pause is still
            // seen; a zero or negative wait skips the delay.
            if (waitMs > 0) delay(waitMs)
            return canSend()
        }

        // Пауза сейчас: не меньше delaySeconds и интервала по лимитам, но не больше 900 с.
        fun pauseNowSec(delaySeconds: Int, caps: Limits.Caps, nowSec: Long): Int {
            val pace = Limits.gapFor(nowSec, caps)
            // Example: delaySeconds 30 and a gap of 120 give 120, while a gap of 2000 is cut to
            // 900.
            return maxOf(delaySeconds.toLong(), pace).coerceAtMost(900L).toInt()
        }

        fun pauseNowSec(prefs: Prefs, caps: Limits.Caps, nowSec: Long) =
            pauseNowSec(prefs.delaySeconds, caps, nowSec)

        // Сколько запрашивать за pull: при паузе дольше 180 с пачка
        // урезается до худшего случая бюджета плюс одно, но не меньше 1.
        fun pullLimit(batchLimit: Int, delaySeconds: Int, caps: Limits.Caps, nowSec: Long): Int {
            val pause = pauseNowSec(delaySeconds, caps, nowSec)
            // Pauses up to 180 s keep the full batchLimit.
            if (pause <= 180) return batchLimit
            val worst = Budget.worstCaseBatch(pause)
            // Example: batchLimit 50 and a worst case of 3 give 4; the floor of 1 holds even if
            // batchLimit is 0.
            return minOf(batchLimit, worst + 1).coerceAtLeast(1)
        }

        fun pullLimit(prefs: Prefs, nowSec: Long): Int =
            pullLimit(prefs.batchLimit, prefs.delaySeconds, prefs.effectiveCaps(), nowSec)

        // Идёт ли проход прямо сейчас (занят ли passMutex).
        fun passBusy(): Boolean = passMutex.isLocked

        @Volatile var periodicRunning = false
            private set
        // Проходы отправки/pull не идут параллельно.
        private val passMutex = Mutex()
    }

    private class Delivery(val storageFailed: Boolean, val acked: Boolean)

    private fun storageWarn(ctx: Context, id: Long) {
        LogStore.add(ctx, "#$id: исход не записался на диск (переполнен?) — при повторе будет unknown")
        Notifier.problem(ctx, 11,
            "Ошибка хранилища телефона",
            "Не удалось записать журнал отправок — освободите место на телефоне.")
    }

    // Если ошибок ещё не было: при отсутствии записи проверяет диск пробной
    // записью и показывает либо снимает предупреждение о хранилище.
    private fun storageVerdict(ctx: Context, prefs: Prefs, failedSoFar: Boolean, wrote: Boolean) {
        if (failedSoFar) return
        // A successful write already proves the disk works, so the probe runs only when nothing
        // was written.
        if (wrote || prefs.probeStorage()) Notifier.clear(ctx, 11)
        else {
            LogStore.add(ctx, "Пробная запись на диск не удалась (переполнен?)")
            Notifier.problem(ctx, 11, "Ошибка хранилища телефона",
                "Телефон не может писать на диск — отправка остановится. Освободите место.")
        }
    }

    private fun storageWarnQueue(ctx: Context) {
        LogStore.add(ctx, "Очередь отложенных отчётов не записалась на диск (переполнен?)")
        Notifier.problem(ctx, 11,
            "Ошибка хранилища телефона",
            "Не удалось сохранить очередь отчётов — освободите место на телефоне.")
    }

    private fun hhmm(epochSec: Long): String =
        SimpleDateFormat("HH:mm", Locale.forLanguageTag("ru")).format(Date(epochSec * 1000))

    private fun plural(n: Int, one: String, few: String, many: String): String {
        val m10 = n % 10
        val m100 = n % 100
        val w = when {
            // This check comes first so that 11–14 and 111 take "many"; 21 gives "one", 23 gives
            // "few" and 25 gives "many".
            m100 in 11..14 -> many
            m10 == 1 -> one
            m10 in 2..4 -> few
            else -> many
        }
        return "$n $w"
    }

    private fun finish(ctx: Context, prefs: Prefs, result: String, manual: Boolean, heartbeat: Boolean = true, ok: Boolean = true) {
        val now = System.currentTimeMillis()
        prefs.lastRunAt = now
        prefs.lastRunResult = result
        prefs.lastRunOk = ok
        // Manual runs leave lastFinishAt and notification 5 untouched, and notification 6 is
        // cleared only on non-manual runs.
        if (!manual && heartbeat) {
            prefs.lastFinishAt = now
            Notifier.clear(ctx, 5)
        }
        if (!manual) Notifier.clear(ctx, 6)
    }
}
