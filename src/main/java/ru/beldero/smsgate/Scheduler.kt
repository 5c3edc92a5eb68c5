package ru.beldero.smsgate

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object Scheduler {

    private const val NAME = "smsgate_sync"
    const val MANUAL_NAME = "smsgate_sync_manual"

    // Период периодической синхронизации.
    private const val PERIOD_MINUTES = 15L

    /**
     * Включена ли отправка исходящих. Если настройки прочитать не удалось — считаем, что включена.
     */
    private fun sendingEnabled(ctx: Context): Boolean =
        runCatching { Prefs(ctx).enabled }.getOrDefault(true)

    /**
     * Ставит периодику, не трогая уже живое расписание (KEEP).
     *
     * @return операция постановки, чтобы зовущий мог дождаться её завершения.
     */
    fun ensureScheduled(ctx: Context): Operation {
        val op = WorkManager.getInstance(ctx)
            .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, periodicRequest())
        // Будильник-страховка нужен, только если отправка включена; живой armIfMissing не трогает.
        if (sendingEnabled(ctx)) Watchdog.armIfMissing(ctx)
        return op
    }

    /** Обновить условия существующего расписания (UPDATE). */
    fun schedule(ctx: Context) {
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            NAME, ExistingPeriodicWorkPolicy.UPDATE, periodicRequest()
        )
        if (sendingEnabled(ctx)) Watchdog.armIfMissing(ctx)
    }

    /** Отмена и перепостановка расписания. */
    fun scheduleForced(ctx: Context): Operation {
        val op = WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            NAME, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, periodicRequest()
        )
        // Будильник взводится заново, чтобы было чем разбудить до первого прогона.
        Watchdog.arm(ctx)
        return op
    }

    fun cancel(ctx: Context) {
        WorkManager.getInstance(ctx).cancelUniqueWork(NAME)
        WorkManager.getInstance(ctx).cancelUniqueWork(MANUAL_NAME)
        // Периодика и ручная заявка сняты — будильник больше не нужен.
        Watchdog.disarm(ctx)
    }

    /** Остановить исходящее. При [keepPeriodic] периодика остаётся, снимаются только ручная
     *  заявка и будильник. */
    fun stopSending(ctx: Context, keepPeriodic: Boolean) {
        if (!keepPeriodic) { cancel(ctx); return }
        WorkManager.getInstance(ctx).cancelUniqueWork(MANUAL_NAME)
        Watchdog.disarm(ctx)
    }

    /** Разовая заявка приёма в уникальной очереди.
     *
     * Пока прошлый воркер работает — встаём в хвост (APPEND_OR_REPLACE), иначе заменяем (REPLACE). */
    fun runInbound(ctx: Context): Operation {
        val wm = WorkManager.getInstance(ctx)
        val request = OneTimeWorkRequestBuilder<InboundWorker>()
            .setConstraints(constraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        // Ждём не дольше 2 с; если состояние прочитать не удалось — считаем воркер живым.
        val alive = runCatching {
            wm.getWorkInfosForUniqueWork(InboundWorker.UNIQUE_NAME).get(2, TimeUnit.SECONDS)
        }.getOrNull()?.any { it.state == WorkInfo.State.RUNNING } ?: true
        return wm.enqueueUniqueWork(
            InboundWorker.UNIQUE_NAME,
            if (alive) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    /** Разовая ручная проверка. */
    fun runNow(ctx: Context) {
        LogStore.add(
            ctx,
            "Запрошена ручная проверка (если прошлая ещё ждёт сети — выполнится она)"
        )
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(constraints())
            .setInputData(Data.Builder().put(SyncWorker.KEY_MANUAL, true).build())
            .build()
        // KEEP — пока прошлая ручная заявка ждёт, новая не ставится.
        WorkManager.getInstance(ctx).enqueueUniqueWork(MANUAL_NAME, ExistingWorkPolicy.KEEP, request)
    }

    /** Периодика нужна, если включена отправка или активен приём. */
    fun periodicWanted(enabled: Boolean, inboundActive: Boolean): Boolean = enabled || inboundActive

    private fun periodicRequest() = PeriodicWorkRequestBuilder<SyncWorker>(PERIOD_MINUTES, TimeUnit.MINUTES)
        .setConstraints(constraints())
        .build()

    private fun constraints() = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
}
