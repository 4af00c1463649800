package com.miralio.calendly.network

import com.miralio.calendly.models.GetAvailableTimes
import com.miralio.calendly.models.GetEventListResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The paths are relative, so they resolve against the base URL, which must end in a slash.
 */
interface CalendlyService {

    // A null email is left out, so all events of the user come back.
    @GET("scheduled_events")
    fun getEventList(
        @Query("user") userUri: String,
        @Query("invitee_email") email: String?
    ): Call<GetEventListResponse>

    /**
     * The times go out as the caller's strings, URL-encoded by Retrofit; their format is up to the
     * caller.
     */
    @GET("event_type_available_times")
    fun getAvailableTimesOfEvent(
        @Query("event_type") eventTypeUri: String,
        @Query("start_time") start: String,
        @Query("end_time") end: String
    ): Call<GetAvailableTimes>
}
