package ru.beldero.smsgate

/**
 * Ошибка HTTP/сети. [transient] = временная ошибка; [httpCode] — код ответа,
 * если он был.
 */
class ApiException(
    message: String,
    val httpCode: Int? = null,
    val transient: Boolean = false
) : Exception(message)
