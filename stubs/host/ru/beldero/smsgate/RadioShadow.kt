/*
 * Stand-in for the phone's radio under Robolectric, which has none (its SmsManager cannot split a
 * text and never answers a sent intent). Splits a text into SMS parts as the GSM 7-bit and UCS-2
 * encodings do, records the send as ShadowSmsManager does, and answers each part's sent intent:
 * the part went out. Registered for every host run in robolectric.properties.
 */
package ru.beldero.smsgate

import android.app.Activity
import android.app.PendingIntent
import android.telephony.SmsManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

@Implements(SmsManager::class)
class RadioShadow : ShadowSmsManager() {

    @Implementation
    fun divideMessage(text: String): ArrayList<String> {
        val gsm = text.all { it in GSM_BASIC || it in GSM_EXTENDED }
        val cost = { c: Char -> if (gsm && c in GSM_EXTENDED) 2 else 1 }
        val total = text.sumOf(cost)
        val (single, part) = if (gsm) 160 to 153 else 70 to 67
        if (total <= single) return arrayListOf(text)
        val parts = ArrayList<String>()
        val cur = StringBuilder()
        var used = 0
        for (c in text) {
            if (used + cost(c) > part) { parts += cur.toString(); cur.clear(); used = 0 }
            cur.append(c); used += cost(c)
        }
        if (cur.isNotEmpty()) parts += cur.toString()
        return parts
    }

    @Implementation
    override fun sendTextMessage(destinationAddress: String?, scAddress: String?, text: String?,
        sentIntent: PendingIntent?, deliveryIntent: PendingIntent?) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent)
        answer(listOf(sentIntent))
    }

    @Implementation
    override fun sendMultipartTextMessage(destinationAddress: String?, scAddress: String?, parts: ArrayList<String>?,
        sentIntents: ArrayList<PendingIntent>?, deliveryIntents: ArrayList<PendingIntent>?) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents)
        answer(sentIntents.orEmpty())
    }

    private fun answer(intents: List<PendingIntent?>) {
        val ctx = RuntimeEnvironment.getApplication()
        intents.forEach { it?.send(ctx, Activity.RESULT_OK, null) }
    }

    companion object {
        private const val GSM_BASIC = "@£\$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?" +
            "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà"
        private const val GSM_EXTENDED = "^{}\\[~]|€\u000c"
    }
}
