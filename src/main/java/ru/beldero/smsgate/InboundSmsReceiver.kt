/*
 * Turns an incoming SMS broadcast into an entry in the upload queue, or drops it with a logged
 * reason. onReceive hands the intent to a background thread and keeps the broadcast open until
 * that thread finishes. handle joins the parts into one message, reads the sender, send time and
 * SIM data, and consumes a returned number-check message. It then asks InboundFilter for a
 * decision, stores accepted messages through Prefs and starts an upload. Prefs counters and
 * LogStore carry the state that the operator sees.
 */
package ru.beldero.smsgate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SubscriptionManager
import java.util.concurrent.TimeUnit

/**
 * Hears incoming SMS. The work runs on a separate thread while the broadcast is kept alive via
 * [goAsync]; the pending result is finished once handling is done.
 */
class InboundSmsReceiver : BroadcastReceiver() {

    /**
     * Only the received-SMS action is handled. The application context is captured because it
     * outlives this call, while the worker thread runs after onReceive returns.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val app = context.applicationContext
        val pending = goAsync()
        val worker = Thread {
            try {
                handle(app, intent)
            } catch (t: Throwable) {
                // A failure here would otherwise go unnoticed, so leave a trace in the log.
                runCatching {
                    LogStore.add(app, "Входящее СМС: сбой приёма: ${t.javaClass.simpleName}: ${t.message}")
                }
            }
            // finish runs after the try/catch, so the broadcast is released whether handle
            // succeeded or threw.
            pending.finish()
        }
        // Any throwable that still escapes the thread, for example from finish, is discarded
        // instead of going to the default handler.
        worker.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, _ -> }
        worker.start()
    }

    private fun handle(ctx: Context, intent: Intent) {
        val prefs = Prefs(ctx)
        // A null result or null parts become an empty list, and an empty list ends handling with
        // no log entry.
        val msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
        if (msgs.isEmpty()) return

        val first = msgs[0]
        // The sender is read from the first part only, with the display address preferred over the
        // raw one.
        val phone = (first.displayOriginatingAddress ?: first.originatingAddress).orEmpty().trim()
        val rawBody = InboundQueue.joinParts(msgs.map { it.messageBody ?: it.displayMessageBody })
        // A timestamp of zero or less is replaced by the current time.
        val sentAt = first.timestampMillis.takeIf { it > 0 } ?: System.currentTimeMillis()
        // Dual-SIM attribution: ≥0 only = "known"; -1/absent = unknown.
        val recvSubId = intent.getIntExtra("subscription", -1).takeIf { it >= 0 }
        // The slot comes from the platform extra, falling back to the "slot" extra. Any negative
        // value, including the -1 default, becomes null.
        val recvSlot = intent.getIntExtra(
            EXTRA_SLOT_INDEX,
            intent.getIntExtra("slot", -1),
        ).takeIf { it >= 0 }
        // The time is in epoch seconds and is shared by simTake and recipientsKnown.
        val nowEpoch = System.currentTimeMillis() / 1000L

        // A returned number-check SMS is consumed here and reported to the server, never queued.
        val echo = prefs.simTake(phone, rawBody, nowEpoch)
        // A returned number-check message is never passed through the filter or the queue.
        if (echo != null) {
            LogStore.add(ctx, "Проверка номера: тестовое СМС #${echo.id} вернулось на этот телефон — сообщаем серверу")
            runCatching { Scheduler.runNow(ctx) }
            return
        }

        // If the deny self-check fails while inbound is active, accept nothing.
        if (prefs.inboundActive && !InboundDeny.healthy()) {
            LogStore.addIfChanged(ctx, "Запрет входящих не прошёл самопроверку — приём остановлен, входящее не принято")
            return
        }

        // The deny reason is computed only while inbound is active. Otherwise it stays null.
        val deny = if (prefs.inboundActive) InboundDeny.reason(phone, rawBody) else null
        // Because of the short-circuit, recipientsKnown is never called for a denied message and
        // counts as false.
        val decision = InboundFilter.decide(
            prefs.inboundActive,
            true,
            deny != null,
            prefs.serverReplies,
            deny == null && prefs.recipientsKnown(phone, nowEpoch),
            subMatchesDefault(recvSubId),
            rawBody.isBlank(),
        )
        when (decision) {
            InboundFilter.Decision.SKIP_PLAN,
            InboundFilter.Decision.SKIP_OTHER_SIM,
            InboundFilter.Decision.SKIP_UNKNOWN -> {
                // The counter is incremented before logging, so the log line shows the new total.
                prefs.inboundSkipped += 1
                val why = when (decision) {
                    InboundFilter.Decision.SKIP_PLAN -> "сервер сейчас ответы не принимает"
                    InboundFilter.Decision.SKIP_OTHER_SIM -> "другая SIM"
                    else -> "номер, которому не писали"
                }
                LogStore.addIfChanged(ctx, "Входящее не для кабинета — отсеяно фильтром ($why); всего отсеяно ${prefs.inboundSkipped}")
                return
            }
            // An inactive gateway drops the message with no counter change and no log entry.
            InboundFilter.Decision.SKIP_INACTIVE -> return
            InboundFilter.Decision.SKIP_DENIED -> {
                prefs.inboundDenied += 1
                LogStore.addIfChanged(ctx, "Входящее не читается — запрет (${deny?.label}); всего под запретом ${prefs.inboundDenied}")
                return
            }
            InboundFilter.Decision.SKIP_EMPTY -> {
                LogStore.add(ctx, "Входящее от ${Diagnostics.maskPhones(phone)} без текста — пропущено")
                return
            }
            else -> {}
        }

        val entry = InboundEntry.of(
            from = "+" + Recipients.normalize(phone),
            text = rawBody,
            at = sentAt,
            sub = recvSubId,
            slot = recvSlot,
        )
        // The result reports a duplicate, whether the entry reached disk, and how many older
        // entries the cap removed.
        val r = prefs.addInbound(entry)
        if (r.duplicate) {
            // Already queued — don't report it twice.
            LogStore.add(ctx, "Входящее от ${Diagnostics.maskPhones(phone)} уже в очереди — повтор пропущен")
        } else {
            LogStore.add(ctx, "Входящее от ${Diagnostics.maskPhones(phone)} (${rawBody.length} симв.)" +
                if (r.persisted) "" else " — НЕ записано на диск")
        }

        // Visible degradation: a disk write that didn't persist, or a queue cap that ate an older message,
        // must reach the operator.
        if (!r.persisted) {
            Notifier.problem(ctx, 11, "Ошибка хранилища телефона",
                "Входящее СМС не записалось на диск (переполнен?) — освободите место: при перезапуске оно пропадёт.")
        }
        if (r.dropped > 0) {
            Notifier.problem(ctx, 13, "Входящие СМС вытеснены",
                "Очередь на выгрузку переполнена (${InboundQueue.CAP}): самые старые входящие выброшены (всего ${prefs.inboundDropped}). Проверьте связь с сервером; снимите тревогу кнопкой на экране.")
        }

        // Try to enqueue the upload right away; if that fails, the periodic pass picks it up.
        val failure = runCatching {
            // The wait happens on this worker thread. A timeout or failure is caught by
            // runCatching and only logged.
            Scheduler.runInbound(ctx).result.get(5, TimeUnit.SECONDS)
        }.exceptionOrNull()
        if (failure != null) {
            LogStore.add(ctx, "Входящее: выгрузка не поставлена сразу (${failure.message}) — уйдёт с периодическим проходом")
        }
    }

    /**
     * A null subscription is accepted. A failed default lookup gives -1, which also accepts. With
     * sub 2 and default 1 the result is false.
     */
    private fun subMatchesDefault(sub: Int?): Boolean {
        if (sub == null) return true // unknown subscription — accept
        val def = runCatching { SubscriptionManager.getDefaultSmsSubscriptionId() }.getOrDefault(-1)
        return def < 0 || def == sub
    }

    companion object {
        // Extra carrying the SIM slot the message arrived on.
        private const val EXTRA_SLOT_INDEX = "android.telephony.extra.SLOT_INDEX"
    }
}
