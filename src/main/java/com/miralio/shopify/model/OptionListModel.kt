package com.miralio.shopify.model

/**
 * One option of a product with its values and the value chosen. The defaults are the values to
 * go back to after a failed add to bag; null means keep the current choice.
 */
class OptionListModel(
    var name: String?,
    var optionArrayList: ArrayList<String>?,
    var selectedItem: String?,
    var selectedPosition: Int?,
    var defaultSelectedItem: String?,
    var defaultSelectedPosition: Int?
)
