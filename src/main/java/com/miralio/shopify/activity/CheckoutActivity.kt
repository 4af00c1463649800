/*
 * Takes the cart handed over by the previous screen, shows its item count and total, lets the user
 * pick a shipping address and then runs a two-step checkout. initMetaData fills the cart, count
 * and total from the intent extras before initData writes them into the views. Continue to payment
 * turns the chosen address and the cart lines into a CheckoutCreateInput. callCheckoutApi sends it
 * to create a checkout, and the new checkout id goes to callFinalCheckoutApi. That call links the
 * checkout to the stored customer token and opens the returned web URL. One loading dialog is
 * shared by both requests and dismissed at whichever step ends the flow.
 */
package com.miralio.shopify.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.miralio.shopify.R
import com.miralio.shopify.databinding.ActivityCheckoutBinding
import com.miralio.shopify.model.ProductDetailModel
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterMutationApiInterface
import com.miralio.shopify.utils.MethodMaster
import com.miralio.shopify.utils.Query
import com.miralio.shopify.utils.TinyDB
import com.miralio.shopify.utils.mergeAddress
import com.shopify.buy3.Storefront.AttributeInput
import com.shopify.buy3.Storefront.CheckoutCreateInput
import com.shopify.buy3.Storefront.CheckoutLineItemInput
import com.shopify.buy3.Storefront.CurrencyCode
import com.shopify.buy3.Storefront.MailingAddress
import com.shopify.buy3.Storefront.MailingAddressInput
import com.shopify.buy3.Storefront.Mutation
import com.shopify.buy3.Storefront.MutationQuery
import com.shopify.graphql.support.ID

class CheckoutActivity : BaseActivity() {
    private var binding: ActivityCheckoutBinding? = null
    private var context: FragmentActivity? = null
    /**
     * Set only from the address screen's result; continue to payment stops while it is null.
     */
    private var addressModel: MailingAddress? = null
    /**
     * The two request codes let onActivityResult tell which launched screen has returned.
     */
    private var ADD_ADDRESS_REQUEST_CODE = 90
    private var CHECKOUT_REQUEST_CODE = 91
    private var tinyDB: TinyDB? = null
    /**
     * Cart lines from the intent; each line that has a quantity becomes one checkout line item.
     */
    private var arrayList: ArrayList<ProductDetailModel>? = null
    /**
     * itemCount and totalPrice arrive as ready-made strings and are shown exactly as given.
     */
    private var itemCount: String? = null
    private var totalPrice: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCheckoutBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        context = this@CheckoutActivity
        tinyDB = TinyDB(this)
        // Must come before initData so the count and total are already read when the labels are
        // filled.
        initMetaData()
        initData()
    }

    @SuppressLint("SetTextI18n")
    private fun initData() {
        if (binding != null && context != null) {
            // The count is wrapped with the items string, e.g. "3" becomes "(3 " plus that string
            // plus ")".
            if (itemCount != null) {
                binding!!.subTotalCount.text =
                    "(" + itemCount + " " + this@CheckoutActivity.resources.getString(R.string.items) + ")"
            }
            if (totalPrice != null) {
                binding!!.subTotal.text = totalPrice
                // The same value is shown as subtotal and total; nothing is added on this screen.
                binding!!.total.text = totalPrice
            }
            binding!!.addAddress.setOnClickListener {
                // A missing or empty token counts as logged out, so the login screen opens instead
                // of the address picker.
                val token = tinyDB?.getString("token")
                if (!token.isNullOrEmpty()) {
                    startActivityForResult(
                        Intent(
                            context,
                            AddressActivity::class.java
                        ), ADD_ADDRESS_REQUEST_CODE
                    )
                } else {
                    startActivity(Intent(context, LoginActivity::class.java))
                }
            }
            binding!!.continueToPayment.setOnClickListener {
                // Without a picked address no request is sent; the user is asked to choose one
                // first.
                if (addressModel != null) {
                    setCheckOutData()
                } else {
                    runOnUiThread {
                        MethodMaster.showAlert(
                            context!!,
                            resources.getString(R.string.address),
                            resources.getString(R.string.please_select_shipping_address),
                            listener = MethodMaster.ListenerAlertDialog()
                        )
                    }
                }
            }
            binding!!.backImage.setOnClickListener { onBackPressed() }
        }
    }

    private fun setCheckOutData() {
        // The mutation takes an input type, so the stored MailingAddress is copied into it field
        // by field.
        val addressInput = MailingAddressInput().apply {
            setAddress1(addressModel?.address1)
            setAddress2(addressModel?.address2)
            setCity(addressModel?.city)
            setCompany(addressModel?.company)
            setCountry(addressModel?.country)
            setFirstName(addressModel?.firstName)
            setLastName(addressModel?.lastName)
            setPhone(addressModel?.phone)
            setZip(addressModel?.zip)
            setProvince(addressModel?.province)
        }

        val checkoutLineItemList = mutableListOf<CheckoutLineItemInput>()

        arrayList?.forEach {
            // Lines without a quantity are skipped. The quantity is a string parsed with toInt, so
            // a non-numeric value throws NumberFormatException.
            if (it.quantity != null) {
                checkoutLineItemList.add(
                    CheckoutLineItemInput(
                        it.quantity!!.toInt(),
                        ID(it.variantId)
                    )
                )
            }
        }

        val arrayListProp = ArrayList<AttributeInput>()
        arrayListProp.add(AttributeInput("test", "test"))
        // An absent or empty stored currency code both fall back to INR, which is then mapped to a
        // CurrencyCode.
        val code = if (tinyDB?.currencyCode.isNullOrEmpty()) "INR" else tinyDB?.currencyCode!!
        val checkoutInput = CheckoutCreateInput().apply {
            // The email comes from local storage, so it may be null for a user who never stored
            // one.
            setEmail(tinyDB?.getString("email"))
            setLineItems(checkoutLineItemList)
            setShippingAddress(addressInput)
            setNote("")
            setCustomAttributes(arrayListProp)
            // Partial addresses are not allowed, so the server checks the shipping address as a
            // complete one.
            setAllowPartialAddresses(false)
            setPresentmentCurrencyCode(CurrencyCode.fromGraphQl(code))
        }
        callCheckoutApi(checkoutInput)
    }

    private fun callCheckoutApi(checkoutInput: CheckoutCreateInput) {
        if (context != null) {
            val checkoutQuery: MutationQuery = Query.checkoutQuery(checkoutInput)
            MasterApi(checkoutQuery, object : MasterMutationApiInterface {
                // The loading dialog appears as soon as this callback object is built, which is
                // when the request starts. It is passed on to the second call, so it stays up
                // across both steps.
                val dialog: Dialog = MethodMaster.showLoading(context!!)

                override fun onSuccess(response: Mutation, message: String?) {
                    // Callbacks may come off the main thread, so the dialog and any navigation are
                    // handled on the UI thread.
                    this@CheckoutActivity.runOnUiThread(Runnable {
                        val data = response.checkoutCreate
                        if (data != null) {
                            val checkoutId = data.checkout?.id
                            // A missing checkout id means creation failed; the user errors are
                            // only logged and the screen stays as it is.
                            if (checkoutId != null) {
                                MethodMaster.print("Checkout Id==>$checkoutId")
                                callFinalCheckoutApi(dialog, checkoutId)
                            } else {
                                dialog.dismiss()
                                val errorList = data.checkoutUserErrors
                                errorList?.forEach { userError ->
                                    userError.message?.let { MethodMaster.print("Checkout Fail==>$it") }
                                }
                            }
                        } else {
                            dialog.dismiss()
                        }
                    })
                }

                override fun onFail(t: String?) {
                    this@CheckoutActivity.runOnUiThread(Runnable {
                        dialog.dismiss()
                    })
                }
            })
        }
    }

    /**
     * Second step: links the created checkout to the logged-in customer using the stored token. It
     * only sends the request when the token is present, and it receives the loading dialog from
     * the first step.
     */
    fun callFinalCheckoutApi(dialog: Dialog, checkoutId: ID?) {
        if (context != null) {
            val customerToken = tinyDB?.getString("token")
            if (!customerToken.isNullOrEmpty()) {
                val finalCheckoutQuery: MutationQuery =
                    Query.finalCheckoutQuery(customerToken, checkoutId)
                MasterApi(finalCheckoutQuery, object : MasterMutationApiInterface {
                    override fun onSuccess(response: Mutation, message: String?) {
                        this@CheckoutActivity.runOnUiThread(Runnable {
                            dialog.dismiss()
                            val data = response.checkoutCustomerAssociateV2
                            if (data != null) {
                                val webUrl = data.checkout?.webUrl
                                if (webUrl != null) {
                                    MethodMaster.print("FinalCheckout WebUrl==>$webUrl")
                                    // The checkout URL opens in WebViewActivity under
                                    // CHECKOUT_REQUEST_CODE; an OK result from there closes this
                                    // screen as well.
                                    startActivityForResult(
                                        Intent(context, WebViewActivity::class.java)
                                            .putExtra("isFrom", "checkout")
                                            .putExtra("url", webUrl), CHECKOUT_REQUEST_CODE
                                    )
                                } else {
                                    // Without a web URL the user errors are only logged; the
                                    // dialog is already dismissed above.
                                    val errorList = data.checkoutUserErrors
                                    errorList?.forEach { userError ->
                                        userError.message?.let { MethodMaster.print("FinalCheckout Fail==>$it") }
                                    }
                                }
                            }
                        })
                    }

                    override fun onFail(t: String?) {
                        this@CheckoutActivity.runOnUiThread(Runnable {
                            dialog.dismiss()
                        })
                    }
                })
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ADD_ADDRESS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The address screen returns the picked address as a serializable extra under "model".
            addressModel = data?.getSerializableExtra("model") as MailingAddress
            if (binding != null && context != null) {
                // The heading changes to the shipping text in orange once an address is set.
                binding!!.shippingTitle.text = resources.getText(R.string.shipping)
                binding!!.shippingTitle.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.orange
                    )
                )
                // Each part of the address is shown only when present. A null part leaves its view
                // unchanged.
                if (addressModel?.firstName != null) {
                    binding!!.nameAddress.text =
                        String.format(
                            "%s %s", addressModel?.firstName,
                            addressModel?.lastName
                        )
                    binding!!.nameAddress.visibility = View.VISIBLE
                }
                if (addressModel?.company != null) {
                    binding!!.companyName.text = addressModel?.company
                    binding!!.companyName.visibility = View.VISIBLE
                }
                if (addressModel?.address1 != null) {
                    // mergeAddress builds the displayed address line from the whole model.
                    binding!!.address.text = mergeAddress(addressModel!!)
                    binding!!.address.visibility = View.VISIBLE
                }
            }
        } else if (requestCode == CHECKOUT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Finishing payment in the web view also closes this screen.
            onBackPressed()
        }
    }

    private fun initMetaData() {
        // Starts as an empty list, so a missing model extra still leaves a list to iterate. A
        // model extra that cannot be read can leave it null, and setCheckOutData then adds no
        // lines.
        arrayList = ArrayList()
        val bundle = intent?.extras
        if (bundle != null && bundle.containsKey("model")) {
            arrayList = bundle.getParcelableArrayList("model")
        }
        if (bundle != null && bundle.containsKey("itemCount")) {
            itemCount = bundle.getString("itemCount")
        }
        if (bundle != null && bundle.containsKey("totalPrice")) {
            totalPrice = bundle.getString("totalPrice")
        }
    }
}
