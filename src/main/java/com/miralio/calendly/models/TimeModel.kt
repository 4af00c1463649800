package com.miralio.calendly.models

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * A free time of an event type; uri is the booking page of that time.
 */
data class TimeModel(
    @SerializedName("status") val status: String?,
    @SerializedName("start_time") val startTime: Date?,
    @SerializedName("scheduling_url") val uri: String?
)
