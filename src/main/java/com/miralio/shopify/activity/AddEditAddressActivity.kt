/*
 * Runs a form screen that creates a new customer mailing address or edits an existing one through
 * Shopify Storefront mutations. On start, initMetaData reads an optional address ("model") and
 * default flag from the intent; setData pre-fills the form; initData wires the buttons. Saving
 * validates the fields, builds a MailingAddressInput and sends an add or an update mutation
 * through MasterApi, using the stored "token". If the address should be the default, a second
 * mutation is chained before the success alert, and both steps share one loading dialog.
 * Country-picker results come back through onActivityResult and set the dial prefix and country
 * name.
 */
package com.miralio.shopify.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.miralio.shopify.R
import com.miralio.shopify.databinding.ActivityAddEditAddressBinding
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterMutationApiInterface
import com.miralio.shopify.utils.MethodMaster
import com.miralio.shopify.utils.Query
import com.miralio.shopify.utils.TinyDB
import com.miralio.shopify.utils.getCountryDialCode
import com.miralio.shopify.utils.isValidMobile
import com.miralio.shopify.utils.openCountryPicker
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID

class AddEditAddressActivity : BaseActivity() {

    /**
     * Holds this activity once onCreate runs; every method that shows dialogs or calls the API
     * first checks that it is non-null.
     */
    private var context: FragmentActivity? = null
    /**
     * Address being edited, read from the "model" extra. When it is null the screen is in add
     * mode: saving sends the add mutation and the button keeps its default label.
     */
    private var model: Storefront.MailingAddress? = null
    /**
     * Starts true, so a new address becomes the default unless the user unticks it; the
     * "isDefaultAddress" extra can override it. When true, a successful add or update is followed
     * by callDefaultAddressQueryApi.
     */
    var isSetAsDefault = true
    /**
     * Read only for the "token" entry, which every mutation needs.
     */
    private var tinyDB: TinyDB? = null

    private var selectedCountryName: String? = null  //for country picker
    /**
     * These country values apply until the picker returns a result. The dial prefix is glued to
     * the typed number on save, e.g. "+91" plus " 9876543210 " trimmed gives "+919876543210".
     */
    private var selectedCountryCode = "IN"
    private var selectedCountryDial = "+91"
    private var binding: ActivityAddEditAddressBinding? = null

    /**
     * initMetaData must run before initData, because setData (called from initData) reads model
     * and isSetAsDefault.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddEditAddressBinding.inflate(layoutInflater)
        setContentView(binding?.root)
        context = this
        tinyDB = TinyDB(this)
        initMetaData()
        initData()
    }

    private fun initData() {
        binding?.let { bindingData ->
            context?.let {
                setData()
                bindingData.addAddress.setOnClickListener { view: View? ->
                    if (bindingData.firstName.text.isNullOrBlank()) {
                        bindingData.firstName.error = resources.getString(R.string.please_enter_first_name)
                    } else if (bindingData.lastName.text.isNullOrBlank()) {
                        bindingData.lastName.error = resources.getString(R.string.please_enter_last_name)
                    } else if (bindingData.address1.text.isNullOrBlank()) {
                        bindingData.address1.error = resources.getString(R.string.please_enter_address_line1)
                    } else if (bindingData.city.text.isNullOrBlank()) {
                        bindingData.city.error = resources.getString(R.string.please_enter_city)
                    } else if (bindingData.stateProvince.text.isNullOrBlank()) {
                        bindingData.stateProvince.error =
                                resources.getString(R.string.please_enter_state_province)
                    } else if (bindingData.countryName.text.isNullOrBlank()) {
                        bindingData.countryName.error = resources.getString(R.string.please_select_country)
                    } else if (bindingData.phoneNumber.text.isNullOrBlank()) {
                        bindingData.phoneNumber.error = resources.getString(R.string.please_enter_phone_number)
                    } else if (!bindingData.phoneNumber.text.isValidMobile()) {
                        bindingData.phoneNumber.error = resources.getString(R.string.please_enter_proper_mobile_number)
                    }  else if (bindingData.pinCode.text.isNullOrBlank()) {
                        bindingData.pinCode.error = resources.getString(R.string.please_enter_postal_zip_code)
                    } else {
                        // If no token is stored, the click does nothing and shows no message.
                        val customerToken: String? = tinyDB?.getString("token")

                        customerToken?.let {
                            val phoneStr =
                            if (bindingData.phoneNumber.text.isNullOrBlank())
                                ""
                            else
                                selectedCountryDial + bindingData.phoneNumber.text.toString().trim()


                            // Every text value is trimmed; blank optional fields are sent as empty
                            // strings.
                            val mailingAddressInput = Storefront.MailingAddressInput()
                                    .setAddress1(bindingData.address1.text.toString().trim())
                                    .setAddress2(bindingData.address2.text.toString().trim())
                                    .setCity(bindingData.city.text.toString().trim())
                                    .setCompany(bindingData.companyName.text.toString().trim())
                                    .setCountry(bindingData.countryName.text.toString().trim())
                                    .setFirstName(bindingData.firstName.text.toString().trim())
                                    .setLastName(bindingData.lastName.text.toString().trim())
                                    .setPhone(phoneStr.trim())
                                    .setZip(bindingData.pinCode.text.toString().trim())
                                    .setProvince(bindingData.stateProvince.text.toString().trim())
                            // The model's id selects the update mutation; without a model the
                            // address is created instead.
                            if (model != null) {
                                val query = Query.updateAddress(
                                        customerToken,
                                        model?.id.toString(),
                                        mailingAddressInput
                                )
                                callEditAddressApi(query)
                            } else {
                                val query = Query.addAddress(customerToken, mailingAddressInput)
                                callAddAddress(query)
                            }
                        }

                    }
                }

                // This picker is opened without the 56 request code, so its result only changes
                // the dial prefix, not the country name.
                bindingData.countryCode.setOnClickListener(View.OnClickListener { view: View? ->
                    openCountryPicker()
                })

                // 56: request code for picking the country name
                bindingData.countryName.setOnClickListener(View.OnClickListener { view: View? ->
                    openCountryPicker(56)
                })

                // Toggles the flag and its check icon; resource id 0 clears the image.
                bindingData.defaultButton.setOnClickListener { view: View? ->
                    if (isSetAsDefault) {
                        bindingData.defaultButton.setImageResource(0)
                        isSetAsDefault = false
                    } else {
                        bindingData.defaultButton.setImageResource(R.drawable.ic_check)
                        isSetAsDefault = true
                    }
                }

                bindingData.backImage.setOnClickListener { view: View? -> onBackPressed() }

            }
        }


    }

    /**
     * In add mode model is null, so every field is set to null, which shows as empty. The check
     * icon and button label change only in edit mode.
     */
    private fun setData() {
        binding?.let {bindingData ->
            bindingData.firstName.setText(model?.firstName)
            bindingData.lastName.setText(model?.lastName)
            bindingData.address1.setText(model?.address1)
            bindingData.address2.setText(model?.address2)
            bindingData.city.setText(model?.city)
            bindingData.companyName.setText(model?.company)
            bindingData.countryName.setText(model?.country)

            // Splits the stored phone into a prefix and a local part. For "+919876543210", if
            // getCountryDialCode returns "+91", the dial field shows "+91" and the number field
            // shows "9876543210".
            model?.phone?.let {
                selectedCountryDial = getCountryDialCode(this, it)
                bindingData.phoneNumber.setText(it.replace(selectedCountryDial, ""))
            }

            // In add mode this shows the default "+91".
            bindingData.countryCode.setText(selectedCountryDial)
            bindingData.pinCode.setText(model?.zip)
            bindingData.stateProvince.setText(model?.province)

            if (model != null) {
                bindingData.addAddress.text = resources.getString(R.string.update_address)

                if (isSetAsDefault) {
                    bindingData.defaultButton.setImageResource(R.drawable.ic_check)
                } else {
                    bindingData.defaultButton.setImageResource(0)
                }
            }
        }
    }

    /**
     * Both extras are optional; with no extras the screen stays in add mode with isSetAsDefault
     * true.
     */
    private fun initMetaData() {
        val extras = intent?.extras
        if (extras != null) {
            if (extras.containsKey("model")) {
                // The extra is cast directly to MailingAddress, so a value of another type stored
                // under "model" would throw here.
                model = extras.getSerializable("model") as Storefront.MailingAddress?
            }
        }

        if (extras != null) {
            if (extras.containsKey("isDefaultAddress")) {
                isSetAsDefault = extras.getBoolean("isDefaultAddress")
            }
        }

    }

    /**
     * The loading dialog is a property of the callback object, so it appears as soon as the object
     * is built. The same dialog is passed on to either the success alert or the default-address
     * call, which must dismiss it.
     */
    private fun callAddAddress(query: Storefront.MutationQuery) {
        context?.let {
            MasterApi(query, object : MasterMutationApiInterface {
                val dialog = MethodMaster.showLoading(it)
                override fun onSuccess(response: Storefront.Mutation, message: String?) {
                    runOnUiThread {
                        // A non-null customerAddress is treated as success. If the default flag is
                        // set but the returned id is null, the default step is skipped and the
                        // success alert is shown directly.
                        if (response.customerAddressCreate.customerAddress != null) {
                            MethodMaster.print("Add Address responseData==>${response.responseData}")
                            if (isSetAsDefault) {
                                response.customerAddressCreate.customerAddress.id?.let {
                                    callDefaultAddressQueryApi(dialog, it, true)
                                } ?: showSuccessAddDialog(dialog)
                            } else {
                                showSuccessAddDialog(dialog)
                            }
                        } else {
                            dialog.dismiss()
                            // A null address means the mutation was rejected; the loading dialog
                            // is closed before the error alert is shown.
                            response.customerAddressCreate.customerUserErrors?.let { customerUserErrors ->
                                // only the first error is reported
                                for (error in customerUserErrors) {
                                    MethodMaster.print("Add Address Error==>${error.message}")
                                    MethodMaster.showAlert(
                                        it,
                                        resources.getString(R.string.fail),
                                        error.message,
                                        listener = object : MethodMaster.Companion.ListenerAlertDialog {
                                            override fun onPositiveClick() {
                                            }
                                        }
                                    )
                                    // Stops after the first error, so at most one alert is shown
                                    // even when several user errors come back.
                                    break
                                }
                            }
                        }
                    }
                }

                // On a transport failure the dialog is closed and no message is shown; the form
                // stays filled in so the user can retry.
                override fun onFail(t: String?) {
                    runOnUiThread { dialog.dismiss() }
                }
            })
        }
    }

    /**
     * Dismisses the loading dialog it receives. Confirming the alert returns RESULT_OK, so the
     * calling screen can tell that the address list changed, then closes this screen.
     */
    fun showSuccessAddDialog(dialog: Dialog) {
        context?.let {
            dialog.dismiss()
            MethodMaster.showAlert(it, resources.getString(R.string.success),
                    resources.getString(R.string.address_added_successfully),
                    listener = object :MethodMaster.Companion.ListenerAlertDialog{
                        override fun onPositiveClick() {
                            setResult(RESULT_OK)
                            onBackPressed()
                        }
                    }
            )
        }
    }

    /**
     * Mirrors callAddAddress, but every user error is only logged, and a single generic failure
     * alert is shown in their place.
     */
    private fun callEditAddressApi(query: Storefront.MutationQuery) {
        context?.let {
            MasterApi(query, object : MasterMutationApiInterface {
                val dialog = MethodMaster.showLoading(it)
                override fun onSuccess(response: Storefront.Mutation, message: String?) {
                    runOnUiThread {
                        if (response.customerAddressUpdate.customerAddress != null) {
                            MethodMaster.print(("Edit Address responseData==>${response.responseData}"))
                            if (isSetAsDefault) {
                                // As in the add flow, a missing id skips the default step rather
                                // than failing.
                                response.customerAddressUpdate.customerAddress.id?.let { id ->
                                    callDefaultAddressQueryApi(dialog, id, false)
                                } ?: showSuccessEditDialog(dialog)
                            } else {
                                //not default
                                showSuccessEditDialog(dialog)
                            }
                        } else {
                            dialog.dismiss()
                            response.customerAddressUpdate.customerUserErrors?.let { customerUserErrors ->
                                for (error in customerUserErrors) {
                                    MethodMaster.print("Edit Address Error==>${error.message}")
                                }
                                MethodMaster.showAlert(
                                    it,
                                    resources.getString(R.string.fail),
                                    resources.getString(R.string.fail_to_update_address),
                                    listener = object : MethodMaster.Companion.ListenerAlertDialog {
                                        override fun onPositiveClick() {
                                        }
                                    }
                                )
                            }
                        }
                    }
                }

                override fun onFail(t: String?) {
                    runOnUiThread { dialog.dismiss() }
                }
            })
        }
    }

    /**
     * Same as showSuccessAddDialog except for the message text.
     */
    fun showSuccessEditDialog(dialog: Dialog) {
        context?.let {
            dialog.dismiss()
            MethodMaster.showAlert(it, resources.getString(R.string.success),
                    resources.getString(R.string.address_edit_successfully),
                    listener = object :MethodMaster.Companion.ListenerAlertDialog{
                        override fun onPositiveClick() {
                            setResult(RESULT_OK)
                            onBackPressed()
                        }
                    }
            )
        }
    }

    /**
     * Called only after an add or update has succeeded; isFromAdd chooses which success alert ends
     * the flow. If no token is found, nothing further runs here.
     */
    fun callDefaultAddressQueryApi(dialog: Dialog, id: ID, isFromAdd: Boolean = true) {
        if (context != null) {
            val token:String? = tinyDB?.getString("token")
            if(!token.isNullOrEmpty()){
                // The non-null assertion holds because of the isNullOrEmpty check just above.
                val defaultQuery = Query.defaultAddressQuery(token!!, id)
                MasterApi(defaultQuery, object : MasterMutationApiInterface {
                    override fun onSuccess(response: Storefront.Mutation, message: String?) {
                        runOnUiThread {
                            // Only the user errors of customerDefaultAddressUpdate are inspected,
                            // and nothing else in the response is checked.
                            val defaultAddressUpdate: Storefront.CustomerDefaultAddressUpdatePayload? = response.customerDefaultAddressUpdate
                            defaultAddressUpdate?.let {
                               it.customerUserErrors?.let { errors: List<Storefront.CustomerUserError?> ->
                                   for (error in errors) {
                                       error?.message?.let {
                                           MethodMaster.print("DefaultAddress Fail==>$it")
                                       }
                                   }
                               }
                            }
                            // The success alert for the earlier add or update is shown even if the
                            // default update returned user errors; those errors are only logged.
                            if (isFromAdd) {
                                showSuccessAddDialog(dialog)
                            } else {
                                showSuccessEditDialog(dialog)
                            }
                        }
                    }

                    // A failed default update closes the dialog without an alert, though the
                    // address itself was already saved.
                    override fun onFail(t: String?) {
                        runOnUiThread { dialog.dismiss() }
                    }
                })
            }
        }
    }


    /**
     * Only results with RESULT_OK and data are used. Any such result may replace the code and dial
     * prefix, whichever request opened the picker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            if (resultCode == RESULT_OK) {

                data.getStringExtra("countryCode")?.let {
                    selectedCountryCode = it
                }

                data.getStringExtra("countryDial")?.let {
                    selectedCountryDial = it
                }

                // Request code 56 comes from tapping the country name field; only then is the
                // country name field updated.
                if (requestCode == 56) {

                    data.getStringExtra("countryName")?.let {
                        selectedCountryName = it
                    }

                    // If the picker returns no name, the previously picked name is written again,
                    // which still leaves the field showing the same country.
                    selectedCountryName?.let { countryName ->
                        binding?.countryName?.setText(countryName)
                    }

                }
                // The dial field is refreshed after every accepted result, so a newly picked
                // prefix shows even when the name was not changed.
                binding?.countryCode?.setText(selectedCountryDial)
            }
        }

    }



}
