/*
 * Gson shape of the scheduled-events answer: its list of scheduled events.
 */
package com.miralio.calendly.models

import com.google.gson.annotations.SerializedName

data class GetEventListResponse(@SerializedName("collection") val collection: List<EventModel>?)
