/*
 * Shows a login form, checks that the email and password fields are not blank, and sends a login
 * mutation built by Query.loginQuery through MasterApi. A returned customer access token is stored
 * in TinyDB under "token" and a success alert is shown; a missing token leads to an error alert.
 * onCreateView must set binding, context and tinyDB before initData runs, because initData and
 * callLoginApi read them through null-checked lets and skip their work while any is null. Results
 * reach the views only through runOnUiThread.
 */
package com.miralio.shopify.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.miralio.shopify.R
import com.miralio.shopify.databinding.FragmentLoginBinding
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterMutationApiInterface
import com.miralio.shopify.utils.MethodMaster
import com.miralio.shopify.utils.Query
import com.miralio.shopify.utils.TinyDB
import com.shopify.buy3.Storefront

class LoginFragment : Fragment() {

    /**
     * Activity captured in onCreateView; it is null before then, so any helper that needs it does
     * nothing.
     */
    private var context: FragmentActivity? = null
    private var tinyDB: TinyDB? = null

    private var binding: FragmentLoginBinding? = null

    companion object {

        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            LoginFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Set before initData, whose let blocks would otherwise skip wiring the click listeners.
        binding  = FragmentLoginBinding.inflate(layoutInflater,container,false)
        context = activity
        tinyDB = TinyDB(context)
        initData()
        return binding?.root
    }

    private fun initData(){
        binding?.let { binding ->
            context?.let { context ->
                tinyDB?.let {
                    // A saved token only triggers a toast; the form stays usable and a new login
                    // can still be sent.
                    val token = it.getString("token")
                    if(!token.isNullOrEmpty() && token.isNotEmpty()){
                        Toast.makeText(context,"Your are already login",Toast.LENGTH_SHORT).show()
                    }
                }
                binding.login.setOnClickListener {
                    // isNullOrBlank also catches whitespace-only input, e.g. "   " is flagged just
                    // like "".
                    if(binding.email.text.isNullOrEmpty() || binding.email.text.isNullOrBlank()){
                        binding.email.error = "Please Enter Email"
                    }else if(binding.password.text.isNullOrEmpty() || binding.password.text.isNullOrBlank()){
                        binding.password.error = "Please Enter Password"
                    }else{
                        callLoginApi(email = binding.email.text.toString().trim(),password = binding.password.text.toString().trim())
                    }
                }
                // The safe call leaves this listener unset when the binding has no close view.
                binding.close?.setOnClickListener {
                    context.onBackPressed()
                }
            }
        }
    }

    private fun callLoginApi(email:String,password:String){
        context?.let { context ->
            val query = Query.loginQuery(email, password)
            MasterApi(query, object: MasterMutationApiInterface {
                // The loading dialog is created with the callback object, before the request runs,
                // and each outcome branch dismisses it on the UI thread.
                val dialog = MethodMaster.showLoading(context)
                override fun onSuccess(response: Storefront.Mutation, message: String?) {
                    response.customerAccessTokenCreate?.let { createPayload ->
                        createPayload.customerAccessToken?.let { customerAccessToken ->
                            MethodMaster.print("Login User Token received")
                            // Stored under "token", the same key initData reads to detect an
                            // existing login.
                            tinyDB?.putString("token",customerAccessToken.accessToken)

                            // Dialog and alert changes are posted with runOnUiThread so they
                            // happen on the main thread whichever thread calls onSuccess.
                            context.runOnUiThread{
                                dialog.dismiss()
                                MethodMaster.showAlert(
                                    context,
                                    resources.getString(R.string.login),
                                    resources.getString(R.string.login_successfully),
                                    listener = object : MethodMaster.Companion.ListenerAlertDialog {
                                        override fun onPositiveClick() {
                                            // Confirming the success alert leaves the login screen
                                            // through back navigation.
                                            context.onBackPressed()
                                        }
                                    })
                            }

                        } ?: kotlin.run {
                            // With no token in the payload, each user error message is only
                            // logged, and the user sees a fixed email/password mismatch message.
                            createPayload.customerUserErrors?.let { customerUserErrors ->
                                customerUserErrors.forEach { customerUserError ->
                                    customerUserError.message?.let { message ->
                                        MethodMaster.print("Login User Fail==>${message}")
                                    }
                                }

                                context.runOnUiThread{
                                    dialog.dismiss()
                                    MethodMaster.showAlert(
                                        context,
                                        resources.getString(R.string.login_error),
                                        resources.getString(R.string.login_fail_email_and_password_not_match),
                                        listener = object : MethodMaster.Companion.ListenerAlertDialog {
                                            override fun onPositiveClick() {
                                            }
                                        })
                                }
                            }

                        }
                    }
                }

                // The failure text t is not shown; only the loading dialog is closed.
                override fun onFail(t: String?) {
                    context.runOnUiThread{
                        dialog.dismiss()
                    }
                }
            })
        }
    }
}
