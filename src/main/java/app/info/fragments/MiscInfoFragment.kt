/*
 * Shows a screen of device hardware facts: the number of user apps and sensors, and whether each
 * of a set of features is present. Once the layout is inflated, onViewCreated looks up every
 * TextView and, when the fragment is attached, passes its activity to loadInfo. loadInfo runs the
 * InfoUtilities checks on a background dispatcher and stores each answer as a string field. It
 * then switches to the main thread and copies those strings into the views. The fragment is its
 * own CoroutineScope built on MainScope, and onDestroyView cancels any load still in flight.
 */
package app.info.fragments

import android.content.Context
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
import kotlin.coroutines.CoroutineContext

class MiscInfoFragment : Fragment(), CoroutineScope {

    // UI Elements
    private var appCountView: TextView? = null
    private var sensorCountView: TextView? = null
    private var heartRateView: TextView? = null
    private var gyroView: TextView? = null
    private var accelerometerView: TextView? = null
    private var barometerView: TextView? = null
    private var fingerprintView: TextView? = null
    private var wifiView: TextView? = null
    private var bluetoothView: TextView? = null
    private var gpsView: TextView? = null
    private var stepCounterView: TextView? = null
    private var usbHostView: TextView? = null
    private var sipView: TextView? = null
    private var consumerIrView: TextView? = null
    private var professionalAudioView: TextView? = null
    private var ambientTempView: TextView? = null
    private var pipView: TextView? = null

    // Data Strings
    private var appCount: String? = null
    /**
     * These strings are written on the Default dispatcher and read later in the Main block. Each
     * stays null until a load assigns it.
     */
    private var sensorCount: String? = null
    private var heartRateStatus: String? = null
    private var gyroStatus: String? = null
    private var accelerometerStatus: String? = null
    private var barometerStatus: String? = null
    private var fingerprintStatus: String? = null
    private var wifiDirectStatus: String? = null
    private var bluetoothLEStatus: String? = null
    private var gpsStatus: String? = null
    private var stepCounterStatus: String? = null
    private var usbHostStatus: String? = null
    private var sipStatus: String? = null
    private var consumerIrStatus: String? = null
    private var professionalAudioStatus: String? = null
    private var ambientTempStatus: String? = null
    private var pipStatus: String? = null

    // Context Reference
    private var context: Context? = null

    /**
     * MainScope pairs a SupervisorJob with the main dispatcher, so one failed child does not
     * cancel the scope. The launch in loadInfo overrides the dispatcher for its own work.
     */
    private val scope = MainScope()
    /**
     * Returning the scope's context makes the bare launch and cancelChildren calls in this class
     * act on that single MainScope.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * The view fields should already be bound, as onViewCreated does before calling this, or the
     * final Main step has nothing to write to. Each call starts a new coroutine, and earlier runs
     * are not cancelled here.
     */
    fun loadInfo(con: Context) {
        // Only a weak reference is captured by the coroutine, so the background work does not
        // itself keep the activity reachable. If the activity has been collected by the time the
        // block runs, every check is skipped.
        val contextWeakReference = WeakReference(con)
        // The hardware queries run on Dispatchers.Default, off the main thread.
        launch(Dispatchers.Default) {
            try {
                contextWeakReference.get()?.let { context ->
                    appCount = InfoUtilities.getNumberOfUserApps(context)
                    sensorCount = InfoUtilities.getSensorCount(context)

                    // heartRateStatus packs two answers as NFC/heart-rate. With NFC present and no
                    // heart-rate sensor, the third branch matches and the text is
                    // Available/Unavailable. The four branches cover every true/false pair, so one
                    // of them sets the field.
                    if (InfoUtilities.isNFCAvailable(context) && InfoUtilities.hasHeartRateSensor(context)) {
                        heartRateStatus = "Available/Available"
                    } else if (!InfoUtilities.isNFCAvailable(context) && InfoUtilities.hasHeartRateSensor(context)) {
                        heartRateStatus = "Unavailable/Available"
                    } else if (InfoUtilities.isNFCAvailable(context) && !InfoUtilities.hasHeartRateSensor(
                            context
                        )
                    ) {
                        heartRateStatus = "Available/Unavailable"
                    } else if (!InfoUtilities.isNFCAvailable(context) && !InfoUtilities.hasHeartRateSensor(
                            context
                        )
                    ) {
                        heartRateStatus = "Unavailable/Unavailable"
                    }

                    // Single features map a boolean straight to Available or Unavailable.
                    gyroStatus = if (InfoUtilities.hasGyro(context)) "Available" else "Unavailable"
                    consumerIrStatus =
                        if (InfoUtilities.hasConsumerIR(context)) "Available" else "Unavailable"
                    ambientTempStatus =
                        if (InfoUtilities.hasAmbientTempSensor(context)) "Available" else "Unavailable"
                    professionalAudioStatus =
                        if (InfoUtilities.hasProfessionalAudio(context)) "Available" else "Unavailable"
                    accelerometerStatus =
                        if (InfoUtilities.hasAccelerometer(context)) "Available" else "Unavailable"
                    pipStatus = if (InfoUtilities.hasPIP(context)) "Available" else "Unavailable"
                    barometerStatus =
                        if (InfoUtilities.hasBarometer(context)) "Available" else "Unavailable"
                    fingerprintStatus =
                        if (InfoUtilities.hasfingerPrint(context)) "Available" else "Unavailable"
                    wifiDirectStatus =
                        if (InfoUtilities.wifiDirect(context)) "Available" else "Unavailable"
                    consumerIrStatus =
                        if (InfoUtilities.hasConsumerIR(context)) "Available" else "Unavailable"
                    bluetoothLEStatus =
                        if (InfoUtilities.bluetoothLE(context)) "Available" else "Unavailable"
                    gpsStatus = if (InfoUtilities.hasGPS(context)) "Available" else "Unavailable"
                    professionalAudioStatus =
                        if (InfoUtilities.hasProfessionalAudio(context)) "Available" else "Unavailable"

                    // Same two-part pattern, with the step counter first and the step detector
                    // second. A device with only a step detector gets Unavailable/Available.
                    if (InfoUtilities.hasStepCounter(context) && InfoUtilities.hasStepDetector(
                            context
                        )
                    ) {
                        stepCounterStatus = "Available/Available"
                    } else if (!InfoUtilities.hasStepCounter(context) && InfoUtilities.hasStepDetector(
                            context
                        )
                    ) {
                        stepCounterStatus = "Unavailable/Available"
                    } else if (InfoUtilities.hasStepCounter(context) && !InfoUtilities.hasStepDetector(
                            context
                        )
                    ) {
                        stepCounterStatus = "Available/Unavailable"
                    } else if (!InfoUtilities.hasStepCounter(context) && !InfoUtilities.hasStepDetector(
                            context
                        )
                    ) {
                        stepCounterStatus = "Unavailable/Unavailable"
                    }

                    // SIP support is the first half and SIP-based VoIP the second.
                    if (InfoUtilities.hasSIP(context) && InfoUtilities.hasSIPBasedVOIP(context)) {
                        sipStatus = "Available/Available"
                    } else if (!InfoUtilities.hasSIP(context) && InfoUtilities.hasSIPBasedVOIP(
                            context
                        )
                    ) {
                        sipStatus = "Unavailable/Available"
                    } else if (InfoUtilities.hasSIP(context) && !InfoUtilities.hasSIPBasedVOIP(
                            context
                        )
                    ) {
                        sipStatus = "Available/Unavailable"
                    } else if (!InfoUtilities.hasSIP(context) && !InfoUtilities.hasSIPBasedVOIP(
                            context
                        )
                    ) {
                        sipStatus = "Unavailable/Unavailable"
                    }

                    // Here the first half is USB accessory mode and the second is USB host mode,
                    // and the combined result goes to usbHostStatus and usbHostView.
                    if (InfoUtilities.hasUSBAccessory(context) && InfoUtilities.hasUSBHost(context)) {
                        usbHostStatus = "Available/Available"
                    } else if (!InfoUtilities.hasUSBAccessory(context) && InfoUtilities.hasUSBHost(
                            context
                        )
                    ) {
                        usbHostStatus = "Unavailable/Available"
                    } else if (InfoUtilities.hasUSBAccessory(context) && !InfoUtilities.hasUSBHost(
                            context
                        )
                    ) {
                        usbHostStatus = "Available/Unavailable"
                    } else if (!InfoUtilities.hasUSBAccessory(context) && !InfoUtilities.hasUSBHost(
                            context
                        )
                    ) {
                        usbHostStatus = "Unavailable/Unavailable"
                    }
                }

                // View updates must happen on the main thread. Fields that were never set, for
                // example when the weak reference was already cleared, are passed as null, and a
                // TextView shows null text as empty.
                withContext(Dispatchers.Main) {
                    appCountView?.text = appCount
                    sensorCountView?.text = sensorCount
                    heartRateView?.text = heartRateStatus
                    gyroView?.text = gyroStatus
                    accelerometerView?.text = accelerometerStatus
                    barometerView?.text = barometerStatus
                    fingerprintView?.text = fingerprintStatus
                    wifiView?.text = wifiDirectStatus
                    bluetoothView?.text = bluetoothLEStatus
                    gpsView?.text = gpsStatus
                    stepCounterView?.text = stepCounterStatus
                    usbHostView?.text = usbHostStatus
                    sipView?.text = sipStatus
                    consumerIrView?.text = consumerIrStatus
                    professionalAudioView?.text = professionalAudioStatus
                    ambientTempView?.text = ambientTempStatus
                    pipView?.text = pipStatus
                }
            } catch (e: Exception) {
                // Any exception from the checks or the UI step is only printed. Fields assigned
                // before the failure keep their values, and if it happened before the Main block
                // no view is updated.
                e.printStackTrace()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_8_misc_info, container, false)
    }

    /**
     * cancelChildren, unlike cancel, leaves the scope active, so a later onViewCreated on the same
     * fragment instance can still launch a new load.
     */
    override fun onDestroyView() {
        // A load still running would write to the views of the layout that is going away.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize UI bindings
        appCountView = view.findViewById(R.id.Number_Of_Apps)
        sensorCountView = view.findViewById(R.id.Number_Of_Sensors)
        heartRateView = view.findViewById(R.id.NFC_Present_Heart_Rate_Sensor)
        gyroView = view.findViewById(R.id.Gyro_TV)
        barometerView = view.findViewById(R.id.Barometer_Sensor)
        fingerprintView = view.findViewById(R.id.Fingerprint_Scanner)
        wifiView = view.findViewById(R.id.Wifi_Direct)
        bluetoothView = view.findViewById(R.id.BluetoothLE)
        gpsView = view.findViewById(R.id.HasGPS)
        accelerometerView = view.findViewById(R.id.acce_TV)
        stepCounterView = view.findViewById(R.id.HasStepCounterDetector)
        usbHostView = view.findViewById(R.id.HasUSBHostAccessory)
        sipView = view.findViewById(R.id.sip_sip_BasedVoip)
        consumerIrView = view.findViewById(R.id.consumerIRText)
        professionalAudioView = view.findViewById(R.id.professionalAudioText)
        ambientTempView = view.findViewById(R.id.ambientTempSensorText)
        pipView = view.findViewById(R.id.pipSupportText)

        // isAdded guards requireActivity, which throws when the fragment has no host. The activity
        // is kept in the context field and handed to loadInfo only after every view above is
        // bound.
        if (isAdded) {
            context = requireActivity()
            // The tag and message are fixed strings and mark that the load is about to start.
            Log.d("Initialised1", "Initialised")
            loadInfo(context!!)
        }
    }
}
