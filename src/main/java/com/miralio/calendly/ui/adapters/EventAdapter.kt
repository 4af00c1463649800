/*
 * Binds a fixed list of events to rows inflated from adapter_event, one row per event. Each row
 * shows the event name and a time range built from whichever times are present. The adapter only
 * reads the list it is given.
 */
package com.miralio.calendly.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.miralio.calendly.R
import com.miralio.calendly.models.EventModel

import java.text.SimpleDateFormat

/**
 * Lists events with their name and their start and end times in the device zone.
 */
class EventAdapter(private val events: List<EventModel>) :
    RecyclerView.Adapter<EventAdapter.ViewHolder>() {

    /**
     * Uses the default locale and a 24-hour clock with no date part, so events on different days
     * look alike.
     */
    private val timeFormatter = SimpleDateFormat("HH:mm")

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTextView: TextView = view.findViewById(R.id.event_name_text_view)
        val timeTextView: TextView = view.findViewById(R.id.event_time_text_view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_event, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val event = events[position]
        holder.nameTextView.text = event.name
        // Missing times drop out. A start of 09:00 and end of 09:30 gives "09:00 - 09:30", a start
        // alone gives "09:00", and neither gives empty text.
        holder.timeTextView.text =
            listOfNotNull(event.startTime, event.endTime).joinToString(" - ") { timeFormatter.format(it) }
    }

    override fun getItemCount(): Int = events.size
}
