/*
 * Carries one product variant between screens as a Parcelable, and between DatabaseHelper and the
 * adapters as plain mutable fields. The options list is parcelled through ProductOptionModel's
 * CREATOR.
 */
package com.miralio.shopify.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One product variant as the bag, the wish list and the recent views store it. Prices are the
 * strings the shop sends; "0.0" means no compare price.
 */
class ProductDetailModel() : Parcelable {
    /**
     * This is held as text here, but DatabaseHelper stores it as an INTEGER and reads it back with
     * toString.
     */
    var quantity: String? = null
    var quantityAvailable: Int = 0
    var variantId: String? = null
    var productId: String? = null
    var price: String? = null
    var comparePrice: String? = null
    var currencyCode: String? = null
    var image: String? = null
    var title: String? = null
    var options: ArrayList<ProductOptionModel>? = null
    var optionsString: String? = null
    var viewDate: String? = null
    var selectedVariantPosition: Int = 0

    constructor(parcel: Parcel) : this() {
        // This must mirror writeToParcel field by field, because reordering one side alone shifts
        // every later value.
        quantity = parcel.readString()
        quantityAvailable = parcel.readInt()
        variantId = parcel.readString()
        productId = parcel.readString()
        price = parcel.readString()
        comparePrice = parcel.readString()
        currencyCode = parcel.readString()
        image = parcel.readString()
        title = parcel.readString()
        // A null list was written as a null marker by writeTypedList, and it comes back here as
        // null.
        options = parcel.createTypedArrayList(ProductOptionModel.CREATOR)
        optionsString = parcel.readString()
        viewDate = parcel.readString()
        selectedVariantPosition = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(quantity)
        parcel.writeInt(quantityAvailable)
        parcel.writeString(variantId)
        parcel.writeString(productId)
        parcel.writeString(price)
        parcel.writeString(comparePrice)
        parcel.writeString(currencyCode)
        parcel.writeString(image)
        parcel.writeString(title)
        parcel.writeTypedList(options)
        parcel.writeString(optionsString)
        parcel.writeString(viewDate)
        parcel.writeInt(selectedVariantPosition)
    }

    override fun describeContents(): Int = 0

    /**
     * It is named CREATOR so the platform finds it as the static CREATOR field that Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<ProductDetailModel> {
        override fun createFromParcel(parcel: Parcel) = ProductDetailModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<ProductDetailModel>(size)
    }
}
