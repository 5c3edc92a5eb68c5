package ru.beldero.smsgate

import kotlinx.coroutines.CoroutineScope

/** Тело корутины опроса очереди, запускаемой из [LineService.onStartCommand]. */
internal class LinePolling(
    private val service: LineService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.pollQueue()
    }
}
