/*
 * Settings screen that shows string flags kept in PreferenceStore in its views and writes them
 * back when the user acts on them. The flags cover the colour theme, the match-system-theme
 * switch, the analytics opt-in, EU ad consent, purchase state and a one-hour AMOLED theme unlocked
 * by watching a rewarded video ad. onViewCreated finds the views, reads the flags and attaches the
 * listeners; the show*Dialog methods build dialogs whose buttons call private companion handlers,
 * which receive the fragment and change its dialog and pendingDialogAction fields. The dialog
 * field holds whichever theme, pro-benefits, analytics-info or consent dialog was created last,
 * and pendingDialogAction lets onSaveInstanceState and the next onViewCreated reopen the theme or
 * pro-benefits dialog. A chosen theme takes effect by saving it and recreating the activity, and
 * onResume ends an expired AMOLED reward by switching that theme back to NIGHT_MODE.
 */
package app.info.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import app.util.PreferenceStore
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.analytics.FirebaseAnalytics
import com.welteza.deviceinfo.Adapters.ActivityRecreatedVariablesReset
import com.welteza.deviceinfo.BillingIAP.BillingInterfaceHandler
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.Utilities.InfoUtilities
import com.welteza.deviceinfo.activities.MainActivity
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress(
    "NAME_SHADOWING",
    "UNUSED_VALUE",
)
/**
 * Delegating CoroutineScope to MainScope() lets the class call launch directly. A launch without a
 * dispatcher argument runs on the main thread, so showLearnMoreDialog passes Dispatchers.Default
 * for its list building and switches back with withContext.
 */
class SettingsFragment : Fragment(), CoroutineScope by MainScope() {

    /**
     * Set to the host activity in onViewCreated, and only when the fragment is added; the many
     * context!! reads below throw until then. Inside this class the name context refers to this
     * field rather than the Fragment getter, and that includes the fragment.context reads in the
     * companion handlers.
     */
    private var context: Context? = null
    /**
     * Cached result of PRODUCT_PURCHASED_AND_PENDING == "True". Each purchase path re-reads it
     * from PreferenceStore just before it chooses between the pending message and the purchase
     * flow.
     */
    private var pendingPurchase = false
    /**
     * Holds "THEME_CHANGE", "REMOVE_ADS" or a single space, which stands for no dialog to restore.
     * onSaveInstanceState turns the first two into saved keys, and the cancel handlers put the
     * space back.
     */
    private var pendingDialogAction: String? = null

    /**
     * One slot shared by the theme, pro-benefits, analytics-info and consent dialogs. Creating any
     * of them overwrites the reference, and the companion handlers dismiss or cancel whatever the
     * slot holds at click time.
     */
    private var dialog: AlertDialog? = null
    // The data-usage dialog opens over the consent dialog, so it is kept apart from dialog.
    private var learnMoreDialog: AlertDialog? = null

    /**
     * Decides how showMessage reports results: true shows a snackbar, false a custom toast. It
     * starts from the stack holder and is raised to true when the stored purchase is authorised.
     */
    private var isPremium = false
    private var analyticsOptOutBox: CheckBox? = null
    private var analyticsInfoText: TextView? = null
    private var matchSystemThemeSwitch: SwitchMaterial? = null
    /**
     * Local copy of the MATCH_SYSTEM_THEME preference, kept in step by the switch listener. The
     * values written are "True" and "FALSE".
     */
    private var matchSystemThemeValue: String? = null

    private var backButton: Button? = null
    private var euConsentChangeButton: Button? = null
    private var euConsentLayout: LinearLayout? = null
    private var euConsentUnderline: View? = null
    private var removeAdsButton: Button? = null
    private var restorePurchaseButton: Button? = null

    /**
     * Row holding the watch-ad button. It is hidden while an AMOLED reward is running or once the
     * app is purchased, and onResume shows it again after the hour ends.
     */
    private var watchAdLayout: RelativeLayout? = null
    private var watchAdButton: Button? = null
    /**
     * Filled asynchronously by the load callback in loadRewardedAd. Null means no ad is ready, so
     * a click only logs. It is cleared when an ad is dismissed or fails to show.
     */
    private var rewardedAd: RewardedAd? = null

    private var nightModeStatusText: TextView? = null
    private var iapPurchasedText: TextView? = null
    private var themeSettingsButton: Button? = null
    /**
     * Stored theme read in onViewCreated; showThemeDialog uses it to pick the checked radio and
     * the shade of the lock icon. onThemeSelected writes a local of the same name, so this field
     * changes only when onViewCreated runs again.
     */
    private var currentTheme: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * Dismisses both dialogs before the view goes away, so that no dialog outlives the view it was
     * opened from. learnMoreDialog is tracked apart from dialog, so it is closed here as well.
     */
    override fun onDestroyView() {
        try {
            if (dialog != null) {
                if (dialog!!.isShowing) {
                    dialog!!.dismiss()
                }
            }
            learnMoreDialog?.dismiss()
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }
        super.onDestroyView()
    }

    /**
     * Each time the screen comes back into view, this refreshes the pending-purchase flag and, for
     * unpurchased users, checks whether the AMOLED reward has run out.
     */
    override fun onResume() {
        super.onResume()

        try {
            pendingPurchase = PreferenceStore.readStringPref(context!!, "PRODUCT_PURCHASED_AND_PENDING") == "True"
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }

        try {
            // Users whose INAPP_PURCHASE is anything other than exactly "NOT_PURCHASED" skip the
            // reward check entirely.
            if (PreferenceStore.readStringPref(context!!, "INAPP_PURCHASE") == "NOT_PURCHASED") {

                val timeWhenUnlocked = PreferenceStore.readLongPref(context!!, "TIME_WHEN_AMOLED_THEME_UNLOCKED")
                val currentTime = System.currentTimeMillis()

                // Worked case: an unlock at T and a resume at T plus 30 minutes give diffTime
                // 1,800,000 ms, under the 3,600,000 ms target, so the ad row stays hidden. At T
                // plus 61 minutes diffTime is 3,660,000 and the else branch runs. A stored stamp
                // of 0 makes diffTime the whole clock value, so that case also takes the else
                // branch.
                val diffTime = currentTime - timeWhenUnlocked
                // One hour in milliseconds: 60 * 60 * 1000 = 3,600,000. The product fits in an Int
                // before it is widened to Long.
                val targetTime: Long = 60 * 60 * 1000

                if (diffTime <= targetTime) {

                    // user is still using the AMOLED night theme reward
                    if (watchAdLayout != null) {
                        watchAdLayout!!.visibility = View.GONE
                    }
                } else {

                    // enable the watch ad button
                    if (watchAdLayout != null) {
                        watchAdLayout!!.visibility = View.VISIBLE
                    }
                    // Resetting the stamp to 0 marks the reward as over; showThemeDialog requires
                    // a non-zero stamp before it unlocks the AMOLED radio.
                    PreferenceStore.writeLongPref(context!!, "TIME_WHEN_AMOLED_THEME_UNLOCKED", 0L)

                    // set the theme to normal night mode
                    val currentSelectedTheme = PreferenceStore.readStringPref(context!!, "Current_Theme")
                    // Only the AMOLED theme falls back. Any other stored theme is left as it is,
                    // and no recreate happens.
                    if (currentSelectedTheme == "NIGHT_MODE_AMOLED") {
                        Log.d("videoad1", "came here to set theme")
                        PreferenceStore.writeStringPref(context!!, "Current_Theme", "NIGHT_MODE")
                        // Sets the same flag that onThemeSelected writes before its own recreate.
                        PreferenceStore.writeStringPref(context!!, "THEME_CHANGED_ACTION", "Yes")
                        try {
                            if (activity != null) {
                                // Recreating the activity is what applies the stored theme change;
                                // the activity null check skips this for a detached fragment.
                                requireActivity().recreate()
                            }
                        } catch (e: java.lang.Exception) {
                            Log.d("Exception", "Exception Handled")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Records which dialog to reopen, and only while dialog is on screen; onViewCreated reads
     * these "TRUE" values back from savedInstanceState. The choice follows pendingDialogAction,
     * not the kind of dialog the field holds.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        try {
            if (dialog != null) {
                if (dialog!!.isShowing) {
                    if (pendingDialogAction == "THEME_CHANGE") {
                        outState.putString("THEME_CHANGE", "TRUE")
                    } else if (pendingDialogAction == "REMOVE_ADS") {
                        outState.putString("REMOVE_ADS", "TRUE")
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("Exception", "Handled")
        }
    }

    /**
     * Wires the whole screen once the view exists. It finds the views, assigns context, starts an
     * ad load, sets the listeners and labels from stored preferences and finally reopens a dialog
     * saved by onSaveInstanceState. Everything after the view lookups runs only when isAdded
     * holds; otherwise context stays null and no listener is set.
     */
    @SuppressLint("UseRequireInsteadOfGet", "SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        backButton = view.findViewById(R.id.settings_Back_Button)
        themeSettingsButton = view.findViewById(R.id.theme_Settings_TextView)
        nightModeStatusText = view.findViewById(R.id.text_NightMode)

        restorePurchaseButton = view.findViewById(R.id.settings_Restore_IAP)
        removeAdsButton = view.findViewById(R.id.remove_Ads_Settings)
        iapPurchasedText = view.findViewById(R.id.text_IAP_Purchased)
        euConsentChangeButton = view.findViewById(R.id.eu_data_consent_Change_Button_Settings)
        euConsentLayout = view.findViewById(R.id.eu_data_consent_Settings_LL)
        euConsentUnderline = view.findViewById(R.id.eu_data_consent_Settings_LL_Underline_View)

        matchSystemThemeSwitch = view.findViewById(R.id.switch_match_system_theme)
        analyticsOptOutBox = view.findViewById(R.id.checkbox_Opt_Out_Firebase_Analytics)
        analyticsInfoText = view.findViewById(R.id.textViewAnalytics_TextviewButton)

        // Seeded from the shared stack holder. The purchase check further down can set the holder
        // to true and read it back into this field.
        isPremium = MainActivity.stackHolder.getStackFragments().isPremiumUser()

        watchAdLayout = view.findViewById(R.id.settings_watch_ad_layoutRl)
        watchAdButton = view.findViewById(R.id.settings_watch_videoad_gettheme_btn)

        // A single space means no dialog to restore; this also resets any value left from an
        // earlier view.
        pendingDialogAction = " "

        if (isAdded) {
            // context is assigned here, before any listener that reads context!! can be triggered.
            context = activity
            try {
                // Starts an asynchronous load. The click listener looks at rewardedAd when the
                // button is tapped, so a tap before onAdLoaded only logs. A failed load disables
                // the button through the load callback.
                loadRewardedAd()
                watchAdButton?.setOnClickListener {
                    if (rewardedAd != null) {

                        val bundleAnalytics = Bundle()
                        bundleAnalytics.putString("VIDEO_AD_CLICKED", "true")
                        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
                        mFirebaseAnalytics?.logEvent("AD_BANNER_CLICKED", bundleAnalytics)

                        // start the rewarded ad
                        val activityContext: Activity = activity!!
                        // Flag shared by the reward listener and the dismiss callback. It is set
                        // to 1 when a reward is earned, so the dismiss message repeats the success
                        // text instead of reporting a closed ad.
                        var tempResCallback = 0
                        // Reward handling: shows the success message, hides the ad row and stores
                        // the unlock time that onResume and showThemeDialog compare against the
                        // one-hour window.
                        val adCallback = OnUserEarnedRewardListener {

                            // Handle the reward.
                            Log.d("video1", "came into onUserEarnedReward")
                            val rewardAmount = it.amount
                            Log.d("videoad1", " onUserEarnedReward")
                            if (context != null) showMessage(context!!, "Success! You've unlocked AMOLED night theme for an hour.")
                            tempResCallback = 1

                            // make the button layout invisible after the reward is given
                            if (watchAdLayout != null) {
                                watchAdLayout!!.visibility = View.GONE
                            }

                            // store the current time when the reward is unlocked
                            val currentTime = System.currentTimeMillis()
                            PreferenceStore.writeLongPref(context!!, "TIME_WHEN_AMOLED_THEME_UNLOCKED", currentTime)
                        }
                        rewardedAd?.show(activityContext, adCallback)
                        // Handles the ad after it is shown: clears and reloads on dismiss, and
                        // clears on a failure to show.
                        rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {

                            override fun onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                rewardedAd = null

                                // Preload the next video ad.
                                rewardedAd = loadRewardedAd()

                                Log.d("videoad1", " onRewardedAdDismissed")

                                val message: String
                                // Example: a user who watched until the reward sees the unlock
                                // text again on dismiss; one who closed early, leaving
                                // tempResCallback at 0, sees the closed-ad text.
                                message = if (tempResCallback == 1) {
                                    "Success! You've unlocked AMOLED night theme for an hour."
                                } else {
                                    "You've closed the ad."
                                }
                                // Stops without a message when the context field is null, rather
                                // than passing null on to showMessage.
                                val currentContext = context ?: return
                                showMessage(currentContext, message)
                            }


                            override fun onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Log.d("videoad1", " onRewardedAdShowedandClosed")

                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                // Called when fullscreen content failed to show.
                                Log.d("videoad1", " onRewardedAdFailedToShow")

                                // Clears the ad so the next tap only logs; this path starts no new
                                // load.
                                rewardedAd = null
                                if (context != null) showMessage(context!!, "Video ad not available currently, please try again later.")
                            }
                        }
                    } else {
                        Log.d("TAG", "The rewarded ad wasn't loaded yet.")
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            // Returns to DeviceInfoFragment by replacing the main container. Both branches build
            // the same transaction and differ only in what they reset first.
            backButton?.setOnClickListener {
                val bundleAnalytics = Bundle()
                bundleAnalytics.putString("Settings_Back_Clicked", "true")
                val mFirebaseAnalytics: FirebaseAnalytics? = FirebaseAnalytics.getInstance(context!!)
                mFirebaseAnalytics?.logEvent("Settings_Fragment", bundleAnalytics)

                val transaction: FragmentTransaction
                val recreatedAfterThemeChange = PreferenceStore.readStringPref(context!!, "ACTIVITY_RECREATED_THEME_CHANGED")
                // Position -1 together with ACTIVITY_RECREATED_THEME_CHANGED "Yes" is handled
                // first. The flag goes back to "No", and the activity is asked to reset its
                // variables through ActivityRecreatedVariablesReset; a failed cast is caught and
                // logged.
                if (MainActivity.stackHolder.getStackFragments().getCurrentPosition() == -1 && recreatedAfterThemeChange == "Yes") {

                    PreferenceStore.writeStringPref(context!!, "ACTIVITY_RECREATED_THEME_CHANGED", "No")
                    try {
                        if (activity != null) {
                            (activity as ActivityRecreatedVariablesReset).resetVariables()
                        }
                    } catch (e: Exception) {
                        Log.d("Variables Exception", "Variables reset Exception")
                    }
                    Log.d("insidethis1new", "insidethis")

                    try {
                        transaction = activity!!.supportFragmentManager.beginTransaction()
                        transaction.setCustomAnimations(R.animator.fragment_enter_fade_in, 0)
                        transaction.replace(
                            R.id.mainActivityFragment,
                            DeviceInfoFragment(),
                            "Fragment_Replace_DeviceInfo"
                        )
                        // The replacement is kept off the back stack, so Back from the device-info
                        // screen does not return here through this transaction.
                        transaction.disallowAddToBackStack()
                    } catch (ex: Exception) {
                        Log.d("ExceptionHandled", "exception handled")
                        // Returning here means the commit below is reached only when a transaction
                        // was fully built. This is also what lets the val transaction count as
                        // definitely assigned.
                        return@setOnClickListener
                    }
                } else {
                    // Position 0 is reset through resetPosition; other positions are passed on
                    // unchanged.
                    if (MainActivity.stackHolder.getStackFragments().getCurrentPosition() == 0) {
                        MainActivity.stackHolder.getStackFragments().resetPosition()
                    }
                    try {
                        transaction = activity!!.supportFragmentManager.beginTransaction()
                        transaction.setCustomAnimations(R.animator.fragment_enter_fade_in, 0)
                        transaction.replace(
                            R.id.mainActivityFragment,
                            DeviceInfoFragment(),
                            "Fragment_Replace_DeviceInfo"
                        )
                        transaction.disallowAddToBackStack()
                    } catch (ex: Exception) {
                        Log.d("ExceptionHandled", "exception handled")
                        return@setOnClickListener
                    }
                }
                // The commit has its own catch, so a failed commit is logged instead of
                // propagating out of the listener.
                try {
                    transaction.commit()
                } catch (ex: java.lang.Exception) {
                    Log.d("ExceptionHandled", "exception handled")
                }
            }

            // Read once here for the view setup; the click handlers read it again when they run.
            pendingPurchase = PreferenceStore.readStringPref(context!!, "PRODUCT_PURCHASED_AND_PENDING") == "True"
            val isUserFromEu = PreferenceStore.readStringPref(context!!, "IS_USER_FROM_EU")

            // Restore iap button clicked
            restorePurchaseButton?.setOnClickListener {
                try {
                    if (activity != null) {
                        (activity as BillingInterfaceHandler).restorePurchases()
                    }
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                    Log.d("IAP Exception", "IAP Exception")
                }
            }

            // Check if the app has been already purchased
            if (PreferenceStore.readStringPref(context!!, "INAPP_PURCHASE") == "PURCHASED") {

                if (PreferenceStore.readStringPref(context!!, "APP_AUTHORIZATION") == "True") {

                    // Hide the Ads button as the user has already purchased ad-free app.
                    removeAdsButton?.visibility = View.GONE

                    // Display in settings that the user has purchased the app.
                    iapPurchasedText?.text = "Yes"

                    watchAdLayout?.visibility = View.GONE
                    // Writing premium to the shared stack holder and reading it back keeps
                    // isPremium equal to what the holder reports.
                    MainActivity.stackHolder.getStackFragments().setPremiumUser(true)
                    isPremium = MainActivity.stackHolder.getStackFragments().isPremiumUser()
                }
            }

            // Check if the user is from EU and show eu consent settings.
            if (isUserFromEu == "True") {
                // The consent section appears only for EU users whose INAPP_PURCHASE is exactly
                // "NOT_PURCHASED". Otherwise the layout keeps its inflated visibility and the
                // change button gets no listener.
                if (PreferenceStore.readStringPref(context!!, "INAPP_PURCHASE") == "NOT_PURCHASED") {
                    euConsentLayout?.visibility = View.VISIBLE
                    euConsentUnderline?.visibility = View.VISIBLE
                    euConsentChangeButton?.setOnClickListener { onEuConsentChangeClicked(this, it) }
                }
            }

            // Re-reads the pending flag at click time, because a purchase may have become pending
            // after the view was set up. A pending purchase gets a message instead of the benefits
            // dialog.
            removeAdsButton?.setOnClickListener {
                try {
                    pendingPurchase = PreferenceStore.readStringPref(context!!, "PRODUCT_PURCHASED_AND_PENDING") == "True"
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                if (pendingPurchase) {
                    val temp = "Your purchase is pending. You'll be notified once when the purchase is complete."
                    showMessage(context!!, temp)
                } else {
                    showProBenefitsDialog()
                }
            }

            // Display night mode status
            currentTheme = PreferenceStore.readStringPref(context!!, "Current_Theme")
            // Only these four theme values count as night mode for this label, as in the theme
            // dialog. Any other stored value shows "Inactive".
            if (currentTheme == "NIGHT_MODE" || currentTheme == "NIGHT_BLUE_MODE" || currentTheme == "NIGHT_GRAY_MODE" || currentTheme == "NIGHT_MODE_AMOLED") {
                nightModeStatusText?.text = "Active"
            } else {
                nightModeStatusText?.text = "Inactive"
            }
            // Checked only when the stored value is exactly "True". It is set before the listener
            // below is attached, so this initial state logs no event.
            analyticsOptOutBox?.isChecked = PreferenceStore.readStringPref(context!!, "ANONYMOUS_DATA_COLLECTION_FIREBASE") == "True"

            // Set the listener on the analytics info text view (button) click
            analyticsInfoText?.setOnClickListener {
                // Builds the analytics info dialog into the shared dialog field. Its positive
                // button dismisses through that field, so a tap closes whatever dialog the field
                // holds at that moment.
                try {
                    val dialogBuilder = AlertDialog.Builder(context!!,
                        R.style.ThemeDialogAlertCurvedStyle
                    )
                    val inflater = LayoutInflater.from(context)
                    val dialogView = inflater.inflate(R.layout.analytics_info_dialog, null)
                    dialogBuilder.setView(dialogView)

                    val privacyPolicyButton = dialogView.findViewById<Button>(R.id.analytics_info_Privacy_Policy)
                    val positiveButton = dialogView.findViewById<Button>(R.id.analytics_info_DialogPositive)
                    positiveButton.setOnClickListener { dialog?.dismiss() }
                    privacyPolicyButton.setOnClickListener {
                        // Opens the policy page with an ACTION_VIEW intent. When no app can handle
                        // it, startActivity throws and the catch logs it.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/privacy-policy/"))
                        try {
                            startActivity(intent)
                        } catch (e: Exception) {
                            Log.d("ExceptionHandled", "Exception Handled")
                        }
                    }
                    dialog = dialogBuilder.create()
                    // Touches outside do not close the dialog, but Back still cancels it.
                    dialog?.setCanceledOnTouchOutside(false)
                    try {
                        // The isFinishing check keeps the dialog from showing on an activity that
                        // is closing.
                        if (!activity!!.isFinishing) {
                            dialog?.show()
                        }
                    } catch (e: Exception) {
                        Log.d("Exception Handled", "Handled")
                    }
                } catch (e: Exception) {
                    Log.d("Exception Handled", "Handled")
                }
            }
            // Logs an analytics event on every change but writes only when button.isPressed, so
            // changes made from code do not touch the preference.
            analyticsOptOutBox?.setOnCheckedChangeListener { button, isChecked ->
                try {
                    val bundleAnalytics = Bundle()
                    bundleAnalytics.putString("Analytics_Checkbox", "true")
                    FirebaseAnalytics.getInstance(context!!).logEvent("Settings_Fragment", bundleAnalytics)
                } catch (ex: Exception) {
                    Log.d("Exception Handled", "Handled")
                }
                if (button.isPressed) {
                    if (isChecked) {
                        // Writes happen only on a real transition: checking moves "FALSE" to
                        // "True", and unchecking moves "True" to "FALSE". A stored value that is
                        // neither, such as an unset key, is left alone and no message shows.
                        if (PreferenceStore.readStringPref(context!!, "ANONYMOUS_DATA_COLLECTION_FIREBASE") == "FALSE") {
                            PreferenceStore.writeStringPref(context!!, "ANONYMOUS_DATA_COLLECTION_FIREBASE", "True")
                            // The SDK's collection switch is set along with the stored flag, so
                            // the two move together.
                            FirebaseAnalytics.getInstance(context!!).setAnalyticsCollectionEnabled(true)
                            Log.d("Onclickcheck ", "executed 1")
                            showMessage(context!!, "Basic usage statistics is enabled")
                        }
                    } else if (!isChecked) {
                        if (PreferenceStore.readStringPref(context!!, "ANONYMOUS_DATA_COLLECTION_FIREBASE") == "True") {
                            PreferenceStore.writeStringPref(context!!, "ANONYMOUS_DATA_COLLECTION_FIREBASE", "FALSE")
                            FirebaseAnalytics.getInstance(context!!).setAnalyticsCollectionEnabled(false)
                            showMessage(context!!, "Basic usage statistics is disabled")
                            Log.d("Onclickcheck ", "executed 2")
                        }
                    }
                }
            }
            themeSettingsButton?.setOnClickListener {
                val bundleAnalytics = Bundle()
                bundleAnalytics.putString("Theme_Dialog_Clicked", "true")
                FirebaseAnalytics.getInstance(context!!).logEvent("Settings_Fragment", bundleAnalytics)
                // Setting pendingDialogAction before the dialog opens is what lets a rotation
                // while the dialog is up reopen the theme dialog.
                pendingDialogAction = "THEME_CHANGE"
                showThemeDialog()
            }
            matchSystemThemeValue = PreferenceStore.readStringPref(context!!, "MATCH_SYSTEM_THEME")
            Log.d("matchSystemThemeStr1", "match system theme :$matchSystemThemeValue")
            // Follows the same "True"/"FALSE" convention as the analytics box, and is set before
            // the listener is attached.
            matchSystemThemeSwitch?.isChecked = matchSystemThemeValue == "True"

            matchSystemThemeSwitch?.setOnCheckedChangeListener { button, isChecked ->
                if (button.isPressed) {
                    if (isChecked) {
                        // Follows the same transition rule as the analytics box: only "FALSE"
                        // becomes "True" and only "True" becomes "FALSE". matchSystemThemeValue
                        // follows each write.
                        if (PreferenceStore.readStringPref(context!!, "MATCH_SYSTEM_THEME") == "FALSE") {
                            PreferenceStore.writeStringPref(context!!, "MATCH_SYSTEM_THEME", "True")
                            matchSystemThemeValue = "True"
                        }
                    } else if (!isChecked) {
                        if (PreferenceStore.readStringPref(context!!, "MATCH_SYSTEM_THEME") == "True") {
                            PreferenceStore.writeStringPref(context!!, "MATCH_SYSTEM_THEME", "FALSE")
                            matchSystemThemeValue = "FALSE"
                        }
                    }
                }
            }
            // Reopens a dialog saved by onSaveInstanceState; when both keys are present, the theme
            // dialog wins. showProBenefitsDialog sets pendingDialogAction itself, so only the
            // theme branch sets it here.
            if (savedInstanceState != null) {
                try {
                    val getString = savedInstanceState.getString("THEME_CHANGE")
                    val getStringRemoveAds = savedInstanceState.getString("REMOVE_ADS")
                    Log.d("savedinstanceAppManager", "Not null")
                    if (getString != null && getString == "TRUE") {
                        pendingDialogAction = "THEME_CHANGE"
                        showThemeDialog()
                    } else if (getStringRemoveAds != null && getStringRemoveAds == "TRUE") {
                        showProBenefitsDialog()
                    }
                } catch (ex: Exception) {
                    Log.d("Exception", "Handled")
                }
            }
        }
    }

    /**
     * Builds the pro-benefits dialog into the shared dialog field and marks it as REMOVE_ADS for
     * save and restore. Cancel and upgrade both clear that mark through the companion handlers,
     * and the cancel listener clears it when the dialog is closed with Back.
     */
    private fun showProBenefitsDialog() {
        val dialogBuilder = AlertDialog.Builder(
            context!!,
            R.style.ThemeDialogAlertCurvedStyle
        )
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.pro_version_benefits, null)
        dialogBuilder.setView(dialogView)
        val upgradeToProButton = dialogView.findViewById<Button>(R.id.dialog_upgradetopro_probenefits)
        val cancelButton = dialogView.findViewById<Button>(R.id.dialog_cancel_probenefits)
        cancelButton.setOnClickListener { onProBenefitsCancel(this, it) }
        pendingDialogAction = "REMOVE_ADS"
        upgradeToProButton.setOnClickListener { onUpgradeClicked(this, it)}
        dialog = dialogBuilder.create()
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setOnCancelListener { pendingDialogAction = " " }
        try {
            // Showing on a finishing activity is skipped. requireActivity throws if the fragment
            // is detached, and the catch logs that.
            if (!requireActivity().isFinishing && dialog != null) {
                dialog!!.show()
            }
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }
    }

    /**
     * Receives the result of the consent refresh started by requestConsent. It records
     * IS_USER_FROM_EU as "True" or "FALSE" from the SDK's EEA-or-unknown check. For EU users with
     * one of the three listed statuses, it opens a dismissible consent dialog through the fragment
     * it was given.
     */
    private inner class ConsentInfoListener(private val context: Context, private val fragment: SettingsFragment) : ConsentInfoUpdateListener {

        override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
            Log.d("consent1", "User's consent status successfully updated: $consentStatus")
            // An unknown location counts as EU here, so those users also get the flag "True".
            if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown) {
                Log.d("consent1", "User is from EU")
                PreferenceStore.writeStringPref(context, "IS_USER_FROM_EU", "True")
                if (consentStatus == ConsentStatus.UNKNOWN || consentStatus == ConsentStatus.NON_PERSONALIZED || consentStatus == ConsentStatus.PERSONALIZED) {
                    fragment.showConsentDialog(true, context)
                }
            } else {
                Log.d("consent1", "User is NOT from EU")
                PreferenceStore.writeStringPref(context, "IS_USER_FROM_EU", "FALSE")
            }
        }

        /**
         * A failure only logs; IS_USER_FROM_EU keeps its previous value and no dialog opens.
         */
        override fun onFailedToUpdateConsentInfo(errorDescription: String) {
            Log.d("consent1", "User's consent status failed to update: $errorDescription")
        }
    }

    /**
     * Starts an asynchronous consent refresh for the given publisher id list. The answer comes
     * back on a new ConsentInfoListener bound to this fragment. An exception thrown while starting
     * the refresh is logged.
     */
    private fun requestConsent(context: Context) {
        try {
            val consentInformation = ConsentInformation.getInstance(context)
            val publisherId = arrayOf("pub-0000000000000000")
            consentInformation.requestConsentInfoUpdate(publisherId, ConsentInfoListener(context, this))
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }
    }

    /**
     * Builds the data-usage dialog: a policy link at the top and a list of ad-provider policy
     * links filled in after the dialog is shown. The dialog is kept in learnMoreDialog rather than
     * dialog, so it can sit over the consent dialog and still be closed in onDestroyView.
     */
    private fun showLearnMoreDialog(context: Context) {

        try {

            val dialogBuilder = AlertDialog.Builder(
                context,
                R.style.ThemeDialogAlertCurvedStyle
            )
            val inflater = LayoutInflater.from(context)
            val dialogView = inflater.inflate(R.layout.eu_learn_more_data_used_dialog, null)
            dialogBuilder.setView(dialogView)
            val privacyPolicyLink = dialogView.findViewById<TextView>(R.id.droid_insight_privacy_policy_learnmore_dialog)
            val providerList = dialogView.findViewById<TextView>(R.id.content_textview_eu_learnmore)
            val closeButton = dialogView.findViewById<Button>(R.id.learnmore_eu_dialog_close_button)
            val privacyPolicyHtml = "<a href=" + "https://www.studio.example/privacy-policy/" + ">" + "Droid Insight 360" + "</a>"
            // API 24 and later take the flags overload; older releases only have the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                privacyPolicyLink.text = Html.fromHtml(privacyPolicyHtml, Html.FROM_HTML_MODE_LEGACY)
            } else {
                privacyPolicyLink.text = Html.fromHtml(privacyPolicyHtml)
            }
            // LinkMovementMethod makes the anchor spans in the text respond to taps.
            privacyPolicyLink.movementMethod = LinkMovementMethod.getInstance()
            val providerLinks = SpannableStringBuilder()
            // The background block reaches the context only through this weak reference.
            val contextRef = WeakReference(context)

            try {
                activity
            } catch (e: Exception) {
                Log.d("Exception Handled", "Hadnled")
            }

            // Builds the ad provider policy links in the background, then shows them on the main thread.
            launch(Dispatchers.Default) {
                try {
                    providerLinks.append("Google and its partners:")
                    providerLinks.append("\n")
                    for (adProvider in ConsentInformation.getInstance(contextRef.get()).adProviders) {
                        // Example: a provider with name N and policy URL U becomes the anchor <a
                        // href=U>N</a>, which fromHtml turns into a clickable span showing N.
                        val providerPolicyHtml = "<a href=" + adProvider.privacyPolicyUrlString + ">" + adProvider.name + "</a>"
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            providerLinks.append(Html.fromHtml(providerPolicyHtml, Html.FROM_HTML_MODE_LEGACY))
                        } else {
                            providerLinks.append(Html.fromHtml(providerPolicyHtml))
                        }
                        providerLinks.append("\n")
                    }
                    withContext(Dispatchers.Main) {
                        providerList.movementMethod = LinkMovementMethod.getInstance()
                        providerList.text = providerLinks
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The close button dismisses this local dialog directly, not through the shared field.
            val dialog = dialogBuilder.create()
            learnMoreDialog = dialog
            closeButton.setOnClickListener {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.d("Exception Handled", "Handled")
                }
            }
            try {
                if (!dialog.isShowing) {
                    dialog.show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("Exception Handled", "Handled")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("Exception Handled", "Handled")
        }
    }

    /**
     * Starts an asynchronous load of a rewarded ad and returns rewardedAd as it is at that moment,
     * before either callback has run. The callbacks then update the field and the watch-ad button:
     * success enables the button, failure clears the ad and disables it, and both set the same
     * label.
     */
    fun loadRewardedAd(): RewardedAd? {

        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            context,
            "ca-app-pub-0000000000000000/0000000000",
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    rewardedAd = null
                    watchAdButton?.isEnabled = false
                    watchAdButton?.text = "Watch a Video Ad"
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    watchAdButton?.text = "Watch a Video Ad"
                    watchAdButton?.isEnabled = true
                }
            }
        )
        return rewardedAd
    }

    /**
     * Builds the consent dialog into the shared dialog field, replacing whatever reference was
     * there, and canBeDismissed decides whether Back can cancel it. The buttons are found on the
     * inflated view, so binding them after show still takes effect; each handler cancels the
     * dialog and records a consent choice.
     */
    fun showConsentDialog(canBeDismissed: Boolean, curContext: Context) {
        try {
            val dialogBuilder = AlertDialog.Builder(curContext, R.style.ThemeDialogAlertCurvedStyle)
            val inflater = LayoutInflater.from(curContext)
            val consentDialogView = inflater.inflate(R.layout.eu_consent_dialog, null)

            dialogBuilder.setView(consentDialogView)

            if (canBeDismissed) {
                dialogBuilder.setCancelable(true)
            } else {
                dialogBuilder.setCancelable(false)
            }
            try {
                dialog = dialogBuilder.create()
                // A freshly created dialog is not yet showing, so this check passes and show runs.
                if (!dialog!!.isShowing) {
                    dialog!!.show()
                }
            } catch (e: Exception) {
                Log.d("Exception Handled", "Handled")
            }
            val yesButton = consentDialogView.findViewById<Button>(R.id.btn_eu_consent_yes)
            val noButton = consentDialogView.findViewById<Button>(R.id.btn_eu_consent_no)
            val removeAds = consentDialogView.findViewById<Button>(R.id.btn_eu_consent_remove_ads)
            val dataUsageLink = consentDialogView.findViewById<TextView>(R.id.tv_eu_learn_more)
            yesButton.setOnClickListener { onConsentYes(this, curContext, it) }
            noButton.setOnClickListener { onConsentNo(this, curContext, it) }
            removeAds.setOnClickListener { onConsentRemoveAds(this, curContext, it) }
            dataUsageLink.setOnClickListener { onConsentLearnMore(this, curContext, it) }
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }
    }

    /**
     * Premium users get a snackbar; others get a short, centred toast with the custom layout. The
     * isFinishing check keeps the toast from showing on a closing activity. Any failure, including
     * requireActivity on a detached fragment, is logged.
     */
    private fun showMessage(context: Context, message: String) {

        if (isPremium) {
            showSnackbar(message, context)
        } else {
            try {
                val inflater = requireActivity().layoutInflater
                val layout = inflater.inflate(
                    R.layout.custom_toast_layout,
                    requireActivity().findViewById<ViewGroup>(R.id.custom_toast_container)
                )

                val text = layout.findViewById<TextView>(R.id.text)
                text.text = message
                val toast = Toast(context)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.duration = Toast.LENGTH_SHORT
                toast.view = layout
                if (!requireActivity().isFinishing) {
                    toast.show()
                }
            } catch (e: Exception) {
                Log.d("ExceptionHandled", "exception handled")
            }
        }
    }
    /**
     * Displays the snackbar
     *
     * @param messageToShow     message to be displayed.
     * @param cntxt refers to activities context.
     */
    fun showSnackbar(messageToShow: String?, cntxt: Context) {
        // The snackbar is anchored to linearlayout_fragment_layout in the activity. When that view
        // is absent, the !! throws and the outer catch prints the exception, so no snackbar shows.
        try {
            val linearLayout = activity?.findViewById<LinearLayout>(R.id.linearlayout_fragment_layout)!!
            if (linearLayout != null) {
                val snackbar = Snackbar.make(linearLayout, messageToShow!!, Snackbar.LENGTH_SHORT)
                val sbView = snackbar.view
                // Only NIGHT_MODE and NIGHT_MODE_AMOLED get their own tints. Every other stored
                // theme, including the other night themes, falls to the default snackbar colour.
                val currentSelectedTheme = PreferenceStore.readStringPref(cntxt, "Current_Theme")
                var night = 0
                when (currentSelectedTheme) {
                    "NIGHT_MODE" -> night = 1
                    "NIGHT_MODE_AMOLED" -> night = 2
                }
                try {
                    when (night) {
                        1 -> snackbar.setBackgroundTint(ContextCompat.getColor(cntxt,
                            R.color.mySnackbarBackgroundColorNightMode
                        ))
                        2 -> snackbar.setBackgroundTint(ContextCompat.getColor(cntxt,
                            R.color.mySnackbarBackgroundColorAMOLEDNightMode
                        ))
                        else -> snackbar.setBackgroundTint(ContextCompat.getColor(cntxt,
                            R.color.mySnackbarBackgroundColor
                        ))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Showing is skipped for a finishing activity. The text is centred after show, on
                // the view the snackbar already holds.
                if (!activity?.isFinishing!!) {
                    snackbar.show()
                }
                val textView = sbView.findViewById<View>(R.id.snackbar_text) as TextView
                textView.gravity = Gravity.CENTER_HORIZONTAL
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Shows the theme selection dialog.
     */
    @SuppressLint("SetTextI18n")
    private fun showThemeDialog() {
        // Builds the theme dialog. Premium users get all radios unlocked; others see three locked
        // night themes plus a remove-ads button, with AMOLED unlocked while a rewarded hour runs.
        // The radio for the stored theme is checked, OK passes the choice to onThemeSelected, and
        // the dialog goes into the shared dialog field.
        val dialogBuilder = AlertDialog.Builder(
            context!!,
            R.style.ThemeDialogAlertCurvedStyle
        )
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.settings_theme_alertdialog, null)
        dialogBuilder.setView(dialogView)
        val blueishWhiteTheme = dialogView.findViewById<RadioButton>(R.id.radiotheme_Blue)
        val redTheme = dialogView.findViewById<RadioButton>(R.id.radiotheme_Red)
        val defaultDarkTheme = dialogView.findViewById<RadioButton>(R.id.radiotheme_Gray)
        val greenTheme = dialogView.findViewById<RadioButton>(R.id.radiotheme_Green)
        val purpleTheme = dialogView.findViewById<RadioButton>(R.id.radiotheme_Purple)
        val darkTealTheme = dialogView.findViewById<RadioButton>(R.id.radiotheme_Teal)
        val peachOrangeTheme = dialogView.findViewById<RadioButton>(R.id.radiotheme_Orange)
        val lightBlueTheme = dialogView.findViewById<RadioButton>(R.id.radiotheme_lightblue)
        val pinkTheme = dialogView.findViewById<RadioButton>(R.id.radiotheme_Pink)
        val indigoTheme = dialogView.findViewById<RadioButton>(R.id.radiotheme_Indigo)
        val amberTheme = dialogView.findViewById<RadioButton>(R.id.radiotheme_Amber)
        val cyanTheme = dialogView.findViewById<RadioButton>(R.id.radiotheme_Cyan)
        val turquoiseTheme = dialogView.findViewById<RadioButton>(R.id.radiotheme_Turquoise)
        val nightModeClassic = dialogView.findViewById<RadioButton>(R.id.radiotheme_Night)
        val nightModeBlue = dialogView.findViewById<RadioButton>(R.id.radiotheme_Night_Blue)
        val nightModeGray = dialogView.findViewById<RadioButton>(R.id.radiotheme_Night_Gray)
        val nightModeOrange = dialogView.findViewById<RadioButton>(R.id.radiotheme_Night_Orange)
        val nightModePink = dialogView.findViewById<RadioButton>(R.id.radiotheme_Night_Pink)
        val nightModeAMOLED = dialogView.findViewById<RadioButton>(R.id.radiotheme_Night_AMOLED)
        val okThemeButton = dialogView.findViewById<Button>(R.id.dialog_ok_themes)
        val cancelThemeButton = dialogView.findViewById<Button>(R.id.dialog_cancel_themes)
        val removeAdsFromThemeDialog = dialogView.findViewById<Button>(R.id.dialog_remove_ads_theme_Dialog)
        // Premium needs INAPP_PURCHASE "PURCHASED" and APP_AUTHORIZATION "True", the same pair
        // that onViewCreated checks.
        val isPurchased = PreferenceStore.readStringPref(context!!, "INAPP_PURCHASE") == "PURCHASED"
        if (isPurchased && PreferenceStore.readStringPref(context!!, "APP_AUTHORIZATION") == "True") {

            nightModeAMOLED.isEnabled = true
            nightModeAMOLED.isChecked = false

            nightModeBlue.isEnabled = true
            nightModeBlue.isChecked = false

            nightModeOrange.isEnabled = true
            nightModeOrange.isChecked = false

            removeAdsFromThemeDialog.visibility = View.GONE
        } else {

            nightModeAMOLED.isEnabled = false
            nightModeAMOLED.isChecked = false

            nightModeBlue.isEnabled = false
            nightModeBlue.isChecked = false

            nightModeOrange.isEnabled = false
            nightModeOrange.isChecked = false

            nightModeBlue.text = "Bluish Night Mode (Unlocked by upgrading to pro version)"
            nightModeOrange.text = "Neon Orange Night Mode (Unlocked by upgrading to pro version)"
            nightModeAMOLED.text = "AMOLED Night Mode (Unlocked by upgrading to pro version)"
            removeAdsFromThemeDialog.visibility = View.VISIBLE
            try {
                // The lock icon's shade follows the current theme. The light icon is used when no
                // theme is stored or the stored theme is not one of the six night values listed;
                // the dark icon is used when it is one of them.
                if (currentTheme == null || (currentTheme != "NIGHT_MODE_AMOLED" && currentTheme != "NIGHT_MODE" && currentTheme != "NIGHT_PINK_MODE" && currentTheme != "NIGHT_ORANGE_MODE" && currentTheme != "NIGHT_BLUE_MODE" && currentTheme != "NIGHT_GRAY_MODE")) {
                    nightModeAMOLED.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context!!, R.drawable.ic_lock_light), null)
                    nightModeOrange.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context!!, R.drawable.ic_lock_light), null)
                    nightModeBlue.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context!!, R.drawable.ic_lock_light), null)
                } else {
                    nightModeAMOLED.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context!!, R.drawable.ic_lock_dark), null)
                    nightModeOrange.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context!!, R.drawable.ic_lock_dark), null)
                    nightModeBlue.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context!!, R.drawable.ic_lock_dark), null)
                }
                try {
                    val timeWhenUnlocked = PreferenceStore.readLongPref(context!!, "TIME_WHEN_AMOLED_THEME_UNLOCKED")
                    val currentTime = System.currentTimeMillis()
                    val diffTime = currentTime - timeWhenUnlocked
                    val targetTime: Long = 60 * 60 * 1000
                    // The AMOLED radio is unlocked only while the stamp is non-zero and at most
                    // one hour old. Example: an unlock 20 minutes ago gives diffTime 1,200,000 and
                    // (3,600,000 - 1,200,000) / 1000 / 60 = 40 minutes in the label. An unlock 30
                    // seconds ago gives 3,570,000 / 60,000, which integer division truncates to
                    // 59.
                    if (diffTime <= targetTime && timeWhenUnlocked != 0L) {

                        // Show for user that the amoled night theme is enabled for him/her for
                        // x minutes.
                        nightModeAMOLED.isEnabled = true
                        nightModeAMOLED.isChecked = false
                        nightModeAMOLED.text = "AMOLED Night Mode (Unlocked for " + (targetTime - diffTime) / 1000 / 60 + " minutes)"
                        nightModeAMOLED.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: java.lang.Exception) {
                Log.d("Exception Handled", "Handled")
            }
            removeAdsFromThemeDialog.setOnClickListener { onThemeRemoveAdsClicked(this, it) }
        }

        // Maps the stored theme string to its radio. The string "NULL" selects the teal radio, and
        // an unknown value leaves no radio checked.
        if (currentTheme != null) {
            when (currentTheme) {
                "HORIZON_BLUE" -> blueishWhiteTheme.isChecked = true
                "FIRE_RED" -> redTheme.isChecked = true
                "ROCKET_GREY" -> defaultDarkTheme.isChecked = true
                "NATURE_GREEN" -> greenTheme.isChecked = true
                "DEEP_PURPLE" -> purpleTheme.isChecked = true
                "CALM_TEAL" -> darkTealTheme.isChecked = true
                "SOLAR_ORANGE" -> peachOrangeTheme.isChecked = true
                "COSMIC_INDIGO" -> indigoTheme.isChecked = true
                "LIGHT_BLUE" -> lightBlueTheme.isChecked = true
                "AUTUMN_AMBER" -> amberTheme.isChecked = true
                "CLEAR_CYAN" -> cyanTheme.isChecked = true
                "DARK_TURQUOISE" -> turquoiseTheme.isChecked = true
                "NIGHT_MODE" -> nightModeClassic.isChecked = true
                "NIGHT_BLUE_MODE" -> nightModeBlue.isChecked = true
                "NIGHT_GRAY_MODE" -> nightModeGray.isChecked = true
                "NIGHT_ORANGE_MODE" -> nightModeOrange.isChecked = true
                "NIGHT_PINK_MODE" -> nightModePink.isChecked = true
                "NIGHT_MODE_AMOLED" -> nightModeAMOLED.isChecked = true
                "DEEP_PINK" -> pinkTheme.isChecked = true
                "NULL" -> darkTealTheme.isChecked = true
            }
        }
        // Every radio is passed so that onThemeSelected can read which one is checked when OK is
        // tapped.
        okThemeButton.setOnClickListener { onThemeSelected(blueishWhiteTheme,this,redTheme,defaultDarkTheme,greenTheme, purpleTheme,darkTealTheme,
        peachOrangeTheme, lightBlueTheme,pinkTheme,indigoTheme,amberTheme,cyanTheme,turquoiseTheme,nightModeClassic,
        nightModeBlue, nightModeGray,nightModeOrange,nightModePink,nightModeAMOLED,it
        ) }
        cancelThemeButton.setOnClickListener { onThemeCancel(this,it) }
        dialog = dialogBuilder.create()
        // Back closes the dialog as cancel does, so a later save must not reopen it either.
        dialog?.setOnCancelListener { pendingDialogAction = " " }

        try {
            if (!requireActivity().isFinishing) {
                dialog?.show()

            }
        } catch (ex: Exception) {
            Log.d("Exception Handled", "Handled")
        }
    }

    /**
     * Click handlers kept in the companion. Each receives the fragment explicitly and reaches its
     * private members through it, so the fields that change belong to the fragment that built the
     * dialog.
     */
    companion object{

        private fun onEuConsentChangeClicked(fragment: SettingsFragment, it: View) {
            // Refreshes consent only when InfoUtilities.isConnected reports a connection;
            // otherwise the tap does nothing.
            if (InfoUtilities.isConnected(fragment.context)) {
                fragment.requestConsent(fragment.context!!)
            }
        }

        /**
         * Clearing pendingDialogAction keeps a later save from reopening the closed dialog.
         */
        private fun onProBenefitsCancel(fragment: SettingsFragment, it: View) {
            fragment.dialog?.dismiss()
            fragment.pendingDialogAction = " "
        }

        /**
         * Closes the benefits dialog and, for an unpurchased app, calls stop() on the host
         * activity as a BillingInterfaceHandler. A host of another type ends in a caught, logged
         * exception. Any other purchase state does nothing beyond closing the dialog.
         */
        private fun onUpgradeClicked(fragment: SettingsFragment, it: View) {

            fragment.dialog?.dismiss()
            fragment.pendingDialogAction = " "

            if (PreferenceStore.readStringPref(fragment.context!!, "INAPP_PURCHASE") == "NOT_PURCHASED") {
                try {
                    if (fragment.activity != null) {
                        (fragment.activity as BillingInterfaceHandler).stop()
                    }
                } catch (ex: java.lang.Exception) {
                    Log.d("IAP Exception", "IAP Exception")
                }
            }
        }

        /**
         * Cancels the dialog held in the shared field, thanks the user and records PERSONALIZED
         * consent with the consent SDK.
         */
        private fun onConsentYes(fragment: SettingsFragment, curContext: Context, it: View) {
            try {
                fragment.dialog?.cancel()
            } catch (e: java.lang.Exception) {
                Log.d("Exception Handled", "Handled")
            }
            fragment.showMessage(curContext, "Thank you")
            ConsentInformation.getInstance(curContext).consentStatus = ConsentStatus.PERSONALIZED
        }

        /**
         * Works like onConsentYes but records NON_PERSONALIZED.
         */
        private fun onConsentNo(fragment: SettingsFragment, curContext: Context, it: View) {
            try {
                fragment.dialog?.cancel()
            } catch (e: java.lang.Exception) {
                Log.d("Exception Handled", "Handled")
            }
            fragment.showMessage(curContext, "Thank you")
            ConsentInformation.getInstance(curContext).consentStatus = ConsentStatus.NON_PERSONALIZED
        }

        /**
         * Records NON_PERSONALIZED and then, for an unpurchased app, passes on to the activity's
         * stop(). Unlike onThemeRemoveAdsClicked, this path makes no pending-purchase check.
         */
        private fun onConsentRemoveAds(fragment: SettingsFragment, curContext: Context, it: View) {
            try {
                fragment.dialog?.cancel()
            } catch (e: java.lang.Exception) {
                Log.d("Exception Handled", "Handled")
            }
            ConsentInformation.getInstance(curContext).consentStatus = ConsentStatus.NON_PERSONALIZED
            if (PreferenceStore.readStringPref(fragment.context!!, "INAPP_PURCHASE") == "NOT_PURCHASED") {
                try {
                    if (fragment.activity != null) {
                        (fragment.activity as BillingInterfaceHandler).stop()
                    }
                } catch (ex: java.lang.Exception) {
                    Log.d("IAP Exception", "IAP Exception")
                }
            }
        }

        /**
         * Opens the data-usage dialog over the consent dialog, using the consent dialog's context.
         */
        private fun onConsentLearnMore(fragment: SettingsFragment, curContext: Context, it: View) {
            fragment.showLearnMoreDialog(curContext)
        }

        /**
         * Handles remove-ads from the theme dialog. It re-reads the pending flag and shows the
         * pending message instead of going on when a purchase is pending; otherwise it calls
         * stop() on the host activity. The theme dialog itself stays open.
         */
        private fun onThemeRemoveAdsClicked(fragment: SettingsFragment, it: View) {
            if (PreferenceStore.readStringPref(fragment.context!!, "INAPP_PURCHASE") == "NOT_PURCHASED") {
                try {
                    try {
                        fragment.pendingPurchase = PreferenceStore.readStringPref(fragment.context!!, "PRODUCT_PURCHASED_AND_PENDING") == "True"
                    } catch (ex: java.lang.Exception) {
                        ex.printStackTrace()
                    }
                    if (fragment.pendingPurchase) {
                        val temp =
                            "Your purchase is pending. You'll be notified once when the purchase is complete."
                        fragment.showMessage(fragment.context!!, temp)
                        return
                    }
                    if (fragment.activity != null) {
                        (fragment.activity as BillingInterfaceHandler).stop()
                    }
                } catch (ex: java.lang.Exception) {
                    Log.d("IAP Exception", "IAP Exception")
                }
            }
        }

        /**
         * Saves the first checked radio, tested in the order written, as Current_Theme. It then
         * logs the stored value, dismisses the dialog, sets THEME_CHANGED_ACTION and recreates the
         * activity to apply the theme. Light themes and AMOLED also write Previous_Theme; the
         * other night themes do not.
         */
        private fun onThemeSelected(blueishWhiteTheme: RadioButton, fragment: SettingsFragment, redTheme: RadioButton,
                                    defaultDarkTheme: RadioButton, greenTheme: RadioButton, purpleTheme: RadioButton, darkTealTheme: RadioButton,
                                    peachOrangeTheme: RadioButton, lightBlueTheme: RadioButton, pinkTheme: RadioButton, indigoTheme: RadioButton,
                                    amberTheme: RadioButton, cyanTheme: RadioButton, turquoiseTheme: RadioButton, nightModeClassic: RadioButton,
                                    nightModeBlue: RadioButton, nightModeGray: RadioButton, nightModeOrange: RadioButton, nightModePink: RadioButton,
                                    nightModeAMOLED: RadioButton,it: View) {

            // Local to this handler; it shadows the fragment's currentTheme field and is not
            // copied back to it.
            var currentTheme: String?
            when {
                blueishWhiteTheme.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "HORIZON_BLUE")
                    currentTheme = "HORIZON_BLUE"
                    PreferenceStore.writeStringPref(fragment.context!!, "Previous_Theme", currentTheme!!)
                    fragment.nightModeStatusText?.text = "Inactive"
                }
                redTheme.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "FIRE_RED")
                    currentTheme = "FIRE_RED"
                    PreferenceStore.writeStringPref(fragment.context!!, "Previous_Theme", currentTheme!!)
                    fragment.nightModeStatusText?.text = "Inactive"
                }
                defaultDarkTheme.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "ROCKET_GREY")
                    currentTheme = "ROCKET_GREY"
                    PreferenceStore.writeStringPref(fragment.context!!, "Previous_Theme", currentTheme!!)
                    fragment.nightModeStatusText?.text = "Inactive"
                }
                greenTheme.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "NATURE_GREEN")
                    currentTheme = "NATURE_GREEN"
                    PreferenceStore.writeStringPref(fragment.context!!, "Previous_Theme", currentTheme!!)
                    fragment.nightModeStatusText?.text = "Inactive"
                }
                purpleTheme.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "DEEP_PURPLE")
                    currentTheme = "DEEP_PURPLE"
                    PreferenceStore.writeStringPref(fragment.context!!, "Previous_Theme", currentTheme!!)
                    fragment.nightModeStatusText?.text = "Inactive"
                }
                darkTealTheme.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "CALM_TEAL")
                    currentTheme = "CALM_TEAL"
                    PreferenceStore.writeStringPref(fragment.context!!, "Previous_Theme", currentTheme!!)
                    fragment.nightModeStatusText?.text = "Inactive"
                }
                indigoTheme.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "COSMIC_INDIGO")
                    currentTheme = "COSMIC_INDIGO"
                    PreferenceStore.writeStringPref(fragment.context!!, "Previous_Theme", currentTheme!!)
                    fragment.nightModeStatusText?.text = "Inactive"
                }
                pinkTheme.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "DEEP_PINK")
                    currentTheme = "DEEP_PINK"
                    PreferenceStore.writeStringPref(fragment.context!!, "Previous_Theme", currentTheme!!)
                    fragment.nightModeStatusText?.text = "Inactive"
                }
                lightBlueTheme.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "LIGHT_BLUE")
                    currentTheme = "LIGHT_BLUE"
                    PreferenceStore.writeStringPref(fragment.context!!, "Previous_Theme", currentTheme!!)
                    fragment.nightModeStatusText?.text = "Inactive"
                }
                peachOrangeTheme.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "SOLAR_ORANGE")
                    currentTheme = "SOLAR_ORANGE"
                    PreferenceStore.writeStringPref(fragment.context!!, "Previous_Theme", currentTheme!!)
                    fragment.nightModeStatusText?.text = "Inactive"
                }
                amberTheme.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "AUTUMN_AMBER")
                    currentTheme = "AUTUMN_AMBER"
                    PreferenceStore.writeStringPref(fragment.context!!, "Previous_Theme", currentTheme!!)
                    fragment.nightModeStatusText!!.text = "Inactive"
                }
                cyanTheme.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "CLEAR_CYAN")
                    currentTheme = "CLEAR_CYAN"
                    PreferenceStore.writeStringPref(fragment.context!!, "Previous_Theme", currentTheme!!)
                    fragment.nightModeStatusText?.text = "Inactive"
                }
                turquoiseTheme.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "DARK_TURQUOISE")
                    currentTheme = "DARK_TURQUOISE"
                    PreferenceStore.writeStringPref(fragment.context!!, "Previous_Theme", currentTheme!!)
                    fragment.nightModeStatusText?.text = "Inactive"
                }
                // NIGHT_ORANGE_MODE and NIGHT_PINK_MODE leave the night-mode label as it was,
                // while the other night branches set it to "Active".
                nightModeOrange.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "NIGHT_ORANGE_MODE")
                    currentTheme = "NIGHT_ORANGE_MODE"
                }
                nightModePink.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "NIGHT_PINK_MODE")
                    currentTheme = "NIGHT_PINK_MODE"
                }
                nightModeClassic.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "NIGHT_MODE")
                    currentTheme = "NIGHT_MODE"
                    fragment.nightModeStatusText?.text = "Active"
                }
                nightModeBlue.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "NIGHT_BLUE_MODE")
                    currentTheme = "NIGHT_BLUE_MODE"
                    fragment.nightModeStatusText?.text = "Active"
                }
                nightModeGray.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "NIGHT_GRAY_MODE")
                    currentTheme = "NIGHT_GRAY_MODE"
                    fragment.nightModeStatusText?.text = "Active"
                }
                nightModeAMOLED.isChecked -> {
                    PreferenceStore.writeStringPref(fragment.context!!, "Current_Theme", "NIGHT_MODE_AMOLED")
                    currentTheme = "NIGHT_MODE_AMOLED"
                    PreferenceStore.writeStringPref(fragment.context!!, "Previous_Theme", currentTheme!!)
                    fragment.nightModeStatusText?.text = "Active"
                }
            }


            // data about the theme selected
            val bundleAnalytics = Bundle()
            // Reads the value back from the store, so when no radio was checked the event reports
            // the theme that was already saved.
            bundleAnalytics.putString("ThemeDialog_Sel_Theme", PreferenceStore.readStringPref(fragment.context!!, "Current_Theme"))
            FirebaseAnalytics.getInstance(fragment.context!!).logEvent("Settings_Fragment_Theme", bundleAnalytics)
            // Dismisses through the shared field, which holds the theme dialog unless another
            // dialog has replaced it.
            fragment.dialog?.dismiss()
            // Written before the recreate call, so the flag is already stored when the activity is
            // rebuilt.
            PreferenceStore.writeStringPref(fragment.context!!, "THEME_CHANGED_ACTION", "Yes")
            try {
                if (fragment.activity != null) {
                    fragment.requireActivity().recreate()
                }
            } catch (e: java.lang.Exception) {
                Log.d("Exception", "Exception Handled")
            }
        }

        /**
         * Works like onProBenefitsCancel, for the theme dialog.
         */
        private fun onThemeCancel(fragment: SettingsFragment, it: View) {
            fragment.dialog?.dismiss()
            fragment.pendingDialogAction = " "
        }

    }

}
