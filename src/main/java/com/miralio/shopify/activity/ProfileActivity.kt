/*
 * Shows and edits the signed-in customer's profile, filling the form from values saved in TinyDB
 * and sending edits as a Storefront update mutation through MasterApi. A valid Update tap runs
 * callUpdateProfileApi, which opens a loading dialog. On success it passes that dialog to
 * callProfileApi to refresh the profile. If a new picture was picked, storeImageInStorage then
 * copies it into the app folder under the customer id. The loading dialog travels along this chain
 * and is dismissed at the end of each path, while fileImage and selectedCountryDial are set by
 * activity results and read when the form is submitted.
 */
package com.miralio.shopify.activity

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.miralio.shopify.R
import com.miralio.shopify.databinding.ActivityProfileBinding
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterMutationApiInterface
import com.miralio.shopify.utils.MethodMaster
import com.miralio.shopify.utils.ProfileInterface
import com.miralio.shopify.utils.Query
import com.miralio.shopify.utils.TinyDB
import com.miralio.shopify.utils.callProfileApi
import com.miralio.shopify.utils.getCountryDialCode
import com.miralio.shopify.utils.getFolderPath
import com.miralio.shopify.utils.getPickedImage
import com.miralio.shopify.utils.getStoragePermissionList
import com.miralio.shopify.utils.hasStoragePermissions
import com.miralio.shopify.utils.isAndroid11
import com.miralio.shopify.utils.isAndroid11PermissionEnable
import com.miralio.shopify.utils.isValidEmail
import com.miralio.shopify.utils.isValidMobile
import com.miralio.shopify.utils.openCountryPicker
import com.miralio.shopify.utils.openImagePicker
import com.miralio.shopify.utils.requestAndroid11Permission
import com.miralio.shopify.utils.requestStoragePermission
import com.miralio.shopify.utils.storagePermissionDialog
import com.shopify.buy3.Storefront
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import timber.log.Timber

class ProfileActivity : BaseActivity() {

    private var binding: ActivityProfileBinding? = null
    private var context: FragmentActivity? = null
    var tinyDB: TinyDB? = null
    private var TAG = this::class.java.simpleName
    /**
     * These are the defaults until a country picker result or a stored phone number replaces them;
     * only the dial string is prefixed to the number that is sent.
     */
    private var selectedCountryCode = "IN"
    private var selectedCountryDial = "+91"
    /**
     * This holds the image from the last picker result; while it is null, a successful update
     * skips the file copy and goes straight to the success alert.
     */
    private var fileImage: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        context = this@ProfileActivity
        tinyDB = TinyDB(this)
        initData()
    }

    private fun initData() {
        if (binding != null && context != null) {
            setData()

            // Checks run top to bottom and stop at the first failing field, setting its error. The
            // mobile number is optional, but if present it must pass isValidMobile.
            binding!!.update.setOnClickListener {
                if (binding!!.firstName.text.isNullOrBlank()) {
                    binding!!.firstName.error = context!!.resources.getString(R.string.please_enter_first_name)
                } else if (binding!!.lastName.text.isNullOrBlank()) {
                    binding!!.lastName.error = context!!.resources.getString(R.string.please_enter_last_name)
                } else if (binding!!.email.text.isNullOrBlank()) {
                    binding!!.email.error = context!!.resources.getString(R.string.please_enter_email_Address)
                } else if (!binding!!.email.text.isValidEmail()) {
                    binding!!.email.error = context!!.resources.getString(R.string.please_enter_proper_email_address)
                } else if (!binding!!.mobileNumber.text.isNullOrBlank() && !binding!!.mobileNumber.text.toString().isValidMobile()) {
                    binding!!.mobileNumber.error = context!!.resources.getString(R.string.please_enter_proper_mobile_number)
                } else {
                    // A blank mobile field sends null. Otherwise the dial code is joined to the
                    // trimmed digits, so "+91" and "9876543210" give "+919876543210".
                    var phone: String? = null
                    if (!binding!!.mobileNumber.text.isNullOrBlank()) {
                        phone = selectedCountryDial + binding!!.mobileNumber.text.toString().trim()
                    }
                    callUpdateProfileApi(binding!!.firstName.text.toString().trim(), binding!!.lastName.text.toString().trim(), binding!!.email.text.toString().trim(), phone)
                }
            }

            binding!!.countryCode.setOnClickListener {
                openCountryPicker(context!!)
            }

            binding!!.profileImage.setOnClickListener {
                onProfileImageClick()
            }

            binding!!.backImage.setOnClickListener {
                onBackPressed()
            }

            binding!!.logout.setOnClickListener {
                MethodMaster.showAlertTwoButton(context!!, context!!.resources.getString(R.string.logout), context!!.resources.getString(R.string.are_you_sure_you_want_to_logout), false, object :
                        MethodMaster.Companion.ListenerAlertDialog2Btn {
                    override fun onPositiveClick() {
                        tinyDB?.clear()

                        val intent = Intent(context, MainActivity::class.java)
                        // CLEAR_TOP removes any activities above an existing MainActivity in the
                        // task, so the profile screen does not remain behind it after the stored
                        // data is cleared.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }

                    override fun onNegativeClick() {
                    }
                })
            }
        }
    }

    private fun setData() {
        if (binding != null && context != null && tinyDB != null) {
            if (tinyDB?.getString("firstName") != null) {
                binding!!.firstName.setText(tinyDB?.getString("firstName"))
            }

            if (tinyDB?.getString("lastName") != null) {
                binding!!.lastName.setText(tinyDB?.getString("lastName"))
            }

            if (tinyDB?.getString("email") != null) {
                binding!!.email.setText(tinyDB?.getString("email"))
            }

            // The stored phone holds the dial prefix. getCountryDialCode derives that prefix, and
            // replace removes it for the text field, so "+919876543210" with "+91" shows
            // "9876543210".
            tinyDB?.getString("phone")?.let {
                selectedCountryDial = context!!.getCountryDialCode(it)
                binding!!.countryCode.text = selectedCountryDial
                binding!!.mobileNumber.setText(it.replace(selectedCountryDial, ""))
            }

            // The cached picture is named after the stored customer id. It is used only if it
            // exists and storage permissions are held; otherwise file becomes null.
            var file = File(context!!.getFolderPath(), "Profile_Image_" + tinyDB?.getString("id") + ".jpg").let {
                if (it.exists() && context!!.hasStoragePermissions(*getStoragePermissionList())) {
                    it
                } else {
                    null
                }
            }

            // If the file exists but the Android 11 permission check fails, neither branch changes
            // cameraImage, so it keeps the visibility set by the layout.
            if (file != null) {
                if (!isAndroid11() || isAndroid11PermissionEnable()) {
                    MethodMaster.setThisGlideImageNoCache(context!!, file.toString(), binding!!.profileImage)
                    binding!!.cameraImage.visibility = View.GONE
                }
            }

            if (file == null) {
                binding!!.cameraImage.visibility = View.VISIBLE
            }
        }
    }

    private fun callUpdateProfileApi(firstName: String, lastName: String, email: String, mobileNumber: String?) {
        if (binding != null && context != null && tinyDB != null) {
            // A null or empty token ends the chain here, so no request is made and no loading
            // dialog appears.
            tinyDB!!.getString("token")?.let { token ->
                if (token.isEmpty()) {
                    null
                } else {
                    token
                }
            }?.let {
                val query = Query.updateProfileQuery(it, firstName, lastName, email, mobileNumber)
                MasterApi(query, object : MasterMutationApiInterface {
                    // The dialog is shown as soon as this listener object is built, before the
                    // request runs. Every callback below must dismiss it or hand it to
                    // callProfileApi.
                    val dialog = MethodMaster.showLoading(context!!)

                    override fun onSuccess(response: Storefront.Mutation, message: String?) {
                        runOnUiThread {
                            // A null customerUpdate only dismisses the dialog, without any
                            // message.
                            response.customerUpdate.let { customerUpdate ->
                                if (customerUpdate != null) {
                                    if (customerUpdate.customer != null) {
                                        response.responseData?.let {
                                            MethodMaster.print("UpdateProfile responseData==>" + it)
                                        }
                                        // The dialog is not dismissed here; callProfileApi closes
                                        // it after the profile refresh and the optional image
                                        // copy.
                                        callProfileApi(dialog)
                                    } else {
                                        dialog.dismiss()

                                        // Only the first user error is considered because of the
                                        // break. If that error has a null message, no alert is
                                        // shown.
                                        customerUpdate.customerUserErrors?.let { listData ->
                                            for (error in listData) {
                                                error.message?.let { errorMsg ->
                                                    MethodMaster.print("UpdateProfile Error==>a==>" + errorMsg)
                                                    MethodMaster.showAlert(
                                                        context!!,
                                                        resources.getString(R.string.update_error),
                                                        errorMsg,
                                                        false,
                                                        UpdateErrorAlertListener()
                                                    )
                                                }
                                                break
                                            }
                                        } ?: kotlin.run {
                                            // This generic alert appears only when
                                            // customerUserErrors itself is null.
                                            MethodMaster.showAlert(context!!, resources.getString(R.string.update_error), resources.getString(R.string.fail_to_update_check_all_details), false, UpdateFailAlertListener())
                                        }
                                    }
                                } else {
                                    dialog.dismiss()
                                }
                            }
                        }
                    }

                    // A transport failure only closes the dialog; the user gets no alert.
                    override fun onFail(t: String?) {
                        runOnUiThread {
                            dialog.dismiss()
                        }
                    }
                })
            }
        }
    }

    /**
     * This calls the extension of the same name on the activity. The refresh result decides the
     * ending: with a picked image the copy runs, and isSuccess controls whether the success alert
     * follows it.
     */
    internal fun callProfileApi(dialog: Dialog) {
        if (binding != null && context != null) {
            this@ProfileActivity.callProfileApi(object : ProfileInterface {
                override fun onSuccess() {
                    runOnUiThread {
                        fileImage?.let {
                            storeImageInStorage(it, dialog, true)
                        } ?: kotlin.run {
                            dialog.dismiss()
                            updateSuccessDialog()
                        }
                    }
                }

                override fun onFail(t: String?) {
                    runOnUiThread {
                        fileImage?.let {
                            storeImageInStorage(it, dialog, false)
                        } ?: kotlin.run {
                            // When the refresh fails and there is no new image, the dialog closes
                            // without any alert.
                            dialog.dismiss()
                        }
                    }
                }
            })
        }
    }

    private fun updateSuccessDialog() {
        context?.let {
            MethodMaster.showAlert(it, it.resources.getString(R.string.update), it.resources.getString(R.string.update_successfully), false, UpdateSuccessAlertListener(it))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The 58 branch reads the country extras. Missing extras keep the previous values, and the
        // button text is refreshed from selectedCountryDial either way.
        if (requestCode == 58 && resultCode == RESULT_OK) {
            data?.let {
                it.getStringExtra("countryCode")?.let {
                    selectedCountryCode = it
                }

                it.getStringExtra("countryDial")?.let {
                    selectedCountryDial = it
                }
            }

            binding?.countryCode?.text = selectedCountryDial
        } else if (requestCode == 76) {
            // resultCode is not checked here; the picker opens only if all-files access is
            // actually granted on Android 11 or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                openImagePicker(this@ProfileActivity)
            }
        } else if (requestCode == 77 && resultCode == RESULT_OK) {
            // The picked image is previewed at once but copied to storage only during a later
            // update. A null pick result clears any earlier selection.
            fileImage = getPickedImage(data)?.also { MethodMaster.setThisGlideImageNoCache(this, it.path, binding!!.profileImage) }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun onProfileImageClick() {
        if (context != null) {
            // Android 11 and later rely on the all-files access check. Older versions use the
            // runtime permissions from getStoragePermissionList.
            if (isAndroid11()) {
                if (isAndroid11PermissionEnable()) {
                    openImagePicker(context!!)
                } else {
                    context?.let {
                        requestAndroid11Permission(it)
                    }
                }
            } else if (!context!!.hasStoragePermissions(*getStoragePermissionList())) {
                context!!.requestStoragePermission()
            } else {
                openImagePicker(context!!)
            }
        }
    }

    private fun storeImageInStorage(file: File, dialog: Dialog, isSuccess: Boolean) {
        context?.let {
            // The destination matches the path setData reads. Any old file is deleted first so the
            // copy starts from an empty file.
            val destination = File(it.getFolderPath(), "Profile_Image_" + tinyDB?.getString("id") + ".jpg")
            if (destination.exists()) destination.delete()

            try {
                destination.createNewFile()
                // transferFrom copies src.size() bytes starting at position 0 of the destination,
                // and use closes both channels even if the copy throws.
                FileInputStream(file).getChannel().use { src: FileChannel ->
                    FileOutputStream(destination).getChannel().use { dst: FileChannel ->
                        dst.transferFrom(src, 0, src.size())
                    }
                }

                println("ewd:" + context?.getFolderPath()?.path)

                // The dialog is only dismissed once the copy finishes; an exception skips the
                // success alert.
                dialog.dismiss()

                // isSuccess is false when the profile refresh failed, so the image is still saved
                // but no success alert is shown.
                if (isSuccess) {
                    updateSuccessDialog()
                }
            } catch (e: Exception) {
                println("ewd:" + e.message)
                dialog.dismiss()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            76 -> {
                // Only the first grant result is checked. A denial or empty result logs the denial
                // and shows storagePermissionDialog instead of the picker.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openImagePicker(this)
                } else {
                    Timber.e("Permission has been denied by user")
                    storagePermissionDialog(this)
                }
            }
            else -> {
                // Ignore all other requests.
            }
        }
    }
}
