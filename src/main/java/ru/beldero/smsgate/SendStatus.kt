/*
 * Names the four possible results of a send, carried by SendOutcome.
 */
package ru.beldero.smsgate

enum class SendStatus {
    SENT,
    FAILED,
    REJECTED,
    UNKNOWN,
}
