/*
 * Builds an account screen with a greeting and profile picture taken from TinyDB and a local image
 * file, a strip of recently viewed products loaded from DatabaseHelper, shortcuts to other
 * activities, and bottom-sheet pickers for currency and language. onCreateView fills the shared
 * fields binding, context, tinyDB, databaseHelper and selectedLang before initData runs, and every
 * later method reads them through null checks. initData wires the click handlers and then loads
 * the currency list and the recent views. Confirming a new currency saves its code and symbol and
 * calls deleteDatabase on the helper. Picking a different language stores the locale and restarts
 * the app at SplashActivity.
 */
package com.miralio.shopify.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.miralio.shopify.R
import com.miralio.shopify.activity.AddressActivity
import com.miralio.shopify.activity.ContactUsActivity
import com.miralio.shopify.activity.OrderActivity
import com.miralio.shopify.activity.ProductDetailActivity
import com.miralio.shopify.activity.ProfileActivity
import com.miralio.shopify.activity.RecentViewProductActivity
import com.miralio.shopify.activity.SplashActivity
import com.miralio.shopify.activity.WebViewActivity
import com.miralio.shopify.adapter.CurrencyChangeAdapter
import com.miralio.shopify.adapter.RecentViewAdapter
import com.miralio.shopify.database_helper.DatabaseHelper
import com.miralio.shopify.databinding.DialogCurrencyChangeBinding
import com.miralio.shopify.databinding.DialogLanguageChangeBinding
import com.miralio.shopify.databinding.FragmentMoreBinding
import com.miralio.shopify.model.ProductDetailModel
import com.miralio.shopify.utils.CountryCodeListInterface
import com.miralio.shopify.utils.LocaleHelper
import com.miralio.shopify.utils.MethodMaster
import com.miralio.shopify.utils.TinyDB
import com.miralio.shopify.utils.getCurrencyListApi
import com.miralio.shopify.utils.getCurrencySymbol
import com.miralio.shopify.utils.getFolderPath
import com.miralio.shopify.utils.getStoragePermissionList
import com.miralio.shopify.utils.hasStoragePermissions
import com.miralio.shopify.utils.isAndroid11
import com.miralio.shopify.utils.isAndroid11PermissionEnable
import com.miralio.shopify.utils.requestStoragePermissionFragment
import com.shopify.buy3.Storefront
import java.io.File
import java.util.Locale

class MoreFragment : Fragment() {
    /**
     * This exact list instance is handed to RecentViewAdapter, and getRecentViewApi clears and
     * refills it in place, so the adapter sees new rows; assigning a new list here would leave the
     * adapter showing the old one.
     */
    private var arrayList: java.util.ArrayList<ProductDetailModel>? = null
    private var recentViewAdapter: RecentViewAdapter? = null
    private var binding: FragmentMoreBinding? = null
    /**
     * Holds the host activity, set in onCreateView; it is null before then, which is why each
     * method runs only inside context?.let.
     */
    private var context: FragmentActivity? = null
    private var databaseHelper: DatabaseHelper? = null
    private var tinyDB: TinyDB? = null
    /**
     * Filled by getCurrentCurrencyApi, from TinyDB or from the network callback; if the currency
     * sheet opens before this is set, it shows no list.
     */
    var arrayListCurrencyCode: java.util.ArrayList<Storefront.CurrencyCode>? = null
    private var currencyChangeAdapter: CurrencyChangeAdapter? = null
    /**
     * onActivityResult checks this code to refresh the header after ProfileActivity returns.
     */
    private var PROFILE_REQUEST_CODE = 78
    /**
     * Read once in onCreateView; only "en" and "ar" select a label, and other values leave the
     * label unchanged.
     */
    var selectedLang: String? = null

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle) = MoreFragment().apply {
            arguments = Bundle().apply {
                putBundle("bundle", bundle)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getBundle("bundle")?.let { bundle ->
                if (bundle.containsKey("model")) {
                    bundle.getString("model")
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentMoreBinding.inflate(layoutInflater, container, false)
        // Assigned before TinyDB, DatabaseHelper and initData, because all of them need the
        // activity.
        context = activity
        tinyDB = TinyDB(context)
        context?.let {
            databaseHelper = DatabaseHelper(it)
            selectedLang = LocaleHelper.getLanguage(it)
        }
        initData()
        return binding?.root
    }

    private fun initData() {
        binding?.let { fragmentBinding ->
            context?.let { context ->
                storagePermission()
                setData()
                // The list and the adapter must exist before getRecentViewApi fills them at the
                // end of this block.
                arrayList = java.util.ArrayList()
                recentViewAdapter = RecentViewAdapter(context, arrayList)
                fragmentBinding.recyclerView.adapter = recentViewAdapter
                recentViewAdapter?.setOnItemClickListener(object : RecentViewAdapter.SetOnItemClick {
                    override fun onItemClick(position: Int) {
                        // The click position indexes the same list the adapter displays, so the
                        // ProductDetailModel passed as "model" is the row that was tapped.
                        startActivity(
                            Intent(context, ProductDetailActivity::class.java)
                                .putExtra("model", arrayList?.get(position))
                        )
                    }
                })
                fragmentBinding.viewAll.setOnClickListener {
                    startActivity(
                        Intent(context, RecentViewProductActivity::class.java)
                    )
                }
                fragmentBinding.myOrder.setOnClickListener {
                    startActivity(
                        Intent(context, OrderActivity::class.java)
                    )
                }
                fragmentBinding.myProfile.setOnClickListener {
                    // Started for a result so that onActivityResult can redraw the name and
                    // picture after the profile is edited.
                    startActivityForResult(
                        Intent(context, ProfileActivity::class.java), PROFILE_REQUEST_CODE
                    )
                }
                fragmentBinding.manageAddress.setOnClickListener {
                    startActivity(
                        Intent(context, AddressActivity::class.java)
                    )
                }
                fragmentBinding.contactUS.setOnClickListener {
                    startActivity(
                        Intent(context, ContactUsActivity::class.java)
                    )
                }
                fragmentBinding.privacyPolicy.setOnClickListener {
                    startActivity(
                        Intent(context, WebViewActivity::class.java)
                            .putExtra("isFrom", "privacyPolicy")
                    )
                }
                fragmentBinding.currencyChange.setOnClickListener {
                    showCurrencyChangeDialog()
                }
                fragmentBinding.languageChange.setOnClickListener {
                    showLanguageChangeDialog()
                }

                when (selectedLang) {
                    "en" -> {
                        binding?.language?.setText(
                            resources.getString(R.string.english)
                        )
                    }
                    "ar" -> {
                        binding?.language?.setText(
                            resources.getString(R.string.arabic)
                        )
                    }
                }
                // The currency is applied before the recent views load; neither step depends on
                // the other.
                getCurrentCurrencyApi()
                getRecentViewApi()
            }
        }
    }

    private fun setData() {
        binding?.let { fragmentBinding ->
            context?.let { context ->
                tinyDB?.let { tinyDB ->
                    fragmentBinding.nameFirstDigit.text =
                        tinyDB.getString("firstName")?.take(1)
                            ?.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
                    // With a first name of "ann" and a last name of "lee" this shows "Hi, Ann
                    // Lee"; a missing part is left out.
                    fragmentBinding.name.text = listOfNotNull("Hi,",
                        tinyDB.getString("firstName")?.replaceFirstChar {
                            if (it.isLowerCase()) it.titlecase(
                                Locale.getDefault()
                            ) else it.toString()
                        },
                        tinyDB.getString("lastName")?.replaceFirstChar {
                            if (it.isLowerCase()) it.titlecase(
                                Locale.getDefault()
                            ) else it.toString()
                        }).joinToString(" ")
                    // The file name is built from the stored id, for example id 42 gives
                    // Profile_Image_42.jpg in the folder from getFolderPath; a null id yields the
                    // text "null" in the name.
                    val image = File(
                        context.getFolderPath(), "Profile_Image_" +
                                "${tinyDB.getString("id")}" + ".jpg"
                    )
                    // The file is used only if it exists and the storage permissions are held;
                    // otherwise availableImage is null and the ImageView keeps its current
                    // content.
                    val availableImage =
                        image.takeIf { it.exists() && context.hasStoragePermissions(*getStoragePermissionList()) }
                    // On Android 11 an extra check, isAndroid11PermissionEnable, must also pass
                    // before the image is loaded.
                    if (availableImage != null && (!isAndroid11() || isAndroid11PermissionEnable())) {
                        MethodMaster.setThisGlideImageNoCache(
                            context, availableImage.toString(),
                            fragmentBinding.profileImage
                        )
                    }
                }
            }
        }
    }

    /**
     * Reads synchronously through a new DatabaseHelper rather than the databaseHelper field, then
     * hides the progress bar whatever the result.
     */
    private fun getRecentViewApi() {
        binding?.let { fragmentBinding ->
            context?.let { context ->
                arrayList?.clear()
                // Passes 10 to getRecentView; the rows replace the list contents the adapter
                // already points to.
                arrayList?.addAll(DatabaseHelper(context).getRecentView(10))
                binding?.let {
                    it.progressBar.visibility = View.GONE
                    if (!arrayList.isNullOrEmpty()) {
                        it.recentViewLayout.visibility = View.VISIBLE
                        recentViewAdapter?.notifyDataSetChanged()
                    }
                    // Checked after the block above, so if the adapter is null the section ends
                    // hidden even when rows exist.
                    if (arrayList.isNullOrEmpty() || recentViewAdapter == null) {
                        it.recentViewLayout.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * The cached list in TinyDB is tried first, and getCurrencyListApi is called only when that
     * list is empty; both paths then apply the stored currency code, and nothing is applied when
     * no code is stored.
     */
    private fun getCurrentCurrencyApi() {
        if (binding != null) {
            context?.let { context ->
                tinyDB?.let { tinyDB ->
                    val codeList = tinyDB.getCurrencyCodeList(Storefront.CurrencyCode::class.java)
                    if (codeList.isEmpty()) {
                        getCurrencyListApi(context, object : CountryCodeListInterface {
                            override fun onSuccess(currencyCodeList: java.util.ArrayList<Storefront.CurrencyCode>) {
                                arrayListCurrencyCode = currencyCodeList
                                tinyDB.getCurrencyCode()?.let {
                                    changeCurrencyData(it)
                                }
                            }
                        })
                    } else {
                        arrayListCurrencyCode = codeList
                        tinyDB.getCurrencyCode()?.let {
                            changeCurrencyData(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the code and its symbol to TinyDB before updating the two TextViews, so other screens
     * that read "currencySymbol" see the new value; a null code is passed through to
     * getCurrencySymbol and to the TextView unchanged.
     */
    internal fun changeCurrencyData(currencyCode: String?) {
        binding?.let { fragmentBinding ->
            tinyDB?.let { tinyDB ->
                tinyDB.putCurrencyCode(currencyCode)
                tinyDB.putString("currencySymbol", getCurrencySymbol(currencyCode))
                binding?.let {
                    it.currentCurrency.text = currencyCode
                    it.currencySymbol.text = getCurrencySymbol(currencyCode)
                }
            }
        }
    }

    /**
     * The list is filled only when both the currency list and a non-empty stored code exist;
     * otherwise the sheet opens with just the close arrow working. The local binding here shadows
     * the fragment's binding.
     */
    private fun showCurrencyChangeDialog() {
        context?.let { context ->
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_currency_change, null)
            val binding = DialogCurrencyChangeBinding.bind(view)
            val bottomSheetDialog = BottomSheetDialog(context, R.style.BaseBottomSheetDialog)
            bottomSheetDialog.setContentView(view)
            tinyDB?.let {
                // takeIf turns an empty stored code into null, so "" is treated the same as no
                // code.
                var currencyCode = it.getCurrencyCode()?.takeIf { it.isNotEmpty() }
                val codeList = arrayListCurrencyCode
                if (codeList != null && !codeList.isNullOrEmpty()
                    && currencyCode != null
                ) {
                    currencyChangeAdapter =
                        CurrencyChangeAdapter(context, codeList)
                    binding.recyclerView.adapter = currencyChangeAdapter
                    // Marks the first entry whose toString equals the stored code, for example
                    // "EUR"; if none matches, no row is selected.
                    for ((index, currencyCodes) in codeList.withIndex()) {
                        if (currencyCode == currencyCodes.toString()) {
                            currencyChangeAdapter?.setSelectedPosition(index)
                            currencyChangeAdapter?.notifyDataSetChanged()
                            break
                        }
                    }
                    currencyChangeAdapter?.setOnItemClickListener(
                        object : CurrencyChangeAdapter.OnItemClickListener {
                            override fun onItemClick(currencyCode: String, position: Int) {
                                // Asks the user to confirm the currency change.
                                setCurrency(bottomSheetDialog, binding, currencyCode)
                            }
                        })
                }
            }

            binding.closeArrow.setOnClickListener {
                bottomSheetDialog.dismiss()
            }
            bottomSheetDialog.show()
        }
    }

    /**
     * Nothing changes until the user confirms. On the positive button the currency is saved first
     * and then deleteDatabase runs; on the negative button the sheet closes and the old currency
     * stays.
     */
    private fun setCurrency(
        bottomSheetDialog: Dialog, binding: DialogCurrencyChangeBinding,
        currencyCode: String
    ) {
        context?.let {
            MethodMaster.showAlertTwoButton(it,
                resources.getString(R.string.data_clear_title),
                resources.getString(R.string.data_clear_message),
                listener = object : MethodMaster.Companion.ListenerAlertDialog2Btn {
                    override fun onPositiveClick() {
                        changeCurrencyData(currencyCode)
                        databaseHelper?.deleteDatabase()
                        bottomSheetDialog.dismiss()
                    }

                    override fun onNegativeClick() {
                        bottomSheetDialog.dismiss()
                    }
                })
        }
    }

    /**
     * The sheet highlights the current language only for "en" or "ar"; for any other value no row
     * is marked.
     */
    private fun showLanguageChangeDialog() {
        binding?.let { fragmentBinding ->
            context?.let { context ->
                val view = LayoutInflater.from(context).inflate(R.layout.dialog_language_change, null)
                val binding = DialogLanguageChangeBinding.bind(view)
                val bottomSheetDialog = BottomSheetDialog(context, R.style.BaseBottomSheetDialog)
                bottomSheetDialog.setContentView(view)
                when (selectedLang) {
                    "en" -> {
                        setSelectedLanguage(binding)
                    }
                    "ar" -> {
                        setSelectedLanguage(binding)
                    }
                }
                binding.englistLayout.setOnClickListener {
                    // The sheet is dismissed before the language switch, which may finish the
                    // activity.
                    bottomSheetDialog.dismiss()
                    setThisLanguageToSystem("en")
                }
                binding.arabicLayout.setOnClickListener {
                    bottomSheetDialog.dismiss()
                    setThisLanguageToSystem("ar")
                }
                binding.closeArrow.setOnClickListener {
                    bottomSheetDialog.dismiss()
                }
                bottomSheetDialog.show()
            }
        }
    }

    /**
     * Does nothing when the chosen code equals the stored one; otherwise it saves the locale,
     * starts SplashActivity and calls finishAffinity to finish this activity and the ones below it
     * in the task, so the app starts again from the splash screen in the new language.
     */
    private fun setThisLanguageToSystem(languageCode: String) {
        context?.let {
            if (LocaleHelper.getLanguage(it) != languageCode) {
                LocaleHelper.setLocale(it, languageCode)
                it.startActivity(Intent(it, SplashActivity::class.java))
                it.finishAffinity()
            }
        }
    }

    /**
     * Reads the device's system locale, not the app's stored one; from API 24 it takes the first
     * entry of the locale list, and returns null if that list is empty.
     */
    private fun getCurrentLanguage(): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (Resources.getSystem().configuration.locales.size() > 0)
                Resources.getSystem().configuration.locales[0].language
            else null
        } else {
            Resources.getSystem().configuration.locale.language
        }
    }

    /**
     * Marks the matching row in the dialog and also resets the screen's language label; null does
     * nothing and any value other than "ar" falls to English.
     */
    private fun setSelectedLanguage(dialogBinding: DialogLanguageChangeBinding) {
        binding?.let { fragmentBinding ->
            context?.let { context ->
                when (selectedLang) {
                    null -> {}
                    "ar" -> {
                        dialogBinding.arabic.setSelected(true)
                        dialogBinding.arabicImage.setSelected(true)
                        fragmentBinding.language.setText(context.resources.getString(R.string.arabic))
                    }
                    else -> {
                        dialogBinding.english.setSelected(true)
                        dialogBinding.englishImage.setSelected(true)
                        fragmentBinding.language.setText(context.resources.getString(R.string.english))
                    }
                }
            }
        }
    }

    /**
     * If permissions are missing it only sends the request and returns; the result of that request
     * is not handled in this method.
     */
    private fun storagePermission() {
        context?.let { context ->
            if (!context.hasStoragePermissions(*getStoragePermissionList())) {
                requestStoragePermissionFragment(context)
            } else {
                setData()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode and data are ignored, so the header is redrawn whether the profile was saved
        // or the screen was just closed.
        if (requestCode == PROFILE_REQUEST_CODE) {
            setData()
        }
    }
}
