/*
 * Hosts a pager of eight info tabs and, each time its view is created, may advance a launch
 * counter for a rate-the-app prompt, show that prompt, and request a banner ad. onViewCreated
 * builds the tabs, attaches TabPagerAdapter to the ViewPager2, and links the two through
 * TabLayoutMediator, whose callback names each tab by position. The prompt's state lives in
 * PreferenceStore: a launch count, the first launch time, and flags written by the dialog's
 * buttons. The companion handlers write those flags and then dismiss the dialog held in
 * rateDialog.
 */
package app.info.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import app.adapters.AdmobBannerAdMainActListener
import app.adapters.TabPagerAdapter
import app.util.PreferenceStore
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.welteza.deviceinfo.R

class DeviceInfoFragment : Fragment() {
    /**
     * Set to the host activity in onViewCreated, and only when isAdded is true; showRateDialog and
     * the purchase check assert it non-null.
     */
    private var context: Context? = null
    private var viewPager: ViewPager2? = null

    /**
     * Held so the companion click handlers can dismiss the dialog they belong to; null until the
     * prompt is first built.
     */
    private var rateDialog: AlertDialog? = null
    /**
     * Each entry becomes one tab, in this order, and configureTab later reads the same titles by
     * position.
     */
    private val tabTitles = arrayOf("Device Info", "CPU Info", "RAM/GPU Info", "Battery Info", "Storage Info", "Network Info", "Sensor Info", "Misc Info")



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_device_info_parent, container, false)
    }

    override fun onDestroyView() {
        try{
            // The adapter is detached before super.onDestroyView(); a failure here is printed and
            // does not stop teardown.
            viewPager?.adapter = null
        }
        catch (excp: Exception)
        {
            excp.printStackTrace()
        }
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewPager = view
            .findViewById(R.id.view_pager)
        val tabLayout = view
            .findViewById<TabLayout>(R.id.tab_layout)

        val tabTitleList = ArrayList<String>()

        // Once attached, the mediator rebuilds the tabs from the adapter, so the lasting titles
        // are the ones configureTab sets.
        for (tab in tabTitles) {
            tabLayout.addTab(tabLayout.newTab().setText(tab))
            tabTitleList.add(tab)
        }

        tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        try{
            val adapter = TabPagerAdapter(this)
            viewPager?.adapter = adapter
        }
        catch (excp: Exception)
        {
            excp.printStackTrace()
        }

        try{
            // viewPager!! throws if the layout has no view_pager; that and any mediator failure
            // are caught and printed, leaving the tabs unlinked from the pages.
            TabLayoutMediator(tabLayout, viewPager!!){ tab: TabLayout.Tab, position: Int ->
                configureTab(tabTitleList, tab, position)
            }.attach()
        }
        catch (excp: Exception)
        {
            excp.printStackTrace()
        }


        if (isAdded)
        {
            context = activity
            showRateDialog(context)
            // A banner is requested only when the stored value equals exactly "NOT_PURCHASED"; any
            // other value skips it.
            if (PreferenceStore.readStringPref(context!!, "INAPP_PURCHASE") == "NOT_PURCHASED")
            {
                try{
                    // The host activity must implement AdmobBannerAdMainActListener; if it does
                    // not, the cast's ClassCastException is caught and logged.
                    if (activity != null){ (activity as AdmobBannerAdMainActListener).showBannerAd() }
                }
                catch (excp: Exception){ Log.d("Admob Exception", "Admob Exception") }
            }
        }
    }

    private fun showRateDialog(context: Context?)
    {
        //In case, if user has rated the app or with don't show again, then don't start this dialog
        if (PreferenceStore.readStringPref(context!!, "RATE_DIALOG_DONT_SHOW_AGAIN") == "True") { return }

        if (PreferenceStore.readStringPref(context!!, "RATE_DIALOG_RATED") == "True"){ return }

        //Set the rate dialog launch count
        var currentLaunchCount = PreferenceStore.readLongPref(context!!, "RATE_DIALOG_APP_LAUNCH_COUNT")
        currentLaunchCount += 1
        PreferenceStore.writeLongPref(context!!, "RATE_DIALOG_APP_LAUNCH_COUNT", currentLaunchCount)

        //If the app is launched for the first time, store the first launch date
        var firstLaunch = PreferenceStore.readLongPref(context!!, "RATE_DIALOG_APP_FIRST_LAUNCH_DATE")
        if(firstLaunch == 0L) {
            firstLaunch = System.currentTimeMillis()
            PreferenceStore.writeLongPref(context!!, "RATE_DIALOG_APP_FIRST_LAUNCH_DATE", firstLaunch)
        }

        //Launch the dialog once the app has been launched at least 2 times and a day (86400000 ms) has passed since the first launch
        if (currentLaunchCount >= 2 && System.currentTimeMillis() >= firstLaunch + DateUtils.DAY_IN_MILLIS)
        {
            // Example: the first view creation stores count 1 and time T; a second one at T plus
            // 25 hours gives count 2 and passes the day check, so the dialog is built here. The
            // count rises on every view creation, including recreations.
            val builder = AlertDialog.Builder(context, R.style.ThemeDialogAlertCurvedStyle)
            val inflater = layoutInflater
            val view = inflater.inflate(R.layout.rate_app_dialog, null)
            builder.setView(view)


            val rateNow = view.findViewById<Button>(R.id.rate_App_RateNow)

            val no = view.findViewById<Button>(R.id.rate_App_NoThanksButton)

            val later = view.findViewById<Button>(R.id.rate_App_LaterButton)

            // Each handler is passed the fragment so the companion code can reach rateDialog and
            // startActivity.
            rateNow.setOnClickListener(View.OnClickListener { v:View? -> onRateNowClicked(this@DeviceInfoFragment, context!!, rateNow) } )

            no.setOnClickListener(View.OnClickListener { v:View? -> onNoThanksClicked(context!!, this@DeviceInfoFragment, no) } )

            later.setOnClickListener(View.OnClickListener { v:View? -> onLaterClicked(context!!, this@DeviceInfoFragment, later) } )

            rateDialog = builder.create()

            try
            {
                // A finishing activity gets no dialog, and any exception from show is logged
                // rather than thrown.
                if (!this.requireActivity().isFinishing)
                {
                    rateDialog?.show()
                }
            }
            catch (caughtException: Exception)
            {
                Log.d("Exception Handled", "Handled")
            }

        }
    }



    companion object{
        private fun configureTab(tab_titles_arr: ArrayList<String>, tab: TabLayout.Tab, position: Int) {
            try{
                // An out-of-range position throws, which is printed and leaves that tab's text
                // unchanged.
                tab.setText(tab_titles_arr[position])
            }catch (excep: Exception){
                excep.printStackTrace()
            }
        }

        private fun onRateNowClicked(fragment: DeviceInfoFragment, context: Context, view: View) {
            try{
                // The rated flag is written before startActivity, so it stays set even when no app
                // handles the store link and the catch below runs.
                val suggest_src = "market://details?id=" + fragment.requireActivity().packageName
                val suggest_app_store_uri = Uri.parse(suggest_src)
                val suggest_app_store_intent = Intent(Intent.ACTION_VIEW, suggest_app_store_uri)
                PreferenceStore.writeStringPref(context, "RATE_DIALOG_RATED", "True")
                fragment.startActivity(suggest_app_store_intent)
            }catch (noActivityFoundForPlayStore: ActivityNotFoundException) {
                //No app can open the store link, so just dismiss the dialog.
            }
            // Dismissal runs after the try whether or not the store opened.
            fragment.rateDialog?.dismiss()
        }
        private fun onNoThanksClicked(context: Context, fragment: DeviceInfoFragment, view: View) {
            // After this, showRateDialog returns at its first check, so the launch counter stops
            // advancing.
            PreferenceStore.writeStringPref(context, "RATE_DIALOG_DONT_SHOW_AGAIN", "True")
            fragment.rateDialog?.dismiss()
        }
        private fun onLaterClicked(context: Context, fragment: DeviceInfoFragment, view: View) {
                // showRateDialog reads neither this key nor resets the count or first launch time,
                // so after Later the prompt appears again on the next view creation.
                PreferenceStore.writeStringPref(context, "RATE_DIALOG_REMIND_ME_AGAIN", "True")
                fragment.rateDialog?.dismiss()
        }
    }

}
