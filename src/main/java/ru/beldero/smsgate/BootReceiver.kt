/*
 * After boot, quick-boot power-on or an update of this package, re-arms the watchdog and restores
 * periodic polling on a background thread. goAsync keeps the broadcast pending until that work
 * finishes.
 */
package ru.beldero.smsgate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.TimeUnit

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // pendingResult держит приёмник живым, пока идёт работа, потом finish().
                val pending = goAsync()
                val thread = Thread {
                    runCatching {
                        val p = Prefs(ctx)
                        // Взводим watchdog, если он отсутствует.
                        if (p.enabled) Watchdog.armIfMissing(ctx)
                        // Восстанавливаем периодический опрос и ждём постановки не дольше 8 с.
                        if (Scheduler.periodicWanted(p.enabled, p.inboundActive)) {
                            val operation = Scheduler.ensureScheduled(ctx)
                            // Waits at most 8 seconds for the enqueue result. A timeout or failure
                            // is swallowed here, so the thread still reaches finish.
                            runCatching { operation.result.get(8, TimeUnit.SECONDS) }
                        }
                    }.onFailure { e ->
                        runCatching { LogStore.add(ctx, "Старт после загрузки/обновления не удался: ${e.message}") }
                    }
                    // This runs whether the block succeeded or failed, because runCatching catches
                    // its exceptions. It releases the pending broadcast.
                    pending.finish()
                }
                // Необработанные ошибки потока пишем в диагностический лог.
                thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e ->
                    runCatching { LogStore.add(ctx, "Старт после загрузки: необработанная ошибка: ${e.message}") }
                }
                thread.start()
            }
        }
    }
}
