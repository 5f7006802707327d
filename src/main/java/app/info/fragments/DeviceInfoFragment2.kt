/*
 * Gathers device, display and OS details off the main thread and shows them in a fragment's text
 * views. onCreateView inflates the layout, onViewCreated looks up the text views and, once the
 * fragment is attached, calls loadDeviceInfo. That method starts a coroutine on
 * Dispatchers.Default that fills the string fields from InfoUtilities, then switches to the main
 * thread to copy them into the views, adding a resolution label chosen by substring matching. The
 * string fields are written by the background code and read by the main-thread block, and
 * onDestroyView cancels any load still in flight.
 */
package app.info.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.Utilities.InfoUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

/**
 * Implements CoroutineScope itself, so the bare launch inside loadDeviceInfo runs in this
 * fragment's own scope.
 */
class DeviceInfoFragment2 : Fragment(), CoroutineScope {

    /**
     * MainScope pairs a SupervisorJob with Dispatchers.Main, so work launched here runs on the
     * main thread unless a dispatcher is given.
     */
    private val scope: CoroutineScope = MainScope()
    /**
     * Delegates to scope, so the launch in loadDeviceInfo and cancelChildren in onDestroyView both
     * act on the same job.
     */
    override val coroutineContext get() = scope.coroutineContext

    /**
     * Results of loadDeviceInfo, held between the background reads and the main-thread update;
     * they stay null until a load has run.
     */
    private var deviceModel: String? = null
    private var manufacturer: String? = null
    private var bootloader: String? = null
    private var deviceName: String? = null
    private var resolution: String? = null
    private var displaySizePpi : String? = null
    private var refreshRate: String? = null
    private var androidVersionCode: String? = null
    private var androidVersionName: String? = null
    private var deviceBoard: String? = null
    private var boardHardware: String? = null
    private var securityPatch: String? = null

    private var appContext: Context? = null

    /**
     * Set in onViewCreated; every write uses ?. so a view that findViewById did not find is simply
     * skipped.
     */
    private var manufacturerView: TextView? = null
    private var deviceNameView: TextView? = null
    private var deviceModelView: TextView? = null
    private var bootloaderView: TextView? = null
    private var resolutionView: TextView? = null
    private var displaySizeView: TextView? = null
    private var androidVersionCodeView: TextView? = null
    private var androidVersionNameView: TextView? = null
    private var refreshRateView: TextView? = null
    private var boardHardwareView: TextView? = null
    private var securityPatchView: TextView? = null

    // Dynamically inflates the layout for this fragment
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_1_device_info, container, false)
    }

    override fun onDestroyView() {
        // A load still running would write to the views of the layout that is going away.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        deviceModelView = view.findViewById(R.id.Device_Model)
        manufacturerView = view.findViewById(R.id.Manufacturer)
        bootloaderView = view.findViewById(R.id.Bootloader)
        deviceNameView = view.findViewById(R.id.Device_Name)
        resolutionView = view.findViewById(R.id.Resolution)
        refreshRateView = view.findViewById(R.id.RefreshRate)
        boardHardwareView = view.findViewById(R.id.hardware_Board_TV)
        displaySizeView = view.findViewById(R.id.Display_Size_PPI)
        androidVersionCodeView = view.findViewById(R.id.android_version_code)
        androidVersionNameView = view.findViewById(R.id.android_version_name)
        securityPatchView = view.findViewById(R.id.android_security_patch)

        // requireContext throws when the fragment is not attached, so the load only starts when
        // isAdded is true.
        if (isAdded) {

            appContext = requireContext()
            Log.d("Initialised1", "Initialised")
            // The !! holds because appContext was assigned on the previous line.
            loadDeviceInfo(appContext!!)

        } // if(isAdded) ends here

    } // onViewCreated ends here

    fun loadDeviceInfo(context: Context) {

        // The coroutine keeps only a weak reference, so contextStrong can be null if the context
        // has been collected, and that null is passed on to displayRefreshRate.
        val contextWeak = WeakReference(context)

        // Launched in the fragment's scope, so cancelChildren in onDestroyView stops it.
        launch(Dispatchers.Default) {
            val contextStrong = contextWeak.get()
            try {
                deviceModel = InfoUtilities.getDeviceModel()
                manufacturer = InfoUtilities.getDeviceManufacturer()
                bootloader = InfoUtilities.getDeviceBootloader()
                deviceName = InfoUtilities.getDeviceName()
                boardHardware = InfoUtilities.getBoardHardware()
                resolution = InfoUtilities.getResolution()
                // Combines two readings into one string of the form "<inches> in/<ppi> ppi".
                displaySizePpi = "${InfoUtilities.getDisplayInches()} in/${InfoUtilities.getDisplayPPI()} ppi"
                androidVersionCode = InfoUtilities.getAndroidVersionCode()
                deviceBoard = InfoUtilities.getDeviceboard()
                androidVersionName = InfoUtilities.getAndroidVersionName()
                refreshRate = InfoUtilities.displayRefreshRate(contextStrong)

                // Below API 23 (M) getSecurityPatch is not called and the field reads "Unknown".
                securityPatch = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    InfoUtilities.getSecurityPatch()
                else "Unknown"
                // Views may only be touched on the main thread; the background coroutine suspends
                // here until every view has been updated.
                withContext(Dispatchers.Main) {
                    deviceModelView?.text = deviceModel
                    manufacturerView?.text = manufacturer
                    deviceNameView?.text = deviceName
                    bootloaderView?.text = bootloader
                    boardHardwareView?.text = boardHardware
                    securityPatchView?.text = securityPatch
                    try {
                        if (resolution != null) {
                            when {
                                // The first matching branch wins, so branch order decides the
                                // label. 2K (2048) and UHD (3840) are tested first, because their
                                // other side (1080, 2160) also belongs to Full HD and 4K. For
                                // example, "1080x2400" matches "1080" and becomes
                                // "1080x2400/Full HD".
                                resolution!!.contains("2048") -> resolutionView?.text = "$resolution/2K"
                                resolution!!.contains("3840")->
                                    resolutionView?.text="$resolution/UHD"
                                resolution!!.contains("1080") || resolution!!.contains("1920") -> resolutionView?.text = "$resolution/Full HD"
                                resolution!!.contains("720") || resolution!!.contains("1280") -> resolutionView?.text = "$resolution/HD"
                                // Example: "1440x3200" fails every earlier test and matches
                                // "1440", giving "1440x3200/QHD".
                                resolution!!.contains("1440") || resolution!!.contains("2560") -> resolutionView?.text = "$resolution/QHD"
                                // Example: "4096x2160" contains none of the earlier numbers, so it
                                // reaches this branch and becomes "4096x2160/4K".
                                resolution!!.contains("4096") || resolution!!.contains("2160") -> resolutionView?.text = "$resolution/4K"
                                // Example: "480x800" matches here and becomes "480x800/WVGA".
                                resolution!!.contains("480") || resolution!!.contains("800") -> resolutionView?.text = "$resolution/WVGA"
                                // Example: "540x960" misses every earlier branch, including "480"
                                // and "800", and is labelled qHD.
                                resolution!!.contains("848") || resolution!!.contains("854")
                                        || resolution!!.contains("960") || resolution!!.contains("540") -> resolutionView?.text = "$resolution/qHD"
                                else -> resolutionView?.text = resolution
                            }
                        } else resolutionView?.text = "Unknown"
                    }
                    catch (e: Exception) {
                        // A failure while labelling is only logged, so the display, version and
                        // refresh-rate views below are still filled.
                        Log.d("Exception", "Handled")
                    }
                    displaySizeView?.text = displaySizePpi
                    androidVersionNameView?.text = androidVersionName
                    androidVersionCodeView?.text = androidVersionCode
                    refreshRateView?.text = refreshRate
                } // using update the UI on main thread after getting results from background thread
            }
            catch (e: Exception) {
                // If any InfoUtilities call throws, the whole main-thread update is skipped and
                // the views keep their inflated text.
                e.printStackTrace()
            }

        }
    }
} // class ends here
