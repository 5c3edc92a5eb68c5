package ru.beldero.smsgate

// A message the server handed us to send. simTest marks a server-requested phone-number check.
data class OutMessage(
    val id: Long,
    val phone: String,
    val text: String,
    val simTest: Boolean = false,
    val delivery: DeliveryPolicy? = null,
    val lease: String = "",
)
