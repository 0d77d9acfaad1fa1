package com.valdano.intent.sdk.api

/** Thrown when the SDK is used before PhonePeKt.init. */
class PhonePeInitException(message: String) : Exception(message)
