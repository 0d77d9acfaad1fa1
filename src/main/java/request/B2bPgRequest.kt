/*
 * Carries a payment token, a payment-mode JSON string, its type and request headers between
 * Android components as a Parcelable. writeToParcel writes the three strings, then the header
 * count and each key and value, and CREATOR.createFromParcel reads them back in that same order,
 * so the two must change together. equals and hashCode both cover all four fields, headers
 * included.
 */
package request

import android.os.Parcel
import android.os.Parcelable

class B2bPgRequest(
    val token: String,
    val paymentModeJsonString: String,
    val paymentModeType: String,
    val headers: Map<String, String>,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(token)
        out.writeString(paymentModeJsonString)
        out.writeString(paymentModeType)
        // The count goes before the pairs so the reader knows how many key/value reads to make; an
        // empty map writes just 0.
        out.writeInt(headers.size)
        for ((key, value) in headers) {
            out.writeString(key)
            out.writeString(value)
        }
    }

    override fun toString(): String {
        return "B2bPgV2RequestInternal(token=$token, paymentModeJsonString=$paymentModeJsonString, paymentModeType=$paymentModeType, headers=$headers)"
    }

    override fun hashCode(): Int {
        // Combines the same four fields that equals compares, with the usual 31 multiplier, so
        // equal requests get equal hash codes.
        var result = token.hashCode()
        result = 31 * result + paymentModeJsonString.hashCode()
        result = 31 * result + paymentModeType.hashCode()
        result = 31 * result + headers.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is B2bPgRequest) return false
        if (token != other.token) return false
        if (paymentModeJsonString != other.paymentModeJsonString) return false
        if (paymentModeType != other.paymentModeType) return false
        if (headers != other.headers) return false
        return true
    }

    companion object CREATOR : Parcelable.Creator<B2bPgRequest> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): B2bPgRequest {
            return B2bPgRequest(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                // Header entries are copied exactly as read from the parcel.
                parcel.readInt().let { size ->
                    LinkedHashMap<String?, String?>(size).apply {
                        repeat(size) {
                            // The key is read before the value, matching writeToParcel; a repeated
                            // key overwrites the earlier entry.
                            this[parcel.readString()] = parcel.readString()
                        }
                    }
                } as Map<String, String>,
            )
        }

        override fun newArray(size: Int): Array<B2bPgRequest?> {
            return arrayOfNulls(size)
        }
    }
}
