package ru.beldero.smsgate

import android.app.Activity
import android.app.AlertDialog
import android.app.Service
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import java.io.FileInputStream
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The app started in its host as a phone starts it: the Application, then the manifest's launcher
 * activity, with the radio shadow and the main looper kept running. What the user types and taps
 * comes from -D arguments; at the end the main screen's texts are printed. Not part of the default
 * test run (see README, "Start").
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    private val app = Host.app
    private fun arg(name: String): String? = System.getProperty(name)?.takeIf { it.isNotBlank() }

    @Test
    fun launch() {
        arg("trust")?.let { trustCertificate(it) }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        val screen = main.get().findViewById<View>(android.R.id.content)!!
        arg("link")?.let { main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it))); runHost(10_000) { Prefs(app).isConfigured } }
        if (listOf("url", "token", "delay", "batch").any { arg(it) != null }) {
            screen.requireViewById<View>(R.id.btnSetupEdit).takeIf { it.isShown }?.performClick()
                ?: screen.requireViewById<View>(R.id.step1Btn).performClick()
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
            mapOf("url" to R.id.etUrl, "token" to R.id.etToken, "delay" to R.id.etDelay, "batch" to R.id.etBatch)
                .forEach { (name, id) -> arg(name)?.let { settings.requireViewById<EditText>(id).setText(it) } }
            settings.requireViewById<View>(R.id.btnSave).performClick()
            (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
                ?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
            main.pause().resume()
        }
        if (arg("enable") == "true" && !Prefs(app).enabled) screen.requireViewById<View>(R.id.swEnabled).performClick()
        if (arg("enable") == "false" && Prefs(app).enabled) screen.requireViewById<View>(R.id.swEnabled).performClick()
        if (arg("run") == "true") screen.requireViewById<View>(R.id.btnRun).performClick()
        val started = System.currentTimeMillis()
        runHost(1000L * (arg("seconds")?.toLong() ?: 120)) {
            System.currentTimeMillis() - started > 3000 && (Host.works("smsgate_sync") + Host.works(Scheduler.MANUAL_NAME))
                .none { it.state == androidx.work.WorkInfo.State.RUNNING || it.state == androidx.work.WorkInfo.State.BLOCKED } &&
                Host.works(Scheduler.MANUAL_NAME).all { it.state.isFinished }
        }
        main.pause().resume()
        print(screen)
    }

    /** The host's loop; a service that the app starts is created and started as the system does it. */
    private fun runHost(ms: Long, done: () -> Boolean) = Host.loop(ms) {
        shadowOf(app).nextStartedService?.let {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(it.component!!.className) as Class<Service>, it).create().startCommand(0, 1)
        }
        done()
    }

    /** The host trusts the stand-in server's self-signed certificate (a PKCS12 store, password changeit). */
    private fun trustCertificate(path: String) {
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, "changeit".toCharArray()) } }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
    }

    private fun print(v: View) {
        if (!v.isShown) return
        when (v) {
            is TextView -> if (v.text.isNotBlank()) println("| " + v.text.toString().replace("\n", "\n|   "))
            is ProgressBar -> println("| [${v.progress} из ${v.max}]")
            is ViewGroup -> for (i in 0 until v.childCount) print(v.getChildAt(i))
        }
    }
}
