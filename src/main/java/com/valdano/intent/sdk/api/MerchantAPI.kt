package com.valdano.intent.sdk.api

/** Marks the calls that merchants make. */
@Retention(AnnotationRetention.BINARY)
annotation class MerchantAPI
