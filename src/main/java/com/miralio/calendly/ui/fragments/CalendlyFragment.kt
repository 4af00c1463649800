/*
 * Shows a month calendar of the user's booked events and lets the user book a new slot on a chosen
 * day. On view creation it copies the user URI, event URI and decoded token from screenModel into
 * CalendlyConstants, wires the calendar and buttons, and requests the event list. That response
 * fills events, and setEventUI marks every event on the calendar and lists the selected day's
 * events. The floating button requests open slots for the selected day, offers them in a
 * single-choice dialog and opens the chosen slot's link in CalendlyWebActivity. A true value from
 * CalendlyConstants.fetchEvents reloads the list and shows a confirmation dialog.
 */
package com.miralio.calendly.ui.fragments

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.miralio.calendly.R
import com.miralio.calendly.constants.CalendlyConstants
import com.miralio.calendly.models.EventModel
import com.miralio.calendly.models.GetAvailableTimes
import com.miralio.calendly.models.GetEventListResponse
import com.miralio.calendly.models.TimeModel
import com.miralio.calendly.network.CalendlyNetworkManager
import com.miralio.calendly.ui.activities.CalendlyWebActivity
import com.miralio.calendly.ui.adapters.EventAdapter
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.github.sundeepk.compactcalendarview.domain.Event
import com.miralio.core.coreui.Theme
import com.miralio.core.coreui.util.ColorUtil
import com.miralio.core.fragments.BaseModuleFragment
import com.miralio.core.helpers.AesBase64Wrapper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CalendlyFragment : BaseModuleFragment() {

    private var calendarView: CompactCalendarView? = null
    /**
     * Both dates start at the moment of creation, so before any tap the selected day is today and
     * the label shows the current month.
     */
    private var selectedDate: Date? = Calendar.getInstance().time
    private var selectedMonthDate: Date? = Calendar.getInstance().time
    private var leftButton: ImageView? = null
    private var rightButton: ImageView? = null
    private var monthYearTextView: TextView? = null
    private var floatingActionButton: FloatingActionButton? = null
    /**
     * Stays null until a list response arrives; setEventUI treats null as nothing to show.
     */
    private var events: List<EventModel>? = null
    /**
     * Replaced by each slot response; its order is the order of the picker's labels, so a dialog
     * position indexes straight into it.
     */
    private var availableTimes: List<TimeModel>? = null
    private var recyclerView: RecyclerView? = null
    private var eventsLayout: ConstraintLayout? = null
    private var emptyView: RelativeLayout? = null
    private var eventEmptyImageView: ImageView? = null
    /**
     * No time zone is set on this formatter, so request timestamps are written in the device's
     * default zone, with no zone suffix and no milliseconds.
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    private val monthFormatter = SimpleDateFormat("MMMM yyyy")
    private val dayAndMonthFormatter = SimpleDateFormat("dd MMMM")

    /**
     * Holds the row picked in the time picker; showTimePicker resets it each time the picker
     * opens.
     */
    private var index = -1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.layout_calendly, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Calling toString() on a null receiver yields the text "null", so a missing screenModel
        // or URI is stored as that text rather than as null.
        CalendlyConstants.URI = screenModel?.userUri.toString()
        CalendlyConstants.EVENT_URI = screenModel?.eventUri.toString()
        CalendlyConstants.TOKEN = AesBase64Wrapper.decodeBase64(screenModel?.token ?: "")
        // The views must be bound before the listeners below are set; later calls reach the views
        // through nullable fields and do nothing when a view is missing.
        bindViews(view)
        floatingActionButton?.setOnClickListener {
            getAvailableTimes()
        }
        setCurrentMonthText()
        calendarView?.setListener(object : CompactCalendarView.CompactCalendarViewListener {
            override fun onDayClick(dateClicked: Date) {
                selectedDate = dateClicked
                // Compares full timestamps, not days: a clicked date earlier than now hides the
                // booking button. A null date counts as 0, so it hides the button too.
                if (Calendar.getInstance().time.time > (selectedDate?.time ?: 0))
                    floatingActionButton?.visibility = View.GONE
                else
                    floatingActionButton?.visibility = View.VISIBLE
                // Redraws from the events already loaded; changing the day sends no new request.
                setEventUI()
            }

            override fun onMonthScroll(firstDayOfNewMonth: Date) {
                // Only the label follows scrolling; selectedDate is unchanged, so the list still
                // shows the last clicked day.
                selectedMonthDate = firstDayOfNewMonth
                setCurrentMonthText()
            }

        })
        leftButton?.imageTintList = ColorStateList.valueOf(Theme.primaryColor)
        leftButton?.setOnClickListener {
            calendarView?.scrollLeft()
        }
        rightButton?.imageTintList = ColorStateList.valueOf(Theme.primaryColor)
        rightButton?.setOnClickListener {
            calendarView?.scrollRight()
        }
        calendarView?.setCalendarBackgroundColor(Theme.primaryColor)
        calendarView?.setCurrentDayBackgroundColor(
            ColorUtil.getLighterColor(
                Theme.primaryColor, 0.6f
            )
        )
        calendarView?.setCurrentSelectedDayBackgroundColor(
            ColorUtil.getLighterColor(
                Theme.primaryColor, 0.4f
            )
        )
        // Acts only on true values: it calls fetchEvents() on CalendlyConstants, reloads the list
        // and shows a confirmation dialog. The observer is tied to the view's lifecycle.
        CalendlyConstants.fetchEvents.observe(viewLifecycleOwner) {
            if (it) {
                CalendlyConstants.fetchEvents()
                getEventList()
                context?.let { context ->
                    MaterialAlertDialogBuilder(context)
                        .setTitle(resources.getString(R.string.confirm_title))
                        .setMessage(resources.getString(R.string.confirm_message))
                        .setPositiveButton(resources.getString(R.string.OK)) { _, _ ->
                        }
                        .show()
                }
            }
        }
        getEventList()
    }

    private fun setCurrentMonthText() {
        monthYearTextView?.text = selectedMonthDate?.let { monthFormatter.format(it) }
    }

    private fun getEventList() {
        // A new network manager is built for every request.
        val calendlyService = CalendlyNetworkManager().calendlyService
        calendlyService?.getEventList(CalendlyConstants.URI, CalendlyConstants.userEmail)
            ?.enqueue(object : Callback<GetEventListResponse> {
            override fun onResponse(
                call: Call<GetEventListResponse>,
                response: Response<GetEventListResponse>
            ) {
                // Assigned before the status check: Retrofit gives no body for a 401, so events
                // becomes null and the empty view appears under the credentials dialog.
                events = response.body()?.collection
                setEventUI()
                if (response.code() == 401) {
                    showInvalidCredentialsDialog()
                }
            }

            override fun onFailure(call: Call<GetEventListResponse>, t: Throwable) {
            }

        })
    }

    private fun setEventUI() {
        // A null list shows the empty view and returns before the calendar markers are cleared, so
        // the old markers stay.
        val eventList = events ?: run {
            setLayoutVisibilities(true)
            return
        }
        calendarView?.let {
            // Clearing first keeps repeated calls from stacking duplicate markers; every event in
            // every month gets a white marker at its start time.
            it.removeAllEvents()
            eventList.forEach { event ->
                it.addEvent(event.startTime?.let { date -> Event(Color.WHITE, date.time) })
            }
        }
        // Days are compared in the device's zone, so an event at 23:30 matches a selection made at
        // 08:00 on the same date.
        val calendar = Calendar.getInstance()
        calendar.time = selectedDate
        val filteredList = mutableListOf<EventModel>()
        eventList.forEach { event ->
            val eventCalendar = Calendar.getInstance()
            eventCalendar.time = event.startTime
            // Only events on the same day of the same year match.
            if (calendar[Calendar.DAY_OF_YEAR] == eventCalendar[Calendar.DAY_OF_YEAR]
                && calendar[Calendar.YEAR] == eventCalendar[Calendar.YEAR]) {
                filteredList.add(event)
            }
        }
        if (filteredList.isEmpty()) {
            setLayoutVisibilities(true)
        } else {
            setLayoutVisibilities(false)
            // Each call replaces the adapter with a new one that holds only the selected day's
            // events.
            recyclerView?.adapter = EventAdapter(filteredList)
        }
    }

    private fun setLayoutVisibilities(emptyView: Boolean) {
        // The parameter shadows the field, so the field is reached through this; after each call
        // exactly one of the two areas is visible.
        this.emptyView?.visibility = if (emptyView) View.VISIBLE else View.GONE
        this.eventsLayout?.visibility = if (emptyView) View.GONE else View.VISIBLE
    }

    // Clears the time of day, unless the date is today and the day check is not skipped
    private fun resetTime(date: Date, dayShouldSame: Boolean = false): Calendar {
        val calendar = Calendar.getInstance()
        calendar.time = date
        if (dayShouldSame || !DateUtils.isToday(date.time)) {
            // Milliseconds are left as they were; the request formatter drops them anyway.
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
        }
        return calendar
    }

    private fun getAvailableTimes() {
        // For today at 14:30 the start keeps 14:30 and its seconds, so earlier slots are not
        // requested; for any other day the start is 00:00:00 of that day.
        val startDate = selectedDate?.let { resetTime(it) }
        // Passing true forces the reset even for today, and the next line adds a day, so a
        // selection at 14:30 gives an end of 00:00:00 on the following day.
        val endDate = selectedDate?.let { resetTime(it, true) }
        endDate?.add(Calendar.DAY_OF_MONTH, 1)
        val calendlyService = CalendlyNetworkManager().calendlyService
        calendlyService?.getAvailableTimesOfEvent(
            CalendlyConstants.EVENT_URI,
            formatter.format(startDate?.time),
            formatter.format(endDate?.time)
        )
            ?.enqueue(object : Callback<GetAvailableTimes> {
                override fun onResponse(
                    call: Call<GetAvailableTimes>, response: Response<GetAvailableTimes>
                ) {
                    // Stored before the status check, so on a 401 the list becomes null.
                    availableTimes = response.body()?.collection
                    if (response.code() == 401) {
                        showInvalidCredentialsDialog()
                        // Returning here means a rejected token shows only the credentials dialog,
                        // not the no-slots dialog as well.
                        return
                    }
                    // A null list and an empty list both lead to the no-slots dialog.
                    if (availableTimes?.isNotEmpty() == true)
                        showTimePicker()
                    else
                        showNoAvailableTimeFoundDialog()
                }

                override fun onFailure(call: Call<GetAvailableTimes>, t: Throwable) {
                    // A network failure is reported the same way as a day with no open slots.
                    showNoAvailableTimeFoundDialog()
                }

            })
    }

    private fun showNoAvailableTimeFoundDialog() {
        // Does nothing once the fragment is detached, because context is then null; the other
        // dialogs follow the same rule.
        context?.let { context ->
            MaterialAlertDialogBuilder(context)
                .setTitle(resources.getString(R.string.app_list_dialog_title_sorry))
                .setMessage(
                    getString(
                        R.string.no_available_time_found, dayAndMonthFormatter.format(selectedDate)
                    )
                )
                .setPositiveButton(getString(R.string.OK)) { _, _ ->
                }
                .show()
        }
    }

    private fun showTimePicker() {
        // Each slot gets one label with hours and minutes in the device's zone, in list order, so
        // a dialog position is also an index into availableTimes.
        val sdf = SimpleDateFormat("HH:mm")
        sdf.timeZone = TimeZone.getDefault()
        val times = availableTimes?.map { sdf.format(it.startTime) }?.toTypedArray()
        // Matches the row checked by default below, so pressing Continue without a tap books the
        // second slot. With a single slot, getOrNull returns null and Continue does nothing.
        index = 1
        context?.let { context ->
            MaterialAlertDialogBuilder(context)
                .setTitle(resources.getString(R.string.select_time))
                .setNeutralButton(resources.getString(R.string.cancel)) { _, _ ->

                }
                .setPositiveButton(resources.getString(R.string.action_continue)) { _, _ ->
                    availableTimes?.let { list ->
                        val item = list.getOrNull(index)
                        // A slot without a uri is ignored.
                        item?.uri?.let { uri ->
                            redirectToScheduleURL(uri)
                        }
                    }
                }
                .setSingleChoiceItems(times, 1) { _, which ->
                    index = which
                }
                .show()
        }
    }

    /**
     * Backslashes are removed from the slot link before the name and email are appended as
     * URL-encoded query values.
     */
    private fun redirectToScheduleURL(url: String) {
        val intent = Intent(context, CalendlyWebActivity::class.java)
        // The link travels in the "url" extra, the same key CalendlyWebActivity reads in onCreate.
        intent.putExtra(
            "url",
            url.replace(
                "\\"
                , ""
            ) + "?name=" + Uri.encode(CalendlyConstants.userFullName) + "&email=" + Uri.encode(CalendlyConstants.userEmail)
        )
        // No screen is started when the fragment has no context.
        context?.startActivity(intent)
    }

    private fun bindViews(view: View) {
        recyclerView = view.findViewById(R.id.recycler_view)
        eventsLayout = view.findViewById(R.id.events_layout)
        emptyView = view.findViewById(R.id.empty_view)
        calendarView = view.findViewById(R.id.calendar_view)
        leftButton = view.findViewById(R.id.left_image_view)
        rightButton = view.findViewById(R.id.right_image_view)
        monthYearTextView = view.findViewById(R.id.month_year_text_view)
        floatingActionButton = view.findViewById(R.id.floating_action_button)
        eventEmptyImageView = view.findViewById(R.id.empty_image_view)
    }


    /**
     * Shown when either the event-list request or the slot request returns HTTP 401.
     */
    private fun showInvalidCredentialsDialog() {
        context?.let { context ->
            MaterialAlertDialogBuilder(context)
                .setTitle(resources.getString(R.string.invalid_credentials_title))
                .setMessage(resources.getString(R.string.invalid_credentials_message))
                .setPositiveButton(resources.getString(R.string.OK)) { _, _ ->
                }
                .show()
        }
    }

}
