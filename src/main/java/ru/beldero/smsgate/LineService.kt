package ru.beldero.smsgate

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Линия с сервером: пока сервер предлагает долгий опрос (wait в ответе pull), держит запрос
 * action=wait и запускает проход сразу, как только сервер скажет, что очередь готова.
 */
class LineService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var polling: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Notifier.ensureChannel(this)
        startForeground(ID_LINE, Notifier.build(this, getString(R.string.app_name), "Линия с сервером открыта"),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        running = true
        if (polling?.isActive != true) polling = scope.launch(block = LinePolling(this))
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        scope.cancel()
        super.onDestroy()
    }

    /** Долгий опрос, пока рассылка включена и сервер его предлагает; потом служба останавливается. */
    suspend fun pollQueue() {
        while (true) {
            val prefs = Prefs(this)
            val offer = prefs.serverWait
            if (!prefs.enabled || !prefs.isConfigured || offer == null) break
            val res = try {
                Api(prefs.baseUrl, prefs.token).wait(offer.maxSec)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!Api.isRetryable(e)) {
                    LogStore.add(this, "Линия с сервером закрыта: ${e.message}")
                    break
                }
                LogStore.addIfChanged(this, "Линия: сервер недоступен (${e.message}) — повтор через ${offer.retrySec} с")
                delay(offer.retrySec * 1000L)
                continue
            }
            if (res.ready) {
                if (!SyncWorker.passBusy()) Scheduler.runNow(this)
                // Пока проход разбирает очередь, сервер отвечал бы «готово» снова и снова.
                delay(res.retrySec * 1000L)
            } else if (res.busy) {
                delay(res.retrySec * 1000L)
            }
            val untilNext = res.nextAtSec * 1000L - System.currentTimeMillis()
            if (untilNext > 0) delay(untilNext)
        }
        running = false
        stopSelf()
    }

    companion object {
        const val ID_LINE = 16

        @Volatile
        private var running = false

        /** Запускает линию, когда она нужна (рассылка включена, настроена, сервер предлагает wait), иначе гасит. */
        fun ensure(ctx: Context) {
            val p = Prefs(ctx)
            val intent = Intent(ctx, LineService::class.java)
            if (p.enabled && p.isConfigured && p.serverWait != null) {
                if (!running) runCatching { ctx.startForegroundService(intent) }
                    .onFailure { LogStore.add(ctx, "Линия с сервером не запустилась: ${it.message}") }
            } else if (running) {
                ctx.stopService(intent)
            }
        }

        fun statusText(prefs: Prefs): String = "Линия с сервером: " + when {
            running -> "открыта"
            prefs.serverWait == null -> "сервер не предлагает"
            else -> "закрыта"
        }
    }
}
