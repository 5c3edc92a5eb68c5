/*
 * A WorkManager coroutine worker that drains two queues kept in Prefs and reports each outcome
 * through LogStore and Notifier. flushSimSeen tells the server about each pending SIM id and drops
 * the id once the server answers or refuses it. flushPendingAcks resends stored raw
 * acknowledgements strictly head first, writing the shortened queue back after every removal.
 * Repeatedly refused acks collect strikes in Prefs, or in an in-memory map when Prefs cannot save
 * them, until the limit discards them.
 */
package ru.beldero.smsgate

import android.content.Context
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.HashMap
import java.util.concurrent.CancellationException

class SyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    private suspend fun flushSimSeen(ctx: Context, prefs: Prefs, api: Api) {
        for (simId in prefs.simSeenPending()) {
            val confirmed = try {
                // Api.simSeen returns true when the server matched the id to this SIM and false
                // when it did not recognise it; either answer ends the id's life in the queue.
                api.simSeen(simId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (Api.isRetryable(e)) {
                    LogStore.addIfChanged(ctx, "Проверка номера: сервер недоступен (${e.message}) — сообщим позже")
                    // Return rather than continue, so one network failure ends the whole pass and
                    // every remaining id stays queued for a later run.
                    return
                }
                LogStore.add(ctx, "Проверка номера: сервер не принял сообщение о возврате СМС #$simId " +
                    "(${e.message}) — отправьте тестовое заново")
                // A non-retryable refusal would fail the same way on every resend, so the id is
                // removed and the user is asked to send a new test.
                prefs.simSeenDrop(simId)
                continue
            }
            prefs.simSeenDrop(simId)
            if (confirmed) {
                prefs.simConfirmedCount = prefs.simConfirmedCount + 1
                prefs.simConfirmedAt = System.currentTimeMillis()
                LogStore.add(ctx, "Проверка номера: сервер подтвердил номер SIM — тестовое СМС #$simId " +
                    "вернулось на этот телефон")
            } else {
                LogStore.add(ctx, "Проверка номера: сервер не признал строку #$simId " +
                    "(устарела или номер в кабинете сменили) — отправьте тестовое заново")
            }
        }
    }

    /**
     * Returns true if any Prefs write failed during this call. The flag is never reset, so one
     * failure early in the batch still yields true.
     */
    private suspend fun flushPendingAcks(ctx: Context, prefs: Prefs, api: Api, startedMs: Long): Boolean {
        val pending = prefs.pendingAcks().toMutableList()
        if (pending.isEmpty()) {
            return false
        }
        var delivered = 0
        var givenUp = 0
        var lastStorageWarned = false
        while (pending.isNotEmpty()) {
            // Остановка воркера, лимит пачки или лимит времени — остаток ждёт следующего прохода.
            if (isStopped || delivered + givenUp >= ACK_BATCH_CAP ||
                SystemClock.elapsedRealtime() - startedMs > SYNC_DEADLINE_MS) {
                LogStore.add(ctx, "Досылка отчётов: пока хватит, осталось ${pending.size} — доделаем в следующих проходах")
                // Nothing is removed here, so the unprocessed acks stay stored exactly as last
                // written.
                break
            }
            // Always the head of the queue: a failure stops the loop instead of skipping ahead,
            // which keeps acks in their original order.
            val ackRaw = pending[0]
            try {
                api.ackRaw(ackRaw)
                delivered++
                strikeFallback.remove(ackRaw.hashCode())
                pending.removeAt(0)
                // The queue is persisted after each delivery, so an ack already accepted is gone
                // from storage even if the pass stops later.
                if (!prefs.replacePendingAcks(pending)) {
                    storageWarnQueue(ctx)
                    lastStorageWarned = true
                }
            } catch (e: CancellationException) {
                // Отмена корутины — не отказ отчёта, пробрасываем дальше.
                throw e
            } catch (e: Exception) {
                if (Api.isRetryable(e)) {
                    // Сбой сети/сервера — отчёт цел, страйк не трогаем.
                    LogStore.add(ctx, "Отложенные отчёты снова не ушли: ${e.message}")
                    break
                }
                if (!Api.isPayloadRejection(e)) {
                    // Отказ не из-за самого отчёта (например, проблема доступа) — страйк не считаем.
                    LogStore.add(ctx, "Отложенные отчёты не приняты (проблема доступа, не отчёта): ${e.message}")
                    break
                }
                // Taking the larger of the stored and in-memory counts means a lost write cannot
                // reset progress. For example, Prefs holds 1 and the map holds 2, so strikes
                // becomes 3, which reaches the limit of 3 and discards the ack.
                val strikes = prefs.ackRejectStrikes(ackRaw).coerceAtLeast(strikeFallback[ackRaw.hashCode()] ?: 0) + 1
                if (strikes < ACK_REJECT_STRIKE_LIMIT) {
                    // Если Prefs не смог сохранить страйк, держим его в памяти.
                    if (!prefs.setAckRejectStrikes(ackRaw, strikes)) {
                        strikeFallback[ackRaw.hashCode()] = strikes
                        storageWarnQueue(ctx)
                        lastStorageWarned = true
                    }
                    LogStore.add(ctx, "Отложенный отчёт отвергнут сервером ($strikes из $ACK_REJECT_STRIKE_LIMIT): ${e.message}")
                    // Below the limit the refused ack stays at the head and the loop ends, so it
                    // is retried only on a later pass.
                    break
                } else {
                    // Лимит отказов исчерпан — отчёт выбрасывается навсегда.
                    strikeFallback.remove(ackRaw.hashCode())
                    // Discarded acks count toward ACK_BATCH_CAP together with delivered ones.
                    givenUp++
                    pending.removeAt(0)
                    if (!prefs.replacePendingAcks(pending)) {
                        storageWarnQueue(ctx)
                        lastStorageWarned = true
                    }
                    LogStore.add(ctx, "Отложенный отчёт отвергнут сервером $strikes раза подряд и " +
                        "выброшен безвозвратно: ${e.message}")
                    Notifier.problem(ctx, 10, "Сервер отвергает отчёты",
                        "Отчёт об отправке выброшен после $strikes отказов: " +
                            "${e.message}. Сервер его статус не узнает — проверьте обработку ack и " +
                            "сверьте очередь вручную; уведомление снимите сами.")
                }
            }
        }
        // The summary is written only when at least one ack left the queue.
        if (delivered > 0 || givenUp > 0) {
            LogStore.add(ctx, "Досланы отложенные отчёты: $delivered" +
                if (givenUp > 0) ", выброшено $givenUp" else "")
        }
        return lastStorageWarned
    }

    /**
     * strikeFallback lives in the companion, so it is shared by all worker instances in the
     * process and is lost when the process ends.
     */
    companion object {
        // Сколько отложенных отчётов обрабатываем за один проход.
        private const val ACK_BATCH_CAP = 10
        // Лимит времени на досылку отчётов от начала прохода.
        private const val SYNC_DEADLINE_MS = 90_000L
        // После стольких отказов подряд отчёт выбрасывается.
        private const val ACK_REJECT_STRIKE_LIMIT = 3
        // Страйки отказов по hashCode отчёта на случай, если Prefs не смог их записать.
        private val strikeFallback = HashMap<Int, Int>()
    }
}
