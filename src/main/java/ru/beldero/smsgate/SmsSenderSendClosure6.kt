package ru.beldero.smsgate

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Ждёт итог отправки не дольше [awaitMs]; по истечении срока withTimeout бросает исключение.
 */
internal class SmsSenderSendClosure6(
    private val awaitMs: Long,
    private val outcome: CompletableDeferred<SendOutcome>
) : suspend (CoroutineScope) -> SendOutcome {

    override suspend fun invoke(scope: CoroutineScope): SendOutcome =
        withTimeout(awaitMs, SmsSenderSendClosure6x1(outcome))
}
