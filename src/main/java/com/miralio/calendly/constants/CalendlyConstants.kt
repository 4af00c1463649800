package com.miralio.calendly.constants

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object CalendlyConstants {
    /**
     * URI and EVENT_URI live in an object, so they last for the whole process and the last
     * assignment wins.
     */
    var URI = ""
    var EVENT_URI = ""
    // The bearer token of the Calendly API
    var TOKEN = ""
    // The invitee's name and email, filled by the host from the stored profile
    var userEmail: String? = null
    var userFullName: String? = null

    private val fetchEventsData = MutableLiveData(false)
    val fetchEvents: LiveData<Boolean> = fetchEventsData

    /**
     * Toggles the flag: the web screen raises it after a booking, and the observer lowers it again.
     * Must be called on the main thread.
     */
    fun fetchEvents() {
        // Null counts as false here, so the first call sets the flag to true.
        fetchEventsData.value = fetchEventsData.value != true
    }
}
