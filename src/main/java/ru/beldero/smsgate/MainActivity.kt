package ru.beldero.smsgate

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import ru.beldero.smsgate.databinding.ActivityMainBinding

/** Главный экран: состояние шлюза, шаги настройки, лимиты, тревоги, журнал событий, отчёт. */
class MainActivity : Activity() {

    private lateinit var b: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.step1Btn.setOnClickListener { openSettings() }
        b.btnSetupEdit.setOnClickListener { openSettings() }
        b.step2Btn.setOnClickListener { requestPermissions(permissions(), 1) }
        b.step3Btn.setOnClickListener {
            runCatching {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
            }
        }
        b.step4Btn.setOnClickListener { setGateway(true) }
        b.swEnabled.setOnCheckedChangeListener { _, on -> if (on != Prefs(this).enabled) setGateway(on) }
        b.step5Btn.setOnClickListener { runCheck() }
        b.btnRun.setOnClickListener { runCheck() }
        b.btnJournalAck.setOnClickListener {
            if (Prefs(this).ackJournalLost()) Notifier.clear(this, 12)
            refresh()
        }
        b.btnInboundAck.setOnClickListener {
            if (Prefs(this).ackInboundDropped()) Notifier.clear(this, 13)
            refresh()
        }
        b.btnClearLog.setOnClickListener { LogStore.clear(this); refresh() }
        b.btnReport.setOnClickListener { showReport() }
        b.tvVersion.text = "Версия ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
        handleLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        refresh()
    }

    private fun permissions(): Array<String> =
        listOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS).let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) it + Manifest.permission.POST_NOTIFICATIONS else it
        }.toTypedArray()

    private fun openSettings() = startActivity(Intent(this, SettingsActivity::class.java))

    /** Включение и выключение шлюза. */
    private fun setGateway(on: Boolean) {
        val p = Prefs(this)
        p.enabled = on
        if (on) {
            p.enabledAt = System.currentTimeMillis()
            Scheduler.scheduleForced(this)
            LogStore.add(this, "Рассылка включена")
        } else {
            Scheduler.stopSending(this, keepPeriodic = p.inboundActive)
            LogStore.add(this, "Рассылка выключена")
        }
        LineService.ensure(this)
        refresh()
    }

    private fun runCheck() {
        Scheduler.runNow(this)
        refresh()
    }

    private fun time(ms: Long) = SimpleDateFormat("dd.MM HH:mm", Locale.forLanguageTag("ru")).format(Date(ms))

    private fun step(icon: ImageView, sub: TextView, btn: View, done: Boolean, text: String, warn: Boolean = false) {
        icon.setImageResource(if (warn) R.drawable.ic_step_warn else if (done) R.drawable.ic_step_done else R.drawable.ic_step_todo)
        sub.text = text
        btn.visibility = if (done && !warn) View.GONE else View.VISIBLE
    }

    private fun refresh() {
        val p = Prefs(this)
        val now = System.currentTimeMillis()
        val permsOk = permissions().all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        val batteryOk = getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) == true
        val checked = p.lastRunAt != 0L
        val lostAt = p.anyJournalLostAt()
        val journalAlert = Prefs.journalLostVerdict(lostAt, p.journalLostPasses, p.quarantineActive) ==
            Prefs.JournalLostVerdict.SHOW
        val dropped = p.inboundDropped

        // --- чип состояния ---
        val attention = (checked && !p.lastRunOk) || journalAlert || dropped > 0 ||
            Watchdog.staleMinutes(p, now) != null
        val (status, colors) = when {
            !p.isConfigured -> R.string.status_unconfigured to (R.color.status_neutral_bg to R.color.status_neutral_fg)
            p.enabled && attention -> R.string.status_attention to (R.color.status_err_bg to R.color.status_err_fg)
            p.enabled -> R.string.status_working to (R.color.status_ok_bg to R.color.status_ok_fg)
            p.inboundActive -> R.string.status_inbound_only to (R.color.status_neutral_bg to R.color.status_neutral_fg)
            else -> R.string.status_stopped to (R.color.status_warn_bg to R.color.status_warn_fg)
        }
        b.tvStatusChip.setText(status)
        b.tvStatusChip.backgroundTintList = ColorStateList.valueOf(getColor(colors.first))
        b.tvStatusChip.setTextColor(getColor(colors.second))
        b.swEnabled.isChecked = p.enabled
        b.tvHint.visibility = if (p.isConfigured) View.GONE else View.VISIBLE

        // --- шаги настройки ---
        val done = listOf(p.isConfigured, permsOk, batteryOk, p.enabled, checked && p.lastRunOk)
        step(b.step1Icon, b.step1Sub, b.step1Btn, done[0], if (p.isConfigured) p.baseUrl else "адрес сервера и токен не заданы")
        step(b.step2Icon, b.step2Sub, b.step2Btn, done[1], if (permsOk) "выданы" else "нужны отправка и приём SMS, уведомления")
        step(b.step3Icon, b.step3Sub, b.step3Btn, done[2],
            if (batteryOk) "система не усыпляет приложение" else "система может усыплять приложение")
        step(b.step4Icon, b.step4Sub, b.step4Btn, done[3], if (p.enabled) "включена с ${time(p.enabledAt)}" else "выключена")
        step(b.step5Icon, b.step5Sub, b.step5Btn, done[4],
            if (checked) p.lastRunResult else "ещё не проверяли", warn = checked && !p.lastRunOk)
        val todo = done.indexOfFirst { !it }
        b.tvSetupStep.text = if (todo < 0) getString(R.string.setup_done_title) else "Шаг ${todo + 1} из 5"
        b.layoutSteps.visibility = if (todo < 0) View.GONE else View.VISIBLE
        b.rowSetupDone.visibility = if (todo < 0) View.VISIBLE else View.GONE
        b.tvSetupDoneSub.text = p.baseUrl

        // --- последний проход, лимиты, сторож ---
        b.tvLastRun.text = getString(R.string.label_last_run) + ": " +
            if (checked) "${time(p.lastRunAt)} — ${p.lastRunResult}" else "ещё не было"
        b.tvLastRun.setTextColor(getColor(if (!checked || p.lastRunOk) R.color.status_neutral_fg else R.color.status_err_fg))
        val nowSec = p.limitsNowSec(this)
        val usage = p.limitsUsage(nowSec)
        val caps = p.effectiveCaps()
        b.tvLimitsHour.text = getString(R.string.label_limit_hour) + ": ${usage.lastHour} из ${caps.perHour}"
        b.barHour.max = caps.perHour
        b.barHour.progress = usage.lastHour
        b.tvLimitsDay.text = getString(R.string.label_limit_day) + ": ${usage.lastDay} из ${caps.perDay}" +
            Diagnostics.nightNote(caps, nowSec)
        b.barDay.max = caps.perDay
        b.barDay.progress = usage.lastDay
        b.tvWatchdog.text = Watchdog.statusText(p, now)

        // --- тревоги ---
        val alerts = ArrayList<String>()
        if (journalAlert) alerts += "Журнал отправленных пропадал (${Prefs.journalLostDateText(lostAt)}): " +
            "неподтверждённое ушло серверу как unknown."
        if (dropped > 0) alerts += "Очередь входящих переполнялась: выброшено $dropped."
        b.cardAlert.visibility = if (alerts.isEmpty()) View.GONE else View.VISIBLE
        b.tvAlert.text = alerts.joinToString("\n")
        b.btnJournalAck.visibility = if (journalAlert) View.VISIBLE else View.GONE
        b.btnInboundAck.visibility = if (dropped > 0) View.VISIBLE else View.GONE

        b.tvInbound.text = "Входящие: приём ${if (p.inboundActive) "действует" else "не действует"}" +
            ", ждут выгрузки ${p.inboundPending().size}"
        b.tvLog.text = LogStore.read(this).joinToString("\n")
    }

    /** Лист отчёта: сохранить в файл, поделиться текстом, выгрузить на сервер. */
    private fun showReport() {
        val report = Diagnostics.buildReport(this)
        val d = Dialog(this)
        d.setContentView(R.layout.bottom_sheet_report)
        d.requireViewById<View>(R.id.rowSave).setOnClickListener {
            d.dismiss()
            val f = File(getExternalFilesDir(null) ?: filesDir, "smsgate-report-${System.currentTimeMillis()}.txt")
            say(runCatching { f.writeText(report) }.fold({ "Отчёт сохранён: ${f.path}" }, { "Отчёт не сохранился: ${it.message}" }))
        }
        d.requireViewById<View>(R.id.rowShare).setOnClickListener {
            d.dismiss()
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, report),
                getString(R.string.report_share)))
        }
        d.requireViewById<View>(R.id.rowUpload).setOnClickListener {
            d.dismiss()
            val p = Prefs(this)
            BACKGROUND.execute {
                val r = runCatching { Api(p.baseUrl, p.token).uploadLog(report) }
                runOnUiThread {
                    say(r.fold({ "Отчёт выгружен на сервер" }, { "Отчёт не выгрузился: ${it.message}" }))
                    refresh()
                }
            }
        }
        d.show()
    }

    /** Привязка по ссылке smsgate://app?url=…&code=…: код меняется на токен, адрес и токен сохраняются. */
    private fun handleLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (intent.action != Intent.ACTION_VIEW || uri.host != BuildConfig.LINK_HOST) return
        setIntent(Intent(this, MainActivity::class.java))
        val url = uri.getQueryParameter("url").orEmpty().trim()
        val code = uri.getQueryParameter("code").orEmpty().trim()
        BACKGROUND.execute {
            val r = runCatching { Api.claim(url, code) }
            runOnUiThread {
                r.onSuccess { token ->
                    val p = Prefs(this)
                    p.baseUrl = url
                    p.token = token
                    say("Телефон привязан к серверу $url")
                }.onFailure { say("Привязка не удалась: ${it.message}") }
                refresh()
            }
        }
    }

    /** Итог действия: коротким сообщением на экране и строкой в журнале. */
    private fun say(text: String) {
        LogStore.add(this, text)
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    companion object {
        /** Сеть и диск — не на главном потоке. */
        private val BACKGROUND = Executors.newSingleThreadExecutor { r ->
            Thread(r, "smsgate-ui-io").apply { isDaemon = true }
        }
    }
}
