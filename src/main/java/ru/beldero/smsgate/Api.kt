/*
 * Talks to the gateway server over HTTP. Every action becomes an action query parameter on baseUrl
 * and goes through request() as a GET, or a POST when there is a body. Each public suspend method
 * moves that blocking call onto Dispatchers.IO and hands the response body to a companion parser.
 * parseResponse is the shared gate: it rejects non-JSON and ok=false bodies with ApiException
 * before any fields are read. One daemon scheduler thread, shared by every Api instance and by
 * claim, disconnects any connection that outlives its absolute deadline. isRetryable and
 * isPayloadRejection sort failures so callers can choose between retrying and dropping a payload.
 */
package ru.beldero.smsgate

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP-клиент сервера шлюза. Все вызовы — сетевые; suspend-обёртки
 * уходят на Dispatchers.IO.
 */
class Api(private val baseUrl: String, private val token: String) {

    /** Вернуть сообщение в очередь сервера с его арендой (id + lease). */
    suspend fun defer(message: OutMessage) {
        // The reply body is discarded, so only a non-2xx status or a network error makes defer
        // throw.
        withContext(Dispatchers.IO) {
            request(
                "defer", "",
                JSONObject().put("id", message.id).put("lease", message.lease).toString(),
            )
        }
    }

    /**
     * true, если API-каналу нужно уступить: есть ожидающая ручная отправка
     * или сервер не открыл API.
     */
    suspend fun apiMustYield(): Boolean = withContext(Dispatchers.IO) {
        // A missing api_open counts as closed, so a bare {"ok":true} returns true, while
        // {"ok":true,"api_open":true} returns false.
        val resp = parseResponse(request("manual_pending", "", null).second)
        resp.optBoolean("pending", false) || !resp.optBoolean("api_open", false)
    }

    /**
     * Забрать пачку исходящих.
     * @param inboundState состояние очереди входящих; пустое не передаётся.
     */
    suspend fun pull(limit: Int, inboundState: String = ""): PullResult =
        withContext(Dispatchers.IO) {
            // An empty inboundState adds nothing, so pull(20) requests "&limit=20" only.
            val body = request(
                "pull",
                "&limit=$limit" + if (inboundState.isNotEmpty()) "&inbound=$inboundState" else "",
                null,
            ).second
            // limit is passed to the parser as well, so extra messages from the server beyond
            // limit are never returned.
            parsePullFull(body, limit)
        }

    /** Отчитаться о результатах отправки; пустой список не отправляется. */
    suspend fun ack(results: List<AckResult>) {
        // Returns before switching dispatcher, so an empty list makes no network call.
        if (results.isEmpty()) return
        ackRaw(buildAckPayload(results))
    }

    /** Зафиксирована ли исходящая с этим id в SIM (поле confirmed ответа). */
    suspend fun simSeen(id: Long): Boolean = withContext(Dispatchers.IO) {
        // The body is built by hand; a Long renders as a bare JSON number, so no escaping is
        // needed.
        val (_, body) = request("sim_seen", "", "{\"id\":$id}")
        parseResponse(body).optBoolean("confirmed", false)
    }

    /** Долгий опрос action=wait; таймауты растянуты под maxSec. */
    suspend fun wait(maxSec: Int): WaitResult = withContext(Dispatchers.IO) {
        // For maxSec=30 the read timeout is 45 000 ms and the deadline 50 000 ms, so the server
        // may hold the request the full 30 s and the socket timeout still fires before the hard
        // disconnect.
        val (_, body) = request("wait", "&timeout=$maxSec", null,
            readTimeoutMs = (maxSec + 15) * 1000, deadlineMs = 1000L * (maxSec + 20))
        parseWait(body)
    }

    /**
     * Ack из готового JSON-тела. HTTP-ошибка и отказ сервера бросаются
     * исключением, как в штатном ack.
     */
    suspend fun ackRaw(json: String) {
        withContext(Dispatchers.IO) {
            val (code, body) = request("ack", "", json)
            // A 204 or a blank body counts as success here, unlike in inbound.
            parseAck(code, body)
        }
    }

    /** Доставить пачку входящих; возвращает разбор ответа сервера. */
    suspend fun inbound(batch: List<InboundEntry>): InboundResult = withContext(Dispatchers.IO) {
        val (code, body) = request("inbound", "", InboundQueue.payload(batch))
        // parseInbound treats 204 or an empty body as an error, because the caller needs the
        // per-key result sets.
        parseInbound(code, body)
    }

    /**
     * Выгрузить диагностический лог на сервер текстом (вызов блокирующий,
     * исключения ловит вызывающий).
     */
    fun uploadLog(text: String) {
        // Runs on the caller's thread with no withContext, and overrides the default JSON content
        // type with plain text.
        val (code, body) = request("log", "", text, "text/plain; charset=utf-8")
        parseAck(code, body)
    }

    /**
     * Один HTTP-запрос к серверу: GET без тела, POST с телом. Редиректы не
     * выполняются, ответ не из 2xx превращается в ApiException. Сверх
     * сокетных таймаутов действует абсолютный дедлайн, который рвёт
     * соединение.
     */
    private fun request(
        action: String,
        extra: String,
        postBody: String?,
        contentType: String = "application/json; charset=utf-8",
        readTimeoutMs: Int = 25_000,
        deadlineMs: Long = REQUEST_DEADLINE_MS,
    ): Pair<Int, String> {
        val sep = if ('?' in baseUrl) '&' else '?'
        val c = java.net.URL("$baseUrl${sep}action=$action$extra")
            .openConnection() as HttpURLConnection
        // один общий планировщик на процесс
        val deadline = DEADLINE_EXECUTOR.schedule(
            Runnable { runCatching { c.disconnect() } }, deadlineMs, TimeUnit.MILLISECONDS,
        )
        // The deadline task is scheduled before the try, so the finally always cancels it. If the
        // deadline fires first, disconnect makes the blocked connect or read throw IOException,
        // which isRetryable treats as temporary.
        try {
            c.connectTimeout = 15_000
            // readTimeout bounds each single read only; a slowly trickling body is stopped by
            // readLimited's own limit and by the absolute deadline.
            c.readTimeout = readTimeoutMs
            c.requestMethod = if (postBody == null) "GET" else "POST"
            // редирект не выполняется, а сообщается ошибкой ниже
            c.instanceFollowRedirects = false
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("User-Agent", "smsgate-app/1.42")
            // токен уходит в обоих заголовках
            c.setRequestProperty("Authorization", "Bearer $token")
            c.setRequestProperty("X-Auth-Token", token)
            if (postBody != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", contentType)
                // use closes the output stream after the UTF-8 bytes are written, before
                // responseCode reads the reply.
                c.outputStream.use { it.write(postBody.toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            // The exception carries the 3xx code and is not transient, so isRetryable returns
            // false for it (3xx is not a transient code) and isPayloadRejection returns false (the
            // code is neither null, 400 nor 422).
            if (code in 300..399) {
                val loc = c.getHeaderField("Location") ?: ""
                throw ApiException("сервер перенаправляет (HTTP $code) на $loc — укажите конечный адрес", code)
            }
            // errorStream can be null for an error without a body; the elvis below then yields "".
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val body = stream?.let {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> readLimited(r) }
            } ?: ""
            // The message prefers the server's JSON error field via describeHttpError, and the
            // code is kept for the retry checks.
            if (code !in 200..299) throw ApiException(describeHttpError(code, body), code)
            return code to body
        } finally {
            // cancel(false) does not interrupt a task that is already running; disconnect is also
            // called here, so the connection is released on every path.
            deadline.cancel(false)
            c.disconnect()
        }
    }

    companion object {
        /** Потолок длины читаемого тела ответа (символов). */
        private const val MAX_BODY_CHARS = 256 * 1024

        /** Абсолютный дедлайн одного запроса по умолчанию. */
        const val REQUEST_DEADLINE_MS = 60_000L

        /**
         * A single daemon thread cannot keep the process alive, and its tasks only call
         * disconnect, so one thread serves all requests.
         */
        private val DEADLINE_EXECUTOR = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "smsgate-http-deadline").apply { isDaemon = true }
        }

        /** Поле wait в pull-ответе — см. parseWaitInfo. */
        data class WaitInfo(val maxSec: Int, val retrySec: Int)

        /** Разобранный ответ action=wait. */
        data class WaitResult(
            val ready: Boolean = false, val busy: Boolean = false,
            val retrySec: Int = 60, val nextAtSec: Long = 0,
        )

        /** Разобранный pull-ответ. */
        data class PullResult(
            val messages: List<OutMessage>, val unreadable: Int,
            val throttled: Boolean = false, val queuedLeft: Int = 0,
            val nextAllowedSec: Long = 0, val caps: Limits.Caps? = null,
            val replies: Boolean? = null, val appOutdated: Boolean = false,
            val wait: WaitInfo? = null,
        )

        /** Разобранный ответ на inbound; done — все ключи, которые сервер обработал. */
        data class InboundResult(
            val accepted: Set<String>, val duplicates: Set<String>, val bad: Set<String>,
            val replies: Boolean? = null, // null — поле в ответе отсутствует
        ) { val done get() = accepted + duplicates + bad }

        /**
         * Читает тело не длиннее MAX_BODY_CHARS; чтение дольше 60 с
         * обрывается IOException.
         */
        private fun readLimited(reader: BufferedReader): String {
            val out = StringBuilder()
            val buf = CharArray(8192)
            val deadline = System.nanoTime() + 60_000_000_000L
            // The loop stops once the cap is reached; the rest of the stream stays unread.
            while (out.length < MAX_BODY_CHARS) {
                // Comparing the difference instead of the raw values stays correct if nanoTime
                // wraps. The check runs only between reads; one blocked read is bounded by the
                // socket read timeout.
                if (System.nanoTime() - deadline > 0) {
                    throw IOException("тело ответа читается дольше 60 с")
                }
                val read = reader.read(buf)
                if (read < 0) break
                // The last chunk is cut so the result never exceeds the cap: with 262 000 chars
                // held and 8192 read, only 144 are appended.
                out.append(buf, 0, minOf(read, MAX_BODY_CHARS - out.length))
            }
            return out.toString()
        }

        /**
         * Отказ по данным запроса: нетранзиентная ApiException без HTTP-кода
         * либо с кодом 400/422.
         */
        fun isPayloadRejection(e: Throwable): Boolean =
            e is ApiException && !e.transient &&
                (e.httpCode == null || e.httpCode == 400 || e.httpCode == 422)

        /** HTTP-коды, которые лечатся ожиданием (вместе с 5xx). */
        private val TRANSIENT_HTTP = setOf(408, 425, 429)

        /**
         * A null code, as in exceptions built without one, is never transient.
         */
        private fun isTransientCode(code: Int?): Boolean =
            code != null && (code in TRANSIENT_HTTP || code in 500..599)

        /**
         * Поле wait pull-ответа: null, если его нет или max_sec <= 0;
         * max_sec ограничен 5..120, retry_sec — 10..600.
         */
        fun parseWaitInfo(json: JSONObject): WaitInfo? {
            val w = json.optJSONObject("wait") ?: return null
            val maxSec = w.optInt("max_sec", 0)
            // A missing or non-positive max_sec means the server offers no long poll.
            if (maxSec <= 0) return null
            // Out-of-range values are clamped, not rejected: max_sec 300 gives 120, retry_sec 5
            // gives 10, and a missing retry_sec gives 60.
            return WaitInfo(maxSec.coerceIn(5, 120), w.optInt("retry_sec", 60).coerceIn(10, 600))
        }

        /** Разбор wait-ответа (выделен для тестов). */
        fun parseWait(body: String): WaitResult {
            // Throws on ok=false; unlike parseWaitInfo, retry_sec is not clamped here, and a
            // missing next_at gives nextAtSec 0.
            val resp = parseResponse(body)
            return WaitResult(
                ready = resp.optBoolean("ready", false),
                busy = resp.optBoolean("busy", false),
                retrySec = resp.optInt("retry_sec", 60),
                nextAtSec = parseIsoSec(optText(resp, "next_at")),
            )
        }

        /** Разбор pull-ответа (выделен для тестов). */
        fun parsePull(body: String, limit: Int = Int.MAX_VALUE): List<OutMessage> =
            parsePullFull(body, limit).messages

        fun parsePullFull(body: String, limit: Int = Int.MAX_VALUE): PullResult {
            // A blank body returns an empty result without parseResponse, so no ok check applies
            // to it.
            if (body.isBlank()) return PullResult(emptyList(), 0)
            val resp = parseResponse(body)
            val limits = resp.optJSONObject("limits")
            // A missing limits object or next_at becomes "", which parseIsoSec turns into 0.
            val nextAllowedSec = limits?.let { optText(it, "next_at") }.orEmpty().let(::parseIsoSec)
            // replies: null, если сервер поле не прислал
            val replies = limits?.takeIf { it.has("replies") && !it.isNull("replies") }
                ?.optBoolean("replies", false)
            // Comparing with true turns a missing limits object into false.
            val appOutdated = limits?.optBoolean("app_outdated", false) == true
            val caps = limits?.let(::parseCaps)
            val throttled = resp.optBoolean("throttled", false)
            // A negative queued_left is clamped to 0.
            val queuedLeft = resp.optInt("queued_left", 0).coerceAtLeast(0)
            val arr = resp.optJSONArray("messages") ?: JSONArray()
            // The capacity hint is capped at 64 so a long array does not force a large
            // preallocation.
            val out = ArrayList<OutMessage>(minOf(arr.length(), 64))
            // повторы одного id в пачке берутся один раз
            val ids = HashSet<Long>()
            var unreadable = 0
            for (i in 0 until arr.length()) {
                // limit counts accepted messages, not array positions; elements after the limit is
                // reached are not inspected or counted as unreadable.
                if (out.size >= limit) break
                // не-объект или id <= 0 — нечитаемый элемент
                val obj = arr.optJSONObject(i)
                // A missing or non-numeric id becomes -1 and falls into the unreadable branch.
                val id = obj?.optLong("id", -1L) ?: -1L
                if (obj == null || id <= 0L) {
                    unreadable++
                    continue
                }
                // поле delivery есть, но не разобралось — нечитаемый элемент
                val delivery = obj.optJSONObject("delivery")
                val policy = delivery?.let { DeliveryPolicy.parse(it) }
                // A delivery that is JSON null, not an object, or rejected by DeliveryPolicy.parse
                // makes the element unreadable; a missing delivery gives a null policy and is
                // accepted.
                if (obj.has("delivery") && policy == null) {
                    unreadable++
                    continue
                }
                // для очереди api аренда обязана быть 16 hex-символами
                if (policy?.queue == "api") {
                    val lease = optText(obj, "lease")
                    // Only lowercase hex passes, so a lease containing 'A' is unreadable. For
                    // other queues the lease is passed through unchecked and may be "".
                    if (!Regex("[a-f0-9]{16}").matches(lease)) {
                        unreadable++
                        continue
                    }
                }
                // The duplicate check runs after validation, so the first valid copy of an id wins
                // and later copies are not counted as unreadable.
                if (!ids.add(id)) continue
                out.add(
                    OutMessage(
                        id,
                        optText(obj, "phone").trim(),
                        optText(obj, "text"),
                        obj.optBoolean("sim_test", false),
                        policy,
                        optText(obj, "lease"),
                    )
                )
            }
            return PullResult(out, unreadable, throttled, queuedLeft, nextAllowedSec, caps, replies, appOutdated,
                parseWaitInfo(resp))
        }

        /** limits.<name>.max или 0 (не-объект/нет ключа = 0). */
        private fun maxCap(limits: JSONObject, name: String): Int =
            limits.optJSONObject(name)?.optInt("max", 0) ?: 0

        fun parseCaps(limits: JSONObject): Limits.Caps {
            val perHour = maxCap(limits, "hour")
            // attempts, а при его отсутствии — day
            val attempts = maxCap(limits, "attempts").let { if (it <= 0) maxCap(limits, "day") else it }
            val gap = limits.optJSONObject("gap")
            // A missing gap object or missing gap fields become 0 or "" before the values reach
            // sanitizeCaps.
            return Limits.Caps.sanitizeCaps(Limits.Caps(
                gap?.optLong("day_sec", 0L) ?: 0L,
                perHour,
                attempts,
                gap?.optLong("night_sec", 0L) ?: 0L,
                gap?.optInt("night_from", 0) ?: 0,
                gap?.optInt("night_to", 0) ?: 0,
                gap?.let { optText(it, "tz") }.orEmpty(),
                true,
            ))
        }

        /** ISO-8601 со смещением → epoch-сек; 0 при пустом или битом значении. */
        fun parseIsoSec(s: String): Long = try {
            // A timestamp without an offset fails to parse and, like any other exception, yields
            // 0.
            if (s.isBlank()) 0L else java.time.OffsetDateTime.parse(s.trim()).toEpochSecond()
        } catch (_: Exception) { 0L }

        /** Строка по ключу; null или отсутствие ключа → пустая строка. */
        fun optText(o: JSONObject, key: String): String =
            if (o.isNull(key)) "" else o.optString(key, "")

        @JvmName("optTextOf") fun JSONObject.optText(key: String): String = optText(this, key)

        fun parseInbound(code: Int, body: String): InboundResult {
            // пустой ответ или 204 на inbound — ошибка
            if (code == 204 || body.isBlank()) {
                throw ApiException("сервер не ответил на входящие (пустой ответ, HTTP $code)", code)
            }
            val resp = parseResponse(body)
            // replies stays null when the field is absent or null, so callers can tell "not sent"
            // from false.
            val replies = resp.takeIf { it.has("replies") && !it.isNull("replies") }
                ?.optBoolean("replies", false)
            return InboundResult(
                parseInboundKeys(resp, "accepted"),
                parseInboundKeys(resp, "duplicates"),
                parseInboundKeys(resp, "bad"),
                replies,
            )
        }

        private fun parseInboundKeys(resp: JSONObject, key: String) =
            resp.optJSONArray(key)?.let { arr -> (0 until arr.length()).mapTo(HashSet()) { arr.optString(it, "").trim() } }
                .orEmpty().filterTo(HashSet()) { it.isNotEmpty() && it != "null" }

        fun parseAck(code: Int, body: String) {
            // 204 и пустое тело — успех без разбора; иначе тело должно быть ok-ответом
            if (code != 204 && body.isNotBlank()) parseResponse(body)
        }

        /** `{"ok":true,...}` → JSONObject; `{"ok":false,"error":..}` бросает. */
        fun parseResponse(body: String): JSONObject {
            // Any parse failure becomes a transient ApiException quoting at most 160 chars of the
            // body, so isRetryable returns true for it.
            val j = try {
                JSONObject(body)
            } catch (e: Exception) {
                // не-JSON считается временным сбоем
                throw ApiException(
                    "сервер ответил не JSON: ${body.take(160)}",
                    transient = true,
                )
            }
            // A missing ok counts as false. {"ok":false,"error":"bad phone"} throws "bad phone",
            // built without an HTTP code argument and without transient=true.
            if (!j.optBoolean("ok", false)) {
                throw ApiException(optText(j, "error").ifBlank { "сервер вернул ok=false" })
            }
            return j
        }

        /** Текст ошибки: поле error из JSON-тела, иначе начало тела. */
        fun describeHttpError(code: Int, body: String): String {
            // A non-JSON body makes runCatching give null, so a 502 HTML page reads "HTTP 502: "
            // plus its first 160 chars.
            val envMsg = runCatching { optText(JSONObject(body), "error") }.getOrNull()
                ?.takeIf { it.isNotBlank() }
            return "HTTP $code: ${envMsg ?: body.take(160)}"
        }

        fun buildAckPayload(results: List<AckResult>): String {
            // Results are wrapped as {"results":[...]}, each from AckResult.toJson, in list order.
            val o = JSONObject()
            val arr = JSONArray()
            results.forEach { arr.put(it.toJson()) }
            o.put("results", arr)
            return o.toString()
        }

        /**
         * Обмен кода привязки на токен (только https). Возвращает токен из
         * печатных ASCII-символов без пробелов, иначе бросает ApiException.
         */
        fun claim(baseUrl: String, code: String): String {
            // require throws IllegalArgumentException rather than ApiException, and isRetryable
            // returns false for it.
            require(baseUrl.startsWith("https://", ignoreCase = true)) { "адрес должен начинаться с https://" }
            val sep = if ('?' in baseUrl) '&' else '?'
            val c = java.net.URL("$baseUrl${sep}action=claim").openConnection() as HttpURLConnection
            // тот же абсолютный дедлайн, что в request()
            val deadline = DEADLINE_EXECUTOR.schedule(
                Runnable { runCatching { c.disconnect() } }, REQUEST_DEADLINE_MS, TimeUnit.MILLISECONDS,
            )
            // Mirrors request() but sends no auth headers and has no separate 3xx branch, so a
            // redirect ends in the generic non-2xx ApiException.
            try {
                c.connectTimeout = 15_000
                c.readTimeout = 25_000
                c.requestMethod = "POST"
                c.instanceFollowRedirects = false
                c.setRequestProperty("Accept", "application/json")
                c.setRequestProperty("User-Agent", "smsgate-app/1.42")
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.doOutput = true
                c.outputStream.use {
                    it.write(JSONObject().put("code", code).toString().toByteArray(Charsets.UTF_8))
                }
                val status = c.responseCode
                val stream = if (status in 200..299) c.inputStream else c.errorStream
                val body = stream?.let {
                    BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> readLimited(r) }
                } ?: ""
                if (status !in 200..299) throw ApiException(describeHttpError(status, body), status)
                // parseResponse enforces ok=true before the token is read; surrounding whitespace
                // is trimmed.
                val token = optText(parseResponse(body), "token").trim()
                // Codes 33..126 exclude spaces and control characters, so the token can go into
                // the Authorization and X-Auth-Token headers; "ab c" is rejected.
                if (token.isEmpty() || token.any { it.code !in 33..126 }) {
                    throw ApiException("сервер не вернул годный токен")
                }
                return token
            } finally {
                deadline.cancel(false)
                c.disconnect()
            }
        }

        /**
         * Временные сбои: сеть (кроме битого URL), отмена, транзиентная
         * ApiException либо HTTP 408/425/429/5xx.
         */
        fun isRetryable(e: Throwable): Boolean {
            // MalformedURLException is a subclass of IOException, so this check must come first or
            // the next line would report a bad address as retryable.
            if (e is MalformedURLException) return false
            return e is IOException || e is CancellationException ||
                (e is ApiException && (e.transient || isTransientCode(e.httpCode)))
        }
    }
}
