/*
 * Carries no state through a parcel: writeToParcel writes nothing and createFromParcel returns a
 * new empty instance, so a round trip keeps only the type.
 */
package paypage

import android.os.Parcel
import android.os.Parcelable

/** What the pay page was opened with; kept in the factory as "payPageContext". */
class PayPageContext : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {}

    companion object CREATOR : Parcelable.Creator<PayPageContext> {
        override fun createFromParcel(parcel: Parcel) = PayPageContext()
        override fun newArray(size: Int): Array<PayPageContext?> = arrayOfNulls(size)
    }
}
