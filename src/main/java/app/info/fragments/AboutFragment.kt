/*
 * Builds the About screen: onCreateView inflates the layout, and onViewCreated binds each button
 * or icon to a private handler, loads the images with Glide and reopens the credits dialog if the
 * saved state says it was showing. Most handlers follow one pattern: they log an "About_Fragment"
 * Firebase Analytics event with a single flag key, then start an ACTION_VIEW intent for a fixed
 * URI, catching and logging any failure. The context field, set in onViewCreated, is asserted
 * non-null by those handlers, so they rely on that method having run first. creditsDialog is
 * shared by showCreditsDialog, dismissDialog, onSaveInstanceState and onDestroyView, which
 * together keep the dialog's open state across recreation.
 */
package app.info.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.activities.MainActivity
import app.util.PreferenceStore

class AboutFragment : Fragment(){

    /**
     * Copied in onViewCreated from the shared stack holder. showToast reads it to choose a
     * snackbar (true) or the custom toast (false).
     */
    private var snackbarEnabled : Boolean = false
    /**
     * Set to the host activity in onViewCreated, and only when the fragment is added. The handlers
     * assert it with !!, so a null here throws before their try blocks are reached, except in
     * openEula.
     */
    private var context: Context?= null


/**
 * Logs the click, then opens the product page in whatever app handles ACTION_VIEW for the https
 * URI. A missing handler is caught and only logged, so the user sees no message.
 */
private fun openDroidInsight360(v: View) {

    val params = Bundle()
    params.putString("Get_Droid_Insight_360", "true")

    FirebaseAnalytics.getInstance(context!!).logEvent("About_Fragment", params)


    val droidInsightUri = Uri.parse("https://www.appmaker.example/droid-insight-360/")
    val browseDroidIntent = Intent(Intent.ACTION_VIEW, droidInsightUri)

  try {

        startActivity(browseDroidIntent)

    }
    catch(e:Exception)
    {
        Log.d("Exception Handled","Exception Handled")
    }

}

    /**
     * The outer try also covers the analytics call and its null assertion on context. Unlike the
     * sibling handlers, a null context here is therefore logged instead of thrown, while the inner
     * try handles a failed launch.
     */
    private fun openEula(v: View) {

      try {
          val params = Bundle()
          params.putString("Terms_Clicked", "true")

          FirebaseAnalytics.getInstance(context!!).logEvent("About_Fragment", params)

          val termsUri = Uri.parse("https://www.appmaker.example/eula/")
          val browseTermsIntent = Intent(Intent.ACTION_VIEW, termsUri)

          try {

              startActivity(browseTermsIntent)

          } catch (e: Exception) {
              Log.d("Exception Handled", "Exception Handled")

          }
      }
      catch(e:Exception)
      {
          Log.d("Exception Handled", "Exception Handled")

      }


}


    /**
     * Opens the store listing for this app's own package through the market scheme.
     */
    private fun rateApp(v: View) {

        val params = Bundle()
        params.putString("RateButton_Clicked", "true")

        FirebaseAnalytics.getInstance(context!!).logEvent("About_Fragment", params)

    try{
        val marketUri = Uri.parse("market://details?id="+requireActivity().packageName)
        val browseMarketIntent = Intent(Intent.ACTION_VIEW, marketUri)

        // The preference is written before startActivity. So "RATE_DIALOG_RATED" becomes "True"
        // even when no store app exists and the launch then throws.
        PreferenceStore.writeStringPref(context!!, "RATE_DIALOG_RATED", "True")


        startActivity(browseMarketIntent)
    }
    catch(anfe:ActivityNotFoundException)
    {

        // Only ActivityNotFoundException is caught here, and it is the one case that tells the
        // user anything. Any other exception from the launch propagates out of the click handler.
        showToast("Unable to find Market App", context!!)
    }

}

    /**
     * Follows the same log-then-view pattern as openDroidInsight360, with its own analytics key.
     */
    private fun openFacebook(v: View) {

        val params = Bundle()
        params.putString("Facebook_Button_Clicked", "true")

        FirebaseAnalytics.getInstance(context!!).logEvent("About_Fragment", params)


        val facebookUri = Uri.parse("https://www.facebook.com/appmaker/")
        val browseFBPageIntent = Intent(Intent.ACTION_VIEW, facebookUri)

        try {
            startActivity(browseFBPageIntent)
        } catch (e: Exception) {
            Log.d("Exception Handled", "Exception Handled")
        }

    }

    private fun openTwitter(v: View) {

        val params = Bundle()
        params.putString("Twitter_Button_Clicked", "true")

        FirebaseAnalytics.getInstance(context!!).logEvent("About_Fragment", params)

        val twitterUri = Uri.parse("https://twitter.com/appmaker")
        val browseTwitterPageIntent = Intent(Intent.ACTION_VIEW, twitterUri)

      try
      {
          startActivity(browseTwitterPageIntent)
      }
      catch(e:Exception)
      {
          Log.d("Exception Handled", "Exception Handled")

      }

    }

    private fun openInstagram(v: View) {

        val params = Bundle()
        params.putString("Instagram_Button_Clicked", "true")

        FirebaseAnalytics.getInstance(context!!).logEvent("About_Fragment", params)

        val instagramUri = Uri.parse("https://www.instagram.com/appmaker/?hl=en")
        val browseInstagramPageIntent = Intent(Intent.ACTION_VIEW, instagramUri)

        try
        {
            startActivity(browseInstagramPageIntent)
        }
        catch(e:Exception)
        {
            Log.d("Exception Handled", "Exception Handled")

        }

    }

    private fun openWebsite(v: View) {

        val params = Bundle()
        params.putString("Web_Button_Clicked", "true")

        FirebaseAnalytics.getInstance(context!!).logEvent("About_Fragment", params)

        // Unlike the other links, this one uses the plain http scheme.
        val websiteUri = Uri.parse("http://www.appmaker.example")
        val browseWebsiteIntent = Intent(Intent.ACTION_VIEW, websiteUri)

        try
        {
            startActivity(browseWebsiteIntent)
        }
        catch(e:Exception)
        {
            Log.d("Exception Handled", "Exception Handled")


        }

    }

    /**
     * Routes a message to the user. With snackbarEnabled it delegates to showSnackbar; otherwise
     * it inflates custom_toast_layout, puts the message in its R.id.text view and shows it centred
     * for the short duration.
     */
    private fun showToast(message: String, context: Context) {

        if(snackbarEnabled)
            showSnackbar(message, context)
        else
        {

            try{
                val inflater: LayoutInflater = requireActivity().layoutInflater
                val layout: View =
                    inflater.inflate(
                        R.layout.custom_toast_layout,
                        requireActivity().findViewById(R.id.custom_toast_container)
                    )
                val toastText: TextView =
                    layout.findViewById(R.id.text)
                toastText.text = message
                val toast = Toast(context)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.duration = Toast.LENGTH_SHORT
                toast.view = layout
                // The toast is skipped while the activity is finishing. requireActivity throws
                // once the fragment is detached, and the catch below swallows that.
                if(!requireActivity().isFinishing)
                    toast.show()
            }
            catch(e:Exception)
            {

                Log.d("ExceptionHandled","exception handled")


            }
        }

    }

    /**
     * Flips the layout between shown and hidden: GONE or INVISIBLE becomes VISIBLE, and VISIBLE
     * becomes GONE. A null layout fails every comparison, so nothing changes. The view argument is
     * not read.
     */
    private fun toggleLayoutVisibility(layout: LinearLayout?, v: View) {
        if (layout?.visibility == View.GONE || layout?.visibility == View.INVISIBLE)
            layout?.visibility = View.VISIBLE
        else if (layout?.visibility == View.VISIBLE)
            layout?.visibility = View.GONE


    }

    /**
     * Bound to the credits dialog's positive button. A null creditsDialog makes this a no-op.
     */
    private fun dismissDialog(v: View)
    {

        creditsDialog?.dismiss()

    }


/**
 * Leaves this screen by replacing it with a new DeviceInfoFragment in R.id.mainActivityFragment.
 */
private fun openDeviceInfo(v: View) {


    val fragmentReference = MainActivity.stackHolder.getStackFragments()


                    // A shared stack of size 0 is initialized before navigating; a non-empty one
                    // is left as it is.
                    if(fragmentReference.size() == 0)
                        fragmentReference.initialize()

    try {
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        // An enter animation of 0 means DeviceInfoFragment appears without animation, while this
        // fragment fades out.
        ft.setCustomAnimations(0, R.animator.fragment_exit_fade_out)
        ft.replace(R.id.mainActivityFragment, DeviceInfoFragment(), "Fragment_Replace_DeviceInfo")
        // The replacement is not recorded on the back stack, so popping the stack cannot bring
        // this screen back.
        ft.disallowAddToBackStack()
        ft.commit()
    }
    catch(e:Exception)
    {
        Log.d("ExceptionHandled","Exception Handled")
    }

}

    private fun openOtherApps(v: View) {

        val params = Bundle()
        params.putString("OtherApps_Clicked", "true")

        FirebaseAnalytics.getInstance(context!!).logEvent("About_Fragment", params)

        // Both the URI parse and the launch sit inside this try, so either failure is only logged.
        try
        {
        val otherAppsUri = Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")

        val browseAppsIntent = Intent(Intent.ACTION_VIEW, otherAppsUri)
        startActivity(browseAppsIntent)

    }
        catch (e: Exception) {

            Log.d("Exception Handled", "Exception Handled")

        }



}

    /**
     * Long-click handler for the "Made with" line. It returns false, so the long click is reported
     * as not consumed.
     */
    private fun showEasterEgg(v: View): Boolean {

        val params = Bundle()
        params.putString("EasterEgg_Button_Clicked", "true")

        FirebaseAnalytics.getInstance(context!!).logEvent("About_Fragment", params)

        try {
            Toast.makeText(
                context!!,
                "Congratulations! You have found an Easter Egg.",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            Log.d("Exception Handled", "Exception Handled")
        }
        return false
    }

    /**
     * Follows the same log-then-view pattern as the other link handlers, for the privacy policy
     * page.
     */
    private fun openPrivacyPolicy(v: View) {

        val params = Bundle()
        params.putString("Privacy_Policy_Clicked", "true")

        FirebaseAnalytics.getInstance(context!!).logEvent("About_Fragment", params)


        val privacyPolicyUri = Uri.parse("https://www.appmaker.example/privacy-policy/")
        val browsePrivacyIntent = Intent(Intent.ACTION_VIEW, privacyPolicyUri)

        try
        {
        startActivity(browsePrivacyIntent)

    }
        catch (e: Exception) {

            Log.d("Exception Handled", "Exception Handled")

        }
}

    /**
     * Delegates to showCreditsDialog, which also logs the credits analytics event.
     */
    private fun openCredits(v: View) {

        showCreditsDialog()
    }

    /**
     * Builds an ACTION_SEND intent with the recipient, subject and opening text filled in. It
     * wraps the intent in a chooser, so the user picks the sending app on every tap.
     */
    private fun sendFeedback(v: View) {


        val params = Bundle()
        params.putString("FeedBackButton_Clicked", "true")

        FirebaseAnalytics.getInstance(context!!).logEvent("About_Fragment", params)


        val feedbackIntent = Intent(Intent.ACTION_SEND)
        feedbackIntent.type = "text/email"
        feedbackIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@appmaker.example"))
        feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback/Suggestions for Device Info 360")
        feedbackIntent.putExtra(Intent.EXTRA_TEXT, "Hi ,")
       try
       {
        startActivity(Intent.createChooser(feedbackIntent, "Send Feedback/Suggestions:"))
      }
       catch(e:Exception)
       {
           Log.d("Exception Handled","Exception Handled")
       }


}

    /**
     * Shows the message as a short snackbar on the activity's linearlayout_fragment_layout, tinted
     * to match the saved theme.
     */
    fun showSnackbar(message: String?, cntxt: Context) {

try
{

        val snackbarParent = activity?.findViewById<LinearLayout>(R.id.linearlayout_fragment_layout)
    // A missing parent makes checkNotNull throw IllegalStateException. The outer catch prints it,
    // and no message is shown.
    checkNotNull(snackbarParent)

        if (snackbarParent != null) {
            val snackbar = Snackbar.make(snackbarParent, message!!, Snackbar.LENGTH_SHORT)

            val view = snackbar.view



            val currentTheme = PreferenceStore.readStringPref(cntxt, "Current_Theme")

            // Maps the stored theme name to an index: "NIGHT_MODE" gives 1, "NIGHT_MODE_AMOLED"
            // gives 2, and anything else, including a missing value, gives 0. The when below turns
            // the index into the matching snackbar colour.
            val themeIndex = if (currentTheme == "NIGHT_MODE") {

                1
            } else if (currentTheme == "NIGHT_MODE_AMOLED") {

                2

            } else {

                0
            }


            // A failure to resolve or apply the tint is caught on its own. The snackbar still goes
            // on to show, with its default background.
            try {
                snackbar.setBackgroundTint(

                    when (themeIndex) {

                        1 -> ContextCompat.getColor(cntxt, R.color.mySnackbarBackgroundColorNightMode)
                        2 -> ContextCompat.getColor(
                            cntxt,
                            R.color.mySnackbarBackgroundColorAMOLEDNightMode
                        )
                        else -> ContextCompat.getColor(cntxt, R.color.mySnackbarBackgroundColor)
                    }

                )
            }
            catch(e :Exception)
            {

                e.printStackTrace()
            }


            // activity is null once the fragment is detached. checkNotNull then throws into the
            // outer catch, so nothing is shown.
            val isFinishing : Boolean? = activity?.isFinishing
            checkNotNull(isFinishing)

            if(!isFinishing)
            {
                snackbar.show()
            }

            // Centring is applied after show(), on the text view inside the snackbar's own view.
            val tv = view.findViewById<TextView>(R.id.snackbar_text)
            tv.gravity = Gravity.CENTER_HORIZONTAL
        }
    }

catch(e:Exception)
{
    e.printStackTrace()

}

}

override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
): View? {

    // Inflate the layout for this fragment

    return inflater.inflate(R.layout.fragment_about, container, false)

}

/**
 * Writes "CREDITS_DIALOG_OPEN" = "TRUE" only while the dialog is showing. A closed or
 * never-created dialog writes nothing, and onViewCreated reads that as closed.
 */
override fun onSaveInstanceState(savedInstanceState: Bundle) {

    super.onSaveInstanceState(savedInstanceState)

    try {
        if (creditsDialog != null) {
            if (creditsDialog!!.isShowing) {
                savedInstanceState.putString("CREDITS_DIALOG_OPEN", "TRUE")
            }
        }
    }catch (e :Exception)
    {
        Log.d("Exception","Handled")
    }
}

// The credits dialog goes with the view; onSaveInstanceState has already recorded it if it was open.
override fun onDestroyView() {
    creditsDialog?.dismiss()
    super.onDestroyView()
}

override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    super.onViewCreated(view, savedInstanceState)

    val madeWithText = view.findViewById<TextView>(R.id.about_Ender)
    val termsButton = view.findViewById<Button>(R.id.about_Ender_Sub_Terms)
    val logoImage = view.findViewById<ImageView>(R.id.splash_logo_About_Fragment)
    val fbImage = view.findViewById<ImageView>(R.id.social_Fb)
    val twitterImage = view.findViewById<ImageView>(R.id.social_Twitter)
    val instagramImage = view.findViewById<ImageView>(R.id.social_Instagram)
    val webImage = view.findViewById<ImageView>(R.id.social_Web)
    val makerLogoImage = view.findViewById<ImageView>(R.id.image_View_Vishtek)
    val backButton = view.findViewById<Button>(R.id.about_back_Button)
    val getDroidInsight360Button = view.findViewById<Button>(R.id.get_Droid_Insight360_Button)
    val feedbackButton = view.findViewById<Button>(R.id.feedback_Button)
    val otherAppsButton = view.findViewById<Button>(R.id.other_Apps)
    val rateAppButton = view.findViewById<Button>(R.id.rate_App_About)
    val privacyPolicyButton = view.findViewById<Button>(R.id.about_privacy_Policy)
    val creditsButton = view.findViewById<Button>(R.id.about_Credits)


    // When the fragment is not added, nothing below runs: context stays unset, no images load and
    // no listener is attached.
    if (isAdded) {

        // Every later context!! in this class depends on this assignment.
        context = activity

        // On API 24 and above the flag overload is used; older devices take the single-argument
        // form. The result fills madeWithLine, e.g. "Made with " + heartString + " for Android.".
        val heartString: String?
        heartString = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            Html.fromHtml("&#x2665", Html.FROM_HTML_MODE_LEGACY).toString()

        } else {

            Html.fromHtml("&#x2665").toString()
        }

        val madeWithLine = "Made with " + heartString + " for Android."


        // Read once per view creation. A later change in the holder is not seen until the view is
        // rebuilt.
        snackbarEnabled =  MainActivity.stackHolder.getStackFragments().isSnackbarEnabled()


        madeWithText.text = madeWithLine

        val currentTheme = PreferenceStore.readStringPref(context!!, "Current_Theme")
        try {
            Glide.with(context!!).load(R.drawable.fb_icon).into(fbImage)

            // Only "NIGHT_MODE" gets the dark logo. "NIGHT_MODE_AMOLED" and every other value use
            // the standard logo.
            if (currentTheme == "NIGHT_MODE") {

                Glide.with(context!!).load(R.drawable.splash_without_shadow_dark)
                    .into(logoImage)

            } else {

                Glide.with(context!!).load(R.drawable.splash_without_shadow)
                    .into(logoImage)

            }

            Glide.with(context!!).load(R.drawable.vishtek_logo).into(makerLogoImage)
            Glide.with(context!!).load(R.drawable.twitter_icon).into(twitterImage)
            Glide.with(context!!).load(R.drawable.instagram_icon).into(instagramImage)
        } catch (e: Exception) {

            // A Glide failure skips the remaining loads in this block. The listeners below are
            // still bound.
            Log.d("Glide", e.toString())
        }


        backButton.setOnClickListener { v -> openDeviceInfo(v) }
        otherAppsButton.setOnClickListener { v -> openOtherApps(v) }
        feedbackButton.setOnClickListener { v -> sendFeedback(v) }
        getDroidInsight360Button.setOnClickListener { v -> openDroidInsight360(v) }
        termsButton.setOnClickListener { v -> openEula(v) }
        rateAppButton.setOnClickListener { v -> rateApp(v) }
        fbImage.setOnClickListener { v -> openFacebook(v) }
        twitterImage.setOnClickListener { v -> openTwitter(v) }
        instagramImage.setOnClickListener { v -> openInstagram(v) }
        webImage.setOnClickListener { v -> openWebsite(v) }
        madeWithText.setOnLongClickListener { v -> showEasterEgg(v) }
        privacyPolicyButton.setOnClickListener { v -> openPrivacyPolicy(v) }
        creditsButton.setOnClickListener { v -> openCredits(v) }


        // savedInstanceState is non-null only on recreation. If the flag written by
        // onSaveInstanceState is found, the credits dialog reopens, and that logs the credits
        // analytics event again.
        if (savedInstanceState != null) {

            try {
                val state = savedInstanceState.getString("CREDITS_DIALOG_OPEN")

                Log.d("savedinstanceAbout", "Not null")

                if (state == "TRUE") {
                    showCreditsDialog()
                }
            } catch (e: Exception) {

                Log.d("Exception", "Handled")
            }
        }

    }

}

/**
 * Holds the dialog most recently built by showCreditsDialog. dismissDialog, onSaveInstanceState
 * and onDestroyView all read it.
 */
private var creditsDialog: AlertDialog? = null

/**
 * Logs the click, then builds the credits dialog from credits_dialog using the curved alert style.
 */
fun showCreditsDialog() {

    val params = Bundle()
    params.putString("Credits_Button_Clicked", "true")

    FirebaseAnalytics.getInstance(context!!).logEvent("About_Fragment", params)


    val builder = AlertDialog.Builder(context!!, R.style.ThemeDialogAlertCurvedStyle)
    val inflater = LayoutInflater.from(context)
    val dialogView = inflater.inflate(R.layout.credits_dialog, null)
    builder.setView(dialogView)
    val positiveButton = dialogView.findViewById<Button>(R.id.credits_DialogPositive)
    val layoutDeveloper = dialogView.findViewById<LinearLayout>(R.id.credits_developer_layout)
    val creditsLogoImage = dialogView.findViewById<ImageView>(R.id.vishtek_credits_image_view)

    try {

        // Tapping the logo shows or hides the developer section through toggleLayoutVisibility.
        creditsLogoImage.setOnClickListener { v: View ->
            toggleLayoutVisibility(
                layoutDeveloper,
                v
            )
        }
    } catch (e: Exception) {

        Log.d("Exception Handled","Handled")

    }
   try{
    Glide.with(context!!).load(R.drawable.vishtek_logo)
        .into(creditsLogoImage)
    }
    catch(e:Exception)
   {
       Log.d("Exception Handled","Handled")

   }


    // The positive button closes the dialog through the shared creditsDialog reference.
    positiveButton.setOnClickListener { v: View -> dismissDialog(v) }


    try
    {
        // Each call builds a new dialog and stores it here. show() is skipped while the activity
        // is finishing, but the reference is stored either way. requireActivity throwing after
        // detachment ends in the log below.
        creditsDialog = builder.create()
        if(!requireActivity().isFinishing)
            creditsDialog?.show()
    }


    catch(e:Exception)
  {
      Log.d("Exception Handled","Exception Handled")

  }

}


}
