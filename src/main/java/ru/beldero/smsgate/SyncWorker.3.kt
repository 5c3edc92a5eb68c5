/*
 * Runs a background WorkManager job that talks to the server. It hands back batches of delivery
 * reports and, when sending is off, makes a check-only pull of the queue. deliverOrDefer calls
 * api.ack. On failure it moves the batch into the persistent pending-report queue through
 * deferAck. On success onAckDelivered removes those ids from that queue. dryRun pulls, stores the
 * pull info, reports records without id and closes the pass through finish, while pull failures go
 * to onPullFailed. Problems are written to LogStore and raised through Notifier under fixed ids,
 * and later successful calls clear some of those ids.
 */
package ru.beldero.smsgate

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * Итог одной попытки сдать отчёты серверу: был ли сбой записи очереди отложенных отчётов
     * на диск (storageFailed) и сданы ли отчёты серверу (acked).
     */
    private class Delivery(val storageFailed: Boolean, val acked: Boolean)

    /**
     * Сдаёт серверу пакет отчётов results. Если сдать не удалось, пакет откладывается
     * в очередь отложенных отчётов до следующего прохода.
     */
    private suspend fun deliverOrDefer(
        ctx: Context,
        prefs: Prefs,
        api: Api,
        results: List<AckResult>,
        what: String,
    ): Delivery {
        // Пустой пакет сдавать нечего — считаем его сданным.
        if (results.isEmpty()) {
            return Delivery(storageFailed = false, acked = true)
        }
        /**
         * acked is set only after api.ack returns, so every catch below can tell whether the
         * server already has the batch and must not defer it again.
         */
        var acked = false
        var storageFailed = false
        try {
            api.ack(results)
            acked = true
            // If clearing the pending queue throws, acked is already true, so the generic catch
            // only logs it, skips deferring and leaves storageFailed false.
            storageFailed = onAckDelivered(ctx, prefs, results)
        } catch (e: CancellationException) {
            // При отмене несданный пакет переносится в очередь отложенных, отмена идёт дальше.
            if (!acked) deferAck(ctx, prefs, results)
            throw e
        } catch (e: Exception) {
            // If logging itself throws, the batch is still deferred before the throwable escapes,
            // so a failing log write cannot lose an undelivered report.
            try {
                LogStore.add(ctx, "Отчёт $what не доставлен (${e.message}), отложен до следующего прохода")
            } catch (t: Throwable) {
                if (!acked) deferAck(ctx, prefs, results)
                throw t
            }
            // Example: api.ack throws an IOException for a batch of three. acked stays false and
            // deferAck runs. If its disk write fails, storageFailed becomes true and the result is
            // Delivery(true, false).
            storageFailed = !acked && deferAck(ctx, prefs, results)
        } catch (t: Throwable) {
            // Любую другую ошибку пробрасываем дальше, сохранив несданный пакет.
            if (!acked) deferAck(ctx, prefs, results)
            throw t
        }
        return Delivery(storageFailed, acked)
    }

    /**
     * Убирает доставленные отчёты из очереди отложенных.
     * Возвращает true, если очередь на диске обновить не удалось.
     */
    private fun onAckDelivered(ctx: Context, prefs: Prefs, results: List<AckResult>): Boolean {
        // The ids are turned into a set below, so an id repeated in the batch is passed only once.
        val deliveredIds = results.mapTo(ArrayList(results.size)) { it.id }
        // dropPendingAckIds reports success, so the value is inverted: true here means the write
        // failed, the same meaning deferAck returns.
        val pendingClearFailed = !prefs.dropPendingAckIds(deliveredIds.toSet())
        // Сданные отчёты могли остаться в очереди → громко предупредить.
        if (pendingClearFailed) {
            storageWarnQueue(ctx)
        }
        return pendingClearFailed
    }

    /**
     * Кладёт пакет в очередь отложенных отчётов. Возвращает true, если записать его на диск не удалось.
     */
    private fun deferAck(ctx: Context, prefs: Prefs, results: List<AckResult>): Boolean {
        val bodyJson = Api.buildAckPayload(results)
        val storeResult = prefs.addPendingAck(bodyJson)
        val dropped = storeResult.dropped
        val persisted = storeResult.persisted
        // Persistence and overflow are checked independently. One store call can both fail to
        // write and drop the oldest entry, and that raises two separate notifications.
        if (!persisted) {
            LogStore.add(ctx, "Отложенный отчёт не записался на диск (переполнен?) — после смерти процесса будет потерян")
            Notifier.problem(
                ctx,
                11,
                "Ошибка хранилища телефона",
                "Не удалось сохранить отчёт об отправке — освободите место на телефоне.",
            )
        }
        if (dropped) {
            LogStore.add(ctx, "Очередь отложенных отчётов переполнена, самый старый выброшен безвозвратно")
            Notifier.problem(
                ctx,
                10,
                "Отчёты не доходят до сервера",
                "Очередь отложенных отчётов переполнена (500), самый старый выброшен безвозвратно — сервер его статус не узнает. Проверьте приём ack на сервере и сверьте очередь вручную; уведомление снимите сами.",
            )
        }

        // Only a failed write counts as a storage failure for the caller. Dropping the oldest
        // entry is reported but does not set storageFailed.
        return !persisted
    }

    /**
     * Проверочный проход при выключенной рассылке: забирает очередь с сервера, но ничего не отправляет.
     */
    private suspend fun dryRun(ctx: Context, prefs: Prefs, api: Api, before: Boolean): Result {
        val r: Api.Companion.PullResult
        // r is assigned only inside try. Every catch either rethrows or returns, so r is always
        // set when the code below runs.
        try {
            val limit = pullLimit(prefs, System.currentTimeMillis() / 1000)
            val send = prefs.inboundState(Inbound.permissionGranted(ctx))
            r = api.pull(limit, send)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic Exception catch, so a stopped job is not
            // reported as a server failure.
            throw e
        } catch (e: Exception) {
            return onPullFailed(ctx, prefs, e, true)
        }
        // A successful pull clears notification 2, the same id onPullFailed raises for both kinds
        // of pull failure.
        Notifier.clear(ctx, 2)
        prefs.applyPullInfo(r)
        LineService.Companion.ensure(ctx)
        reportUnreadable(ctx, r.unreadable)

        // When the server throttles, queuedLeft is shown instead of the received batch size.
        // Example: 4 messages, 2 unreadable and no throttling give the queue count 4 followed by
        // (+2 без id).
        val msg = "связь есть, в очереди " +
            (if (r.throttled) "${r.queuedLeft} (сервер держит лимит)" else "${r.messages.size}") +
            (if (r.unreadable > 0) " (+${r.unreadable} без id)" else "") +
            "; рассылка выключена — не отправляю"
        LogStore.add(ctx, "Проверка: $msg")
        finish(ctx, prefs, msg, true, storageOk = !before)
        return Result.success()
    }

    /**
     * Сообщает о записях очереди без id либо снимает такое уведомление.
     */
    private fun reportUnreadable(ctx: Context, unreadable: Int) {
        // A count of zero clears notification 8, so it stays up only while the latest pull still
        // returned records without id.
        if (unreadable > 0) {
            LogStore.add(ctx, "Сервер прислал $unreadable записей без id — пропущены, отчитаться по ним нельзя")
            Notifier.problem(
                ctx,
                8,
                "Сервер прислал записи без id",
                "$unreadable записей в очереди без id — телефон их не отправит и не отчитается. Проверьте выборку очереди на сервере.",
            )
        } else {
            Notifier.clear(ctx, 8)
        }
    }

    /**
     * Обнуляет стрики повторов и отложек.
     */
    private fun resetStreaks(prefs: Prefs) {
        prefs.repeatStreak = 0
        prefs.deferredStreak = 0
    }

    /**
     * Разбирает сбой pull: пишет в журнал, завершает проход и показывает уведомление.
     * Проход всё равно считается успешным для WorkManager.
     */
    private fun onPullFailed(
        ctx: Context,
        prefs: Prefs,
        e: Exception,
        manual: Boolean,
    ): Result {
        // Falls back to the exception class name when the message is null.
        val reason = e.message ?: e.javaClass.simpleName
        // Streaks are reset before the failure is classified, so both branches leave them at zero.
        resetStreaks(prefs)
        // Both branches call finish with storageOk false and use notification id 2, differing only
        // in text. Neither returns Result.retry, so WorkManager does not rerun this work because
        // of the failure.
        if (Api.isRetryable(e)) {
            // Временный сбой: сеть или сервер недоступны.
            LogStore.add(ctx, "Сервер недоступен: $reason")
            finish(ctx, prefs, "сервер недоступен: $reason", manual, storageOk = false)
            Notifier.problem(
                ctx,
                2,
                "Сервер не отвечает",
                reason,
            )
            return Result.success()
        }
        // Неповторяемая ошибка: повтор не поможет, пока не поменяют настройки.
        LogStore.add(ctx, "Сервер отклонил запрос: $reason")
        finish(ctx, prefs, "сервер отклонил запрос: $reason", manual, storageOk = false)
        Notifier.problem(
            ctx,
            2,
            "Сервер отклонил запрос",
            "$reason. Проверьте адрес и токен в настройках.",
        )
        return Result.success()
    }
}
