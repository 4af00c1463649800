/*
 * Builds a country list from the platform's ISO region codes and libphonenumber's dial codes and
 * shows it as a plain list. The tapped country goes back to the caller as a result, and the screen
 * closes. The back button closes the screen without setting a result, so the caller gets the
 * default RESULT_CANCELED.
 */
package com.miralio.shopify.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.miralio.shopify.databinding.ActivityCountryPickerBinding
import java.util.Locale

/**
 * Lists the countries with their dial codes; a tap answers RESULT_OK with "countryCode" ("IN"),
 * "countryDial" ("+91") and "countryName".
 */
class CountryPickerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityCountryPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val util = PhoneNumberUtil.getInstance()
        // Each region becomes (code, "+dial", localized name). libphonenumber answers 0 for
        // regions it has no dial code for, so "+0" entries are dropped. The rest are sorted by
        // name in the device language.
        val countries = Locale.getISOCountries()
            .map { Triple(it, "+" + util.getCountryCodeForRegion(it), Locale("", it).displayCountry) }
            .filter { it.second != "+0" }
            .sortedBy { it.third }
        binding.countryList.adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, countries.map { "${it.third} (${it.second})" })
        binding.countryList.setOnItemClickListener { _, _, position, _ ->
            val (code, dial, name) = countries[position]
            setResult(RESULT_OK, Intent().putExtra("countryCode", code).putExtra("countryDial", dial)
                .putExtra("countryName", name))
            finish()
        }
        binding.backImage.setOnClickListener { onBackPressed() }
    }
}
