/*
 * Reports whether single and recurring mandates are supported.
 */
package com.valdano.intent.sdk.api

data class ShouldShowMandateCallbackResult(val isSingleMandateSupported : Boolean, val isRecurringMandateSupported : Boolean)
