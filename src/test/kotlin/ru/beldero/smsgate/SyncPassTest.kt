/*
 * Runs whole sync passes against a local GatewayServer and checks three things. The first is the
 * records the server keeps (ack, defer, sim_seen). The second is what the RadioShadow on
 * SmsManager last sent. The third is what Prefs holds afterwards: run result, limit usage and
 * counters. Every test starts enabled with the right token; pass() asks for a manual run and waits
 * for it to finish. sms() builds the broadcast an incoming message arrives in, so the inbound
 * receiver can be fed the echo of a check message.
 */
package ru.beldero.smsgate

import android.app.NotificationManager
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import gateway.GatewayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class SyncPassTest {
    private val app = Host.app
    private val server = GatewayServer("tok", null, 0)
    private lateinit var url: String

    @Before
    fun setUp() {
        url = "http://127.0.0.1:${server.start(0)}/gw.php"
        Prefs(app).apply { baseUrl = url; token = "tok"; enabled = true }
    }

    @After
    fun tearDown() = server.stop()

    /** One pass, run by the WorkManager stand-in as the run button asks for it. */
    private fun pass() {
        Scheduler.runNow(app)
        Host.finished(Scheduler.MANUAL_NAME, 150_000)
    }

    /**
     * A null lastSentTextMessageParams on this shadow means no SMS was sent in the test.
     */
    private fun radio() = Shadow.extract<RadioShadow>(app.getSystemService(SmsManager::class.java))
    private fun notification(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(id)
    private fun acks() = server.records.filter { it.startsWith("ack ") }

    /** An incoming SMS as the radio hands it over: one GSM deliver PDU in UCS-2. */
    private fun sms(from: String, text: String): Intent {
        val digits = from.trimStart('+')
        // Digits are packed two per byte, low nibble first, with an F filler for an odd count:
        // "79123456789" is padded to "79123456789F", "79" gives 0x97 and "9F" gives 0xF9.
        val bcd = digits.padEnd(digits.length + digits.length % 2, 'F').chunked(2)
            .map { (it[1].digitToInt(16) shl 4 or it[0].digitToInt(16)).toByte() }
        val ud = text.toByteArray(Charsets.UTF_16BE)
        // The address length byte is the digit count before padding. The last header byte is the
        // UTF-16BE byte count, two per character ("Привет" gives 12), so a text of up to 127
        // characters fits in it.
        val pdu = byteArrayOf(0x00, 0x04, digits.length.toByte(), 0x91.toByte()) + bcd +
            byteArrayOf(0x00, 0x08, 0x62, 0x21, 0x81.toByte(), 0x21, 0x00, 0x00, 0x00, ud.size.toByte()) + ud
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
    }

    @Test
    fun passSendsQueuedMessagesAndAcksThem() {
        val a = server.add("+79123456789", "Ваш заказ готов", false, false)
        val b = server.add("89120000002", "Second message", false, false)
        pass()
        assertEquals(listOf("ack $a sent", "ack $b sent"), acks())
        // The national form 89120000002 goes out as +79120000002; b is the last send, as the acks
        // come in queue order.
        assertEquals("+79120000002", radio().lastSentTextMessageParams.destinationAddress)
        val prefs = Prefs(app)
        assertTrue(prefs.lastRunResult, prefs.lastRunResult.startsWith("отправлено 2 сообщения"))
        assertTrue(prefs.lastRunOk)
        // Both sends count in the last-hour usage.
        assertEquals(2, prefs.limitsUsage(System.currentTimeMillis() / 1000).lastHour)
    }

    @Test
    fun rejectedTextAndRepeatAreReportedWithoutSending() {
        // 700 characters is over the text limit, so this message is acked rejected without being
        // sent.
        val bad = server.add("+79123456789", "x".repeat(700), false, false)
        val repeat = server.add("+79123456789", "Повтор", false, false)
        // Marking the id as attempted before the pass makes it a repeat: it is acked unknown, is
        // not sent, and the repeat streak becomes 1.
        Prefs(app).markAttempted(repeat)
        pass()
        assertEquals(2, acks().size)
        assertTrue(acks()[0], acks()[0].startsWith("ack $bad rejected (текст длиннее"))
        assertTrue(acks()[1], acks()[1].startsWith("ack $repeat unknown (повтор из очереди"))
        assertNull(radio().lastSentTextMessageParams)
        assertEquals(1, Prefs(app).repeatStreak)
    }

    @Test
    fun limitWaitStopsTheBatch() {
        val now = System.currentTimeMillis() / 1000
        // An attempt recorded 10 s ago under the rule of at most one SMS a minute makes the pass
        // stop and wait: nothing is acked or sent, and the result names the rule.
        Prefs(app).markAttempted(500, now - 10)
        server.add("+79123456789", "Ждёт лимита", false, false)
        pass()
        assertTrue(acks().isEmpty())
        assertNull(radio().lastSentTextMessageParams)
        assertTrue(Prefs(app).lastRunResult, Prefs(app).lastRunResult.contains("не чаще одной SMS в минуту"))
    }

    @Test
    fun apiMessageIsDeferredWhileTheServerKeepsApiClosed() {
        // While the server keeps API sending closed, a message added with the fourth argument true
        // is deferred, neither acked nor sent.
        server.apiOpen = false
        val id = server.add("+79123456789", "Рассылка по API", false, true)
        pass()
        assertTrue(server.records.contains("defer $id"))
        assertTrue(acks().isEmpty())
        assertNull(radio().lastSentTextMessageParams)
    }

    @Test
    fun pullFailureIsShownAndRunNotOk() {
        // A wrong token gets HTTP 401: notification 2 is posted and the run is marked not ok.
        Prefs(app).token = "wrong"
        pass()
        assertNotNull(notification(2))
        assertFalse(Prefs(app).lastRunOk)
        assertTrue(Prefs(app).lastRunResult.startsWith("сервер отклонил запрос: HTTP 401"))
    }

    @Test
    fun pendingAckIsSentOnTheNextPass() {
        Prefs(app).addPendingAck(Api.buildAckPayload(listOf(AckResult.sent(42))))
        pass()
        assertEquals(listOf("ack 42 sent"), acks())
        assertTrue(Prefs(app).pendingAcks().isEmpty())
    }

    @Test
    fun manualRunWhileDisabledOnlyChecks() {
        Prefs(app).enabled = false
        server.add("+79123456789", "Не отправлять", false, false)
        pass()
        assertTrue(acks().isEmpty())
        assertNull(radio().lastSentTextMessageParams)
        // While disabled, the run only reports that the link works and the queue size, 1 here, and
        // sends nothing.
        assertEquals("связь есть, в очереди 1; рассылка выключена — не отправляю", Prefs(app).lastRunResult)
    }

    @Test
    fun lostJournalPutsTheQueueInQuarantine() {
        // An outcome is recorded and then the smsgate_state file is wiped, so the pass finds its
        // sent journal gone. The queued id is acked unknown, nothing is sent, quarantine turns on
        // and notification 12 shows.
        Prefs(app).recordOutcome(1000, 's')
        app.getSharedPreferences("smsgate_state", 0).edit().clear().commit()
        val id = server.add("+79123456789", "После пропажи журнала", false, false)
        pass()
        assertTrue(acks().single(), acks().single().startsWith("ack $id unknown (журнал отправленных пропал"))
        assertNull(radio().lastSentTextMessageParams)
        assertTrue(Prefs(app).quarantineActive)
        assertNotNull(notification(12))
    }

    @Test
    fun simCheckGoesFromTestMessageToServerConfirmation() {
        // The third argument true makes this a SIM check message; it is sent and acked like any
        // other.
        val id = server.add("+79123456789", "Проверка номера 5521", true, false)
        pass()
        assertEquals(listOf("ack $id sent"), acks())
        // Another SMS is dropped while inbound is inactive; the test message coming back is consumed.
        InboundSmsReceiver().onReceive(app, sms("+79120000002", "Привет"))
        InboundSmsReceiver().onReceive(app, sms("+79123456789", "Проверка номера 5521"))
        // The receiver consumed the echo and asked for a pass; the pass tells the server.
        Host.until(what = "sim_seen") { Prefs(app).simConfirmedCount == 1 }
        assertTrue(Prefs(app).inboundPending().isEmpty())
        assertTrue(server.records.contains("sim_seen $id true"))
    }
}
