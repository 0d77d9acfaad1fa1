/*
 * Carries a V1 pay request as a Parcelable, so it can travel in an intent extra.
 */
package com.valdano.intent.sdk.api

import android.os.Parcel
import android.os.Parcelable

/**
 * The V1 pay request that PgActivity reads under "request": the API path (default "/pg/v1/pay"),
 * the request data and the headers to send.
 */
class B2BPGRequest(
    val apiUrl: String?,
    val data: String?,
    val headersMap: Map<String, String>?,
) : Parcelable {
    override fun describeContents() = 0

    /**
     * Fields are written in a fixed order, apiUrl, data, then headers, and createFromParcel must
     * read them back in the same order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(apiUrl)
        out.writeString(data)
        out.writeMap(headersMap)
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * to rebuild it.
     */
    companion object CREATOR : Parcelable.Creator<B2BPGRequest> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel) = B2BPGRequest(
            parcel.readString(),
            parcel.readString(),
            parcel.readHashMap(B2BPGRequest::class.java.classLoader) as Map<String, String>?,
        )

        override fun newArray(size: Int): Array<B2BPGRequest?> = arrayOfNulls(size)
    }
}
