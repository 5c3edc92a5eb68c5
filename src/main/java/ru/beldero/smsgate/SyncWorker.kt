/*
 * Runs one sync pass of the SMS gateway as a WorkManager coroutine worker. doWork reads the manual
 * flag and loads Prefs. A paused gateway on a non-manual run only delivers inbound messages,
 * through runInboundOnly. Both paths take the shared companion mutex with tryLock, so an
 * overlapping run is skipped with success instead of waiting. Cancellation is rethrown as is. Any
 * other throwable is logged, passed to finish and shown as a notification, and the worker still
 * returns success.
 */
package ru.beldero.smsgate

import android.content.Context
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex

class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // runCatching makes an unreadable flag fall back to false, which means a non-manual run.
        val manual = runCatching { inputData.getBoolean(KEY_MANUAL, false) }.getOrDefault(false)
        // Declared outside the try so the catch block can still call finish if Prefs was built
        // before the failure.
        var prefs: Prefs? = null
        try {
            prefs = Prefs(ctx)
            if (!prefs.enabled && !manual) {
                // Шлюз на паузе, но собранные входящие всё равно надо доставить.
                // Исходящие не трогаем.
                return if (prefs.inboundActive) runInboundOnly(ctx, prefs) else Result.success()
            }
            // Параллельные пуши/тики не должны грызть очередь одновременно.
            // Ручной проход тоже берёт общий мьютекс.
            if (!passMutex.tryLock()) {
                LogStore.add(ctx, "Проход уже идёт — параллельный запуск пропущен")
                LogStore.flush(FLUSH_LOG_MS); return Result.success()
            }
            try {
                return runPass(ctx, prefs, manual)
            } finally {
                // Reset on every exit from runPass, including exceptional ones, because it sits in
                // the finally block.
                periodicRunning = false
                passMutex.unlock()
                LogStore.flush(FLUSH_LOG_MS)
            }
        } catch (e: CancellationException) {
            // Отмена — это действие фреймворка, а не сбой worker'а: пробрасываем как есть.
            throw e
        } catch (e: Throwable) {
            // Любую другую ошибку логируем, сообщаем о ней и завершаем проход успехом.
            val m = "${e.javaClass.simpleName}: ${e.message}"
            runCatching { LogStore.add(ctx, "ВНУТРЕННЯЯ ОШИБКА прохода: $m") }
            val pr = prefs
            // finish only runs when Prefs construction succeeded, and each recovery step is
            // wrapped in runCatching so a second error cannot escape doWork.
            if (pr != null) runCatching { finish(ctx, pr, "внутренняя ошибка: $m", manual, false, false) }
            runCatching { Notifier.problem(ctx, 6, "Ошибка SMS-шлюза", "$m. Проход прерван, следующий по расписанию.") }
            LogStore.flush(FLUSH_LOG_MS); return Result.success()
        }
    }

    /**
     * Шлюз на паузе: доставляем только входящие и ожидающие подтверждения.
     * Берёт тот же мьютекс, что и полный проход.
     */
    private suspend fun runInboundOnly(ctx: Context, prefs: Prefs): Result {
        // If a full pass holds the lock, this returns success without delivering anything.
        if (!passMutex.tryLock()) return Result.success()
        try {
            Inbound.checkPermission(ctx, prefs)
            if (!prefs.isSessionConfigured()) {
                LogStore.addIfChanged(ctx, "Входящие ждут: не настроен адрес сервера или токен")
                return Result.success()
            }
            val api = Api(prefs.sessionBaseUrl, prefs.sessionToken)
            // Точка отсчёта времени для flushPendingAcks.
            val pendingAckStartedTicks = SystemClock.elapsedRealtime()
            flushPendingAcks(ctx, prefs, api, pendingAckStartedTicks)
            flushSimSeen(ctx, prefs, api)
            Inbound.flush(ctx, prefs, api, true)
            return Result.success()
        } finally {
            passMutex.unlock()
            LogStore.flush(FLUSH_LOG_MS)
        }
    }

    companion object {
        const val ACK_REJECT_STRIKES_TO_DROP = 3
        const val FLUSH_BUDGET_MS = 90000L
        const val FLUSH_LOG_MS = 3000L
        const val KEY_MANUAL = "manual"
        const val MAX_FLUSH_PER_PASS = 10
        const val UNIQUE_NAME = "smsgate_sync"

        /**
         * Volatile so a write from one worker thread is seen by other threads.
         */
        @Volatile
        private var periodicRunning = false
        private val strikeFallback = HashMap<Int, Int>()
        /**
         * Lives in the companion, so one lock is shared by every worker instance in the process.
         */
        private val passMutex = Mutex()
    }
}
