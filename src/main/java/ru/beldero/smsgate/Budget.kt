package ru.beldero.smsgate

/**
 * Бюджет времени одного прогона.
 */
object Budget {
    /** Общий лимит прогона. */
    const val PASS_BUDGET_MS = 8 * 60_000L

    /** Худшее время ожидания одного сетевого вызова. */
    const val AWAIT_TIMEOUT_MS = 45_000L

    /** Время ожидания сетевого вызова при остановке. */
    const val AWAIT_TIMEOUT_STOPPING_MS = 10_000L

    /** Сколько отправок с паузой [delaySeconds] наверняка уместится в бюджет
     *  прогона (не меньше одной). */
    fun worstCaseBatch(delaySeconds: Int): Int {
        val oneBatchMs = delaySeconds * 1000L + AWAIT_TIMEOUT_MS
        return (PASS_BUDGET_MS / oneBatchMs)
            .toInt().coerceAtLeast(1)
    }

    /**
     * То же, что [worstCaseBatch], но с учётом уже потраченного [overheadMs].
     */
    fun worstCaseBatchWithOverhead(delaySeconds: Int, overheadMs: Long): Int {
        val left = PASS_BUDGET_MS - overheadMs
        val oneBatchMs = delaySeconds * 1000L + AWAIT_TIMEOUT_MS
        return (left / oneBatchMs).toInt().coerceAtLeast(1)
    }

    /**
     * Влезает ли ещё один сетевой вызов в бюджет: [needDelay] — нужна ли
     * сначала пауза, а тайм-аут в наихудшем случае учтён всегда.
     */
    fun fits(
        elapsedMs: Long,
        delaySeconds: Int,
        needDelay: Boolean,
    ): Boolean {
        var cost = AWAIT_TIMEOUT_MS
        if (needDelay) cost += delaySeconds * 1000L
        return elapsedMs + cost <= PASS_BUDGET_MS
    }
}
