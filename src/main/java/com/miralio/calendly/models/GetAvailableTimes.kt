/*
 * Gson shape of the available-times answer: its list of free times.
 */
package com.miralio.calendly.models

import com.google.gson.annotations.SerializedName

data class GetAvailableTimes(@SerializedName("collection") val collection: List<TimeModel>?)
