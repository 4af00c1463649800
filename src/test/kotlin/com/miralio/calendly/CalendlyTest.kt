package com.miralio.calendly

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.google.android.material.tabs.TabLayout
import com.miralio.TestServers
import com.miralio.calendly.constants.CalendlyConstants
import com.miralio.calendly.ui.activities.CalendlyWebActivity
import com.miralio.calendly.ui.fragments.CalendlyFragment
import com.miralio.core.fragments.ScreenModel
import com.miralio.shopify.activity.MainActivity
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CalendlyTest {
    class HostActivity : FragmentActivity()

    private var host: ActivityController<out FragmentActivity>? = null
    private lateinit var activity: FragmentActivity
    private lateinit var root: View
    private val url get() = System.getProperty("calendly.url")!!

    @Before
    fun setUp() {
        TestServers.start()
        CalendlyConstants.userEmail = "jane.doe@example.com"
        CalendlyConstants.userFullName = "Jane Doe"
    }

    // The flag is shared: a screen left open would take the next test's booking signal.
    @After
    fun tearDown() {
        host?.pause()?.stop()?.destroy()
    }

    /** Hosts the screen as MainActivity does, with the Base64 token in its screen settings. */
    private fun open(token: String = "stand-in-calendly-token") {
        host = Robolectric.buildActivity(HostActivity::class.java).setup()
        activity = host!!.get()
        val fragment = CalendlyFragment().apply {
            screenModel = ScreenModel(url + "users/USER1", url + "event_types/EVENT1",
                Base64.encodeToString(token.toByteArray(), Base64.NO_WRAP))
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // a frame: the views get their sizes
        root = fragment.requireView()
    }

    /** The day after tomorrow, + and the second free time: its label and the booking page's link. */
    private fun bookSecondTime(): Pair<String, String> {
        tapDay(utcDay(2, 12))
        assertEquals(View.VISIBLE, view<View>(R.id.floating_action_button).visibility)
        view<View>(R.id.floating_action_button).performClick()
        TestServers.waitFor { dialogTitle() == "Select a time" }
        val picker = latestDialog()!!
        assertTrue(picker.listView.adapter.count > 1)
        val second = picker.listView.adapter.getItem(1).toString()
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle() // the dialog hands the click on through the main looper
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CalendlyWebActivity::class.java.name, started.component!!.className)
        return second to started.getStringExtra("url")!!
    }

    private fun <T : View> view(id: Int): T = root.findViewById<T>(id)!!
    private val calendar get() = view<CompactCalendarView>(R.id.calendar_view)
    private fun utcDay(days: Long, hour: Int, minute: Int = 0): Date =
        Date.from(LocalDate.now(ZoneOffset.UTC).plusDays(days).atTime(hour, minute).toInstant(ZoneOffset.UTC))

    /** Taps the date's cell the way a finger would, paging the month with the arrows first. */
    private fun tapDay(date: Date) {
        val c = Calendar.getInstance().apply { time = date }
        val shown = Calendar.getInstance().apply { time = calendar.firstDayOfCurrentMonth }
        val months = (c[Calendar.YEAR] - shown[Calendar.YEAR]) * 12 + c[Calendar.MONTH] - shown[Calendar.MONTH]
        repeat(Math.abs(months)) { view<View>(if (months > 0) R.id.right_image_view else R.id.left_image_view).performClick() }
        calendar.draw(Canvas(Bitmap.createBitmap(calendar.width, calendar.height, Bitmap.Config.ARGB_8888)))
        val day = c[Calendar.DAY_OF_MONTH]
        c[Calendar.DAY_OF_MONTH] = 1
        val cell = (c[Calendar.DAY_OF_WEEK] + 5) % 7 + day - 1 // Monday is the first column
        val x = (cell % 7 + 0.5f) * calendar.width / 7
        val y = (cell / 7 + 1.5f) * calendar.heightPerDay
        val now = SystemClock.uptimeMillis()
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as? AlertDialog
    private fun dialogTitle() = latestDialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    @Test
    fun calendarMarksEventsAndDayClickListsThem() {
        // Jane's booking a year on, on the same day of the year, is not one of tomorrow's
        val day = LocalDate.now(ZoneOffset.UTC).plusDays(1)
        val later = day.plusYears(1).withDayOfYear(day.dayOfYear).atTime(12, 0).toInstant(ZoneOffset.UTC)
        OkHttpClient().newCall(Request.Builder().url(url + "book/EVENT1/" + later).post(FormBody.Builder()
            .add("name", "Jane Doe").add("email", "jane.doe@example.com").build()).build()).execute().close()
        open()
        val meeting = utcDay(1, 10) // the stand-in's bookings of Jane Doe: tomorrow 10:00 and 14:30 UTC
        TestServers.waitFor { calendar.getEvents(meeting).isNotEmpty() }
        assertEquals(Color.WHITE, calendar.getEvents(meeting)[0].color)
        assertEquals(SimpleDateFormat("MMMM yyyy").format(Date()), view<TextView>(R.id.month_year_text_view).text)
        tapDay(meeting)
        assertEquals(View.VISIBLE, view<View>(R.id.events_layout).visibility)
        assertEquals(View.GONE, view<View>(R.id.empty_view).visibility)
        val list = view<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("30 Minute Meeting", list.getChildAt(0).findViewById<TextView>(R.id.event_name_text_view)!!.text)
        val hours = SimpleDateFormat("HH:mm")
        assertEquals(hours.format(utcDay(1, 14, 30)) + " - " + hours.format(utcDay(1, 15)),
            list.getChildAt(1).findViewById<TextView>(R.id.event_time_text_view)!!.text.toString())
    }

    @Test
    fun addGivesFreeTimesAndOpensTheBookingPage() {
        open()
        val (second, link) = bookSecondTime()
        assertTrue(link, link.startsWith(url + "book/EVENT1/") && link.endsWith("?name=Jane%20Doe&email=jane.doe%40example.com"))
        val slot = Date.from(Instant.parse(link.substringAfter("EVENT1/").substringBefore('?')))
        assertEquals(SimpleDateFormat("HH:mm").format(slot), second)
    }

    @Test
    fun noOneSignedInBookingTabLeavesTheFormEmpty() { // a new user: nothing stored
        host = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = host!!.get()
        activity.findViewById<TabLayout>(com.miralio.shopify.R.id.tabs).getTabAt(2)!!.select()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        root = activity.supportFragmentManager.findFragmentById(com.miralio.shopify.R.id.container)!!.requireView()
        val link = bookSecondTime().second
        assertTrue(link, link.endsWith("?name=&email="))
    }

    @Test
    fun bookingCompletedClosesThePageAndReloadsTheEvents() {
        open()
        val http = OkHttpClient()
        val times = http.newCall(Request.Builder()
            .url(url + "event_type_available_times?event_type=${url}event_types/EVENT1&start_time=${utcDay(3, 0).toInstant()}&end_time=${utcDay(4, 0).toInstant()}")
            .header("Authorization", "Bearer stand-in-calendly-token").build()).execute().body!!.string()
        val slot = JSONObject(times).getJSONArray("collection").getJSONObject(0)
        val slotDate = Date.from(Instant.parse(slot.getString("start_time")))
        TestServers.waitFor { calendar.getEvents(utcDay(1, 10)).isNotEmpty() }
        tapDay(slotDate)
        val before = calendar.getEvents(slotDate).size
        val page = slot.getString("scheduling_url") + "?name=Jane Doe&email=jane.doe@example.com"
        val web = Robolectric.buildActivity(CalendlyWebActivity::class.java,
            android.content.Intent(activity, CalendlyWebActivity::class.java).putExtra("url", page)).setup().get()
        val webView = web.webView!!
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        // The page as a browser shows it: the form is filled in from the link; sending it books the time.
        assertTrue(http.newCall(Request.Builder().url(page).build()).execute().body!!.string().contains("value=\"Jane Doe\""))
        val landed = http.newCall(Request.Builder().url(page.substringBefore('?'))
            .post(FormBody.Builder().add("name", "Jane Doe").add("email", "jane.doe@example.com").build()).build())
            .execute().request.url.toString()
        assertTrue(landed, landed.contains("/invitees/"))
        shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, landed, false)
        assertTrue(web.isFinishing)
        TestServers.waitFor { calendar.getEvents(slotDate).size == before + 1 }
        assertFalse(CalendlyConstants.fetchEvents.value!!)
        assertEquals("Booking confirmed", dialogTitle())
        assertEquals(before + 1, view<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    @Test
    fun aDestroyedViewLeavesNoBookingObserver() {
        open()
        activity.supportFragmentManager.run { beginTransaction().detach(fragments[0]).commitNow() }
        assertFalse(CalendlyConstants.fetchEvents.hasObservers())
    }

    @Test
    fun dayFilterShowsTheEmptyViewForADayWithoutEvents() {
        open()
        TestServers.waitFor { calendar.getEvents(utcDay(1, 10)).isNotEmpty() }
        tapDay(utcDay(2, 12))
        assertEquals(View.VISIBLE, view<View>(R.id.empty_view).visibility)
        assertEquals(View.GONE, view<View>(R.id.events_layout).visibility)
    }

    @Test
    fun addButtonOnlyForDaysAfterToday() {
        open()
        assertEquals(View.VISIBLE, view<View>(R.id.floating_action_button).visibility)
        tapDay(utcDay(-1, 12))
        assertEquals(View.GONE, view<View>(R.id.floating_action_button).visibility)
        tapDay(utcDay(1, 12))
        assertEquals(View.VISIBLE, view<View>(R.id.floating_action_button).visibility)
    }

    @Test
    fun wrongTokenShowsInvalidCredentialsForEventsAndTimes() {
        open("wrong-token")
        TestServers.waitFor { dialogTitle() == "Invalid credentials" }
        assertEquals(View.VISIBLE, view<View>(R.id.empty_view).visibility)
        latestDialog()!!.dismiss()
        view<View>(R.id.floating_action_button).performClick()
        TestServers.waitFor { latestDialog()?.isShowing == true }
        assertEquals("Invalid credentials", dialogTitle())
    }

    @Test
    fun onlyAnInviteesPageRaisesTheFlag() {
        val web = Robolectric.buildActivity(CalendlyWebActivity::class.java,
            android.content.Intent().putExtra("url", url + "book/EVENT1/x")).setup().get()
        shadowOf(web.webView).webViewClient.doUpdateVisitedHistory(web.webView, url + "book/EVENT1/x", false)
        assertFalse(web.isFinishing || CalendlyConstants.fetchEvents.value!!)
        web.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)!!.getChildAt(0).performClick()
        assertTrue(web.isFinishing)
        assertFalse(CalendlyConstants.fetchEvents.value!!)
    }
}
