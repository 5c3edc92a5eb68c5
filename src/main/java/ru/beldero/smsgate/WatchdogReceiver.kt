package ru.beldero.smsgate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Будильник сторожа: проверяет простой рассылки, восстанавливает расписание и взводится заново. */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != Watchdog.ACTION_CHECK) return
        val prefs = Prefs(ctx)
        Watchdog.staleMinutes(prefs, System.currentTimeMillis())?.let { min ->
            LogStore.add(ctx, "СТОРОЖ: рассылка не завершала проход $min мин")
            Notifier.problem(ctx, 5, "Рассылка простаивает",
                "Проход не завершался $min мин. Откройте приложение: проверьте связь, настройки и энергосбережение.")
        }
        if (prefs.enabled) {
            Scheduler.ensureScheduled(ctx)
            Watchdog.arm(ctx)
        }
    }
}
