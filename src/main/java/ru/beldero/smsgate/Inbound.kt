/*
 * Delivers queued incoming SMS to the server and reports trouble through the log and
 * notifications. `flush` takes a non-blocking lock, then loops: it reads the pending records from
 * `Prefs`, sends them as one batch through `api.inbound`, and removes the records the server lists
 * as done. The loop stops when the queue is empty, the batch or time limit is reached, the server
 * handled nothing, or an error occurs, and the caller gets an `Outcome`. `checkPermission` works
 * separately and shows or clears notification 15.
 */
package ru.beldero.smsgate

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import java.util.concurrent.CancellationException
import androidx.core.content.ContextCompat
import kotlinx.coroutines.sync.Mutex

/**
 * Обратный канал: доставка входящих SMS на сервер.
 */
object Inbound {

    /**
     * Lets only one `flush` run at a time. A second caller gets `BUSY` at once instead of waiting.
     */
    private val mutex = Mutex()

    /** Наибольшее число пачек за один заход. */
    const val MAX_BATCHES = 5

    /** Бюджет времени на выдачу входящих, мс. */
    const val BUDGET_MS = 30_000L

    /** Есть ли разрешение на приём SMS. */
    fun permissionGranted(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECEIVE_SMS) ==
            PackageManager.PERMISSION_GRANTED

    fun checkPermission(ctx: Context, prefs: Prefs) {
        // Notification 15 is also cleared when inbound is switched off, so a stale warning goes
        // away after either change.
        if (!prefs.inboundActive || permissionGranted(ctx)) {
            Notifier.clear(ctx, 15)
            return
        }
        LogStore.addIfChanged(ctx, "Входящие СМС не принимаются: нет разрешения на приём")
        Notifier.problem(ctx, 15,
            "Входящие СМС не принимаются",
            "Нет разрешения на приём СМС — система могла снять его сама, " +
                "если приложение долго не открывали. Откройте приложение → " +
                "«Разрешения» → «Выдать».")
    }

    /**
     * Выдаёт накопленные входящие на сервер: не больше [MAX_BATCHES] пачек за [BUDGET_MS].
     * [heartbeat] — заход идёт в периодическом проходе: удачная выдача отмечает его завершение.
     */
    suspend fun flush(
        ctx: Context,
        prefs: Prefs,
        api: Api,
        heartbeat: Boolean,
    ): Outcome {
        if (!mutex.tryLock()) return Outcome.BUSY
        try {
            val started = SystemClock.elapsedRealtime()
            var batches = 0
            // The budget is checked only before a batch starts, so one slow call can run past
            // `BUDGET_MS`.
            while (batches < MAX_BATCHES && SystemClock.elapsedRealtime() - started < BUDGET_MS) {
                val pending = prefs.inboundPending()
                if (pending.isEmpty()) break
                val result = try {
                    api.inbound(InboundQueue.batch(pending))
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it is not reported as a server error.
                    throw e
                } catch (e: Exception) {
                    // A retryable error leaves `inboundServerError` and notification 14 alone. In
                    // both branches the pending records stay queued.
                    if (Api.isRetryable(e)) {
                        LogStore.addIfChanged(ctx, "Входящие: сервер недоступен (${e.message}) — ждут ${pending.size}, повторим")
                        return Outcome.RETRY
                    }
                    refused(ctx, prefs, e.message ?: e.javaClass.simpleName, pending.size)
                    return Outcome.REFUSED
                }
                batches++
                result.replies?.let { prefs.serverReplies = it }
                // The server has already taken this batch. A failed write skips `inboundLastOkAt`
                // and the heartbeat mark.
                if (!prefs.dropInbound(result.done)) {
                    LogStore.add(ctx, "Входящие ушли на сервер, но очередь не записалась на диск (переполнен?)")
                    Notifier.problem(ctx, 11, "Ошибка хранилища телефона",
                        "Не удалось обновить очередь входящих — освободите место на телефоне.")
                    return Outcome.STORAGE
                }
                prefs.inboundLastOkAt = System.currentTimeMillis()
                // Clearing the error lets `refused` log the message again if it comes back later.
                prefs.inboundServerError = ""
                Notifier.clear(ctx, 14)
                LogStore.add(ctx, "Входящие выгружены на сервер: ${result.accepted.size}" +
                    (if (result.duplicates.isNotEmpty()) ", повторов ${result.duplicates.size}" else "") +
                    (if (result.bad.isNotEmpty()) ", негодных ${result.bad.size}" else ""))
                // Сервер не разобрал ни одной записи — та же пачка ушла бы снова.
                if (result.done.isEmpty()) break
            }
            // Only the normal loop exit reaches here; every early return skips the heartbeat mark.
            if (heartbeat) prefs.lastFinishAt = System.currentTimeMillis()
            return Outcome.DONE
        } finally {
            // Runs on every return and exception, so the lock is never left held.
            mutex.unlock()
        }
    }

    /** Сервер не принимает входящие: запоминаем ошибку, пишем её в журнал при
     *  смене и показываем уведомление. */
    private fun refused(ctx: Context, prefs: Prefs, msg: String, waiting: Int) {
        // The log gets one entry per new message, but the notification is shown again on every
        // refusal.
        val changed = prefs.inboundServerError != msg
        prefs.inboundServerError = msg
        if (changed) LogStore.add(ctx, "Сервер не принимает входящие: $msg — ждут $waiting, не выбрасываем")
        Notifier.problem(ctx, 14, "Сервер не принимает входящие СМС",
            "$msg. Ответы клиентов не теряются: копятся на телефоне ($waiting) и уйдут, " +
                "когда сервер начнёт их принимать.")
    }

    enum class Outcome { DONE, RETRY, REFUSED, STORAGE, BUSY }
}
