package com.miralio.shopify.model

/** One tag chip of the filter dialog; originalName is the tag as the shop spells it. */
class FilterModel(var originalName: String? = null, var isSelected: Boolean = false)
