/*
 * Shows a splash screen whose animations end in a licence and signature decision, then opens
 * LandingPage or MainActivity. onCreate picks a theme from stored preferences before
 * super.onCreate, fills the logo and texts according to whether a shortcut extra was passed, and
 * on first run shows a GLSurfaceView briefly so its renderer can store the GPU vendor and
 * renderer. When the text animation ends, the stored APP_AUTHORIZATION and CHECK_APP_VERIFICATION
 * strings decide between starting at once, showing the unlicensed dialog, or running socket,
 * installer and signature checks on an IO coroutine that may hand off to a PiracyChecker. Each
 * verdict is written back to PreferenceStore, and startNextActivity still moves on only when
 * APP_PACKAGE_NAME_VERIFICATION_RESULT is "True". onDestroy releases the checker, the dialog and
 * any pending hide task.
 */
package com.welteza.deviceinfo.activities

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.github.javiersantos.piracychecker.PiracyChecker
import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError
import com.github.javiersantos.piracychecker.enums.PirateApp
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.Utilities.InfoUtilities
import app.util.PreferenceStore
import app.util.SignatureVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import java.net.Socket
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Delegating CoroutineScope to MainScope makes a plain launch run on the main dispatcher unless
 * another dispatcher is passed, as runNetworkChecks does.
 */
class SplashActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    private var piracyChecker: PiracyChecker? = null
    /**
     * Holds the result of SignatureVerifier.isInstalledFromStore, not of the socket probe;
     * runNetworkChecks sets it and the checker callbacks read it together with licenseFlagged.
     */
    private var networkReachable = false
    /**
     * True only when verifySignature returned 0 in runNetworkChecks; both flags are reset to false
     * in onCreate so each launch starts unverified.
     */
    private var licenseFlagged = false
    /**
     * The activity itself, assigned in onCreate after setContentView; every method that
     * dereferences it with !! must run after that point.
     */
    private var appContext: Context? = null
    private var licenseDialog: AlertDialog? = null


    /**
     * Written on the GL thread by onSurfaceCreated; the main thread does not read these fields,
     * only the stored preferences.
     */
    private var gpuVendor: String = ""
    private var gpuRenderer: String = ""

    private var handler: Handler? = null

    /**
     * Becomes true only once hideSurfaceTask is posted, so onDestroy removes callbacks only when
     * something may be queued.
     */
    private var handlerStarted = false

    private var logoView: ImageView? = null
    private var headerView: TextView? = null
    private var subHeaderView: TextView? = null

    private var progressLayout: LinearLayout? = null
    private var gpuSurfaceView: GLSurfaceView? = null
    /**
     * Renderer for gpuSurfaceView; only onSurfaceCreated does work, the other two callbacks just
     * log.
     */
    private inner class GlRendererCallback : GLSurfaceView.Renderer {

        /**
         * Runs on the GL thread once the surface's context exists. Writing GPU_DETAILS_SAVED as
         * "True" stops onCreate from showing the surface on later launches, since it checks for
         * "NULL".
         */
        override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
            Log.d("l-OnSurfaceCreated", "OnSurfaceCreated Called")

            gpuRenderer = gl.glGetString(GL10.GL_RENDERER)
            gpuVendor = gl.glGetString(GL10.GL_VENDOR)

            if (appContext != null) {
                Log.d("1-OnSurfaceCreated", "gpu values saved")
                PreferenceStore.writeStringPref(appContext!!, "GPU_VENDOR", gpuVendor)
                PreferenceStore.writeStringPref(appContext!!, "GPU_RENDERER", gpuRenderer)
                PreferenceStore.writeStringPref(appContext!!, "GPU_DETAILS_SAVED", "True")
            }
        }

        override fun onDrawFrame(unused: GL10) {
            // Called On Every Draw call
            Log.d("l-OnSurfaceCreated", "OnDrawFrame Called")

        }

        override fun onSurfaceChanged(unused: GL10, width: Int, height: Int) {
            // Called On Surface changed
            Log.d("l-OnSurfaceCreated", "OnSurfaceChanged Called")

        }
    }

    /**
     * One instance for the activity's lifetime, handed to setRenderer in onCreate.
     */
    private val glRenderer = GlRendererCallback()

    /**
     * Set from the shortcut_intent extra in onCreate and forwarded by startNextActivity under a
     * different extra key for each target activity.
     */
    private var fromShortcut = false
    private var shortcutAction: String? = null
    private var currentTheme: String = ""

    /**
     * Posted 150 ms after the surface is made visible, giving the renderer that long to create its
     * surface before the view is hidden again.
     */
    private val hideSurfaceTask = Runnable {
        Log.d("l-OnSurfaceCreated", "Handler Started SV")
        gpuSurfaceView?.visibility = View.GONE

    }

    /**
     * Marks both flags "True", so the next launch takes the fast path in the animation-end check
     * straight to startNextActivity.
     */
    private fun grantAuthorization() {
        PreferenceStore.writeStringPref(appContext!!, "APP_AUTHORIZATION", "True")
        PreferenceStore.writeStringPref(appContext!!, "CHECK_APP_VERIFICATION", "True")
        startNextActivity()
    }

    /**
     * Can be reached from a checker callback, so the dialog is posted with runOnUiThread. The
     * stored FALSE/True pair makes the next launch show the dialog without rerunning any checks.
     */
    private fun markUnlicensed() {
        PreferenceStore.writeStringPref(appContext!!, "APP_AUTHORIZATION", "FALSE")
        PreferenceStore.writeStringPref(appContext!!, "INAPP_PURCHASE", "NOT_PURCHASED")
        PreferenceStore.writeStringPref(appContext!!, "CHECK_APP_VERIFICATION", "True")
        runOnUiThread { showLicenseDialog("The version of the app you are using is not downloaded from Google Play and is unlicensed.", appContext) }
    }

    // Tries a TCP connection to port 53 of a few public DNS servers
    private fun isInternetReachable(): Boolean {
        // Each probe waits up to 1200 ms and a later one runs only if every earlier one failed, so
        // all three failing costs about 3.6 s. Socket I/O cannot run on Android's main thread,
        // which is why only the IO coroutine calls this.
        var a = false
        var b = false
        var c = false
        try {
            Socket().apply { connect(probeAddress("8.8.8.8"), 1200); close() }
            a = true
        } catch (_: Exception) {}
        if (!a) try {
            Socket().apply { connect(probeAddress("208.67.222.222"), 1200); close() }
            b = true
        } catch (_: Exception) {}
        if (!a && !b) try {
            Socket().apply { connect(probeAddress("1.1.1.1"), 1200); close() }
            c = true
        } catch (_: Exception) {}
        // Same as a || b || c: one successful connection is enough.
        return !(!a && !b && !c)
    }

    // The settings deviceinfo.probe.host and deviceinfo.probe.port point every probe elsewhere
    private fun probeAddress(host: String) =
        InetSocketAddress(System.getProperty("deviceinfo.probe.host", host), Integer.getInteger("deviceinfo.probe.port", 53))

    /**
     * Stores the same values as markUnlicensed but shows no dialog and starts nothing, so the
     * splash stays up with its progress layout; the next launch sees FALSE/True and shows the
     * dialog.
     */
    private fun clearAuthorization() {
        PreferenceStore.writeStringPref(appContext!!, "APP_AUTHORIZATION", "FALSE")
        PreferenceStore.writeStringPref(appContext!!, "INAPP_PURCHASE", "NOT_PURCHASED")
        PreferenceStore.writeStringPref(appContext!!, "CHECK_APP_VERIFICATION", "True")
    }

    /**
     * The context must be non-null. Cancelling finishes the activity, and the button dismisses the
     * dialog, then opens the Play listing by market URI and finishes. When no app handles that URI
     * the exception is swallowed and the activity stays open.
     */
    private fun showLicenseDialog(msg: String, context: Context?) {
        val dialogBuilder = AlertDialog.Builder(context!!, R.style.ThemeDialogAlertCurvedStyle)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.invalid_license_dialog, null)

        dialogBuilder.setView(view)

        val dialogMsg: TextView = view.findViewById(R.id.dialog_license_header_text)
        val dismissBtn: Button = view.findViewById(R.id.dialog_license_get_latestversion)

        dialogMsg.text = msg
        dismissBtn.setOnClickListener {
            licenseDialog?.dismiss()
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
                finish()
            } catch (anfe: ActivityNotFoundException) {
            }
        }
        licenseDialog = dialogBuilder.create()
        licenseDialog?.setCancelable(true)
        licenseDialog?.setOnCancelListener { finish() }
        try {
            // Skipping show on a finishing activity avoids attaching a window that is about to go
            // away; any other failure is only logged.
            if (!isFinishing) licenseDialog?.show()
        } catch (ex: Exception) {
            Log.d("Exception Handled", "Handled")
        }
    }


    /**
     * Chains the two splash animations: when the logo animation ends, it reveals the text layout
     * and starts the text animation on it. Being a nested, not inner, class it holds no reference
     * to the activity.
     */
    class LogoAnimationListener(private val layout: LinearLayout, private val nextAnimation: Animation) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            layout.clearAnimation()
            layout.visibility = View.VISIBLE
            layout.startAnimation(nextAnimation)
        }
    }

    /**
     * Both animations are reset before use. The logo listener is attached right after
     * startAnimation, which still precedes the animation's end, and the text animation's end is
     * what triggers the licence decision.
     */
    private fun startSplashAnimations() {
        val logoAnim = AnimationUtils.loadAnimation(this, R.anim.splashimageanim)
        logoAnim.reset()
        val textAnim = AnimationUtils.loadAnimation(this, R.anim.splashtextanim)
        textAnim.reset()
        val logoLayout = findViewById<LinearLayout>(R.id.logo_layout)
        logoLayout.clearAnimation()
        logoLayout.startAnimation(logoAnim)

        val textLayout = findViewById<LinearLayout>(R.id.splash_text_linl)
        logoAnim.setAnimationListener(LogoAnimationListener(textLayout, textAnim))

        textAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationRepeat(animation: Animation) {}

            // Decision table: an emulator or test device skips everything. APP_AUTHORIZATION
            // "NULL" or "True" with CHECK_APP_VERIFICATION "True" starts at once, and with "FALSE"
            // runs the checks. "FALSE" with "True" shows the dialog. Any other pair does nothing,
            // leaving the splash on screen.
            override fun onAnimationEnd(animation: Animation) {
                val authorizationStatusCheck = PreferenceStore.readStringPref(appContext!!, "APP_AUTHORIZATION")
                val verificationStatusCheck = PreferenceStore.readStringPref(appContext!!, "CHECK_APP_VERIFICATION")
                try {
                    // An exception here is only logged and the stored-value checks below still
                    // run.
                    if (SignatureVerifier.isEmulatorOrTestDevice(appContext!!)) {
                        startNextActivity()
                        return
                    }
                } catch (ex: Exception) {
                    Log.d("Exception Handled", "Handled")
                }
               if (authorizationStatusCheck == "NULL" ||authorizationStatusCheck == "True") {
                    if(verificationStatusCheck=="True") {
                        startNextActivity()
                        return
                    }
                      // Example: APP_AUTHORIZATION "NULL" and CHECK_APP_VERIFICATION "FALSE" land
                      // here, show the progress layout, and go online or offline depending on
                      // InfoUtilities.isConnected.
                      if (verificationStatusCheck=="FALSE"){
                          //checks with network and piracy check if needed
                          //show progress
                          progressLayout?.visibility= View.VISIBLE
                          if (InfoUtilities.isConnected(appContext)) {
                              runNetworkChecks(appContext!!)
                          } else {
                              try {
                                  // Without a connection only the signature is checked; 0 counts
                                  // as a pass and any other value marks the app unlicensed.
                                  if (SignatureVerifier.verifySignature(appContext) != 0) {
                                      markUnlicensed()
                                  }else {
                                      startNextActivity()
                                  }
                              } catch (e: Exception) {
                                  e.printStackTrace()
                              }

                          }

                      }

                }else if (authorizationStatusCheck == "FALSE") {
                    if(verificationStatusCheck=="True") {
                        showLicenseDialog("The version of the app you are using is not downloaded from Google Play and is unlicensed.", appContext)
                        return
                    }
                }


            }
        })
    }

    /**
     * APP_LANDING_SLIDER_DISPLAYED "No" sends the user to LandingPage, and any other value to
     * MainActivity, each with its own shortcut extra key. Both paths also need
     * APP_PACKAGE_NAME_VERIFICATION_RESULT to be "True", or the unlicensed dialog shows instead.
     */
    private fun startNextActivity() {
        try {
            val landingSliderDisplayed = PreferenceStore.readStringPref(appContext!!, "APP_LANDING_SLIDER_DISPLAYED")
            if (landingSliderDisplayed == "No") {
                val intent = Intent(appContext, LandingPage::class.java)
                if (fromShortcut) {
                    intent.putExtra("FragmentToStartFromShortcut_Landing", shortcutAction)
                }
                try {
                    if (PreferenceStore.readStringPref(appContext!!, "APP_PACKAGE_NAME_VERIFICATION_RESULT") == "True") {
                        startActivity(intent)
                        // Finishing removes the splash from the back stack, so Back from the next
                        // screen does not return here.
                        finish()
                    } else {
                        showLicenseDialog("The version of the app you are using is not downloaded from Google Play and is unlicensed.", appContext)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                val intent = Intent(appContext, MainActivity::class.java)
                if (fromShortcut) {
                    intent.putExtra("FragmentToStartFromShortcut_Main", shortcutAction)
                }
                try {
                    if (PreferenceStore.readStringPref(appContext!!, "APP_PACKAGE_NAME_VERIFICATION_RESULT") == "True") {
                        startActivity(intent)
                        finish()
                    } else {
                        showLicenseDialog("The version of the app you are using is not downloaded from Google Play and is unlicensed.", appContext)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (ex: Exception) {
            Log.d("Exception Handled", "Handled")
        }

    }

    /**
     * The builder's result is kept in piracyChecker so onDestroy can reach it.
     */
    private fun startPiracyCheck() {
        piracyChecker = PiracyChecker(this).r("LICENSE_KEY_PLACEHOLDER")
            .q().s("APK_SIGNATURE_PLACEHOLDER")
            .l(object : PiracyCheckerCallback() {
                // Grants when the signature passed and the installer check was true, otherwise
                // marks the app unlicensed and shows the dialog.
                override fun a(error: PiracyCheckerError, app: PirateApp?) {
                    if (licenseFlagged && networkReachable) {
                        grantAuthorization()
                    } else {
                        markUnlicensed()
                    }
                }

                // Grants with no further condition.
                override fun b() {
                    grantAuthorization()
                }
                // Same condition as a, but on failure it only clears authorization and shows no
                // dialog.
                override fun c(error: PiracyCheckerError) {
                    if (licenseFlagged && networkReachable) {
                        grantAuthorization()
                    } else {
                        clearAuthorization()
                    }
                }
            })

        val c = piracyChecker
        c?.v()
    }





    /**
     * Reads the context through a WeakReference; if it has been cleared, context!! throws, the
     * catch logs it and nothing further happens. The locals start pessimistic and are reset inside
     * the coroutine before the three checks run in order.
     */
    fun runNetworkChecks(con: Context) {
        val contextRef = WeakReference(con)
        var internetAvailable = false
        var installedFromPlay = false
        var verifySig = 1
        launch(Dispatchers.IO) {
            try {
                internetAvailable = false
                installedFromPlay = false
                verifySig = 1
                val context = contextRef.get()
                internetAvailable = isInternetReachable()
                installedFromPlay = SignatureVerifier.isInstalledFromStore(context!!)
                verifySig = SignatureVerifier.verifySignature(context)
                // Back on the main thread to act on the results
                withContext(Dispatchers.Main) {
                    networkReachable = installedFromPlay
                    licenseFlagged = verifySig == 0
                    if (internetAvailable) {
                        startPiracyCheck()
                    } else {
                        startNextActivity()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @SuppressLint("SetTextI18n", "SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be chosen before super.onCreate and setContentView, because the style
        // is applied when views are inflated.
        PreferenceStore.initDefaults(this)
        currentTheme = PreferenceStore.readStringPref(this, "Current_Theme")
        val matchSystemTheme = PreferenceStore.readStringPref(this, "MATCH_SYSTEM_THEME") == "True"
        var shouldSetNightThemeAsMatchSystem = false
        try {
            if (InfoUtilities.isOSQandAbove() && matchSystemTheme) {
                // Only on Q and above with MATCH_SYSTEM_THEME "True" does the system night flag
                // count.
                val isNightModeActivated = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                if (isNightModeActivated) {
                    // True only when the system is in night mode and the stored theme is none of
                    // the six night themes. Example: CALM_TEAL with the system dark is overwritten
                    // with NIGHT_MODE and AppThemeNight is applied.
                    shouldSetNightThemeAsMatchSystem =
                        !(currentTheme == "NIGHT_MODE" || currentTheme == "NIGHT_MODE_AMOLED" || currentTheme == "NIGHT_BLUE_MODE" || currentTheme == "NIGHT_GRAY_MODE" || currentTheme == "NIGHT_PINK_MODE" || currentTheme == "NIGHT_ORANGE_MODE")
                    Log.d("isNightModeActivated", "Night mode is active, we should set the theme to night : $shouldSetNightThemeAsMatchSystem")
                }
            }
        } catch (e: Exception) {
            Log.d("Exception", "Handled in theme setting splash")
        }
        if (shouldSetNightThemeAsMatchSystem) {
            try {
                PreferenceStore.writeStringPref(this, "Current_Theme", "NIGHT_MODE")
            } catch (e: Exception) {
                Log.d("Exception", "Handled in splash")
            }
            setTheme(R.style.AppThemeNight)
        } else if (currentTheme == "NULL") {
            PreferenceStore.writeStringPref(this, "Current_Theme", "DEEP_PURPLE")
            setTheme(R.style.AppThemePurple)
        } else {
            // For a value themeStyle does not know, no setTheme call is made and the activity
            // keeps its declared theme.
            themeStyle(currentTheme)?.let { setTheme(it) }
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        appContext = this

        networkReachable = false
        licenseFlagged = false
        try {
            // Lock TV devices to landscape
            if (InfoUtilities.isCurDeviceTV(this)) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } catch (ex: Exception) {
            Log.d("ExceptionHandled", "Exception Handled")
        }

        gpuSurfaceView = findViewById(R.id.surfaceViewGPU)
        logoView = findViewById(R.id.splash_logo_About_Main)
        headerView = findViewById(R.id.splash_Main_TextviewHeader)
        subHeaderView = findViewById(R.id.splash_Main_TextviewSubHeader)
        progressLayout = findViewById(R.id.splash_progress_layout)
        // The renderer is attached on every launch, but the surface is only shown below when GPU
        // details were never saved.
        gpuSurfaceView?.setRenderer(glRenderer)
        handler = Handler()
        handlerStarted = false
        //null out the default case when this activity is created not from shortcut but other activites, when shortcuts intent are added
        val extra = intent.extras
        fromShortcut = false
        // Extras present without shortcut_intent leave shortcutAction at its previous value, null
        // on a fresh instance, and fromShortcut false.
        if (extra != null) {
            if (extra.getString("shortcut_intent") != null) {
                shortcutAction = extra.getString("shortcut_intent")
                fromShortcut = true
            }
        } else {
            shortcutAction = " "
            fromShortcut = false
        }
        if (fromShortcut) {
            // The App Manager shortcut gets its own logo and texts; any other shortcut value falls
            // back to the standard branding.
            if (shortcutAction == "AppManager_Shortcut") {
                if (currentTheme == "NIGHT_MODE") {
                    val drawable = ContextCompat.getDrawable(this, R.drawable.ic_device_app_manager)
                    logoView?.setImageDrawable(drawable)
                } else {
                    val drawable = ContextCompat.getDrawable(this, R.drawable.ic_device_app_manager)
                    logoView?.setImageDrawable(drawable)
                }
                headerView?.text = "App Manager"
                subHeaderView?.text = "View and manage all your apps at one place. View app related info, launch or uninstall apps. Part of Device Info 360."
            } else {
                if (currentTheme == "NIGHT_MODE") {
                    Glide.with(this).load(R.drawable.splash_without_shadow_dark).into(logoView as ImageView)
                } else {
                    Glide.with(this).load(R.drawable.splash_without_shadow).into(logoView as ImageView)
                }
                headerView?.text = "Device Info 360"
                subHeaderView?.text = "Full-fledged device info app with App Manager"
            }
        } else {
            if (currentTheme == "NIGHT_MODE") {
                Glide.with(this).load(R.drawable.splash_without_shadow_dark).into(logoView as ImageView)
            } else {
                Glide.with(this).load(R.drawable.splash_without_shadow).into(logoView as ImageView)
            }
            headerView?.text = "Device Info 360"
            subHeaderView?.text = "Full-fledged device info app with App Manager"
        }
        //Capture information about GPU
        if ("NULL" == PreferenceStore.readStringPref(appContext!!, "GPU_DETAILS_SAVED")) {
            Log.d("l-OnSurfaceCreated", "must be called for first time")
            gpuSurfaceView?.visibility = View.VISIBLE
            handler?.postDelayed(hideSurfaceTask, 150)
            // Set on posting, so onDestroy also removes a task that has not run yet.
            handlerStarted = true

        }

        // Runs last so the animation-end decision only starts once appContext and the views are
        // set.
        startSplashAnimations()
    }

    //Remove hideSurfaceTask when the activity is destroyed. It may have been added to the Message Queue
    override fun onDestroy() {
        try {
            if (piracyChecker != null) {
                // Runs before the dialog dismissal; any exception from either is only logged and
                // the callback removal below still happens.
                piracyChecker?.m()
            }
            if (licenseDialog != null) {
                // Dismissing a dialog that is still showing keeps its window from outliving the
                // activity.
                if (licenseDialog!!.isShowing) {
                    licenseDialog?.dismiss()
                }
            }
        } catch (ex: Exception) {
            Log.d("Exception Handled", "Handled")
        }
        // Removing the task stops it from touching gpuSurfaceView after the activity is gone.
        if (handlerStarted) {
            if (handler != null) {
                if (handler != null) {
                    handler?.removeCallbacks(hideSurfaceTask)
                }
            }

        }
        super.onDestroy()
    }

    /**
     * Kept in the companion so the mapping needs no activity instance; onCreate uses it for every
     * stored value other than "NULL" when no night override applies.
     */
    companion object {
        /** The style of each Current_Theme value, shared with MainActivity; null for any other value. */
        fun themeStyle(theme: String?): Int? = when (theme) {
            "CLEAR_CYAN" -> R.style.AppThemeCyan
            "DEEP_PURPLE" -> R.style.AppThemePurple
            "DEEP_PINK" -> R.style.AppThemePink
            "HORIZON_BLUE" -> R.style.AppThemeBlue
            "NIGHT_MODE" -> R.style.AppThemeNight
            "FIRE_RED" -> R.style.AppThemeRed
            "DARK_TURQUOISE" -> R.style.AppThemeDarkTurquiose
            "NATURE_GREEN" -> R.style.AppThemeGreen
            "COSMIC_INDIGO" -> R.style.AppThemeIndigo
            "LIGHT_BLUE" -> R.style.AppThemeLightBlue
            "NIGHT_GRAY_MODE" -> R.style.AppThemeNightGrey
            "ROCKET_GREY" -> R.style.AppThemeGrey
            "SOLAR_ORANGE" -> R.style.AppThemeOrange
            "CALM_TEAL" -> R.style.AppThemeTeal
            "NIGHT_BLUE_MODE" -> R.style.AppThemeNightBlue
            "NIGHT_ORANGE_MODE" -> R.style.AppThemeNightOrange
            "NIGHT_PINK_MODE" -> R.style.AppThemeNightPink
            "AUTUMN_AMBER" -> R.style.AppThemeAmber
            "NIGHT_MODE_AMOLED" -> R.style.AppThemeNightAMOLED
            else -> null
        }
    }
}
