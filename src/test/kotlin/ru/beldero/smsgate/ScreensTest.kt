/*
 * Robolectric tests of the settings form and the main activity. Each test drives the screens by
 * clicks or VIEW intents and checks the result through Prefs, the work named smsgate_sync, the
 * local GatewayServer's records and the log lines read by LogStore. JUnit makes a new instance per
 * test, so each test has its own server, which tearDown stops.
 */
package ru.beldero.smsgate

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.work.WorkInfo
import gateway.GatewayServer
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import ru.beldero.smsgate.databinding.ActivityMainBinding

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = Host.app
    /**
     * PAIR-1 is the pairing code that the link in the last test sends as code=PAIR-1.
     */
    private val server = GatewayServer("tok", "PAIR-1", 0)

    @After
    fun tearDown() = server.stop()

    /**
     * The port returned by start(0) goes into the address; returning Prefs lets a test chain on
     * and set enabled.
     */
    private fun configure() = Prefs(app).apply { baseUrl = "http://127.0.0.1:${server.start(0)}/gw.php"; token = "tok" }

    private fun main(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Binds the first child of the content frame, the layout's root, so the test reads the very
     * views the activity shows.
     */
    private fun binding(c: org.robolectric.android.controller.ActivityController<MainActivity>) =
        ActivityMainBinding.bind(c.get().findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) })

    @Test
    fun settingsFormIsSavedAndANewServerAddressAsksFirst() {
        val first = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        first.requireViewById<EditText>(R.id.etUrl).setText("https://one.example/gw.php")
        first.requireViewById<EditText>(R.id.etToken).setText("t1")
        first.requireViewById<EditText>(R.id.etDelay).setText("120")
        first.requireViewById<View>(R.id.btnSave).performClick()
        // With no address stored yet, the first address is saved at once and the form closes.
        assertTrue(first.isFinishing)
        assertEquals("https://one.example/gw.php", Prefs(app).baseUrl)
        assertEquals(120, Prefs(app).delaySeconds)

        val second = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        second.requireViewById<EditText>(R.id.etUrl).setText("https://two.example/gw.php")
        second.requireViewById<View>(R.id.btnSave).performClick()
        // Changing an address that is already saved is held until the alert's positive button is
        // pressed; the main looper is then idled so the click's handling runs before the checks.
        assertEquals("https://one.example/gw.php", Prefs(app).baseUrl)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://two.example/gw.php", Prefs(app).baseUrl)
        // The token entered in the first form is kept, though the second form only changed the
        // address.
        assertEquals("t1", Prefs(app).token)
    }

    @Test
    fun switchTurnsTheGatewayOnAndOff() {
        configure()
        val b = binding(main())
        b.swEnabled.performClick()
        assertTrue(Prefs(app).enabled)
        // Turning on leaves at least one unfinished smsgate_sync work; turning off leaves that
        // single entry listed as CANCELLED.
        assertTrue(Host.works("smsgate_sync").any { !it.state.isFinished })
        assertEquals(app.getString(R.string.status_working), b.tvStatusChip.text.toString())
        b.swEnabled.performClick()
        assertTrue(!Prefs(app).enabled)
        assertEquals(WorkInfo.State.CANCELLED, Host.works("smsgate_sync").single().state)
        assertEquals(app.getString(R.string.status_stopped), b.tvStatusChip.text.toString())
    }

    @Test
    fun runButtonRunsAPassWhoseResultTheScreenShows() {
        configure().enabled = true
        val id = server.add("+79123456789", "С экрана", false, false)
        val c = main()
        binding(c).btnRun.performClick()
        Host.finished(Scheduler.MANUAL_NAME)
        assertTrue(server.records.contains("ack $id sent"))
        // Pausing and resuming runs onResume again after the background pass, before the texts are
        // read.
        c.pause().resume()
        val b = binding(c)
        assertTrue(b.tvLastRun.text.toString(), b.tvLastRun.text.contains("отправлено 1 сообщение"))
        assertTrue(b.tvLog.text.contains("Проход: отправлено 1 сообщение"))
        // One send gives an hourly count of 1, shown against 15.
        assertTrue(b.tvLimitsHour.text.toString(), b.tvLimitsHour.text.endsWith(": 1 из 15"))
    }

    @Test
    fun journalAlertHidesAfterItsButton() {
        // A lost journal noted now makes the alert card show when the screen starts.
        Prefs(app).noteJournalLost(System.currentTimeMillis())
        val b = binding(main())
        assertEquals(View.VISIBLE, b.cardAlert.visibility)
        b.btnJournalAck.performClick()
        assertEquals(View.GONE, b.cardAlert.visibility)
    }

    @Test
    fun reportUploadReachesTheServer() {
        configure()
        // Opening the report dialog and clicking its upload row sends the report; the test waits
        // for the log line and the server's log record.
        binding(main()).btnReport.performClick()
        (ShadowDialog.getLatestDialog() as Dialog).requireViewById<View>(R.id.rowUpload).performClick()
        Host.until(what = "uploaded report") { LogStore.read(app).any { it.endsWith("Отчёт выгружен на сервер") } }
        assertTrue(server.records.any { it.startsWith("log ") })
        // The report names the running build as version name followed by the version code in
        // brackets.
        assertTrue(Diagnostics.buildReport(app).contains("${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"))
    }

    @Test
    fun pairingLinkStoresTheClaimedTokenAndRefusesHttp() {
        val https = server.startHttps(0)
        // The default socket factory of HttpsURLConnection applies process-wide, so the app's
        // claim request goes through the server's SSL context.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext(true).socketFactory)
        val link = "smsgate://app?url=https://127.0.0.1:$https/gw.php&code=PAIR-1"
        main(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // Opening the https link claims the token "tok" for code PAIR-1 and stores the link's
        // address.
        Host.until(what = "claimed token") { Prefs(app).token == "tok" }
        assertEquals("https://127.0.0.1:$https/gw.php", Prefs(app).baseUrl)

        main(Intent(Intent.ACTION_VIEW, Uri.parse("smsgate://app?url=http://127.0.0.1:$https/gw.php&code=PAIR-1")))
        Host.until(what = "refusal") { LogStore.read(app).any { it.endsWith("Привязка не удалась: адрес должен начинаться с https://") } }
    }
}
