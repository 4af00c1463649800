package com.miralio.shopify.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Patterns
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.miralio.shopify.R
import com.miralio.shopify.activity.CountryPickerActivity
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterApiInterface
import com.shopify.buy3.Storefront
import java.io.File
import java.util.Locale

interface ProfileInterface {
    fun onSuccess()
    fun onFail(t: String?)
}

/**
 * Loads the signed-in customer with the stored "token" and stores firstName, lastName, email,
 * phone and id. The listener may be called off the main thread.
 */
fun Activity.callProfileApi(listener: ProfileInterface) {
    val tinyDB = TinyDB(this)
    MasterApi(Query.customerQuery(tinyDB.getString("token") ?: ""), object : MasterApiInterface {
        override fun onSuccess(response: Storefront.QueryRoot, message: String?) {
            // A null customer is reported as a failure. On this path MasterApi's message is null.
            val customer = response.customer ?: return listener.onFail(message)
            tinyDB.putString("firstName", customer.firstName)
            tinyDB.putString("lastName", customer.lastName)
            tinyDB.putString("email", customer.email)
            tinyDB.putString("phone", customer.phone)
            // "id" only names the profile picture file, so the last part of the gid is kept.
            tinyDB.putString("id", customer.id.toString().substringAfterLast('/'))
            listener.onSuccess()
        }

        override fun onFail(t: String?) {
            listener.onFail(t)
        }
    })
}

fun CharSequence.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

@JvmName("isValidEmailOf")
fun isValidEmail(text: CharSequence?): Boolean = text != null && text.isValidEmail()

/** A local number: phone characters with 6 to 15 digits. */
fun CharSequence.isValidMobile(): Boolean =
    Patterns.PHONE.matcher(this).matches() && count { it.isDigit() } in 6..15

/**
 * A null-accepting form for Java callers, named apart from the extension for the same reason.
 */
@JvmName("isValidMobileOf")
fun isValidMobile(text: CharSequence?): Boolean = text != null && text.isValidMobile()

/** The dial prefix ("+91") of an international number; the device country's when it can't be read. */
fun Context.getCountryDialCode(phone: String): String {
    val util = PhoneNumberUtil.getInstance()
    // Parsing with no region works only for numbers starting with "+", e.g. "+44 20 7946 0000"
    // gives 44. Other numbers throw and use the device country. An unknown country gives 0, so the
    // result is "+0".
    val code = try {
        util.parse(phone, null).countryCode
    } catch (e: Exception) {
        util.getCountryCodeForRegion(Locale.getDefault().country)
    }
    return "+$code"
}

@JvmName("getCountryDialCodeOf")
fun getCountryDialCode(ctx: Context, phone: String): String = ctx.getCountryDialCode(phone)

/** Opens the country picker; it answers with "countryCode", "countryDial" and "countryName". */
fun Activity.openCountryPicker(requestCode: Int = 58) {
    // The default request code is 58.
    startActivityForResult(Intent(this, CountryPickerActivity::class.java), requestCode)
}

fun openCountryPicker(activity: Activity) = activity.openCountryPicker()

/** Opens the gallery; the picked image comes back to onActivityResult as 77. */
fun openImagePicker(activity: Activity) {
    activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 77)
}

/** Copies the image a picker returned into the cache folder, or null when nothing was picked. */
fun Context.getPickedImage(data: Intent?): File? {
    // No intent or no URI means nothing was picked.
    val uri = data?.data ?: return null
    // The file name is fixed, so each pick overwrites the previous copy.
    val file = File(cacheDir, "picked_image.jpg")
    // A null stream also returns null.
    contentResolver.openInputStream(uri)?.use { input ->
        file.outputStream().use { input.copyTo(it) }
    } ?: return null
    return file
}

/**
 * mkdirs runs on every call and does nothing when the folder already exists.
 */
fun Context.getFolderPath(): File =
    File(Environment.getExternalStorageDirectory(), packageName).apply { mkdirs() }

fun getStoragePermissionList(): Array<String> =
    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun Context.hasStoragePermissions(vararg permissions: String): Boolean = permissions.all {
    ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
}

fun isAndroid11(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

/**
 * False below Android 11 without calling isExternalStorageManager, which exists only from that
 * level on.
 */
fun isAndroid11PermissionEnable(): Boolean = isAndroid11() && Environment.isExternalStorageManager()

/** Opens the all-files-access settings screen; the return comes to onActivityResult as 76. */
fun requestAndroid11Permission(activity: Activity) {
    // 76 is also the code requestStoragePermission uses, but that answer arrives in
    // onRequestPermissionsResult.
    activity.startActivityForResult(
        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.packageName)), 76
    )
}

fun Activity.requestStoragePermission() {
    ActivityCompat.requestPermissions(this, getStoragePermissionList(), 76)
}

/** Tells why storage is needed after a denial, and offers the app's settings screen. */
fun storagePermissionDialog(activity: Activity) {
    MethodMaster.showAlertTwoButton(
        activity, activity.getString(R.string.storage_permission),
        activity.getString(R.string.storage_permission_message), false,
        object : MethodMaster.Companion.ListenerAlertDialog2Btn {
            override fun onPositiveClick() {
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
                )
            }

            // Cancel only closes the dialog.
            override fun onNegativeClick() {
            }
        })
}
