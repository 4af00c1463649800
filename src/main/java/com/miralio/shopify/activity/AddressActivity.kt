/*
 * Shows the signed-in customer's saved addresses in a paged list and lets the user pick, add, edit
 * or delete one. getAddressListApi fetches a page with the stored token and appends it to
 * arrayList, the same list the adapter displays, tracking the last edge cursor and hasNextPage so
 * that scrolling loads more. Picking an item returns it to the caller as the "model" extra; add
 * and edit open AddEditAddressActivity, and an OK result reloads from the first page. Deletion is
 * confirmed in a dialog before anything is removed.
 */
package com.miralio.shopify.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.miralio.shopify.R
import com.miralio.shopify.adapter.AddressAdapter
import com.miralio.shopify.databinding.ActivityAddressBinding
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterApiInterface
import com.miralio.shopify.server.MasterMutationApiInterface
import com.miralio.shopify.utils.MethodMaster
import com.miralio.shopify.utils.Query
import com.miralio.shopify.utils.TinyDB
import com.miralio.shopify.utils.ViewUtils
import com.shopify.buy3.Storefront

import timber.log.Timber

class AddressActivity : BaseActivity() {
    /**
     * Shared by the add and edit launches, so onActivityResult reloads for either one.
     */
    private var ADDRESS_REQUEST_CODE = 56
    private var binding: ActivityAddressBinding? = null
    /**
     * Set from the last response's pageInfo and reset to true on a clearing load; while it is
     * false, scrolling requests no more pages.
     */
    private var hasNextProductPage = true
    /**
     * Passed to Query.addressList, and reset to null when the list is reloaded from the start.
     */
    private var addressCursor: String? = null
    private var context: FragmentActivity? = null
    private var tinyDB: TinyDB? = null
    private var addressAdapter: AddressAdapter? = null
    /**
     * Same instance the adapter was given, so changes to it show once notifyDataSetChanged is
     * called.
     */
    private var arrayList: ArrayList<Storefront.MailingAddress>? = null
    private var TAG = "AddressActivity"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAddressBinding.inflate(layoutInflater)
        setContentView(binding?.root)
        this.context = this
        tinyDB = TinyDB(this)
        initData()
    }

    private fun initData() {
        binding?.let { binding ->
            context?.let { context ->
                arrayList = ArrayList()
                addressAdapter = AddressAdapter(context, arrayList!!)

                binding.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                binding.recyclerView.adapter = addressAdapter

                // Appends the next page without clearing when the listener fires, but only while
                // the last response reported more pages.
                ViewUtils.setOnNextPageListener(binding.recyclerView, 10) {
                    if (hasNextProductPage) {
                        getAddressListApi(false)
                        Timber.e("RecyclerView Scroll")
                    }
                }
                addressAdapter?.setOnItemClickListener(object : AddressAdapter.SetOnItemClick {
                    // Returns the tapped address to the caller and closes this screen.
                    override fun onItemClick(position: Int) {
                        val intent = Intent()
                        intent.putExtra("model", arrayList?.get(position))
                        setResult(RESULT_OK, intent)
                        onBackPressed()
                    }

                    override fun onEdit(position: Int) {
                        val intent = Intent(context, AddEditAddressActivity::class.java)
                        intent.putExtra("model", arrayList?.get(position))
                        intent.putExtra("isFromEditAddress", true)
                        // isDefaultAddress=false is sent only when a default id is known and
                        // differs from this address. Example: with default "A", editing "B" adds
                        // the extra; editing "A", or editing with no known default, adds nothing.
                        val defaultId = addressAdapter?.defaultId
                        if (defaultId != null) {
                            val id = if (arrayList?.get(position)?.id != defaultId) defaultId else null
                            if (id != null) {
                                intent.putExtra("isDefaultAddress", false)
                            }
                        }
                        startActivityForResult(intent, ADDRESS_REQUEST_CODE)
                    }

                    // Only asks for confirmation here; the id and position go to
                    // RemoveAddressListener.
                    override fun onRemove(position: Int) {
                        val addressId = arrayList?.get(position)?.id.toString()
                        MethodMaster.showAlertTwoButton(context, resources.getString(R.string.delete),
                                resources.getString(R.string.are_you_sure_you_want_to_delete_address), false,
                                RemoveAddressListener(this@AddressActivity, addressId, position))
                    }
                })
                binding.addAddress.setOnClickListener {
                    startActivityForResult(Intent(context, AddEditAddressActivity::class.java), ADDRESS_REQUEST_CODE)
                }
                binding.backImage.setOnClickListener {
                    onBackPressed()
                }
                binding.swipeToRefresh.setOnRefreshListener {
                    getAddressListApi(true)
                    Timber.e(TAG, "swipeToRefresh")
                }
                getAddressListApi(true)
            }
        }
    }

    /**
     * should_clear=true resets paging and empties the list before requesting the first page; false
     * appends the page after addressCursor. Does nothing if binding or context is not set.
     */
    fun getAddressListApi(should_clear: Boolean) {
        if (binding == null || context == null) {
            return
        }

        if (should_clear) {
            hasNextProductPage = true
            addressCursor = null
            arrayList?.clear()
        }
        // The spinner goes on and the empty view is hidden before the request; each path below
        // turns the spinner off again, directly or through refreshEmptyView.
        binding?.swipeToRefresh?.isRefreshing = true
        binding?.noDataFound?.visibility = View.GONE

        // An empty stored token counts as absent; then no request is sent and the spinner set
        // above is cleared again.
        val token = tinyDB?.getString("token")?.takeIf { it.isNotEmpty() }
        token?.let {

            binding?.swipeToRefresh?.isRefreshing = true
            MasterApi(Query.addressList(token, addressCursor),
                    object : MasterApiInterface {
                        override fun onSuccess(response: Storefront.QueryRoot, message: String?) {
                            // The list and views change on the UI thread only. With no customer in
                            // the response (for example a rejected token) only the spinner and the
                            // empty view are updated.
                            runOnUiThread {
                            val customer = response.customer ?: return@runOnUiThread refreshEmptyView()
                            // Only overwritten when the response has a default address; otherwise
                            // the adapter keeps its earlier value.
                            customer.defaultAddress?.id?.let {
                                addressAdapter?.defaultId = it
                            }
                            customer.addresses?.let { addresses ->
                                hasNextProductPage = addresses.pageInfo?.hasNextPage ?: false

                                // The cursor ends as the last edge's, so with cursors c1, c2, c3
                                // the next request continues after c3.
                                addresses.edges?.forEach { edge ->
                                    addressCursor = edge?.cursor
                                    arrayList?.add(edge.node)
                                }
                            }
                                // refreshEmptyView runs after the new items are added, so the
                                // empty view reflects this page.
                                binding?.apply {
                                    swipeToRefresh.isRefreshing = false
                                    refreshEmptyView()
                                    addressAdapter?.notifyDataSetChanged()
                                }
                            }
                        }

                        // Items already loaded stay; the empty view appears only if the list is
                        // empty.
                        override fun onFail(t: String?) {
                            runOnUiThread {
                                binding?.swipeToRefresh?.isRefreshing = false
                                refreshEmptyView()
                            }
                        }
                    }
            )
        } ?: refreshEmptyView()
    }

    /**
     * When binding and context are set, stops the spinner, then shows noDataFound when the list is
     * null or empty and hides it otherwise.
     */
    private fun refreshEmptyView() {
        val binding = binding
        if (binding == null || context == null) {
            return
        }
        binding.swipeToRefresh.isRefreshing = false
        if (arrayList != null && arrayList?.size!! > 0) {
            MethodMaster.hide(binding.noDataFound)
        } else {
            MethodMaster.show(binding.noDataFound)
        }
    }

    /**
     * Deletes the address with the given id using the stored token; the outcome is shown as a
     * success or fail alert, and only a null token skips the request.
     */
    fun callDeleteAddressApi(id: String?, position: Int) {
        val context = context ?: return
        val token = tinyDB?.getString("token")

        token?.let {
            MasterApi(Query.deleteAddress(token, id),
                    object : MasterMutationApiInterface {
                        // Created when this callback object is built, so the loading dialog shows
                        // before the request is sent; it is dismissed in the success, user-error
                        // and failure branches.
                        val dialog: Dialog = MethodMaster.showLoading(context)

                        override fun onSuccess(response: Storefront.Mutation, message: String?) {
                            response.customerAddressDelete?.let { customerAddressDeletePayload ->
                                if (customerAddressDeletePayload.deletedCustomerAddressId != null) {
                                    response.responseData?.let { responseData ->
                                        MethodMaster.print("Delete Address responseData==>$responseData")
                                    }

                                    runOnUiThread {
                                        dialog.dismiss()
                                        MethodMaster.showAlert(context,
                                                resources.getString(R.string.success),
                                                resources.getString(R.string.address_delete_successfully), false,
                                                SuccessAlertListener(this@AddressActivity))
                                    }
                                } else {
                                    // User error messages are only logged; the user sees the
                                    // generic fail text.
                                    customerAddressDeletePayload.customerUserErrors?.let { customerUserErrors ->
                                        customerUserErrors.forEach { customerUserError ->
                                            customerUserError.message?.let { message ->
                                                MethodMaster.print("Delete Address Error==>a==>$message")
                                            }
                                        }
                                        runOnUiThread {
                                            dialog.dismiss()
                                            MethodMaster.showAlert(context,
                                                    resources.getString(R.string.fail), resources.getString(R.string.fail_to_delete_address), false,
                                                    FailAlertListener())
                                        }
                                    }
                                }
                            }
                        }

                        override fun onFail(t: String?) {
                            runOnUiThread {
                                dialog.dismiss()
                                MethodMaster.showAlert(context, resources.getString(R.string.fail),
                                        resources.getString(R.string.fail_to_delete_address), false, FailAlertListener())
                            }
                        }
                    }
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any OK result from add or edit reloads from the first page, since changes are not merged
        // into the current list.
        if (requestCode == ADDRESS_REQUEST_CODE && resultCode == RESULT_OK) {
            Timber.e(TAG, "onActivityResult")
            getAddressListApi(true)
        }
    }
}
