/*
 * Persists the SMS gateway's settings and runtime state in two SharedPreferences stores: sp holds
 * configuration, flags and markers, and stateSp holds the per-URL attempt journal, the ack queue,
 * send-stamp history, the clock anchor and the inbound and SIM queues. Most per-URL keys end with
 * a scope computed once from the URL stored at construction, so one instance keeps addressing the
 * same URL's data even after baseUrl changes. Read-modify-write operations take STATE_LOCK, which
 * every instance in the process shares, and state writes mostly use commit so callers learn
 * whether data reached disk. A failed multi-key commit is either rolled back or its scope is
 * remembered in an in-memory unconfirmed set. Construction runs migrate first, so older key
 * layouts are upgraded before any property reads them.
 */
package ru.beldero.smsgate

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Because both stores are constructor parameters, any SharedPreferences pair can back the class;
 * the secondary constructor opens the two private files.
 */
class Prefs(
    private val sp: SharedPreferences,
    private val stateSp: SharedPreferences
) {
    /**
     * Both files are opened through applicationContext, so the instance does not keep a reference
     * to the caller's Activity or Service context.
     */
    constructor(ctx: Context) : this(
        ctx.applicationContext.getSharedPreferences("smsgate", Context.MODE_PRIVATE),
        ctx.applicationContext.getSharedPreferences("smsgate_state", Context.MODE_PRIVATE)
    )

    /**
     * This must stay above the property initializers, because Kotlin runs them in declaration
     * order and sessionBaseUrl and scope must read the migrated keys. migrate therefore builds
     * scoped keys itself instead of using scope, which is not yet assigned when it runs.
     */
    init { migrate() }

    /**
     * This is a snapshot taken at construction. Unlike baseUrl, it does not follow later writes,
     * and scope is derived from it.
     */
    val sessionBaseUrl: String = sp.getString(KEY_URL, "") ?: ""
    val sessionToken: String = sp.getString(KEY_TOKEN, "") ?: ""
    /**
     * Describes the snapshot that this instance's scope belongs to; isConfigured checks the live
     * values instead.
     */
    val isSessionConfigured: Boolean get() = sessionBaseUrl.isNotEmpty() && sessionToken.isNotEmpty()
    /**
     * Fixed for the instance's lifetime, this value is the suffix of every per-URL key (journal,
     * acks, strikes, journal markers, quarantine), so a new URL only takes effect in a new Prefs.
     */
    private val scope: String = AttemptLog.urlScope(sessionBaseUrl)

    /**
     * The setter trims the URL before storing it, so isUrlChange also compares against the trimmed
     * candidate; writing here leaves this instance's scope unchanged.
     */
    var baseUrl: String
        get() = sp.getString(KEY_URL, "") ?: ""
        set(v) { sp.edit().putString(KEY_URL, v.trim()).apply() }

    val isConfigured: Boolean get() = baseUrl.isNotEmpty() && token.isNotEmpty()

    fun isUrlChange(candidate: String): Boolean {
        val s = sp.getString(KEY_URL, "") ?: ""
        return s.isNotEmpty() && s != candidate.trim()
    }

    var token: String
        get() = sp.getString(KEY_TOKEN, "") ?: ""
        set(v) { sp.edit().putString(KEY_TOKEN, v.trim()).apply() }

    var enabled: Boolean
        get() = sp.getBoolean(KEY_ENABLED, false)
        set(v) { sp.edit().putBoolean(KEY_ENABLED, v).apply() }

    var inboundEnabled: Boolean
        get() = sp.getBoolean(KEY_INBOUND_ENABLED, false)
        set(v) { sp.edit().putBoolean(KEY_INBOUND_ENABLED, v).apply() }

    var inboundLastOkAt: Long
        get() = sp.getLong(KEY_INBOUND_LAST_OK, 0L)
        set(v) { sp.edit().putLong(KEY_INBOUND_LAST_OK, v).apply() }

    var inboundServerError: String
        get() = sp.getString(KEY_INBOUND_SERVER_ERROR, "") ?: ""
        set(v) { sp.edit().putString(KEY_INBOUND_SERVER_ERROR, v).apply() }

    // Входящие отключены.
    val inboundActive: Boolean get() = false

    var enabledAt: Long
        get() = sp.getLong(KEY_ENABLED_AT, 0L)
        set(v) { sp.edit().putLong(KEY_ENABLED_AT, v).apply() }

    /**
     * The value is clamped on both read and write to MIN..MAX_DELAY_SECONDS. A stored 30 reads as
     * 60, and a write of 500 stores 180.
     */
    var delaySeconds: Int
        get() = sp.getInt(KEY_DELAY, DEFAULT_DELAY_SECONDS).coerceIn(MIN_DELAY_SECONDS, MAX_DELAY_SECONDS)
        set(v) { sp.edit().putInt(KEY_DELAY, v.coerceIn(MIN_DELAY_SECONDS, MAX_DELAY_SECONDS)).apply() }

    /**
     * The setter clamps to 1..MAX_BATCH, so a write of 0 stores 1 and a write of 50 stores 20.
     */
    var batchLimit: Int
        get() = sp.getInt(KEY_BATCH, DEFAULT_BATCH)
        set(v) { sp.edit().putInt(KEY_BATCH, v.coerceIn(1, MAX_BATCH)).apply() }

    var lastStartAt: Long
        get() = sp.getLong(KEY_LAST_START, 0L)
        set(v) { sp.edit().putLong(KEY_LAST_START, v).apply() }

    var lastFinishAt: Long
        get() = sp.getLong(KEY_LAST_FINISH, 0L)
        set(v) { sp.edit().putLong(KEY_LAST_FINISH, v).apply() }

    var lastRunAt: Long
        get() = sp.getLong(KEY_LAST_RUN, 0L)
        set(v) { sp.edit().putLong(KEY_LAST_RUN, v).apply() }

    var lastRunResult: String
        get() = sp.getString(KEY_LAST_RESULT, "") ?: ""
        set(v) { sp.edit().putString(KEY_LAST_RESULT, v).apply() }

    /**
     * Defaults to true, so a device that has never run reports no failure.
     */
    var lastRunOk: Boolean
        get() = sp.getBoolean(KEY_LAST_RUN_OK, true)
        set(v) { sp.edit().putBoolean(KEY_LAST_RUN_OK, v).apply() }

    /**
     * The property setter writes asynchronously with apply; setWatchdogNextAt below writes the
     * same key with commit when the caller needs the outcome.
     */
    var watchdogNextAt: Long
        get() = sp.getLong(KEY_WATCHDOG_NEXT, 0L)
        set(v) { sp.edit().putLong(KEY_WATCHDOG_NEXT, v).apply() }

    /** Синхронный вариант (commit); возвращает результат записи. */
    fun setWatchdogNextAt(v: Long): Boolean =
        sp.edit().putLong(KEY_WATCHDOG_NEXT, v).commit()

    /**
     * Writes to the three streak values happen under STATE_LOCK, so they cannot interleave with
     * expireStreaks' check-and-reset; reads take no lock.
     */
    var repeatStreak: Int
        get() = sp.getInt(KEY_REPEAT_STREAK, 0)
        set(v) {
            synchronized(STATE_LOCK) {
                sp.edit().putInt(KEY_REPEAT_STREAK, v).apply()
            }
        }

    var deferredStreak: Int
        get() = sp.getInt(KEY_DEFERRED_STREAK, 0)
        set(v) {
            synchronized(STATE_LOCK) {
                sp.edit().putInt(KEY_DEFERRED_STREAK, v).apply()
            }
        }

    var streakTouchedAt: Long
        get() = sp.getLong(KEY_STREAK_TOUCHED, 0L)
        set(v) {
            synchronized(STATE_LOCK) {
                sp.edit().putLong(KEY_STREAK_TOUCHED, v).apply()
            }
        }

    /**
     * Сбрасывает счётчики повторов и отложенных, если они не обновлялись
     * дольше STREAK_TTL_MS. Запись только когда есть что сбрасывать.
     * true — счётчики были сброшены.
     */
    fun expireStreaks(now: Long): Boolean = synchronized(STATE_LOCK) {
        // Zero means the streaks were never touched, and such a value never triggers expiry.
        val t = streakTouchedAt
        // Example: touched at 1000 and now = 1000 + STREAK_TTL_MS + 1 with repeatStreak 2 resets
        // both counters and returns true. If both counters are already 0, nothing is written and
        // the result is false.
        if (t != 0L && now - t > STREAK_TTL_MS &&
            (repeatStreak != 0 || deferredStreak != 0)
        ) {
            // These setters take STATE_LOCK again; JVM monitors are reentrant, so the nested
            // synchronized does not deadlock. streakTouchedAt is left unchanged.
            repeatStreak = 0
            deferredStreak = 0
            true
        } else false
    }

    // --- попытки: id → статус, журнал per-URL ---
    private val attemptedKey get() = "$KEY_ATTEMPTED.$scope"
    /**
     * The journal and the ack queue each live under their own key per URL scope in stateSp, so
     * switching URLs never mixes their data.
     */
    private val acksKey get() = "$KEY_ACKS.$scope"

    /**
     * Счётчик отклонений головы очереди ack. Хранится как «хэш головы:число»;
     * для другой головы возвращается 0.
     */
    fun ackRejectStrikes(head: String): Int = synchronized(STATE_LOCK) {
        // The stored form is "<hashCode of head>:<count>", shared by all heads of this scope;
        // writeAcks removes it when the queue head changes.
        val raw = stateSp.getString("$KEY_ACK_STRIKES.$scope", "") ?: ""
        val c = raw.indexOf(':')
        // A missing colon, or a colon in first position (empty hash), is read as no strikes.
        if (c <= 0) return@synchronized 0
        // Example: stored "123:2" and a head whose hashCode is 123 gives 2. A different head, or a
        // non-numeric count, gives 0.
        return@synchronized if (raw.substring(0, c) == head.hashCode().toString()) raw.substring(c + 1).toIntOrNull() ?: 0 else 0
    }

    /** Запоминает счётчик отклонений для головы; возврат — результат commit. */
    fun setAckRejectStrikes(head: String, strikes: Int): Boolean = synchronized(STATE_LOCK) {
        // Overwrites any count kept for a previous head, because only one head per scope is
        // tracked.
        stateSp.edit().putString("$KEY_ACK_STRIKES.$scope", "${head.hashCode()}:$strikes").commit()
    }

    /** Пробная синхронная запись в state-хранилище: true — запись прошла. */
    fun probeStorage(): Boolean = synchronized(STATE_LOCK) {
        // Writes the current time to a throwaway key so the commit result reveals whether stateSp
        // can be written at all.
        stateSp.edit().putLong(KEY_STORAGE_PROBE, System.currentTimeMillis()).commit()
    }

    /** Статус этой SMS в журнале текущего URL либо null (не пробовали). */
    fun attemptStatus(id: Long): Char? = synchronized(STATE_LOCK) { AttemptLog.statusOf(entries(), id) }

    /** Число записей в журнале текущего URL. */
    fun attemptCount(): Int = synchronized(STATE_LOCK) { entries().size }

    /**
     * Отмечает попытку отправки ('a'); при stampSec отметка добавляется
     * в лимитную историю, а с elapsedMs/bootCount обновляется якорь часов.
     */
    fun markAttempted(id: Long, stampSec: Long? = null,
        elapsedMs: Long = 0L, bootCount: Long = 0L): Boolean =
        put(id, AttemptLog.STATUS_ATTEMPTED, stampSec, elapsedMs, bootCount)

    /**
     * Записывает исход SMS в журнал текущего URL. Лимитная история
     * не меняется.
     */
    fun recordOutcome(id: Long, status: Char): Boolean =
        put(id, status)

    /**
     * Убирает SMS из журнала и, если задан stampSec, её отметку из лимитной
     * истории — одной записью.
     */
    fun unmarkAttempted(id: Long, stampSec: Long? = null): Boolean = synchronized(STATE_LOCK) {
        // The raw string is kept so that writeState can restore exactly this value if the commit
        // fails.
        val before = stateSp.getString(attemptedKey, "") ?: ""
        val beforeLog = AttemptLog.parse(before)
        // Removes the entry from beforeLog in place and reports whether anything was removed;
        // encode below reuses the mutated list.
        val logChanged = AttemptLog.remove(beforeLog, id)
        val stampBefore = stateSp.getString(KEY_STAMPS, null)
        val stampAfter = stampSec?.let { tail ->
            val items = Limits.decode(stampBefore ?: "").toMutableList()
            // This removes a single occurrence of the stamp and prunes with the stamp as the
            // reference time. If the stamp is absent, stampAfter stays null and the history is not
            // rewritten.
            if (items.remove(tail)) Limits.encode(Limits.prune(items, tail)) else null
        }
        // When neither the journal nor the history changed, there is nothing to persist and the
        // result is true without touching the disk.
        if (!logChanged && stampAfter == null) return@synchronized true
        writeState(
            before,
            if (logChanged) AttemptLog.encode(beforeLog) else null,
            stampBefore,
            stampAfter,
            null
        )
    }

    /**
     * Holds a wall-clock second, an elapsedRealtime value in ms and a boot count captured at the
     * same moment; writeState stores all three together.
     */
    private class Anchor(val wallSec: Long, val elapsedMs: Long, val boot: Long)

    /** Снимок лимитной истории; при nowSec история лечится (Limits.heal) и сохраняется. */
    fun sendStamps(
        nowSec: Long? = null, elapsedMs: Long = 0L, bootCount: Long = 0L
    ): List<Long> = synchronized(STATE_LOCK) {
        /**
         * A missing history decodes from the empty string.
         */
        val items = Limits.decode(stateSp.getString(KEY_STAMPS, "") ?: "")
        if (nowSec != null) {
            // Only a non-null result from heal is treated as a change that needs saving. Without
            // nowSec, this method is a pure read.
            val healed = Limits.heal(items, nowSec)
            if (healed != null) {
                val editor = stateSp.edit().putString(KEY_STAMPS, Limits.encode(healed))
                // The anchor is refreshed only when both elapsedMs and bootCount are positive,
                // because zero means the caller has no reading.
                if (elapsedMs > 0L && bootCount > 0L) {
                    editor.putLong(KEY_ANCHOR_WALL, nowSec)
                        .putLong(KEY_ANCHOR_ELAPSED, elapsedMs)
                        .putLong(KEY_ANCHOR_BOOT, bootCount)
                }
                editor.commit()
                // Returns the healed list whatever the commit result is.
                return@synchronized healed
            }
        }
        items
    }

    /** Сдвигает лимитную историю на deltaSec и обновляет якорь часов. */
    fun rebaseStamps(
        deltaSec: Long, nowWallSec: Long, elapsedMs: Long, bootCount: Long
    ): Boolean = synchronized(STATE_LOCK) {
        // The history is read under the same lock as the shift and the write, so a concurrent put
        // cannot be lost in between.
        val items = Limits.decode(stateSp.getString(KEY_STAMPS, "") ?: "")
        // Shifts every stamp by deltaSec, then prunes against the current wall time, so entries
        // that fall outside the window after the shift are dropped in the same write.
        val updated = Limits.prune(Limits.rebase(items, deltaSec), nowWallSec)
        val editor = stateSp.edit().putString(KEY_STAMPS, Limits.encode(updated))
        // As in sendStamps, the anchor is written only with a positive elapsed value and boot
        // count.
        if (elapsedMs > 0L && bootCount > 0L) {
            editor.putLong(KEY_ANCHOR_WALL, nowWallSec)
                .putLong(KEY_ANCHOR_ELAPSED, elapsedMs)
                .putLong(KEY_ANCHOR_BOOT, bootCount)
        }
        editor.commit()
    }

    /**
     * Calls sendStamps with no nowSec, so usage is computed from the stored history without
     * healing or writing.
     */
    fun limitsUsage(nowSec: Long): Limits.Usage =
        Limits.usage(sendStamps(), nowSec)

    /** Текущее время для лимитов с учётом сохранённого якоря часов. */
    fun limitsNowSec(nowWallSec: Long, nowElapsedMs: Long, bootCount: Long): Long =
        synchronized(STATE_LOCK) {
            // Passes the stored anchor, with zeros when none has been written, together with the
            // current readings; the adjustment is left to Limits.effectiveNow.
            Limits.effectiveNow(
                nowWallSec, nowElapsedMs, bootCount,
                stateSp.getLong(KEY_ANCHOR_WALL, 0L),
                stateSp.getLong(KEY_ANCHOR_ELAPSED, 0L),
                stateSp.getLong(KEY_ANCHOR_BOOT, 0L)
            )
        }

    /**
     * Wall time is converted from ms to whole seconds, for example 1_700_000_000_999 ms becomes
     * 1_700_000_000. A failed boot-count lookup passes 0.
     */
    fun limitsNowSec(ctx: Context): Long =
        limitsNowSec(System.currentTimeMillis() / 1000, SystemClock.elapsedRealtime(), bootCount(ctx))

    /**
     * Shared by markAttempted and recordOutcome. Only markAttempted passes addStamp, which both
     * appends a send stamp and can move the clock anchor.
     */
    private fun put(
        id: Long, status: Char, addStamp: Long? = null,
        elapsedMs: Long = 0L, bootCount: Long = 0L
    ): Boolean {
        // Весь read-modify-write под одним lock-ом.
        synchronized(STATE_LOCK) {
            val before = stateSp.getString(attemptedKey, "") ?: ""
            val items = AttemptLog.parse(before)
            // Inserts or updates the status of id in the parsed list, with ATTEMPT_HISTORY passed
            // as the size bound.
            AttemptLog.put(items, id, status, ATTEMPT_HISTORY)
            val stampBefore = stateSp.getString(KEY_STAMPS, null)
            // The new stamp is appended, and then the history is pruned with that stamp as "now",
            // so the history only grows by entries still inside the window.
            val stampAfter = addStamp?.let { now ->
                Limits.encode(Limits.prune(Limits.decode(stampBefore ?: "") + now, now))
            }
            // The anchor's wall second is the stamp itself, which ties the anchor to the same
            // moment as the newest history entry.
            val anchor = if (addStamp != null && elapsedMs > 0L && bootCount > 0L)
                Anchor(addStamp, elapsedMs, bootCount) else null
            val ok = writeState(
                before,
                AttemptLog.encode(items),
                stampBefore,
                stampAfter,
                anchor
            )
            // The journal-seen marker is written only after the journal commit succeeds, so
            // journalMissing never sees a marker without a journal ever having been written.
            if (ok && (!sp.contains(journalSeenKey) || scope in JOURNAL_SEEN_UNCONFIRMED)) {
                // Маркер ставится после успешной записи журнала; если его
                // commit не прошёл, scope запоминается и запись повторяется.
                if (sp.edit().putBoolean(journalSeenKey, true).commit()) {
                    // JOURNAL_SEEN_UNCONFIRMED lives only in memory, so a failed marker commit is
                    // retried by later puts in this process, not after a restart.
                    JOURNAL_SEEN_UNCONFIRMED.remove(scope)
                } else {
                    JOURNAL_SEEN_UNCONFIRMED.add(scope)
                }
            }
            return ok
        }
    }

    // Маркер появления журнала живёт в общем prefs, а не в
    // state-хранилище: стирание одного файла не уносит оба следа.
    private val journalSeenKey get() = "$KEY_JOURNAL_SEEN.$scope"

    /**
     * Stored in sp with the loss time in ms; 0 or absent means no loss has been recorded for this
     * scope.
     */
    private val journalLostKey get() = "$KEY_JOURNAL_LOST.$scope"

    /**
     * true — журнал этого URL появлялся раньше, а теперь отсутствует:
     * state-хранилище могло быть стёрто.
     */
    fun journalMissing(): Boolean = synchronized(STATE_LOCK) {
        // Both conditions are needed. The marker alone shows a journal was written once, and the
        // missing key in stateSp shows it is gone now. A scope that never got a journal returns
        // false.
        sp.getBoolean(journalSeenKey, false) && !stateSp.contains(attemptedKey)
    }

    /** Момент первого обнаружения потери журнала текущего URL; 0 — потери нет. */
    fun getJournalLostAt(): Long = sp.getLong(journalLostKey, 0)

    /** Самый поздний момент потери журнала среди всех URL; 0 — потерь нет. */
    fun anyJournalLostAt(): Long = synchronized(STATE_LOCK) {
        // The trailing dot keeps this prefix from matching journal_lost_acked or
        // journal_lost_passes.
        val prefix = "$KEY_JOURNAL_LOST."
        // Any value that is not a Long counts as 0, and with no matching keys the result is 0.
        sp.all.filter { it.key.startsWith(prefix) }
            .values
            .maxOfOrNull { (it as? Long) ?: 0L } ?: 0L
    }

    /**
     * Запоминает момент потери журнала, если он ещё не записан или прошлый
     * commit не подтвердился. Возврат — результат commit; false, если
     * записывать нечего.
     */
    fun noteJournalLost(now: Long): Boolean = synchronized(STATE_LOCK) {
        val prev = sp.getLong(journalLostKey, 0L)
        // Once a loss time is recorded and confirmed, later calls write nothing, so the first
        // detection time is kept.
        if (prev != 0L && scope !in JOURNAL_LOST_UNCONFIRMED) return@synchronized false
        // When a previous commit was unconfirmed, the earlier timestamp is written again rather
        // than now, so a retry does not move the loss time forward.
        val e = sp.edit().putLong(journalLostKey, if (prev != 0L) prev else now)
        // The pass counter is one global key, not per scope, and it restarts only when a new loss
        // is first recorded.
        if (prev == 0L) e.putInt(KEY_JOURNAL_LOST_PASSES, 0)
        val ok = e.commit()
        if (ok) JOURNAL_LOST_UNCONFIRMED.remove(scope)
        else JOURNAL_LOST_UNCONFIRMED.add(scope)
        ok
    }

    /**
     * True only while the latest noteJournalLost commit for this scope failed in this process.
     */
    val journalLostUnconfirmed: Boolean
        get() = synchronized(STATE_LOCK) { scope in JOURNAL_LOST_UNCONFIRMED }

    /**
     * One counter covers every scope; noteJournalLost resets it and ackJournalLost removes it.
     */
    val journalLostPasses: Int get() = sp.getInt(KEY_JOURNAL_LOST_PASSES, 0)

    /**
     * The increment happens under the lock, but the write uses apply, so the returned count may
     * not yet be on disk.
     */
    fun bumpJournalLostPasses(): Int = synchronized(STATE_LOCK) {
        val n = sp.getInt(KEY_JOURNAL_LOST_PASSES, 0) + 1
        sp.edit().putInt(KEY_JOURNAL_LOST_PASSES, n).apply()
        n
    }

    /**
     * Снимает отметки потери журнала у всех URL и ставит им признак
     * «подтверждено». При неудачном commit прежние значения возвращаются.
     */
    fun ackJournalLost(): Boolean = synchronized(STATE_LOCK) {
        // Loss times are captured before editing so the rollback below can restore them exactly.
        val prefix = "$KEY_JOURNAL_LOST."
        val lost = sp.all.entries
            .filter { it.key.startsWith(prefix) }
            .associate { it.key to ((it.value as? Long) ?: 0L) }
        // Whether the key existed is recorded separately, so the rollback does not create a passes
        // key that was absent before.
        val hadPasses = sp.contains(KEY_JOURNAL_LOST_PASSES)
        val passes = sp.getInt(KEY_JOURNAL_LOST_PASSES, 0)
        val e = sp.edit().remove(KEY_JOURNAL_LOST_PASSES)
        for (key in lost.keys) {
            e.remove(key)
            // The acked flag keeps the same scope suffix. Example: journal_lost_at.X becomes
            // journal_lost_acked.X.
            e.putBoolean("$KEY_JOURNAL_LOST_ACKED.${key.substringAfter(prefix)}", true)
        }
        val ok = e.commit()
        // The rollback restores every loss time and the passes counter and removes the acked flags
        // added above. Its own commit result is not checked.
        if (!ok) {
            val rollback = sp.edit()
            if (hadPasses) rollback.putInt(KEY_JOURNAL_LOST_PASSES, passes)
            for ((key, at) in lost) {
                rollback.putLong(key, at)
                rollback.remove("$KEY_JOURNAL_LOST_ACKED.${key.substringAfter(prefix)}")
            }
            rollback.commit()
        }
        ok
    }

    /**
     * Set by ackJournalLost and cleared by setQuarantine(newEpisode = true).
     */
    val journalLostAcked: Boolean
        get() = sp.getBoolean("$KEY_JOURNAL_LOST_ACKED.$scope", false)

    /**
     * The flag and its pass counter are stored in sp per scope; migrate moves the older unscoped
     * pair here.
     */
    private val quarantineKey get() = "$KEY_QUARANTINE.$scope"
    private val quarantinePassesKey get() = "$KEY_QUARANTINE_PASSES.$scope"

    val quarantineActive: Boolean
        get() = sp.getBoolean(quarantineKey, false)

    /** Число проходов под карантином для текущего URL (потолок QUARANTINE_MAX_PASSES). */
    val quarantinePasses: Int get() = sp.getInt(quarantinePassesKey, 0)

    /** true — карантин активен хотя бы для одного URL. */
    fun anyQuarantineActive(): Boolean = synchronized(STATE_LOCK) {
        val prefix = "$KEY_QUARANTINE."
        // Only a stored true counts. The prefix with its trailing dot excludes the
        // quarantine_passes keys.
        sp.all.any { it.key.startsWith(prefix) && it.value == true }
    }

    /**
     * Включает или снимает карантин текущего URL. Снятие сбрасывает счётчик
     * проходов; newEpisode снимает признак «потеря журнала подтверждена».
     * Возврат — результат commit; неподтверждённый scope запоминается.
     */
    fun setQuarantine(active: Boolean, newEpisode: Boolean = false): Boolean = synchronized(STATE_LOCK) {
        val e = sp.edit().putBoolean(quarantineKey, active)
        // Deactivation drops the pass counter, so the next quarantine for this URL starts from
        // zero passes.
        if (!active) e.remove(quarantinePassesKey)
        if (newEpisode) e.remove("$KEY_JOURNAL_LOST_ACKED.$scope")
        // The commit result is also tracked in memory through QUARANTINE_UNCONFIRMED, so
        // quarantineUnconfirmed can report a failed write in this process.
        val ok = e.commit()
        if (ok) QUARANTINE_UNCONFIRMED.remove(scope)
        else QUARANTINE_UNCONFIRMED.add(scope)
        ok
    }

    /** Последний commit флага карантина этого URL не подтвердился. */
    val quarantineUnconfirmed: Boolean
        get() = synchronized(STATE_LOCK) { scope in QUARANTINE_UNCONFIRMED }

    /**
     * Same pattern as bumpJournalLostPasses: locked increment, asynchronous apply, and the new
     * count is returned.
     */
    fun bumpQuarantinePasses(): Int = synchronized(STATE_LOCK) {
        val n = sp.getInt(quarantinePassesKey, 0) + 1
        sp.edit().putInt(quarantinePassesKey, n).apply()
        n
    }

    /**
     * Пишет журнал, лимитную историю и якорь часов одним commit. Если
     * commit не прошёл, изменённые ключи возвращаются к прежним значениям.
     * Возврат — результат commit.
     */
    private fun writeState(
        beforeJournal: String, journal: String?,
        beforeStamps: String?, stamps: String?, anchor: Anchor? = null
    ): Boolean {
        // The previous journal presence and anchor values are read before editing; they are what a
        // failed commit rolls back to.
        val hadJournal = stateSp.contains(attemptedKey)
        val anchorWall = stateSp.getLong(KEY_ANCHOR_WALL, 0L)
        val anchorElapsed = stateSp.getLong(KEY_ANCHOR_ELAPSED, 0L)
        val anchorBoot = stateSp.getLong(KEY_ANCHOR_BOOT, 0L)
        val editor = stateSp.edit()
        // A null argument means "leave this key unchanged", and the rollback below touches only
        // the keys that were written.
        if (journal != null) editor.putString(attemptedKey, journal)
        if (stamps != null) editor.putString(KEY_STAMPS, stamps)
        if (anchor != null) {
            editor.putLong(KEY_ANCHOR_WALL, anchor.wallSec)
                .putLong(KEY_ANCHOR_ELAPSED, anchor.elapsedMs)
                .putLong(KEY_ANCHOR_BOOT, anchor.boot)
        }
        val ok = editor.commit()
        if (!ok) {
            val rollback = stateSp.edit()
            if (journal != null) {
                // A journal that did not exist before is removed rather than set to the empty
                // beforeJournal, so journalMissing keeps telling "never written" apart from
                // "empty".
                if (hadJournal) rollback.putString(attemptedKey, beforeJournal)
                else rollback.remove(attemptedKey)
            }
            if (stamps != null) {
                // A null beforeStamps means the key was absent, so it is removed again instead of
                // being written as an empty string.
                if (beforeStamps != null) {
                    rollback.putString(KEY_STAMPS, beforeStamps)
                } else {
                    rollback.remove(KEY_STAMPS)
                }
            }
            if (anchor != null) {
                rollback.putLong(KEY_ANCHOR_WALL, anchorWall)
                    .putLong(KEY_ANCHOR_ELAPSED, anchorElapsed)
                    .putLong(KEY_ANCHOR_BOOT, anchorBoot)
            }
            // The rollback's own commit result is not checked; the method returns the result of
            // the original write.
            rollback.commit()
        }
        return ok
    }

    /**
     * Reads without locking; callers hold STATE_LOCK.
     */
    private fun entries(): List<String> =
        AttemptLog.parse(stateSp.getString(attemptedKey, "") ?: "")

    // --- очередь серверных ack ---
    //
    // Хранится в state-хранилище текущего URL, по записи на строку.
    fun pendingAcks(): List<String> = synchronized(STATE_LOCK) { readAcks() }

    /**
     * Результат добавления ack: dropped — из головы очереди выбыли записи
     * из-за лимита; persisted — запись действительно ушла на диск.
     */
    data class AddAckResult(val dropped: Boolean, val persisted: Boolean)

    /** Добавляет ack в очередь, убрав записи с теми же id. */
    fun addPendingAck(json: String): AddAckResult = synchronized(STATE_LOCK) {
        /**
         * Queued entries that share any id with the new ack are removed first, so one id appears
         * in at most one queued ack, and the newest ack goes to the tail.
         */
        val items = AckQueue.withoutIds(readAcks(), AckQueue.idsOf(json)).toMutableList()
        items.add(json)
        var dropped = false
        /**
         * The oldest entries are evicted from the head. Example: 500 queued plus 1 new makes 501,
         * so one head entry is dropped and dropped is true.
         */
        while (items.size > ACK_QUEUE) {
            items.removeAt(0)
            dropped = true
        }
        AddAckResult(dropped, writeAcks(items))
    }

    /** Убирает из очереди записи с такими id. Возврат — persisted. */
    fun dropPendingAckIds(ids: Set<Long>): Boolean = synchronized(STATE_LOCK) {
        if (ids.isEmpty()) return@synchronized true
        val items = readAcks()
        val filtered = AckQueue.withoutIds(items, ids)
        // When the list equality shows that no entry matched, nothing is written and the result is
        // true.
        if (filtered == items) true else writeAcks(filtered)
    }

    /** Заменяет очередь уже вычисленным списком. */
    fun replacePendingAcks(remaining: List<String>): Boolean = synchronized(STATE_LOCK) {
        writeAcks(remaining)
    }

    /**
     * Every queue write passes through here, so the strike counter can be reset whenever the head
     * changes.
     */
    private fun writeAcks(items: List<String>): Boolean {
        // Счётчик отклонений привязан к голове очереди: сменилась голова —
        // счётчик сбрасывается.
        val head = items.firstOrNull()?.hashCode()?.toString()
        val strikesKey = "$KEY_ACK_STRIKES.$scope"
        val storedHead = (stateSp.getString(strikesKey, "") ?: "").substringBefore(':', "")
        // This commit runs separately from the queue write below, and its result is not returned.
        if (storedHead.isNotEmpty() && storedHead != head) stateSp.edit().remove(strikesKey).commit()
        return if (items.isEmpty()) {
            // An empty queue removes the key instead of storing an empty string.
            stateSp.edit().remove(acksKey).commit()
        } else {
            // Entries are joined with newlines, and readAcks splits on the same character, so an
            // entry must not contain a newline.
            stateSp.edit().putString(acksKey, items.joinToString("\n")).commit()
        }
    }

    /**
     * Blank pieces are dropped, so a missing key or the empty string both read as an empty queue.
     */
    private fun readAcks(): List<String> =
        (stateSp.getString(acksKey, "") ?: "").split("\n").filter { it.isNotBlank() }

    // --- очередь входящих, ещё не ушедших на сервер ---
    fun inboundPending(): List<InboundEntry> = synchronized(STATE_LOCK) { readInbound() }

    /**
     * Результат добавления входящего: duplicate — такая запись уже есть;
     * dropped — сколько старых записей выброшено из-за переполнения;
     * persisted — запись действительно ушла на диск.
     */
    data class AddInboundResult(val duplicate: Boolean, val dropped: Int, val persisted: Boolean)

    /**
     * Добавляет запись, если её ещё нет; выброшенные при переполнении
     * записи прибавляются к счётчику inbound_dropped той же записью.
     */
    fun addInbound(entry: InboundEntry): AddInboundResult = synchronized(STATE_LOCK) {
        /**
         * Duplicate detection, appending and overflow eviction are all done by InboundQueue.add on
         * the current list.
         */
        val outcome = InboundQueue.add(readInbound(), entry)
        /**
         * A duplicate is reported as persisted without writing, because the entry is already
         * stored.
         */
        if (outcome.duplicate) return@synchronized AddInboundResult(true, 0, true)
        val editor = stateSp.edit().putString(KEY_INBOUND_PENDING, InboundQueue.encode(outcome.list))
        if (outcome.dropped > 0) {
            // The eviction count is added to the running total in the same editor, so the queue
            // and the counter are committed together.
            editor.putInt(KEY_INBOUND_DROPPED, stateSp.getInt(KEY_INBOUND_DROPPED, 0) + outcome.dropped)
        }
        AddInboundResult(false, outcome.dropped, editor.commit())
    }

    /** Убирает из очереди записи с этими ключами. */
    fun dropInbound(keys: Set<String>): Boolean = synchronized(STATE_LOCK) {
        if (keys.isEmpty()) return@synchronized true
        val items = readInbound()
        val filtered = InboundQueue.without(items, keys)
        // When nothing matched, the sizes are equal and no write happens.
        if (filtered.size == items.size) return@synchronized true
        // An emptied queue removes the key rather than storing an encoded empty list.
        if (filtered.isEmpty()) {
            stateSp.edit().remove(KEY_INBOUND_PENDING).commit()
        } else {
            stateSp.edit().putString(KEY_INBOUND_PENDING, InboundQueue.encode(filtered)).commit()
        }
    }

    // Сколько входящих выброшено из-за переполнения очереди.
    val inboundDropped: Int get() = stateSp.getInt(KEY_INBOUND_DROPPED, 0)

    /**
     * Clears the counter, and the next read returns 0.
     */
    fun ackInboundDropped(): Boolean = synchronized(STATE_LOCK) {
        stateSp.edit().remove(KEY_INBOUND_DROPPED).commit()
    }

    /**
     * An absent key is decoded from the empty string.
     */
    private fun readInbound(): List<InboundEntry> =
        InboundQueue.decode(stateSp.getString(KEY_INBOUND_PENDING, "") ?: "")

    var inboundSkipped: Int
        get() = sp.getInt(KEY_INBOUND_SKIPPED, 0)
        set(v) { sp.edit().putInt(KEY_INBOUND_SKIPPED, v).apply() }

    var inboundDenied: Int
        get() = sp.getInt(KEY_INBOUND_DENIED, 0)
        set(v) { sp.edit().putInt(KEY_INBOUND_DENIED, v).apply() }

    /** Состояние приёма для pull: пусто, пока приём не активен. */
    fun inboundState(permissionGranted: Boolean): String = when {
        // Checks run in this order, so "off" and "no_permission" are reported only while
        // inboundActive is true.
        !inboundActive -> ""
        !inboundEnabled -> "off"
        !permissionGranted -> "no_permission"
        else -> "on"
    }

    // --- проверка номера SIM: тестовые SMS ждут возврата, вернувшиеся ждут отчёта серверу ---
    fun simPending(): List<SimCheck.Pending> = SimCheck.decode(stateSp.getString(KEY_SIM_PENDING, "") ?: "")

    /** Запоминает отправленное тестовое SMS. Возврат — результат commit. */
    fun simRemember(id: Long, phone: String, text: String, nowSec: Long): Boolean = synchronized(STATE_LOCK) {
        // Reads and rewrites the pending list under the lock, so concurrent calls cannot lose an
        // entry.
        val list = SimCheck.remember(simPending(), id, phone, text, nowSec)
        stateSp.edit().putString(KEY_SIM_PENDING, SimCheck.encode(list)).commit()
    }

    /**
     * Входящее, совпавшее с ждущим тестовым SMS: оно убирается из ожидания, а его id
     * встаёт в очередь отчёта серверу. null — совпадения нет.
     */
    fun simTake(from: String, text: String, nowSec: Long): SimCheck.Pending? = synchronized(STATE_LOCK) {
        // The lookup uses nowSec, and the same nowSec prunes the list before it is written back.
        val list = simPending()
        val hit = SimCheck.match(list, from, text, nowSec) ?: return@synchronized null
        stateSp.edit()
            .putString(KEY_SIM_PENDING, SimCheck.encode(SimCheck.prune(list, nowSec).filter { it.id != hit.id }))
            .putString(KEY_SIM_SEEN, Limits.encode(simSeenPending() - hit.id + hit.id))
            .commit()
        // The match is returned regardless of the commit result.
        hit
    }

    fun simSeenPending(): List<Long> = Limits.decode(stateSp.getString(KEY_SIM_SEEN, "") ?: "")

    /**
     * List subtraction removes the first occurrence of the id; an absent id leaves the list
     * unchanged but still rewrites it.
     */
    fun simSeenDrop(id: Long): Boolean = synchronized(STATE_LOCK) {
        stateSp.edit().putString(KEY_SIM_SEEN, Limits.encode(simSeenPending() - id)).commit()
    }

    var simConfirmedCount: Int
        get() = sp.getInt(KEY_SIM_CONFIRMED, 0)
        set(v) { sp.edit().putInt(KEY_SIM_CONFIRMED, v).apply() }

    var simConfirmedAt: Long
        get() = sp.getLong(KEY_SIM_CONFIRMED_AT, 0L)
        set(v) { sp.edit().putLong(KEY_SIM_CONFIRMED_AT, v).apply() }

    // --- что сервер сообщил в последнем pull ---
    /** Лимиты тарифа с сервера, без них — зашитые. */
    fun effectiveCaps(): Limits.Caps =
        Limits.Caps.decode(sp.getString(KEY_SERVER_CAPS, "") ?: "") ?: Limits.Caps()

    val serverSaysOutdated: Boolean get() = sp.getBoolean(KEY_SERVER_OUTDATED, false)

    var serverReplies: Boolean
        get() = sp.getBoolean(KEY_SERVER_REPLIES, false)
        set(v) { sp.edit().putBoolean(KEY_SERVER_REPLIES, v).apply() }

    /** Долгий опрос, который сервер предложил в последнем pull; null — не предлагал. */
    val serverWait: Api.Companion.WaitInfo?
        get() {
            // The stored form is "<maxSec>|<retrySec>". An empty or missing value splits into one
            // empty part and yields null.
            val p = (sp.getString(KEY_SERVER_WAIT, "") ?: "").split('|')
            val max = p[0].toIntOrNull() ?: return null
            // Both numbers must parse. Example: "30|5" gives WaitInfo(30, 5), while "30" or "30|x"
            // gives null.
            return Api.Companion.WaitInfo(max, p.getOrNull(1)?.toIntOrNull() ?: return null)
        }

    /**
     * Caps and replies are overwritten only when the server sent them. The outdated flag and the
     * wait hint are always replaced, and a missing wait clears the stored one.
     */
    fun applyPullInfo(r: Api.Companion.PullResult) {
        val e = sp.edit()
        r.caps?.let { e.putString(KEY_SERVER_CAPS, it.encode()) }
        r.replies?.let { e.putBoolean(KEY_SERVER_REPLIES, it) }
        e.putBoolean(KEY_SERVER_OUTDATED, r.appOutdated)
        // The format must match what serverWait parses.
        e.putString(KEY_SERVER_WAIT, r.wait?.let { "${it.maxSec}|${it.retrySec}" } ?: "")
        e.apply()
    }

    // --- метки частей SMS для окна Android ---
    fun partStamps(): List<Long> = Limits.decode(stateSp.getString(KEY_PART_STAMPS, "") ?: "")

    /** Отмечает [parts] частей, ушедших в [nowSec]. */
    fun addPartStamps(nowSec: Long, parts: Int): Boolean = synchronized(STATE_LOCK) {
        // At least one stamp is added per call, all at nowSec. Example: parts 3 adds three nowSec
        // entries, and parts 0 adds one, before pruning.
        val items = Limits.prunePartStamps(partStamps() + List(parts.coerceAtLeast(1)) { nowSec }, nowSec)
        stateSp.edit().putString(KEY_PART_STAMPS, Limits.encode(items)).commit()
    }

    // --- кому писали (хэши номеров) ---
    private fun recipients(): Map<String, Long> = Recipients.decode(stateSp.getString(KEY_RECIPIENTS, "") ?: "")

    /**
     * Counts stored keys without any time filtering, unlike recipientsKnown.
     */
    fun recipientsCount(): Int = recipients().size

    fun recipientsKnown(phone: String, nowSec: Long): Boolean =
        Recipients.known(recipients(), Recipients.keyOf(phone), nowSec)

    /**
     * Read, mark and write all happen under the lock, so two concurrent marks cannot overwrite
     * each other.
     */
    fun markRecipient(phone: String, nowSec: Long): Boolean = synchronized(STATE_LOCK) {
        val map = Recipients.mark(recipients(), Recipients.keyOf(phone), nowSec)
        stateSp.edit().putString(KEY_RECIPIENTS, Recipients.encode(map)).commit()
    }

    /**
     * The unlocked check lets an up-to-date store return without taking STATE_LOCK, and the check
     * is repeated inside the lock in case another instance migrated in between.
     */
    private fun migrate() {
        if (sp.getInt(KEY_SCHEMA, 0) >= SCHEMA_VERSION) return
        // Общий lock с put(): миграция и запись журнала не пересекаются.
        synchronized(STATE_LOCK) {
            val initial = sp.getInt(KEY_SCHEMA, 0)
            if (initial >= SCHEMA_VERSION) return
            val spe = sp.edit()
            val se = stateSp.edit()
            // The journal is carried in memory between steps, so a list converted from v1 is what
            // step 3 moves into a scoped key.
            var journal = sp.getString(KEY_ATTEMPTED, "") ?: ""
            // v1: старый список id переводится в журнал.
            if (initial < 2 && journal.isEmpty() && sp.contains(KEY_ATTEMPTED_V1)) {
                journal = AttemptLog.migrateLegacy(sp.getString(KEY_ATTEMPTED_V1, "") ?: "")
            }
            // Removal is only staged, and spe is committed only if se commits. On failure the
            // legacy keys stay and the next construction repeats the migration.
            spe.remove(KEY_ATTEMPTED_V1)
            if (initial < 3) {
            // Журнал и очередь ack из общих ключей переносятся в scope-ключи
            // state-хранилища по сохранённому URL.
            val legacyUrl = sp.getString(KEY_URL, "") ?: ""
            val legacyAcks = sp.getString(KEY_ACKS, "") ?: ""
            // Without a stored URL there is no scope to move to, and the legacy journal and acks
            // are removed below without being moved.
            if (legacyUrl.isNotEmpty()) {
                val scoped = AttemptLog.urlScope(legacyUrl)
                val journalTarget = "$KEY_ATTEMPTED.$scoped"
                val acksTarget = "$KEY_ACKS.$scoped"
                // Existing scoped data in stateSp is never overwritten by legacy values.
                if (journal.isNotEmpty() && !stateSp.contains(journalTarget)) {
                    se.putString(journalTarget, journal)
                }
                if (legacyAcks.isNotBlank() && !stateSp.contains(acksTarget)) {
                    se.putString(acksTarget, legacyAcks)
                }
                // Перенесённый журнал сразу получает маркер появления.
                if (journal.isNotEmpty()) {
                    spe.putBoolean("$KEY_JOURNAL_SEEN.$scoped", true)
                }
            }
            spe.remove(KEY_ATTEMPTED)
            spe.remove(KEY_ACKS)
            }
            if (initial < 4) {
            // Scope-ключи журнала, ack и счётчиков отклонений переезжают
            // из общего prefs в state-хранилище.
            for ((key, value) in sp.all) {
                val scopedKey = key.startsWith("$KEY_ATTEMPTED.") ||
                    key.startsWith("$KEY_ACKS.") ||
                    key.startsWith("$KEY_ACK_STRIKES.")
                if (value is String && scopedKey) {
                    // If stateSp already has the key, its value wins and the sp copy is simply
                    // dropped.
                    if (!stateSp.contains(key)) se.putString(key, value)
                    spe.remove(key)
                    // Перенесённому журналу ставится маркер появления.
                    if (key.startsWith("$KEY_ATTEMPTED.")) {
                        spe.putBoolean(
                            "$KEY_JOURNAL_SEEN.${key.substringAfter("$KEY_ATTEMPTED.")}",
                            true
                        )
                    }
                }
            }
            } // initial < 4
            if (initial < 5) {
                spe.remove(KEY_STORAGE_PROBE)
            }
            if (initial < 6) {
                // Общий флаг карантина переносится в scope сохранённого URL;
                // без URL он просто удаляется.
                val legacyUrl = sp.getString(KEY_URL, "") ?: ""
                // Only a true legacy flag is moved, together with its pass count; a false flag is
                // discarded.
                if (legacyUrl.isNotEmpty() && sp.getBoolean(KEY_QUARANTINE, false)) {
                    val scoped = AttemptLog.urlScope(legacyUrl)
                    spe.putBoolean("$KEY_QUARANTINE.$scoped", true)
                    spe.putInt("$KEY_QUARANTINE_PASSES.$scoped", sp.getInt(KEY_QUARANTINE_PASSES, 0))
                }
                spe.remove(KEY_QUARANTINE)
                spe.remove(KEY_QUARANTINE_PASSES)
            }
            // Delays stored below the minimum are raised to it on disk. The getter already clamps
            // on read.
            if (initial < 7 && sp.contains(KEY_DELAY) && sp.getInt(KEY_DELAY, DEFAULT_DELAY_SECONDS) < MIN_DELAY_SECONDS) {
                spe.putInt(KEY_DELAY, MIN_DELAY_SECONDS)
            }
            // Версия схемы пишется только после успешной записи state-хранилища.
            if (!se.commit()) return
            // The schema version goes into the same final commit as the staged sp changes, after
            // the stateSp commit has succeeded.
            spe.putInt(KEY_SCHEMA, SCHEMA_VERSION).commit()
        }
    }

    /**
     * Produced by journalLostVerdict: NONE when no loss is recorded, SHOW while it should be
     * reported, EXPIRE when the pass limit has run out.
     */
    enum class JournalLostVerdict { NONE, SHOW, EXPIRE }

    /**
     * Produced by quarantineVerdict from the journal, queue and pass state of one scope.
     */
    enum class QuarantineVerdict { NONE, START, CONTINUE, HOLD, END, END_FORCED }

    /**
     * The public constants are used by callers; the KEY_ strings are the on-disk names, so
     * renaming one leaves existing data behind under the old key.
     */
    companion object {
        const val DEFAULT_DELAY_SECONDS = 60
        const val MIN_DELAY_SECONDS = 60
        const val MAX_DELAY_SECONDS = 180
        const val DEFAULT_BATCH = 10
        const val MAX_BATCH = 20
        const val STATUS_UNKNOWN = 'u'
        const val STATUS_SENT = 's'
        const val SCHEMA_VERSION = 7
        const val STREAK_TTL_MS = 21_600_000L
        const val QUARANTINE_MAX_PASSES = 96
        const val PLAUSIBLE_TIME_FLOOR_MS = 1704067200000L // 2024-01-01
        const val JOURNAL_LOST_TTL_PASSES = 672

        /**
         * Maximum number of queued acks; addPendingAck evicts from the head beyond this.
         */
        private const val ACK_QUEUE = 500
        /**
         * Size bound passed to AttemptLog.put for each per-URL journal.
         */
        private const val ATTEMPT_HISTORY = 3000

        private const val KEY_ACKS = "pending_acks"
        private const val KEY_ACK_STRIKES = "ack_reject_strikes"
        private const val KEY_ANCHOR_BOOT = "send_anchor_boot"
        private const val KEY_ANCHOR_ELAPSED = "send_anchor_elapsed"
        private const val KEY_ANCHOR_WALL = "send_anchor_wall"
        private const val KEY_ATTEMPTED = "attempted_v2"
        private const val KEY_ATTEMPTED_V1 = "attempted_ids"
        private const val KEY_BATCH = "batch_limit"
        private const val KEY_DEFERRED_STREAK = "deferred_streak"
        private const val KEY_DELAY = "delay_seconds"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_ENABLED_AT = "enabled_at"
        private const val KEY_INBOUND_DROPPED = "inbound_dropped"
        private const val KEY_INBOUND_ENABLED = "inbound_enabled"
        private const val KEY_INBOUND_LAST_OK = "inbound_last_ok_at"
        private const val KEY_INBOUND_PENDING = "inbound_pending"
        private const val KEY_INBOUND_SERVER_ERROR = "inbound_server_error"
        private const val KEY_INBOUND_SKIPPED = "inbound_skipped"
        private const val KEY_INBOUND_DENIED = "inbound_denied"
        private const val KEY_PART_STAMPS = "part_stamps"
        private const val KEY_RECIPIENTS = "recipients"
        private const val KEY_SERVER_CAPS = "server_caps"
        private const val KEY_SERVER_OUTDATED = "server_outdated"
        private const val KEY_SERVER_REPLIES = "server_replies"
        private const val KEY_SERVER_WAIT = "server_wait"
        private const val KEY_SIM_CONFIRMED = "sim_confirmed_count"
        private const val KEY_SIM_CONFIRMED_AT = "sim_confirmed_at"
        private const val KEY_SIM_PENDING = "sim_pending"
        private const val KEY_SIM_SEEN = "sim_seen_pending"
        private const val KEY_JOURNAL_LOST = "journal_lost_at"
        private const val KEY_JOURNAL_LOST_ACKED = "journal_lost_acked"
        private const val KEY_JOURNAL_LOST_PASSES = "journal_lost_passes"
        private const val KEY_JOURNAL_SEEN = "journal_seen"
        private const val KEY_LAST_FINISH = "last_finish_at"
        private const val KEY_LAST_RESULT = "last_run_result"
        private const val KEY_LAST_RUN = "last_run_at"
        private const val KEY_LAST_RUN_OK = "last_run_ok"
        private const val KEY_LAST_START = "last_start_at"
        private const val KEY_QUARANTINE = "quarantine_active"
        private const val KEY_QUARANTINE_PASSES = "quarantine_passes"
        private const val KEY_REPEAT_STREAK = "repeat_streak"
        private const val KEY_SCHEMA = "schema_version"
        private const val KEY_STAMPS = "send_stamps"
        private const val KEY_STORAGE_PROBE = "storage_probe"
        private const val KEY_STREAK_TOUCHED = "streak_touched_at"
        private const val KEY_TOKEN = "token"
        private const val KEY_URL = "base_url"
        private const val KEY_WATCHDOG_NEXT = "watchdog_next_at"

        // Общий lock для всех экземпляров Prefs.
        private val STATE_LOCK = Any()
        // Scope, у которых commit соответствующего флага не подтвердился.
        private val JOURNAL_SEEN_UNCONFIRMED = HashSet<String>()
        /**
         * Like JOURNAL_SEEN_UNCONFIRMED, these sets exist only in memory, are keyed by scope and
         * are read and changed only under STATE_LOCK.
         */
        private val QUARANTINE_UNCONFIRMED = HashSet<String>()
        private val JOURNAL_LOST_UNCONFIRMED = HashSet<String>()

        /**
         * Cases are checked in this order, so an empty queue is settled before the pass limit;
         * HOLD and END are never forced by pass count.
         */
        fun quarantineVerdict(
            journalMissing: Boolean, active: Boolean, queueEmpty: Boolean, passes: Int
        ): QuarantineVerdict = when {
            // A missing journal starts quarantine only when it is not already active; an inactive
            // scope with its journal present gets NONE.
            !active && journalMissing -> QuarantineVerdict.START
            !active -> QuarantineVerdict.NONE
            // Example: active with an empty queue gives END if the journal is present and HOLD if
            // it is still missing.
            queueEmpty && !journalMissing -> QuarantineVerdict.END
            queueEmpty -> QuarantineVerdict.HOLD
            // Example: active with a non-empty queue gives END_FORCED at 96 passes and CONTINUE at
            // 95.
            passes >= QUARANTINE_MAX_PASSES -> QuarantineVerdict.END_FORCED
            else -> QuarantineVerdict.CONTINUE
        }

        fun journalLostVerdict(
            lostAt: Long, passes: Int, quarantineActive: Boolean = false
        ): JournalLostVerdict = when {
            // A zero loss time means nothing was recorded, whatever the pass count is.
            lostAt == 0L -> JournalLostVerdict.NONE
            // Active quarantine keeps the notice shown past the pass limit. Example: 672 passes
            // gives EXPIRE without quarantine and SHOW with it.
            passes >= JOURNAL_LOST_TTL_PASSES && !quarantineActive -> JournalLostVerdict.EXPIRE
            else -> JournalLostVerdict.SHOW
        }

        /**
         * Times below PLAUSIBLE_TIME_FLOOR_MS are treated as recorded under a wrong clock and are
         * not formatted.
         */
        fun journalLostDateText(lostAt: Long): String =
            if (lostAt < PLAUSIBLE_TIME_FLOOR_MS) {
                "дата неизвестна (часы были сбиты)"
            } else {
                // A new SimpleDateFormat is created per call and formats in the device's default
                // time zone.
                SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.forLanguageTag("ru")).format(Date(lostAt))
            }

        /**
         * Any exception from the settings lookup gives 0, the same value as when the setting is
         * absent; anchor writes elsewhere skip a boot count of 0.
         */
        fun bootCount(ctx: Context): Long =
            runCatching {
                Settings.Global.getInt(ctx.contentResolver, Settings.Global.BOOT_COUNT, 0).toLong()
            }.getOrDefault(0L)
    }
}
