/*
 * Sends an SMS through SmsManager and suspends until the radio reports a result for every part, or
 * until a timeout runs out. send checks the phone and text, splits the text, registers a one-off
 * receiver on a unique action and creates one PendingIntent per part. It then hands the blocking
 * send call to a daemon thread pool. Receiver broadcasts and send-thread exceptions both complete
 * one CompletableDeferred, and a finally block always releases the receiver and the intents. The
 * public helpers apply the same length and phone rules, so callers can check text before sending.
 */
package ru.beldero.smsgate

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Отправка SMS через SmsManager с ожиданием подтверждения отправки от радиомодуля: на каждую часть
 * вешается PendingIntent, итог собирается приёмником. Если подтверждение не пришло за отведённое
 * время — результат UNKNOWN.
 */
object SmsSender {

    /** Максимум частей в одном сообщении. */
    const val MAX_PARTS = 4

    /** Максимум символов текста: 4 части по 153 символа. */
    const val MAX_TEXT_CHARS = 153 * MAX_PARTS

    /**
     * send adds a random UUID to this prefix, so concurrent sends never receive each other's
     * confirmations.
     */
    private const val ACTION_PREFIX = "ru.beldero.smsgate.SMS_SENT."

    /**
     * The counter is seeded from the clock and then incremented, so every PendingIntent created in
     * this process gets its own request code.
     */
    private val requestCounter = AtomicInteger((System.currentTimeMillis() % 1_000_000).toInt())

    // Демоновый пул под вызовы sendTextMessage/sendMultipartTextMessage; необработанные исключения глушатся.
    private val SEND_EXECUTOR = Executors.newCachedThreadPool { r ->
        Thread(r, "smsgate-sms-send").apply {
            isDaemon = true
            // Failures are reported through the deferred inside the task, so this handler only
            // keeps stray throwables away from the default handler.
            uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, _ -> }
        }
    }

    /**
     * Пытается отправить [text] на [phone]. Ошибки отправки мапятся в FAILED/REJECTED/UNKNOWN.
     *
     * @param awaitMs сколько ждать подтверждения от радиомодуля до итога UNKNOWN.
     */
    suspend fun send(
        ctx: Context,
        phone: String,
        text: String,
        awaitMs: Long = Budget.AWAIT_TIMEOUT_MS,
    ): SendOutcome {
        // Checks that need no telephony run first, so they give REJECTED even on devices without
        // SmsManager.
        basicRejection(phone, text)?.let { return SendOutcome(SendStatus.REJECTED, it) }

        // For example, "8 912 345-67-89" becomes "+79123456789".
        val normalized = normalizePhone(phone)
        // Both an exception and a null manager end in FAILED.
        val sm = runCatching { obtainSmsManager(ctx) }.getOrNull()
            ?: return SendOutcome(SendStatus.FAILED, "SmsManager недоступен (нет телефонии)")

        val parts: ArrayList<String> = try {
            sm.divideMessage(text)
        } catch (e: Exception) {
            return SendOutcome(SendStatus.FAILED, "телефония не разбила текст на части: ${e.message}")
        }

        // The real split can exceed the character check. For example, 300 Cyrillic characters pass
        // basicRejection (limit 612) but need 5 parts of 67 characters, so they are rejected here.
        partsRejection(parts)?.let { return SendOutcome(SendStatus.REJECTED, it) }

        // --- связываем коллбэки радио с корутиной воркера ---
        val action = ACTION_PREFIX + UUID.randomUUID()
        // Only the first complete call sets the result; later calls from the receiver or the send
        // thread are ignored.
        val deferred = CompletableDeferred<SendOutcome>()
        val receiver = object : BroadcastReceiver() {
            // These counters are changed only in onReceive, which runs on the main thread because
            // no handler is given at registration.
            private var received = 0
            private var okParts = 0
            private var firstError: String? = null

            // Каждая часть присылает свой broadcast; после последней сводим итог.
            override fun onReceive(context: Context?, intent: Intent?) {
                // resultCode is the status that the radio attached to this part's broadcast.
                if (resultCode == Activity.RESULT_OK) {
                    okParts++
                } else if (firstError == null) {
                    firstError = describeError(resultCode)
                }
                received++
                if (received >= parts.size) {
                    deferred.complete(outcomeFor(parts.size, okParts, firstError))
                }
            }
        }
        try {
            // The receiver is registered before any intent exists, so no confirmation can arrive
            // unobserved. Together with setPackage, the not-exported flag keeps other apps'
            // broadcasts out.
            ContextCompat.registerReceiver(
                ctx, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } catch (e: Exception) {
            // This returns before the try/finally, so cleanup never tries to unregister a receiver
            // that was never registered.
            return SendOutcome(SendStatus.FAILED, "не удалось зарегистрировать приёмник подтверждений: ${e.message}")
        }

        val sentIntents = ArrayList<PendingIntent>(parts.size)
        try {
            try {
                repeat(parts.size) {
                    // All parts share one action, and the receiver tells them apart only by
                    // counting. FLAG_IMMUTABLE is needed because newer Android versions require
                    // every PendingIntent to state its mutability.
                    sentIntents += PendingIntent.getBroadcast(
                        ctx,
                        requestCounter.incrementAndGet(),
                        Intent(action).setPackage(ctx.packageName),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                }
                // Сам вызов отправки уходит в отдельный поток, итог ждём через deferred ниже.
                SEND_EXECUTOR.execute {
                    try {
                        // The multipart call needs as many intents as parts, and the repeat above
                        // guarantees that.
                        if (parts.size == 1) sm.sendTextMessage(normalized, null, parts[0], sentIntents[0], null)
                        else sm.sendMultipartTextMessage(normalized, null, parts, sentIntents, null)
                    } catch (e: SecurityException) {
                        deferred.complete(SendOutcome(SendStatus.FAILED, "нет разрешения на отправку: ${e.message}"))
                    } catch (e: IllegalArgumentException) {
                        deferred.complete(SendOutcome(SendStatus.REJECTED, e.message ?: "негодные параметры отправки"))
                    } catch (t: Throwable) {
                        // Любой другой сбой телефонии отдаём в UNKNOWN, не оставляя deferred незавершённым.
                        deferred.complete(SendOutcome(SendStatus.UNKNOWN, "${t::class.java.simpleName}: ${t.message ?: "ошибка отправки"}"))
                    }
                }
            } catch (e: Exception) {
                // This covers failures while creating intents or submitting the task; the finally
                // still cancels the intents created so far.
                return SendOutcome(SendStatus.FAILED, e.message ?: "ошибка отправки")
            }

            // Подтверждение может не прийти никогда — тогда по таймауту UNKNOWN. Ожидание идёт в
            // NonCancellable, чтобы отмена вызывающего не прервала его до получения итога.
            return try {
                // Without NonCancellable, a cancelled caller would skip the wait, and finally
                // would unregister the receiver while the send could still be in progress.
                withContext(NonCancellable) {
                    withTimeout(awaitMs) { deferred.await() }
                }
            } catch (e: TimeoutCancellationException) {
                // Integer division: 45_000 ms shows as 45 s, and 1_500 ms as 1 s.
                SendOutcome(
                    SendStatus.UNKNOWN,
                    "нет подтверждения от сети за ${awaitMs / 1000} с — сообщение могло уйти"
                )
            }
        } finally {
            // Cleanup errors are swallowed so they cannot replace the outcome being returned.
            runCatching { ctx.unregisterReceiver(receiver) }
            // Cancelling the intents means late confirmations have nowhere to go once the receiver
            // is gone.
            sentIntents.forEach { runCatching { it.cancel() } }
        }
    }

    /**
     * Причина, почему SMS заведомо не уйдёт (итог REJECTED), или null: проверка номера, пустоты
     * текста и его длины.
     */
    fun basicRejection(phone: String, text: String): String? = when {
        // The phone is normalised first, so input made only of spaces, dashes or letters counts as
        // empty.
        normalizePhone(phone).isEmpty() -> "пустой номер"
        text.isBlank() -> "пустой текст"
        // The limit is 612 characters, checked on the raw text before it is split.
        text.length > MAX_TEXT_CHARS -> "текст длиннее $MAX_TEXT_CHARS символов (${text.length})"
        else -> null
    }

    /** Причина отбоя по уже разбитым на части сегментам (пусто или больше MAX_PARTS), иначе null. */
    fun partsRejection(parts: List<String>?): String? = when {
        // This catches a null list as well as an empty one.
        parts.isNullOrEmpty() -> "пустой текст"
        parts.size > MAX_PARTS -> "текст слишком длинный: ${parts.size} частей, максимум $MAX_PARTS"
        else -> null
    }

    /**
     * Причина, по которой текст нельзя отправить (REJECTED), или null. Кроме базовых проверок
     * считает части через SmsManager; если телефонии нет, части не проверяются.
     */
    fun rejectionReason(ctx: Context, phone: String, text: String): String? {
        basicRejection(phone, text)?.let { return it }
        // A missing manager or an exception both give null, and the text is then allowed.
        val parts = runCatching { obtainSmsManager(ctx)?.divideMessage(text) }.getOrNull()
            ?: return null // телефонии нет → не можем посчитать → не блокируем
        return partsRejection(parts)
    }

    /**
     * Сколько SMS-частей займёт текст — через [SmsManager.divideMessage], как и при [send];
     * если телефонии нет или она не дала положительного числа, — оценка [estimateParts].
     */
    fun partsCount(ctx: Context, text: String): Int {
        val sm = runCatching { obtainSmsManager(ctx) }.getOrNull() ?: return estimateParts(text)
        // A failed or non-positive count falls back to the estimate.
        return runCatching { sm.divideMessage(text).size }.getOrNull()?.takeIf { it > 0 }
            ?: estimateParts(text)
    }

    /** Оценка числа SMS без телефонии: ASCII — 160 в одной / 153 в части, иначе 70 / 67. */
    fun estimateParts(text: String): Int {
        if (text.isEmpty()) return 1
        // A single character at or above 0x80 switches the whole text to the 70/67 limits.
        val unicode = !text.all { it.code < 0x80 }
        val single = if (unicode) 70 else 160
        val multi = if (unicode) 67 else 153
        // Ceiling division: 161 ASCII characters give (161+152)/153 = 2, and 71 Cyrillic
        // characters give (71+66)/67 = 2. Empty text counts as 1.
        return if (text.length <= single) 1 else (text.length + multi - 1) / multi
    }

    /**
     * From Android 12 (S), the manager is taken as a system service; before that,
     * SmsManager.getDefault is used.
     */
    private fun obtainSmsManager(ctx: Context): SmsManager? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ctx.getSystemService(SmsManager::class.java)
        else SmsManager.getDefault()

    /** Свод подсчёта частей в результат (SENT / FAILED / UNKNOWN при частичной отправке). */
    fun outcomeFor(total: Int, okParts: Int, firstError: String?): SendOutcome = when {
        // With total 3: 3 ok parts give SENT, 0 give FAILED, and 1 gives UNKNOWN with "ушло 1 из 3
        // частей".
        okParts >= total -> SendOutcome(SendStatus.SENT)
        okParts <= 0 -> SendOutcome(SendStatus.FAILED, firstError ?: "радиомодуль отклонил сообщение")
        else -> SendOutcome(SendStatus.UNKNOWN, "ушло $okParts из $total частей: ${firstError ?: "ошибка"}")
    }

    /** Оставляет только цифры и ведущий «+», приводит 10- и 11-значные российские номера к виду +7. */
    fun normalizePhone(raw: String): String {
        // A plus counts only at the start, after leading whitespace; a plus anywhere else is
        // dropped with the other non-digits.
        val hasPlus = raw.trimStart().startsWith("+")
        val digits = raw.filter { it.isDigit() }
        if (digits.isEmpty()) return ""
        return when {
            // Any number with a plus keeps its digits unchanged, so "+44 20 7946" becomes
            // "+44207946".
            hasPlus -> "+$digits"
            digits.length == 11 && digits.startsWith("8") -> "+7" + digits.substring(1)
            digits.length == 11 && digits.startsWith("7") -> "+$digits"
            // Ten digits are treated as a Russian number without a country code; other lengths
            // stay bare digits.
            digits.length == 10 -> "+7$digits"
            else -> digits
        }
    }

    /**
     * Maps the radio's result codes to Russian messages, and shows any unlisted code by its
     * number.
     */
    internal fun describeError(code: Int): String = when (code) {
        SmsManager.RESULT_ERROR_RADIO_OFF -> "радиомодуль выключен (авиарежим?)"
        SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "оператор отклонил: превышен лимит"
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "общая ошибка отправки (баланс? симка?)"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "нет сети оператора"
        SmsManager.RESULT_ERROR_NULL_PDU -> "пустой PDU"
        else -> "код ошибки $code"
    }
}
