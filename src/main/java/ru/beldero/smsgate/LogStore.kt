package ru.beldero.smsgate

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Журнал событий для экрана и отчёта: по записи на строку в файле приложения, со временем.
 * Запись идёт в фоновом потоке; [flush] ждёт, пока очередь записей уйдёт на диск.
 */
object LogStore {

    /** Сколько последних записей показываем и храним. */
    const val KEEP = 300

    private const val FILE = "events.log"

    private val WRITER = Executors.newSingleThreadExecutor { r ->
        Thread(r, "smsgate-log").apply { isDaemon = true }
    }

    @Volatile
    private var lastText: String? = null

    private fun file(ctx: Context) = File(ctx.applicationContext.filesDir, FILE)

    fun add(ctx: Context, text: String) {
        lastText = text
        val line = SimpleDateFormat("dd.MM HH:mm:ss", Locale.forLanguageTag("ru")).format(Date()) +
            " " + text.replace('\n', ' ')
        val f = file(ctx)
        WRITER.execute {
            runCatching {
                f.appendText(line + "\n")
                // Файл ужимается до KEEP записей, когда вырастает вдвое.
                val lines = f.readLines()
                if (lines.size > KEEP * 2) f.writeText(lines.takeLast(KEEP).joinToString("\n", postfix = "\n"))
            }
        }
    }

    /** Пишет запись, только если она отличается от предыдущей. */
    fun addIfChanged(ctx: Context, text: String) {
        if (text != lastText) add(ctx, text)
    }

    /** Ждёт записи очереди на диск не дольше [ms]. */
    fun flush(ms: Long) {
        runCatching { WRITER.submit {}.get(ms, TimeUnit.MILLISECONDS) }
    }

    /** Последние [KEEP] записей, старые сверху. */
    fun read(ctx: Context): List<String> {
        flush(1000L)
        val f = file(ctx)
        return if (f.exists()) f.readLines().filter { it.isNotBlank() }.takeLast(KEEP) else emptyList()
    }

    fun clear(ctx: Context) {
        val f = file(ctx)
        lastText = null
        runCatching { WRITER.submit { f.delete() }.get(1000L, TimeUnit.MILLISECONDS) }
    }
}
