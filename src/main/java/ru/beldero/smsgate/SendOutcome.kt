/*
 * Pairs a send status with an optional error text, which defaults to null.
 */
package ru.beldero.smsgate

data class SendOutcome(val status: SendStatus, val error: String? = null)
