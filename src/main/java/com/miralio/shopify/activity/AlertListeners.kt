package com.miralio.shopify.activity

import android.app.Activity
import com.miralio.shopify.utils.MethodMaster

/** Alerts that only need dismissing: the no-op OK listener under the names the screens use. */
typealias ErrorAlertListener = MethodMaster.ListenerAlertDialog
/**
 * All five aliases name one type, so any of them can stand where another is expected.
 */
typealias ServerErrorAlertListener = MethodMaster.ListenerAlertDialog
typealias FailAlertListener = MethodMaster.ListenerAlertDialog
typealias UpdateErrorAlertListener = MethodMaster.ListenerAlertDialog
typealias UpdateFailAlertListener = MethodMaster.ListenerAlertDialog

/** After a success: the address book reloads its list, any other screen closes. */
class SuccessAlertListener(private val activity: Activity) : MethodMaster.Companion.ListenerAlertDialog {
    override fun onPositiveClick() {
        // The check is on the runtime type, so only an AddressActivity stays open.
        if (activity is AddressActivity) activity.getAddressListApi(true) else activity.finish()
    }
}

/** After a profile update: closes the screen. */
typealias UpdateSuccessAlertListener = SuccessAlertListener

/** Confirms an address deletion. */
class RemoveAddressListener(private val activity: AddressActivity, private val addressId: String, private val position: Int) :
    MethodMaster.Companion.ListenerAlertDialog2Btn {
    override fun onPositiveClick() {
        // The position is the one captured when the dialog was made; it is passed on unchanged.
        activity.callDeleteAddressApi(addressId, position)
    }

    /**
     * Cancelling does nothing, so no deletion call is made.
     */
    override fun onNegativeClick() {
    }
}
