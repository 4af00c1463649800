package com.miralio.calendly.models

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * A scheduled event of the Calendly API.
 */
data class EventModel(
    @SerializedName("uri") val uri: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("start_time") val startTime: Date?,
    @SerializedName("end_time") val endTime: Date?
)
