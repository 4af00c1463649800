/*
 * Exercises sign-in, registration, password recovery, profile editing and logout by driving the
 * activities and a LoginFragment in Robolectric. Customers are created ahead through MasterApi
 * with Query.registerQuery, then fields are typed and buttons clicked through small Activity
 * extensions. Each outcome is read from the AlertDialog the screen shows and from what TinyDB
 * stores. Every test starts TestServers first and uses a fresh email. Validation is checked as the
 * error text on each EditText, one field at a time.
 */
package com.miralio.shopify.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.miralio.TestServers
import com.miralio.shopify.R
import com.miralio.shopify.activity.CountryPickerActivity
import com.miralio.shopify.activity.ForgotPasswordActivity
import com.miralio.shopify.activity.LoginActivity
import com.miralio.shopify.activity.MainActivity
import com.miralio.shopify.activity.ProfileActivity
import com.miralio.shopify.activity.RegisterActivity
import com.miralio.shopify.fragment.LoginFragment
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterMutationApiInterface
import com.miralio.shopify.utils.Query
import com.miralio.shopify.utils.TinyDB
import com.miralio.shopify.utils.getFolderPath
import com.shopify.buy3.Storefront
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The account jobs driven through their screens against the Storefront stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Appended after the nanosecond clock, so two calls in the same tick still differ: user<time>0
     * then user<time>1.
     */
    private var n = 0
    private fun email() = "user${System.nanoTime()}${n++}@example.com"

    @Before
    fun start() = TestServers.start()

    /** Creates a customer through the stand-in, the way the register screen does. */
    private fun customer(email: String, password: String = "secret12") {
        // Set in the success callback; the helper returns only after waitFor sees it, so the
        // customer exists before any screen is used.
        var done = false
        // The fixed names Asha and Rao are what loginStoresTokenLoadsProfileAndCloses expects
        // login to store.
        MasterApi(Query.registerQuery("Asha", "Rao", email, password, null), object : MasterMutationApiInterface {
            override fun onSuccess(response: Storefront.Mutation, message: String?) { done = true }
            // A refused creation, such as a taken email, fails the test with the server's message,
            // or "fail" when it gives none.
            override fun onFail(t: String?) = error(t ?: "fail")
        })
        TestServers.waitFor { done }
    }

    private fun Activity.type(id: Int, text: String) = requireViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = requireViewById<android.view.View>(id).performClick()
    /**
     * Null when the field shows no error, so assertions compare straight against the expected
     * message.
     */
    private fun Activity.error(id: Int) = requireViewById<EditText>(id).error?.toString()

    /** Waits for an alert, checks its message and presses its first button. */
    private fun alert(message: String) {
        // Polls because the alert comes after the server reply; isShowing keeps an already
        // dismissed dialog from counting.
        TestServers.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, dialog.requireViewById<TextView>(android.R.id.message).text.toString())
        // Pressed before returning, so checks made after alert see what the screen does once its
        // alert is acknowledged.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the click queued on the main looper before the caller reads any result.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Returns without waiting; callers follow with alert to learn how the sign-in ended.
     */
    private fun signIn(email: String, password: String = "secret12"): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.email, email)
        login.type(R.id.password, password)
        login.click(R.id.login)
        return login
    }

    @Test
    fun loginStoresTokenLoadsProfileAndCloses() {
        val email = email()
        customer(email)
        val login = signIn(email)
        alert(app.getString(R.string.login_successfully))
        assertTrue(login.isFinishing)
        val db = TinyDB(app)
        // The access token must be stored, and the profile fields must match the customer made by
        // customer().
        assertTrue(!db.getString("token").isNullOrEmpty())
        assertEquals(listOf("Asha", "Rao", email), listOf(db.getString("firstName"), db.getString("lastName"), db.getString("email")))
    }

    @Test
    fun loginFragmentSignsIn() {
        val email = email()
        customer(email)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so its fields can be found through the host
        // straight away.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, LoginFragment()).commitNow()
        host.type(R.id.email, email)
        host.type(R.id.password, "secret12")
        host.click(R.id.login)
        alert(app.getString(R.string.login_successfully))
        assertTrue(!TinyDB(app).getString("token").isNullOrEmpty())
    }

    @Test
    fun registerWithPickedCountryDial() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.click(R.id.country_code)
        val pickerIntent = shadowOf(register).nextStartedActivityForResult
        // The request code the register screen starts the picker with; the result below is
        // delivered back for the same intent.
        assertEquals(58, pickerIntent.requestCode)
        val picker = Robolectric.buildActivity(CountryPickerActivity::class.java, pickerIntent.intent).setup().get()
        val list = picker.requireViewById<ListView>(R.id.country_list)
        // Finds the row by its label rather than a fixed index; first throws if no row matches.
        val uk = (0 until list.count).first { list.getItemAtPosition(it) == "United Kingdom (+44)" }
        shadowOf(list).performItemClick(uk)
        val result = shadowOf(picker)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // Robolectric does not carry results between activities, so the picker's result is handed
        // to the register screen here.
        shadowOf(register).receiveResult(pickerIntent.intent, result.resultCode, result.resultIntent)
        assertEquals("+44", register.requireViewById<TextView>(R.id.country_code).text.toString())

        val email = email()
        listOf(R.id.first_name to "Ben", R.id.last_name to "Cole", R.id.email to email, R.id.password to "secret12",
            R.id.mobile_number to "7400123456").forEach { register.type(it.first, it.second) }
        register.click(R.id.sign_up)
        alert(app.getString(R.string.registration_successfully))
        assertTrue(register.isFinishing)
        signIn(email)
        alert(app.getString(R.string.login_successfully))
        // The stored phone joins the picked dial code and the typed number: "+44" and "7400123456"
        // give "+447400123456".
        assertEquals("+447400123456", TinyDB(app).getString("phone"))
    }

    @Test
    fun forgotPasswordSendsRecovery() {
        val email = email()
        customer(email)
        val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        forgot.type(R.id.email, email)
        forgot.click(R.id.reset_password)
        alert(app.getString(R.string.reset_password_message))
        assertTrue(forgot.isFinishing)
    }

    @Test
    fun profileUpdateWithPictureThenLogout() {
        val email = email()
        customer(email)
        signIn(email)
        alert(app.getString(R.string.login_successfully))
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        assertEquals(email, profile.requireViewById<EditText>(R.id.email).text.toString())

        // all-files access is granted (Android 11+): a tap opens the gallery, which answers with an image
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.packageManager).setPackagesForUid(android.os.Process.myUid(), app.packageName)
        profile.click(R.id.profile_image)
        val gallery = shadowOf(profile).nextStartedActivityForResult
        // Pairs action and request code so one assertion checks both: GET_CONTENT with code 77.
        assertEquals(Intent.ACTION_GET_CONTENT to 77, gallery.intent.action to gallery.requestCode)
        // Three known bytes, so the stored copy can be compared byte for byte.
        val picked = File(app.cacheDir, "gallery.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        profile.type(R.id.first_name, "Anya")
        profile.type(R.id.mobile_number, "9876543210")
        profile.click(R.id.update)
        alert(app.getString(R.string.update_successfully))
        assertTrue(profile.isFinishing)
        val db = TinyDB(app)
        assertEquals("Anya", db.getString("firstName"))
        // No dial code was picked on this screen, and the stored phone gets "+91" before the typed
        // number.
        assertEquals("+919876543210", db.getString("phone"))
        // The picture is kept as Profile_Image_ plus the customer id plus .jpg in the app's folder
        // path.
        val stored = File(app.getFolderPath(), "Profile_Image_" + db.getString("id") + ".jpg")
        assertTrue(stored.readBytes().contentEquals(byteArrayOf(1, 2, 3)))

        val again = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // A fresh screen shows the number without the dial code, while TinyDB holds the prefixed
        // form.
        assertEquals("9876543210", again.requireViewById<EditText>(R.id.mobile_number).text.toString())
        again.click(R.id.update) // no picture picked this time: the loading dialog closes as well
        alert(app.getString(R.string.update_successfully))
        // With no picture to save, the update must still dismiss every dialog it showed.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        // Set just before logout to show that logout clears the session values but keeps the
        // currency.
        db.putCurrencyCode("EUR")
        again.click(R.id.logout)
        alert(app.getString(R.string.are_you_sure_you_want_to_logout))
        // getString gives null for removed keys, so token and first name are gone while "EUR"
        // remains.
        assertEquals(listOf(null, null, "EUR"), listOf(db.getString("token"), db.getString("firstName"), db.currencyCode))
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun fieldChecksStopAtTheFirstFailingField() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.login)
        // An empty form fails on email first; the password check is reached only once the email is
        // well formed.
        assertEquals(app.getString(R.string.please_enter_email_Address), login.error(R.id.email))
        login.type(R.id.email, "not-an-email")
        login.click(R.id.login)
        assertEquals(app.getString(R.string.please_enter_proper_email_address), login.error(R.id.email))
        login.type(R.id.email, "a@example.com")
        login.click(R.id.login)
        assertEquals(app.getString(R.string.please_enter_password), login.error(R.id.password))

        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val steps = listOf(
            R.id.first_name to R.string.please_enter_first_name, R.id.last_name to R.string.please_enter_last_name,
            R.id.email to R.string.please_enter_email_Address, R.id.password to R.string.please_enter_password)
        // Each pass clicks sign up with one more field filled, so the error moves down through
        // first name, last name, email and password. The email gets a valid address and the others
        // get "Text1234".
        for ((field, message) in steps) {
            register.click(R.id.sign_up)
            assertEquals(app.getString(message), register.error(field))
            register.type(field, if (field == R.id.email) "b@example.com" else "Text1234")
        }
        // With the required fields filled, a two-digit number trips the mobile number check.
        register.type(R.id.mobile_number, "12")
        register.click(R.id.sign_up)
        assertEquals(app.getString(R.string.please_enter_proper_mobile_number), register.error(R.id.mobile_number))
        // Every failed check stayed on the fields; no dialog was shown during this test.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun refusedSignInShowsTheUserError() {
        val email = email()
        customer(email)
        val login = signIn(email, "wrong-password")
        // The alert shows the message the server gave for the refused login, and nothing is
        // stored.
        alert("Unidentified customer")
        assertNull(TinyDB(app).getString("token"))
        assertTrue(!login.isFinishing)
    }

    @Test
    fun takenEmailIsRefused() {
        val email = email()
        customer(email)
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        listOf(R.id.first_name to "Ben", R.id.last_name to "Cole", R.id.email to email, R.id.password to "secret12")
            .forEach { register.type(it.first, it.second) }
        register.click(R.id.sign_up)
        // The server's message for a duplicate email is shown as is, and the screen stays open.
        alert("Email has already been taken")
        assertTrue(!register.isFinishing)
    }
}
