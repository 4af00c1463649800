/*
 * Holds a name and value pair that DatabaseHelper stores as JSON and ProductDetailModel parcels as
 * a typed list.
 */
package com.miralio.shopify.model

import android.os.Parcel
import android.os.Parcelable

/** One selected option of a variant, e.g. name "Size", value "M". */
class ProductOptionModel() : Parcelable {
    var name: String? = null
    var value: String? = null

    constructor(parcel: Parcel) : this() {
        // Reads name and then value, in the order writeToParcel writes them.
        name = parcel.readString()
        value = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(value)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ProductOptionModel> {
        override fun createFromParcel(parcel: Parcel) = ProductOptionModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<ProductOptionModel>(size)
    }
}
