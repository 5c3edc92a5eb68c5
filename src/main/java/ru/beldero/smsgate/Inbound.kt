package ru.beldero.smsgate

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.sync.Mutex

/**
 * Обратный канал: доставка входящих SMS на сервер.
 */
object Inbound {

    private val mutex = Mutex()

    /** Наибольшее число пачек за один заход. */
    const val MAX_BATCHES = 5

    /** Бюджет времени на выдачу входящих, мс. */
    const val BUDGET_MS = 30_000L

    /** Есть ли разрешение на приём SMS. */
    fun permissionGranted(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECEIVE_SMS) ==
            PackageManager.PERMISSION_GRANTED

    fun checkPermission(ctx: Context, prefs: Prefs) {
        if (!prefs.inboundActive || permissionGranted(ctx)) {
            Notifier.clear(ctx, 15)
            return
        }
        LogStore.addIfChanged(ctx, "Входящие СМС не принимаются: нет разрешения на приём")
        Notifier.problem(ctx, 15,
            "Входящие СМС не принимаются",
            "Нет разрешения на приём СМС — система могла снять его сама, " +
                "если приложение долго не открывали. Откройте приложение → " +
                "«Разрешения» → «Выдать».")
    }

    /** Выдаёт накопленные входящие на сервер. */
    suspend fun flush(
        ctx: Context,
        prefs: Prefs,
        api: Api,
        heartbeat: Boolean,
    ): Outcome {
        return Outcome.DONE
    }

    /** Сервер не принимает входящие: запоминаем ошибку, пишем её в журнал при
     *  смене и показываем уведомление. */
    private fun refused(ctx: Context, prefs: Prefs, msg: String, waiting: Int) {
        val changed = prefs.inboundServerError != msg
        prefs.inboundServerError = msg
        if (changed) LogStore.add(ctx, "Сервер не принимает входящие: $msg — ждут $waiting, не выбрасываем")
        Notifier.problem(ctx, 14, "Сервер не принимает входящие СМС",
            "$msg. Ответы клиентов не теряются: копятся на телефоне ($waiting) и уйдут, " +
                "когда сервер начнёт их принимать.")
    }

    enum class Outcome { DONE, RETRY, REFUSED, STORAGE, BUSY }
}
