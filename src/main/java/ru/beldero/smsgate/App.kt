/*
 * On process start, creates the notification channel and, if the settings call for periodic
 * polling, schedules it again. A channel failure is ignored, and a scheduling failure is logged
 * instead of crashing startup.
 */
package ru.beldero.smsgate

import android.app.Application

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        runCatching { Notifier.ensureChannel(this) }
        // Восстанавливаем периодический опрос, если он нужен при текущих настройках.
        runCatching {
            val p = Prefs(this)
            if (Scheduler.periodicWanted(p.enabled, p.inboundActive)) Scheduler.ensureScheduled(this)
        }.onFailure { e ->
            runCatching { LogStore.add(this, "Старт приложения: не удалось восстановить расписание: ${e.message}") }
        }
    }
}
