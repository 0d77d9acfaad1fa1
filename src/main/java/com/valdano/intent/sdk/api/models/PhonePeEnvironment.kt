/*
 * Selects between the release and simulator setups of the SDK.
 */
package com.valdano.intent.sdk.api.models

enum class PhonePeEnvironment {
    RELEASE,
    /** The sim environment: the sim app, its link scheme and the default mapping id. */
    SIMULATOR,
}
