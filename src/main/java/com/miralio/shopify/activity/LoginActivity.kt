/*
 * Presents the email and password sign-in screen with links to registration, password recovery,
 * contact and the privacy policy page. A login click validates the fields and passes trimmed
 * values to callLoginApi, which sends the mutation from Query.loginQuery through MasterApi. When a
 * customer access token comes back it is stored in TinyDB under "token", and the member
 * callProfileApi(Dialog) then fetches the profile through the imported callProfileApi while the
 * same loading dialog stays open. Storefront user errors are shown in a login error alert, and the
 * screen closes only after the user confirms the successful-login alert.
 */
package com.miralio.shopify.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.miralio.shopify.R
import com.miralio.shopify.databinding.ActivityLoginBinding
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterMutationApiInterface
import com.miralio.shopify.utils.MethodMaster
import com.miralio.shopify.utils.ProfileInterface
import com.miralio.shopify.utils.Query
import com.miralio.shopify.utils.TinyDB
import com.miralio.shopify.utils.callProfileApi
import com.miralio.shopify.utils.isValidEmail
import com.shopify.buy3.Storefront

class LoginActivity : BaseActivity() {

    private var binding: ActivityLoginBinding? = null
    private var context: FragmentActivity? = null
    /**
     * The login callback writes the access token here, and initData reads the same key to detect
     * an existing session.
     */
    var tinyDB: TinyDB? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding?.root)

        context = this@LoginActivity
        tinyDB = TinyDB(this@LoginActivity)
        initData()

    }

    private fun initData() {
        // Listeners are wired only when binding is non-null, and the shadowing binding inside let
        // is non-null, so the listeners below use it without safe calls.
        if (binding == null) return else binding?.let { binding ->
            context?.let { ctx ->
                tinyDB?.let {
                    // A stored token only triggers a toast; the form stays usable, and a new login
                    // overwrites the saved token.
                    val token = tinyDB?.getString("token")
                    if (!token.isNullOrEmpty()) {
                        Toast.makeText(ctx, "Your are already login", Toast.LENGTH_SHORT).show()
                    }
                }
                binding.login.setOnClickListener {
                    when {
                        // The checks run in order and stop at the first failure, so a click sets
                        // at most one field error; with both fields empty, only the email field
                        // shows one.
                        binding.email.text.isNullOrBlank() -> {
                            binding.email.error =
                                resources.getString(R.string.please_enter_email_Address)
                        }
                        // The !! is reached only for non-blank text, so text is non-null here.
                        !binding.email.text?.isValidEmail()!! -> {
                            binding.email.error =
                                resources.getString(R.string.please_enter_proper_email_address)
                        }
                        binding.password.text.isNullOrBlank() -> {
                            binding.password.error =
                                resources.getString(R.string.please_enter_password)
                        }
                        else -> {
                            // Both values are trimmed, so leading or trailing spaces typed into
                            // the password are removed before sending.
                            callLoginApi(
                                binding.email.text.toString().trim(),
                                binding.password.text.toString().trim()
                            )
                        }
                    }
                }
                binding.createAccount.setOnClickListener {
                    startActivity(Intent(ctx, RegisterActivity::class.java))
                }
                binding.forgotPassword.setOnClickListener {
                    startActivity(Intent(ctx, ForgotPasswordActivity::class.java))
                }
                binding.contactUs.setOnClickListener {
                    startActivity(Intent(ctx, ContactUsActivity::class.java))
                }
                binding.privacyPolicy.setOnClickListener {
                    startActivity(
                        Intent(
                            ctx, WebViewActivity::class.java
                        ).putExtra("isFrom", "privacyPolicy")
                    )
                }
                binding.close.setOnClickListener {
                    onBackPressed()
                }
            }
        }
    }

    /**
     * Sends the login mutation and routes its result; on success the loading dialog stays open and
     * is handed to callProfileApi, while the error branches dismiss it before showing their alert.
     */
    private fun callLoginApi(userName: String, password: String) {
        context.let { ctx ->
            if (ctx != null) {
                val loginQuery = Query.loginQuery(userName, password)
                MasterApi(
                    loginQuery,
                    object : MasterMutationApiInterface {
                        // This is created together with the callback object, so the loading dialog
                        // shows from the moment the request is handed to MasterApi.
                        val dialog = MethodMaster.showLoading(ctx)
                        // A failed request only closes the loading dialog, and t is not shown to
                        // the user.
                        override fun onFail(t: String?) {
                            runOnUiThread {
                                dialog.dismiss()
                            }
                        }

                        override fun onSuccess(response: Storefront.Mutation, message: String?) {
                            runOnUiThread {
                                // The payload is checked before its token, because a missing token
                                // sends control to the user error handling below.
                                val customerAccessToken = response.customerAccessTokenCreate
                                if (customerAccessToken != null) {
                                    val customerAccessTokenObj =
                                        customerAccessToken.customerAccessToken
                                    if (customerAccessTokenObj != null) {
                                        // The token is stored under the same key that initData
                                        // reads to detect an existing login.
                                        tinyDB?.putString(
                                            "token",
                                            customerAccessTokenObj.accessToken
                                        )
                                        // This calls the member overload taking a Dialog, which
                                        // keeps the loading dialog visible through the profile
                                        // request.
                                        callProfileApi(dialog)
                                    } else {
                                        if (customerAccessToken.customerUserErrors != null) {
                                            val customerUserErrors =
                                                customerAccessToken.customerUserErrors
                                            // Only the first user error is reported
                                            for (userError in customerUserErrors) {
                                                val mStr = userError.message
                                                if (mStr != null) {
                                                    MethodMaster.print("Login User Fail==>$mStr")
                                                    dialog.dismiss()
                                                    MethodMaster.showAlert(
                                                        ctx,
                                                        resources.getString(R.string.login_error),
                                                        mStr,
                                                        false,
                                                        object : MethodMaster.Companion.ListenerAlertDialog {
                                                            override fun onPositiveClick() {
                                                            }
                                                        }
                                                    )
                                                }
                                                // The loop ends after its first pass, so with errors
                                                // [e1, e2] only e1's message can be shown.
                                                break
                                            }
                                        } else {
                                            // With no user error list and no token, a fixed
                                            // email-and-password mismatch message is shown.
                                            dialog.dismiss()
                                            MethodMaster.showAlert(
                                                ctx,
                                                resources.getString(R.string.login_error),
                                                resources.getString(R.string.login_fail_email_and_password_not_match),
                                                false,
                                                object : MethodMaster.Companion.ListenerAlertDialog {
                                                    override fun onPositiveClick() {
                                                    }
                                                }
                                            )
                                        }
                                    }
                                } else {
                                    // A missing customerAccessTokenCreate payload closes the
                                    // loading dialog without showing any message.
                                    dialog.dismiss()
                                }
                            }
                        }
                    })
            }
        }
    }

    /**
     * Keeps the login loading dialog open until the profile result is known; on success it is
     * dismissed only when the user confirms the alert, which also finishes the activity, and on
     * failure it is dismissed with no message.
     */
    fun callProfileApi(dialog: Dialog) {
        if (binding == null) return
        context.let { ctx ->
            if (ctx != null) {
                // This resolves to the imported callProfileApi taking a ProfileInterface, not to
                // this member, because the argument type does not match the Dialog parameter.
                callProfileApi(object : ProfileInterface {
                    override fun onSuccess() {
                        runOnUiThread {
                            MethodMaster.showAlert(
                                ctx,
                                resources.getString(R.string.login),
                                resources.getString(R.string.login_successfully),
                                false,
                                object : MethodMaster.Companion.ListenerAlertDialog {
                                    override fun onPositiveClick() {
                                        dialog.dismiss()
                                        this@LoginActivity.finish()
                                    }
                                }
                            )
                        }
                    }

                    override fun onFail(t: String?) {
                        runOnUiThread {
                            dialog.dismiss()
                        }
                    }
                })
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Passing zero for both animation ids closes this screen without a transition animation.
        overridePendingTransition(0, 0)
    }
}
