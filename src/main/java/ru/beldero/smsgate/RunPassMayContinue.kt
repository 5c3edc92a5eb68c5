/*
 * Lets a sync pass go on only while the worker is still running and the gateway is enabled.
 */
package ru.beldero.smsgate

/** Условие продолжения прохода синхронизации: воркер не остановлен и шлюз включён. */
internal class RunPassMayContinue(
    private val worker: SyncWorker,
    private val prefs: Prefs,
) : () -> Boolean {
    override fun invoke(): Boolean = !worker.isStopped && prefs.enabled
}
