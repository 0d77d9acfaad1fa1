package com.valdano.intent.sdk.api.models.transaction.primitive

/** A transaction whose payment mode is given as JSON, e.g. {"paymentMode":{"type":"PAY_PAGE"}}. */
data class TransactionRequest @JvmOverloads constructor(
    val orderId: String,
    val token: String,
    val targetAppPackageName: String?,
    val requestJSON: String,
    val headers: Map<String, String> = emptyMap(),
)
