/*
 * Lets a user request a password reset email for a customer account. A click on the reset button
 * validates the email field, and only a non-blank, valid address reaches callResetPasswordApi,
 * which sends the mutation built by Query.resetPasswordQuery through MasterApi. The callback reads
 * the Storefront customerRecover result: user errors or a missing result open an alert through
 * showErrorDialog, while a result without errors shows a confirmation whose positive button closes
 * the activity. Both callbacks move their work to the UI thread and dismiss the loading dialog
 * opened with the request before showing anything.
 */
package com.miralio.shopify.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.miralio.shopify.R
import com.miralio.shopify.databinding.ActivityForgotPasswordBinding
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterMutationApiInterface
import com.miralio.shopify.utils.MethodMaster
import com.miralio.shopify.utils.Query
import com.miralio.shopify.utils.TinyDB
import com.miralio.shopify.utils.isValidEmail
import com.shopify.buy3.Storefront

class ForgotPasswordActivity : BaseActivity() {

    private var binding: ActivityForgotPasswordBinding? = null
    /**
     * Holds this activity once onCreate has run, and the null checks on it in the other methods
     * guard against use before that point.
     */
    private var context: FragmentActivity? = null
    private var tinyDB: TinyDB? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityForgotPasswordBinding.inflate(layoutInflater)
        setContentView(binding?.root)
        context = this@ForgotPasswordActivity
        tinyDB = TinyDB(this@ForgotPasswordActivity)
        // initData must run after binding and context are assigned, because it wires no listener
        // while either is still null.
        initData()
    }

    private fun initData() {
        if (binding != null && context != null) {
            binding?.resetPassword?.setOnClickListener {
                when {
                    // The blank check comes first, so the !! in the next branch only runs on
                    // non-blank text; a failed check sets an inline error on the email field and
                    // makes no server call.
                    binding?.email?.text.isNullOrBlank() -> {
                        binding?.email?.error =
                            context?.resources?.getString(R.string.please_enter_email_Address)
                    }
                    !binding?.email?.text?.isValidEmail()!! -> {
                        binding?.email?.error =
                            context?.resources?.getString(R.string.please_enter_proper_email_address)
                    }
                    else -> {
                        // The address is trimmed before it is sent, although validation above ran
                        // on the untrimmed text.
                        callResetPasswordApi(binding?.email?.text.toString().trim())
                    }
                }
            }
            binding?.backImage?.setOnClickListener {
                onBackPressed()
            }

        }
    }

    private fun callResetPasswordApi(email: String) {
        // context.let without a safe call always runs its block, so the explicit null check inside
        // is what guards ctx.
        context.let { ctx ->
            if (ctx != null) {
                val resetPasswordQuery =
                    Query.resetPasswordQuery(email)
                MasterApi(
                    resetPasswordQuery,
                    object : MasterMutationApiInterface {
                        // This is initialised when the anonymous callback object is created, so
                        // the loading dialog appears as the request is handed to MasterApi and
                        // both callbacks can dismiss it.
                        val dialog = MethodMaster.showLoading(ctx)
                        override fun onFail(t: String?) {
                            // A failed request shows the generic reset failure text; the message
                            // passed in t is not displayed.
                            runOnUiThread {
                                dialog.dismiss()
                                showErrorDialog(
                                    resources.getString(R.string.error),
                                    resources.getString(R.string.password_reset_fail)
                                )
                            }
                        }

                        override fun onSuccess(response: Storefront.Mutation, message: String?) {
                            this@ForgotPasswordActivity.runOnUiThread {
                                dialog.dismiss()
                                // A null customerRecover payload falls through to the generic
                                // failure alert in the else branch below.
                                val recover = response.customerRecover
                                if (recover != null) {
                                    val customerUserErrors = recover.customerUserErrors
                                    if (!customerUserErrors.isNullOrEmpty()) {
                                        // The last error that carries a message is shown
                                        var errorMessage =
                                            resources.getString(R.string.password_reset_fail)
                                        // Each error with a non-null message overwrites
                                        // errorMessage and is also logged, so for errors with
                                        // messages [m1, null, m3] the alert shows m3, and for [m1,
                                        // null] it shows m1.
                                        for (userError in customerUserErrors) {
                                            val mStr = userError.message
                                            if (mStr != null) {
                                                MethodMaster.print("Login User Fail==>$mStr")
                                                errorMessage = mStr
                                            }
                                        }
                                        showErrorDialog(
                                            resources.getString(R.string.error), errorMessage
                                        )
                                    } else {
                                        // An empty error list means the request was accepted, and
                                        // the activity finishes only from this alert's positive
                                        // button.
                                        MethodMaster.showAlert(
                                            ctx,
                                            resources.getString(R.string.send),
                                            resources.getString(R.string.reset_password_message),
                                            false,
                                            object : MethodMaster.Companion.ListenerAlertDialog {
                                                override fun onPositiveClick() {
                                                    this@ForgotPasswordActivity.finish()
                                                }
                                            }
                                        )
                                    }
                                } else {
                                    showErrorDialog(
                                        resources.getString(R.string.error),
                                        resources.getString(R.string.password_reset_fail)
                                    )
                                }

                            }
                        }
                    })
            }
        }
    }

    /**
     * Shows an alert with the given title and message whose positive button does nothing, so the
     * user stays on the form to correct the address; nothing is shown while context is null.
     */
    fun showErrorDialog(title: String, message: String) {
        context?.let { ctx ->
            MethodMaster.showAlert(
                ctx, title, message, false,
                object : MethodMaster.Companion.ListenerAlertDialog {
                    override fun onPositiveClick() {
                    }
                }
            )
        }
    }


}
