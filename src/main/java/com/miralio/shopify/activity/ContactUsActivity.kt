/*
 * Shows the store's fixed contact details and makes each one act on tap. The address opens a maps
 * search, the number starts a call and the email opens a mail app through helper functions. The
 * click handlers read the text back from the views at tap time, so the PredefinedUrl values
 * written in initData are what get searched, dialed or mailed.
 */
package com.miralio.shopify.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.miralio.shopify.ShopifyApp
import com.miralio.shopify.databinding.ActivityContactUsBinding
import com.miralio.shopify.server.PredefinedUrl
import com.miralio.shopify.utils.TinyDB
import com.miralio.shopify.utils.openEmail
import com.miralio.shopify.utils.phoneCall

class ContactUsActivity : BaseActivity() {
    private var binding: ActivityContactUsBinding? = null
    private var context: FragmentActivity? = null
    private var tinyDB: TinyDB? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityContactUsBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        context = this@ContactUsActivity
        tinyDB = TinyDB(this)
        initData()
    }

    private fun initData() {
        if (binding != null && context != null) {
            binding!!.backImage.setOnClickListener { onBackPressed() }
            binding!!.addressLayout.setOnClickListener { onMapClick() }
            binding!!.contactNumberLayout.setOnClickListener {
                // The number is taken from the view when tapped, not kept in a field.
                context?.let { activity ->
                    phoneCall(activity, binding!!.contactNumber.text.toString())
                }
            }
            binding!!.emailLayout.setOnClickListener {
                context?.let { activity ->
                    openEmail(activity, binding!!.email.text.toString())
                }
            }
            binding!!.email.text = PredefinedUrl.EMAIL
            binding!!.companyName.text = PredefinedUrl.COMPANY_NAME
            binding!!.address.text = PredefinedUrl.ADDRESS
            binding!!.contactNumber.text = PredefinedUrl.PHONE_NUMBER
            // The logo is replaced only when the app object holds an image; otherwise the layout's
            // own image stays.
            ShopifyApp.image?.let { binding!!.logoImageView.setImageDrawable(it) }
        }
    }

    private fun onMapClick() {
        if (context != null) {
            // The shown address text is added to a maps search URL as the q parameter and handed
            // to whatever app handles ACTION_VIEW.
            val uri = "http://maps.google.co.in/maps?q=" + binding?.address?.text.toString()
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(uri)
            )
            context!!.startActivity(intent)
        }
    }
}
