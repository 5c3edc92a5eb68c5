package ru.beldero.smsgate

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CompletableDeferred

/**
 * Считает колбэки частей многочастной отправки: запоминает первую ошибку и число
 * успешных частей, а когда отчитались все части, завершает [outcome].
 */
class SentPartsReceiver(
    private val parts: ArrayList<String>,
    private val outcome: CompletableDeferred<SendOutcome>
) : BroadcastReceiver() {

    var remaining = parts.size
    var okParts = 0
    var firstError: String? = null

    override fun onReceive(c: Context, i: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            okParts++
        } else if (firstError == null) {
            firstError = SmsSender.describeError(resultCode)
        }
        if (--remaining <= 0) outcome.complete(SmsSender.outcomeFor(parts.size, okParts, firstError))
    }
}
