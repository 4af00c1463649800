/*
 * Customer sign-up screen that checks the form, sends a registration mutation and reports the
 * outcome in an alert. A tap on signUp checks the fields in a fixed order and stops at the first
 * failure. When all checks pass, the trimmed values go to callRegisterApi, which builds the
 * mutation with Query.registerQuery and sends it through MasterApi behind a loading dialog. The
 * dial prefix joined to the optional mobile number is kept in selectedCountryDial; it starts at
 * the defaults and is replaced when the country picker returns through onActivityResult.
 */
package com.miralio.shopify.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.miralio.shopify.R
import com.miralio.shopify.databinding.ActivityRegisterBinding
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterMutationApiInterface
import com.miralio.shopify.utils.MethodMaster
import com.miralio.shopify.utils.Query
import com.miralio.shopify.utils.TinyDB
import com.miralio.shopify.utils.isValidEmail
import com.miralio.shopify.utils.isValidMobile
import com.miralio.shopify.utils.openCountryPicker
import com.shopify.buy3.Storefront

class RegisterActivity : BaseActivity() {

    private var context: FragmentActivity? = null
    private var binding: ActivityRegisterBinding? = null
    private var tinyDB: TinyDB? = null
    /**
     * Default country, replaced only when the picker returns a countryCode extra.
     */
    private var selectedCountryCode: String = "IN"
    /**
     * Default dial prefix, shown in the countryCode field and put in front of any mobile number
     * that is sent.
     */
    private var selectedCountryDial: String = "+91"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding?.root)

        context = this@RegisterActivity
        context?.let {
            tinyDB = TinyDB(it)
        }
        initData()
    }

    private fun initData() {
        binding?.let {
            context?.let {
                binding?.signUp?.setOnClickListener {
                    // Branches are tried in order, so each tap marks only the first failing field;
                    // for example, a blank first name hides all later problems until it is filled.
                    when {

                        binding?.firstName?.text.isNullOrBlank() -> {
                            binding?.firstName?.error =
                                context?.resources?.getString(R.string.please_enter_first_name)
                        }
                        binding?.lastName?.text.isNullOrBlank() -> {
                            binding?.lastName?.error =
                                context?.resources?.getString(R.string.please_enter_last_name)
                        }
                        binding?.email?.text.isNullOrBlank() -> {
                            binding?.email?.error =
                                context?.resources?.getString(R.string.please_enter_email_Address)
                        }
                        // The format check only runs once the blank check above has passed.
                        !isValidEmail(binding?.email?.text) -> {
                            binding?.email?.error =
                                context?.resources?.getString(R.string.please_enter_proper_email_address)
                        }
                        binding?.password?.text.isNullOrBlank() -> {
                            binding?.password?.error =
                                context?.resources?.getString(R.string.please_enter_password)
                        }
                        (!binding?.mobileNumber?.text.isNullOrBlank() && !isValidMobile(binding?.mobileNumber?.text)) -> {
                            // Mobile is optional: a blank value skips this branch, and only a
                            // non-blank value must pass isValidMobile.
                            binding?.mobileNumber?.error =
                                context?.resources?.getString(R.string.please_enter_proper_mobile_number)
                        }


                        else -> {
                            // Checks use the raw text, but the values sent are trimmed at both
                            // ends.
                            callRegisterApi(
                                binding?.firstName?.text.toString().trim(),
                                binding?.lastName?.text.toString().trim(),
                                binding?.email?.text.toString().trim(),
                                binding?.password?.text.toString().trim(),
                                if (binding?.mobileNumber?.text.isNullOrBlank()){
                                    null
                                }else{
                                    // With the default prefix, " 9876543210 " becomes
                                    // "+919876543210"; a blank field sends null instead.
                                    selectedCountryDial.plus(binding?.mobileNumber?.text.toString().trim())
                                }
                            )
                        }

                    }

                }

                // Shows the default prefix before any picker result arrives.
                binding?.countryCode?.setText(selectedCountryDial)


                binding?.login?.setOnClickListener {
                    onBackPressed()
                }

                binding?.countryCode?.setOnClickListener {
                    // The chosen country comes back through onActivityResult.
                    openCountryPicker(this)
                }

                binding?.close?.setOnClickListener {
                    onBackPressed()
                }
            }
        }
    }


    private fun callRegisterApi(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
        mobileNumber: String?
    ) {
        context?.let {
            val query = Query.registerQuery(firstName, lastName, email, password, mobileNumber)
            MasterApi(query, object : MasterMutationApiInterface {
                // The dialog is created with the callback object, before MasterApi runs the query,
                // and each of the two callbacks dismisses it.
                val dialog: Dialog = MethodMaster.showLoading(it)
                override fun onSuccess(response: Storefront.Mutation, message: String?) {
                    // Dismissal and alerts are posted to the UI thread.
                    runOnUiThread {
                        dialog.dismiss()
                        // A null customerCreate result leads to the generic server error alert
                        // below.
                        if (response.customerCreate != null) {
                            // A created customer means success; otherwise customerUserErrors
                            // explain the refusal.
                            if (response.customerCreate.customer != null) {
                                if (response.responseData != null) {
                                    MethodMaster.print("Registration responseData==>" + response.responseData)
                                }
                                MethodMaster.showAlert(it, resources.getString(R.string.registration), resources.getString(R.string.registration_successfully), false, SuccessAlertListener(
                                    this@RegisterActivity
                                ))
                            } else {
                                // Only the first reported error is shown
                                for (element in response.customerCreate?.customerUserErrors.orEmpty()) {

                                    if (element.message != null) {
                                        MethodMaster.print("Registration Error==>a==>" + element.message)
                                        MethodMaster.showAlert(it, resources.getString(R.string.registration_error), element.message, false, ErrorAlertListener())
                                    }
                                    // The loop ends after the first element even when its message
                                    // is null, and in that case no alert appears.
                                    break
                                }
                            }
                        } else {
                            MethodMaster.showAlert(it, resources.getString(R.string.registration_error), resources.getString(R.string.server_error_please_try_after_some_time), false, ServerErrorAlertListener())
                        }

                    }
                }

                // A failure only closes the dialog; no alert is shown.
                override fun onFail(t: String?) {
                    runOnUiThread {
                        dialog.dismiss()
                    }
                }
            })
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result of the country picker
        if (requestCode == 58 && resultCode == Activity.RESULT_OK){
            if (data != null){
                // Each extra is applied only if present, so a missing one keeps the previous
                // value.
                data.getStringExtra("countryCode")?.let { selectedCountryCode= it }
                data.getStringExtra("countryDial")?.let { selectedCountryDial = it }
            }
            // The field is refreshed on any OK result, even when data is null.
            binding?.countryCode?.setText(selectedCountryDial)
        }
    }
}
