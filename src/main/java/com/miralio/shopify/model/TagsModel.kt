package com.miralio.shopify.model

/** One section of tag chips in the filter dialog. */
class TagsModel(var tags: ArrayList<FilterModel>? = null)
