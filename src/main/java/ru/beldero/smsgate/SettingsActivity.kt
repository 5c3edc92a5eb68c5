package ru.beldero.smsgate

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

/** Настройки: адрес сервера, токен, пауза, пачка, приём входящих. */
class SettingsActivity : Activity() {

    private val etUrl get() = requireViewById<EditText>(R.id.etUrl)
    private val etToken get() = requireViewById<EditText>(R.id.etToken)
    private val etDelay get() = requireViewById<EditText>(R.id.etDelay)
    private val etBatch get() = requireViewById<EditText>(R.id.etBatch)
    private val swInbound get() = requireViewById<Switch>(R.id.swInbound)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val p = Prefs(this)
        etUrl.setText(p.baseUrl)
        etToken.setText(p.token)
        etDelay.setText(p.delaySeconds.toString())
        etBatch.setText(p.batchLimit.toString())
        swInbound.isChecked = p.inboundEnabled
        requireViewById<TextView>(R.id.tvInboundState).text = getString(R.string.text_inbound_hint) +
            if (p.inboundActive) "" else " В этой сборке приём не действует."
        requireViewById<TextView>(R.id.btnCancel).setOnClickListener { finish() }
        requireViewById<TextView>(R.id.btnSave).setOnClickListener { save() }
    }

    /** Новый адрес сервера сохраняется только после подтверждения: журнал отправок у каждого адреса свой. */
    private fun save() {
        val url = etUrl.text.toString().trim()
        if (!Prefs(this).isUrlChange(url)) return store(url)
        AlertDialog.Builder(this)
            .setTitle("Сменить сервер?")
            .setMessage("Журнал отправок и очередь отчётов ведутся отдельно для каждого адреса. Перейти на $url?")
            .setPositiveButton("Сменить") { _, _ -> store(url) }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    private fun store(url: String) {
        val p = Prefs(this)
        p.baseUrl = url
        p.token = etToken.text.toString()
        etDelay.text.toString().toIntOrNull()?.let { p.delaySeconds = it }
        etBatch.text.toString().toIntOrNull()?.let { p.batchLimit = it }
        p.inboundEnabled = swInbound.isChecked
        LogStore.add(this, "Настройки сохранены")
        if (Scheduler.periodicWanted(p.enabled, p.inboundActive)) Scheduler.schedule(this)
        LineService.ensure(this)
        finish()
    }
}
