/*
 * Handles one worker pass while sending is quarantined: it reports queued messages to the server
 * without sending them, or ends the quarantine when the verdict allows. runQuarantined picks a
 * branch by the verdict and builds a summary text. Along the way it gathers write failures and
 * deferred acknowledgements into local flags. Those flags then drive storageVerdict, the
 * journal-lost alert, resetStreaks and finish, in that order. quarantineWriteFailed and
 * showJournalLostAlert post the storage and journal notifications, under ids 11 and 12.
 */
package ru.beldero.smsgate

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

// This file holds one section of the SyncWorker class: the quarantine pass over
// queued outgoing messages, plus the helpers that report a failed write and the
// alert for a lost journal. The members below live in other sections and are
// called from here:
//
// private suspend fun deliverOrDefer(ctx: Context, prefs: Prefs, api: Api, results: List<AckResult>, what: String): Delivery
// private fun resetStreaks(prefs: Prefs)
// private fun storageWarn(ctx: Context, id: Long)
// private fun storageVerdict(ctx: Context, prefs: Prefs, failedSoFar: Boolean, wrote: Boolean)
// fun finish(ctx: Context, prefs: Prefs, summary: String, manual: Boolean, flag: Boolean = <default>, clean: Boolean)
class SyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    /**
     * Result of deliverOrDefer: storageFailed is folded into writeFailed, and acked == false marks
     * the acknowledgement as deferred, so the pass cannot finish clean.
     */
    private class Delivery(val storageFailed: Boolean, val acked: Boolean)

    private suspend fun runQuarantined(ctx: Context, prefs: Prefs, api: Api, outgoing: List<OutMessage>, logNote: String, qVerdict: Prefs.QuarantineVerdict, passes: Int, manual: Boolean, failedSoFar: Boolean, alertLostAt: Long, throttled: Boolean = false): Result {
        /**
         * Starts from failedSoFar so that write failures from earlier in the pass still count
         * against the clean flag passed to finish.
         */
        var writeFailed = failedSoFar
        var wrote = false
        var ackDeferred = false
        /**
         * Set only when setQuarantine(false) returns true, and the journal-lost alert is shown
         * only in that case.
         */
        var qLifted = false
        val text = when (qVerdict) {
            Prefs.QuarantineVerdict.END -> {
                // The verdict to end the quarantine takes effect only if the write succeeds;
                // otherwise the pass records a failure and the summary says the lift was not
                // saved.
                qLifted = prefs.setQuarantine(false)
                if (qLifted) {
                    LogStore.add(ctx, "Карантин снят: очередь пуста, backlog отчитан — отправка возобновлена")
                } else {
                    writeFailed = quarantineWriteFailed(ctx, "снятие карантина")
                }
                if (qLifted) "очередь пуста, карантин снят$logNote" else "очередь пуста, снятие карантина не записалось на диск$logNote"
            }
            // The queue is empty but the journal is not yet restored, so nothing is lifted or
            // reported and only a deduplicated log line is written.
            Prefs.QuarantineVerdict.HOLD -> {
                LogStore.addIfChanged(ctx, "Карантин: очередь пуста, журнал ещё не восстановлен — ждём первую пачку")
                "очередь пуста, карантин ждёт первую пачку$logNote"
            }
            else -> {
                // Пачка под карантином: ничего не отправляется, каждое сообщение только отчитывается серверу
                val results = ArrayList<AckResult>(outgoing.size)
                for (m in outgoing) {
                    // A rejection reason takes priority over any recorded attempt, so an invalid
                    // message is reported as rejected even if an earlier attempt was logged.
                    val rej = SmsSender.rejectionReason(ctx, m.phone, m.text)
                    if (rej != null) { results.add(AckResult.rejected(m.id, rej)); continue }
                    val prev = prefs.attemptStatus(m.id)
                    // A recorded 's' status is reported as sent. Anything else ends up as unknown:
                    // with no record the status is written as 'u', and an existing non-'s' record
                    // gives the repeat reason.
                    if (prev == 's') {
                        results.add(AckResult.sent(m.id)); continue
                    }
                    val why = if (prev == null) {
                        // Следа попытки нет: записываем её как 'u', чтобы повтор распознавался
                        if (prefs.recordOutcome(m.id, 'u')) {
                            wrote = true
                        } else {
                            // The message is still reported as unknown after a failed write; only
                            // the flags and the warning change.
                            storageWarn(ctx, m.id); writeFailed = true
                        }
                        "журнал отправленных пропал: могло быть отправлено ранее"
                    } else "повтор из очереди: прошлая попытка без подтверждения"
                    results.add(AckResult.unknown(m.id, why))
                }
                // An empty batch still goes through deliverOrDefer with an empty result list. The
                // log text depends on whether the server is throttling.
                if (outgoing.isEmpty()) {
                    LogStore.addIfChanged(ctx, if (throttled)
                        "Карантин: сервер держит лимит, пачки нет — ждём" else "Карантин: в очереди только записи без id — разобрать нечего")
                } else {
                    LogStore.add(ctx, "Карантин (пачка $passes из 96): ${results.size} сообщений отчитаны без отправки — журнал пропадал")
                }
                // Потолок пачек пройден: карантин снимается принудительно
                if (qVerdict == Prefs.QuarantineVerdict.END_FORCED) {
                    qLifted = prefs.setQuarantine(false)
                    if (qLifted) {
                        LogStore.add(ctx, "Карантин снят по потолку (96 пачек): очередь сервера не пустеет, со следующего прохода отправка возобновится")
                    } else {
                        writeFailed = quarantineWriteFailed(ctx, "снятие карантина по потолку")
                    }
                }
                val delivery = deliverOrDefer(ctx, prefs, api, results, "по карантину")
                if (delivery.storageFailed) writeFailed = true
                if (!delivery.acked) ackDeferred = true
                "карантин: ${results.size} без отправки (журнал пропадал)$logNote" + if (delivery.acked) "" else "; отчёт серверу не дошёл — отложен"
            }
        }
        /**
         * Receives the combined write-failure flag and whether any 'u' record was written in this
         * pass.
         */
        storageVerdict(ctx, prefs, writeFailed, wrote)
        // Алерт о пропаже журнала — только если карантин в этом проходе снят
        if (alertLostAt != 0L && qLifted) showJournalLostAlert(ctx, prefs, alertLostAt)
        resetStreaks(prefs)
        /**
         * For example, if all writes succeed but the server acknowledgement is deferred, clean is
         * false.
         */
        finish(ctx, prefs, text, manual, clean = !writeFailed && !ackDeferred)
        return Result.success()
    }

    /** Сообщает, что состояние карантина не записалось на диск; всегда возвращает true. */
    private fun quarantineWriteFailed(ctx: Context, what: String): Boolean {
        // Deduplicated through addIfChanged, so repeated failures of the same step do not flood
        // the log.
        LogStore.addIfChanged(ctx, "🔴 Не записалось на диск (переполнен?): $what")
        Notifier.problem(ctx, 11, "Ошибка хранилища телефона", "Не удалось записать состояние карантина ($what) — освободите место на телефоне.")
        // Always returns true, so callers can assign the result straight to writeFailed.
        return true
    }

    /**
     * Алерт о пропаже журнала отправленных — отдельный id (12). Текст зависит от того, взведён ли
     * карантин на текущем адресе, на прежнем адресе или уже снят.
     */
    private fun showJournalLostAlert(ctx: Context, prefs: Prefs, lostAt: Long) {
        val state = when {
            // The quarantine on the current address is checked first. anyQuarantineActive is
            // reached only when the current address is not quarantined, which is why that text
            // refers to the previous address.
            prefs.quarantineActive -> "Отправка ПРИОСТАНОВЛЕНА: всё из очереди уходит серверу как unknown, пока очередь не опустеет. "
            prefs.anyQuarantineActive() -> "Карантин действует для прежнего адреса сервера; на текущем адресе отправка идёт. "
            else -> "Карантин отработал: неподтверждённое ушло серверу как unknown, отправка возобновлена. "
        }
        Notifier.problem(ctx, 12, "Журнал отправленных пропадал", "Файл журнала отправленных SMS пропал (" + Prefs.journalLostDateText(lostAt) + "). " + state + "Снять: кнопка «Понятно» на экране.")
    }

}
