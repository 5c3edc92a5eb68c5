package ru.beldero.smsgate

import org.json.JSONArray
import org.json.JSONObject

// Чистая логика очереди отчётов (status-очереди) — без Android-зависимостей.
object AckQueue {

    /** Множество id сообщений, перечисленных в `results` пейлоада. Битый JSON
     *  даёт то, что успели прочитать (или пустое множество). */
    fun idsOf(payload: String): Set<Long> {
        val ids = HashSet<Long>()
        runCatching {
            val results = JSONObject(payload).optJSONArray("results") ?: return ids
            for (i in 0 until results.length()) {
                val id = results.optJSONObject(i)?.optLong("id", -1L) ?: -1L
                if (id > 0) ids.add(id)
            }
        }.getOrElse { return ids }
        return ids
    }

    /** Из очереди пейлоадов убрать переданные id. Пейлоады без
     *  `results` и битый JSON НЕ трогаем. */
    fun withoutIds(payloads: List<String>, ids: Set<Long>): List<String> {
        if (ids.isEmpty()) return payloads
        val out = ArrayList<String>(payloads.size)
        for (raw in payloads) {
            val json = runCatching { JSONObject(raw) }.getOrNull()
            val results = json?.optJSONArray("results")
            if (json == null || results == null) {
                out.add(raw)
                continue
            }
            val kept = JSONArray()
            for (i in 0 until results.length()) {
                val obj = results.optJSONObject(i) ?: continue
                val id = obj.optLong("id", -1L)
                if (id !in ids) kept.put(obj)
            }
            if (kept.length() > 0) {
                json.put("results", kept)
                out.add(json.toString())
            }
            // если все записи в пейлоаде убраны — пейлоад целиком удаляется
        }
        return out
    }
}
