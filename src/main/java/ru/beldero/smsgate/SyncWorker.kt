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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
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
     * Полный проход: досылка отчётов и проверки номера, карантин после пропажи журнала, pull,
     * отправка пачки в пределах лимитов и бюджета, отчёт серверу и итог на экран.
     */
    private suspend fun runPass(ctx: Context, prefs: Prefs, manual: Boolean): Result {
        val startedTicks = SystemClock.elapsedRealtime()
        if (!manual) {
            periodicRunning = true
            prefs.lastStartAt = System.currentTimeMillis()
        }
        if (!prefs.isSessionConfigured) {
            finish(ctx, prefs, "не настроен адрес сервера или токен", manual, ok = false)
            return Result.success()
        }
        val api = Api(prefs.sessionBaseUrl, prefs.sessionToken)
        prefs.expireStreaks(System.currentTimeMillis())
        var writeFailed = flushPendingAcks(ctx, prefs, api, startedTicks)
        flushSimSeen(ctx, prefs, api)
        // Рассылка выключена — сюда попадает только ручной проход.
        if (!prefs.enabled) return dryRun(ctx, prefs, api, writeFailed)

        val journalMissing = prefs.journalMissing()
        if (journalMissing && !prefs.noteJournalLost(System.currentTimeMillis()) && prefs.journalLostUnconfirmed) {
            writeFailed = quarantineWriteFailed(ctx, "отметка о пропаже журнала")
        }

        val r: Api.Companion.PullResult
        try {
            r = api.pull(pullLimit(prefs, System.currentTimeMillis() / 1000), prefs.inboundState(Inbound.permissionGranted(ctx)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return onPullFailed(ctx, prefs, e, manual)
        }
        afterPull(ctx, prefs, r)

        // --- карантин: пока журнал пропадал, очередь только отчитывается серверу ---
        val queueEmpty = r.messages.isEmpty() && !r.throttled && r.unreadable == 0
        var qVerdict = Prefs.quarantineVerdict(journalMissing, prefs.quarantineActive, queueEmpty, prefs.quarantinePasses)
        if (qVerdict == Prefs.QuarantineVerdict.START) {
            if (prefs.setQuarantine(true, newEpisode = true)) {
                LogStore.add(ctx, "Журнал отправленных пропал — карантин: очередь отчитывается серверу без отправки")
                showJournalLostAlert(ctx, prefs, prefs.getJournalLostAt())
            } else {
                writeFailed = quarantineWriteFailed(ctx, "включение карантина")
            }
            qVerdict = Prefs.quarantineVerdict(journalMissing, true, queueEmpty, prefs.quarantinePasses)
        }
        val lostAt = prefs.getJournalLostAt()
        val alertLostAt = when (Prefs.journalLostVerdict(lostAt, prefs.journalLostPasses, prefs.quarantineActive)) {
            Prefs.JournalLostVerdict.SHOW -> { prefs.bumpJournalLostPasses(); lostAt }
            Prefs.JournalLostVerdict.EXPIRE -> { Notifier.clear(ctx, 12); 0L }
            Prefs.JournalLostVerdict.NONE -> 0L
        }
        if (qVerdict != Prefs.QuarantineVerdict.NONE) {
            val passes = if (qVerdict == Prefs.QuarantineVerdict.CONTINUE || qVerdict == Prefs.QuarantineVerdict.END_FORCED)
                prefs.bumpQuarantinePasses() else prefs.quarantinePasses
            val logNote = if (r.unreadable > 0) " (+${r.unreadable} без id)" else ""
            return runQuarantined(ctx, prefs, api, r.messages, logNote, qVerdict, passes, manual, writeFailed, alertLostAt, r.throttled)
        }

        // --- отправка пачки ---
        var sent = 0; var skipped = 0; var failed = 0; var rejected = 0; var unknown = 0
        var deferred = 0; var limited = 0; var repeats = 0
        var wrote = false
        var stopNote = ""
        val results = ArrayList<AckResult>(r.messages.size)
        var lastSendTicks: Long? = null
        for (m in r.messages) {
            if (!Budget.fits(SystemClock.elapsedRealtime() - startedTicks, prefs.delaySeconds, lastSendTicks != null)) {
                stopNote = "; остальное — в следующий проход (бюджет времени)"
                break
            }
            val rej = SmsSender.rejectionReason(ctx, m.phone, m.text)
            if (rej != null) {
                LogStore.add(ctx, "#${m.id}: отвергнуто — $rej")
                results.add(AckResult.rejected(m.id, rej)); rejected++; continue
            }
            // Уже пробовали: повторно не отправляем никогда.
            val prev = prefs.attemptStatus(m.id)
            if (prev == Prefs.STATUS_SENT) {
                results.add(AckResult.sent(m.id)); skipped++; continue
            }
            if (prev != null) {
                LogStore.add(ctx, "#${m.id}: повтор из очереди — не отправляем, отчитываем unknown")
                results.add(AckResult.unknown(m.id, "повтор из очереди: прошлая попытка без подтверждения"))
                unknown++; repeats++; continue
            }
            val policy = m.delivery
            if (policy?.queue == "api" && (!policy.open(System.currentTimeMillis() / 1000) || api.apiMustYield())) {
                api.defer(m)
                deferred++; continue
            }
            val caps = policy?.caps(prefs.effectiveCaps()) ?: prefs.effectiveCaps()
            if (lastSendTicks != null) {
                val waitMs = pauseNowSec(prefs, caps, System.currentTimeMillis() / 1000) * 1000L -
                    (SystemClock.elapsedRealtime() - lastSendTicks)
                if (!pauseBeforeSend(waitMs, RunPassMayContinue(this, prefs))) {
                    stopNote = "; проход прерван (рассылка выключена или работа остановлена)"
                    break
                }
            }
            val boot = Prefs.bootCount(ctx)
            val elapsed = SystemClock.elapsedRealtime()
            val wallSec = System.currentTimeMillis() / 1000
            val nowSec = prefs.limitsNowSec(wallSec, elapsed, boot)
            val parts = SmsSender.partsCount(ctx, m.text)
            val v = Limits.verdict(prefs.sendStamps(nowSec, elapsed, boot), nowSec,
                lastSendTicks?.let { elapsed - it }, caps, prefs.partStamps(), parts)
            if (v is Limits.Verdict.Wait) {
                limited++
                stopNote = "; дальше — после ${hhmm(v.untilSec)}: ${v.reason}"
                break
            }
            // Часы перевели после прошлой отправки: история лимитов переходит на новые часы.
            if (nowSec != wallSec) prefs.rebaseStamps(wallSec - nowSec, wallSec, elapsed, boot)
            if (!prefs.markAttempted(m.id, wallSec, elapsed, boot)) {
                storageWarn(ctx, m.id); writeFailed = true
                stopNote = "; отправка остановлена: журнал не пишется"
                break
            }
            wrote = true
            lastSendTicks = SystemClock.elapsedRealtime()
            val out = SmsSender.send(ctx, m.phone, m.text)
            val status = when (out.status) {
                SendStatus.SENT -> { results.add(AckResult.sent(m.id)); sent++; Prefs.STATUS_SENT }
                SendStatus.UNKNOWN -> { results.add(AckResult.unknown(m.id, out.error)); unknown++; Prefs.STATUS_UNKNOWN }
                SendStatus.FAILED -> { results.add(AckResult.failed(m.id, out.error)); failed++; null }
                SendStatus.REJECTED -> { results.add(AckResult.rejected(m.id, out.error)); rejected++; null }
            }
            LogStore.add(ctx, "#${m.id}: ${out.status}" + (out.error?.let { " — $it" } ?: ""))
            // Не ушедшее SMS снимается с журнала и из лимитов; ушедшее (или, может быть, ушедшее) — остаётся.
            val recorded = if (status == null) prefs.unmarkAttempted(m.id, wallSec) else {
                prefs.addPartStamps(wallSec, parts)
                prefs.markRecipient(m.phone, wallSec)
                if (m.simTest) prefs.simRemember(m.id, m.phone, m.text, wallSec)
                prefs.recordOutcome(m.id, status)
            }
            if (!recorded) { storageWarn(ctx, m.id); writeFailed = true }
        }

        val delivery = deliverOrDefer(ctx, prefs, api, results, "о проходе")
        if (delivery.storageFailed) writeFailed = true
        val verdict = PassVerdict.of(sent, skipped, failed, rejected, unknown, deferred, limited, writeFailed)
        val now = System.currentTimeMillis()
        if (repeats > 0) { prefs.repeatStreak = prefs.repeatStreak + 1; prefs.streakTouchedAt = now }
        else if (verdict.didWork) prefs.repeatStreak = 0
        if (verdict.touchDeferredStreak) { prefs.deferredStreak = prefs.deferredStreak + 1; prefs.streakTouchedAt = now }
        else if (!verdict.idle) prefs.deferredStreak = 0
        storageVerdict(ctx, prefs, writeFailed, wrote)

        val summary = when {
            r.messages.isEmpty() && r.throttled -> "сервер держит лимит, в очереди ${r.queuedLeft}" +
                (if (r.nextAllowedSec > 0) ", следующая после ${hhmm(r.nextAllowedSec)}" else "")
            r.messages.isEmpty() -> "очередь пуста"
            else -> "отправлено ${plural(sent, "сообщение", "сообщения", "сообщений")}" +
                (if (skipped > 0) ", уже отправленных ${skipped}" else "") +
                (if (unknown > 0) ", неизвестно $unknown" else "") +
                (if (failed > 0) ", сбоев $failed" else "") +
                (if (rejected > 0) ", отвергнуто $rejected" else "") +
                (if (deferred > 0) ", отложено $deferred" else "")
        } + stopNote + (if (delivery.acked) "" else "; отчёт серверу не дошёл — отложен")
        LogStore.add(ctx, "Проход: $summary")
        finish(ctx, prefs, summary, manual, heartbeat = verdict.heartbeat, ok = !writeFailed && delivery.acked)
        if (prefs.inboundActive) Inbound.flush(ctx, prefs, api, verdict.heartbeat)
        return Result.success()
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
            if (!prefs.isSessionConfigured) {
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

    /*
     * Handles one worker pass while sending is quarantined: it reports queued messages to the server
     * without sending them, or ends the quarantine when the verdict allows. runQuarantined picks a
     * branch by the verdict and builds a summary text. Along the way it gathers write failures and
     * deferred acknowledgements into local flags. Those flags then drive storageVerdict, the
     * journal-lost alert, resetStreaks and finish, in that order. quarantineWriteFailed and
     * showJournalLostAlert post the storage and journal notifications, under ids 11 and 12.
     */



    private suspend fun runQuarantined(ctx: Context, prefs: Prefs, api: Api, outgoing: List<OutMessage>, logNote: String, qVerdict: Prefs.QuarantineVerdict, passes: Int, manual: Boolean, failedSoFar: Boolean, alertLostAt: Long, throttled: Boolean = false): Result {
        /**
         * Starts from failedSoFar so that write failures from earlier in the pass still count
         * against the ok flag passed to finish.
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
                    if (prev == Prefs.STATUS_SENT) {
                        results.add(AckResult.sent(m.id)); continue
                    }
                    val why = if (prev == null) {
                        // Следа попытки нет: записываем её как 'u', чтобы повтор распознавался
                        if (prefs.recordOutcome(m.id, Prefs.STATUS_UNKNOWN)) {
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
                    LogStore.add(ctx, "Карантин (пачка $passes из ${Prefs.QUARANTINE_MAX_PASSES}): ${results.size} сообщений отчитаны без отправки — журнал пропадал")
                }
                // Потолок пачек пройден: карантин снимается принудительно
                if (qVerdict == Prefs.QuarantineVerdict.END_FORCED) {
                    qLifted = prefs.setQuarantine(false)
                    if (qLifted) {
                        LogStore.add(ctx, "Карантин снят по потолку (${Prefs.QUARANTINE_MAX_PASSES} пачек): очередь сервера не пустеет, со следующего прохода отправка возобновится")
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
         * For example, if all writes succeed but the server acknowledgement is deferred, ok is
         * false.
         */
        finish(ctx, prefs, text, manual, ok = !writeFailed && !ackDeferred)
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

    /*
     * Runs a background WorkManager job that talks to the server. It hands back batches of delivery
     * reports and, when sending is off, makes a check-only pull of the queue. deliverOrDefer calls
     * api.ack. On failure it moves the batch into the persistent pending-report queue through
     * deferAck. On success onAckDelivered removes those ids from that queue. dryRun pulls, stores the
     * pull info, reports records without id and closes the pass through finish, while pull failures go
     * to onPullFailed. Problems are written to LogStore and raised through Notifier under fixed ids,
     * and later successful calls clear some of those ids.
     */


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
        val (dropped, persisted) = prefs.addPendingAck(Api.buildAckPayload(results))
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
        afterPull(ctx, prefs, r)

        // When the server throttles, queuedLeft is shown instead of the received batch size.
        // Example: 4 messages, 2 unreadable and no throttling give the queue count 4 followed by
        // (+2 без id).
        val msg = "связь есть, в очереди " +
            (if (r.throttled) "${r.queuedLeft} (сервер держит лимит)" else "${r.messages.size}") +
            (if (r.unreadable > 0) " (+${r.unreadable} без id)" else "") +
            "; рассылка выключена — не отправляю"
        LogStore.add(ctx, "Проверка: $msg")
        finish(ctx, prefs, msg, true, ok = !before)
        return Result.success()
    }

    /** Удачный pull: снять тревогу связи, запомнить, что сказал сервер, открыть или закрыть линию. */
    private fun afterPull(ctx: Context, prefs: Prefs, r: Api.Companion.PullResult) {
        // A successful pull clears notification 2, the same id onPullFailed raises for both kinds
        // of pull failure.
        Notifier.clear(ctx, 2)
        prefs.applyPullInfo(r)
        LineService.ensure(ctx)
        reportUnreadable(ctx, r.unreadable)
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
            finish(ctx, prefs, "сервер недоступен: $reason", manual, ok = false)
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
        finish(ctx, prefs, "сервер отклонил запрос: $reason", manual, ok = false)
        Notifier.problem(
            ctx,
            2,
            "Сервер отклонил запрос",
            "$reason. Проверьте адрес и токен в настройках.",
        )
        return Result.success()
    }

    /*
     * A WorkManager coroutine worker that drains two queues kept in Prefs and reports each outcome
     * through LogStore and Notifier. flushSimSeen tells the server about each pending SIM id and drops
     * the id once the server answers or refuses it. flushPendingAcks resends stored raw
     * acknowledgements strictly head first, writing the shortened queue back after every removal.
     * Repeatedly refused acks collect strikes in Prefs, or in an in-memory map when Prefs cannot save
     * them, until the limit discards them.
     */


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
            if (isStopped || delivered + givenUp >= MAX_FLUSH_PER_PASS ||
                SystemClock.elapsedRealtime() - startedMs > FLUSH_BUDGET_MS) {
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
                if (strikes < ACK_REJECT_STRIKES_TO_DROP) {
                    // Если Prefs не смог сохранить страйк, держим его в памяти.
                    if (!prefs.setAckRejectStrikes(ackRaw, strikes)) {
                        strikeFallback[ackRaw.hashCode()] = strikes
                        storageWarnQueue(ctx)
                        lastStorageWarned = true
                    }
                    LogStore.add(ctx, "Отложенный отчёт отвергнут сервером ($strikes из $ACK_REJECT_STRIKES_TO_DROP): ${e.message}")
                    // Below the limit the refused ack stays at the head and the loop ends, so it
                    // is retried only on a later pass.
                    break
                } else {
                    // Лимит отказов исчерпан — отчёт выбрасывается навсегда.
                    strikeFallback.remove(ackRaw.hashCode())
                    // Discarded acks count toward MAX_FLUSH_PER_PASS together with delivered ones.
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

    /*
     * Helpers for a WorkManager coroutine worker that paces SMS sending. pauseNowSec picks the gap
     * before the next send from the configured delay and the limit-derived gap, and pullLimit uses
     * that pause to cap how many messages one pull requests. The storage helpers write a log entry and
     * raise or clear the notification with id 11. finish stores the run's outcome in Prefs. A
     * companion Mutex keeps passes from overlapping, and passBusy only reports whether it is held.
     */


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

    /**
     * strikeFallback lives in the companion, so it is shared by all worker instances in the
     * process and is lost when the process ends.
     */
    companion object {
        // После стольких отказов подряд отчёт выбрасывается.
        const val ACK_REJECT_STRIKES_TO_DROP = 3
        // Лимит времени на досылку отчётов от начала прохода.
        const val FLUSH_BUDGET_MS = 90000L
        const val FLUSH_LOG_MS = 3000L
        const val KEY_MANUAL = "manual"
        // Сколько отложенных отчётов обрабатываем за один проход.
        const val MAX_FLUSH_PER_PASS = 10
        const val UNIQUE_NAME = "smsgate_sync"
        // Страйки отказов по hashCode отчёта на случай, если Prefs не смог их записать.
        private val strikeFallback = HashMap<Int, Int>()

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
            return maxOf(delaySeconds.toLong(), pace).coerceAtMost(Limits.MAX_GAP_SEC).toInt()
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

        /**
         * Volatile so a write from one worker thread is seen by other threads.
         */
        @Volatile var periodicRunning = false
            private set
        /**
         * Lives in the companion, so one lock is shared by every worker instance in the process.
         * Проходы отправки/pull не идут параллельно.
         */
        private val passMutex = Mutex()
    }
}
