package ru.beldero.smsgate

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The host's part in tests: the main looper kept running and the clock kept going, as on a phone. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    fun until(timeoutMs: Long = 20_000, what: String = "condition", cond: () -> Boolean) {
        if (!loop(timeoutMs, cond)) fail("timed out waiting for $what")
    }

    /** Runs the main looper and the clock until [cond] holds (true) or [timeoutMs] passes (false). */
    fun loop(timeoutMs: Long, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        var last = System.nanoTime()
        while (!cond()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            val now = System.nanoTime()
            // A little ahead of real time: the app's waits (coroutine delays) run on real time and
            // must never find the host's clock behind them.
            ShadowSystemClock.advanceBy(Duration.ofNanos((now - last) * 11 / 10))
            last = now
        }
        return true
    }

    fun works(name: String): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /** Waits until the unique work [name] has run to its end. */
    fun finished(name: String, timeoutMs: Long = 30_000) =
        until(timeoutMs, name) { works(name).let { it.isNotEmpty() && it.all { w -> w.state.isFinished } } }
}
