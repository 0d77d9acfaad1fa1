/*
 * Holds the build type as a compile-time constant, fixed to release.
 */
package com.valdano.intent.sdk

object BuildConfig {
    const val BUILD_TYPE = "release"
}
