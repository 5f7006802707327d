/*
 * Collects device, CPU, memory, storage and feature readings on a background coroutine, formats
 * them as labeled text lines, and writes both a plain-text report and a two-page A4 PDF into the
 * app's private files directory. generateReports is started from onViewCreated and stores each
 * line in a fragment field. It then builds the report from those fields and, on the main thread,
 * enables the two export buttons. Each button opens the system create-document picker. Its result
 * launcher copies the matching private file, through the URI generateReports stored, to the place
 * the user picked and shows a themed snackbar. The buttons start disabled so no copy can run
 * before the URIs are set.
 */
package app.info.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.pdf.PrintedPdfDocument
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.welteza.deviceinfo.BuildConfig
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.Utilities.InfoUtilities
import com.welteza.deviceinfo.activities.MainActivity

import app.util.PreferenceStore

import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements CoroutineScope by delegating to MainScope, so a bare launch runs on the main thread
 * unless given a dispatcher. Every job started here is a child of the one job that onDestroyView
 * cancels.
 */
class DeviceInfoExportFragment() : Fragment(), CoroutineScope by MainScope() {

    private var headerTextView: TextView? = null
    /**
     * Set to the host activity in onViewCreated. The launchers and the snackbar read it later, and
     * the callers that force-unwrap it rely on it being set by then.
     */
    private var contextCur: Context? = null
    private var pdfExportButton: Button? = null
    private var txtExportButton: Button? = null
    private var progressBar: ProgressBar? = null
    private var exportBackButton: Button? = null

    private var cpuHardware: String? = null
    private var cpuFeatures: String? = null
    private var cpuCores: String? = null
    private var cpuArchitecture: String? = null
    private var cpuVariant: String? = null
    /**
     * Starts as "0" rather than null, so if reading the CPU details fails before this field is
     * set, the text report shows a bare "0" in its place.
     */
    private var cpuCoreCount = "0"
    private var cpuModel: String? = null
    private var cpuAbi: String? = null
    private var cpuImplementer: String? = null
    private var cpuPart: String? = null
    private var cpuRevision: String? = null
    private var cpuClockRange: String? = null
    /**
     * Replaced by InfoUtilities.getCpuInfo in generateReports. The CPU lines look up values in it
     * by keys such as "Hardware" and "Processor".
     */
    private var cpuInfo: Map<String, String>? = null

    private var deviceRam: String? = null
    private var actualAvailableRam: String? = null
    private var usedRam: String? = null
    private var freeRam: String? = null
    private var gpuRenderer: String? = null
    private var gpuVendor: String? = null
    private var openGlVersion: String? = null

    private var internalStorageTotal: String? = null
    private var internalStorageUsed: String? = null
    private var internalStorageFree: String? = null

    /**
     * Decides whether the external size helpers are called at all. When false, the three external
     * lines get a "-" placeholder instead.
     */
    private var externalStorageAvailable = false
    private var externalStorageAvailableText: String? = null
    private var externalStorageTotal: String? = null
    private var externalStorageUsed: String? = null
    private var externalStorageFree: String? = null

    private var numberOfApps: String? = null
    private var sensorCount: String? = null

    /**
     * When true, every CPU line gets fixed emulator text and cpuInfo is not consulted for the
     * report.
     */
    private var emulator = false
    private var stepCounterStatus: String? = null
    private var usbAccessoryStatus: String? = null

    private var sipVoipStatus: String? = null

    private var nfcHeartRateStatus: String? = null
    private var gyroscope: String? = null
    private var consumerIr: String? = null
    private var ambientTempSensor: String? = null
    private var professionalAudio: String? = null
    private var accelerometer: String? = null
    private var pipStatus: String? = null
    private var barometer: String? = null
    private var fingerprintScanner: String? = null
    private var wifiDirect: String? = null
    private var bluetoothLe: String? = null
    private var gpsStatus: String? = null


    private var internalPdfUri: Uri = Uri.EMPTY
    private var internalTxtUri: Uri = Uri.EMPTY

    private var androidVersionCode: String? = null
    private var androidVersionName: String? = null
    private var securityPatch: String? = null

    private var deviceModel: String? = null
    private var deviceName: String? = null
    private var deviceBoard: String? = null
    private var deviceManufacturer: String? = null
    private var displayRefreshRate: String? = null
    private var hardwareBoard: String? = null
    private var deviceResolution: String? = null
    private var devicePpi: String? = null
    private var bootloader: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_deviceinfoexport, container, false)
    }

    override fun onDestroyView() {
        // A load still running would write to the views of the layout that is going away.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    /**
     * Registered in a property initializer, so registration happens while the fragment is being
     * constructed, which meets the Activity Result API rule that it happen before the fragment is
     * created. The callback acts only when the picker returns RESULT_OK; a cancelled picker leaves
     * everything unchanged.
     */
    val pdfExportLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            try {
                // The URI the user chose in the create-document picker. It is null when the result
                // carries no data, and then no stream is opened and nothing is copied.
                val outFile = result.data?.data

                // Opened through the content resolver so a URI from any document provider can be
                // written. It is null if contextCur is still null or no URI came back.
                val outPutStream: OutputStream? = contextCur?.let {
                    if (outFile != null) {
                        it.contentResolver.openOutputStream(outFile)
                    } else {
                        null
                    }
                }
                Log.d("file1", "output file : $outFile")
                // Copy the generated report into the chosen output file.
                if (outFile != null) {
                    val buf = ByteArray(1024)
                    var len = 0
                    // Reads the private PDF through the URI set by generateReports. The button
                    // that leads here is enabled only after that URI is assigned.
                    val inPutStream: InputStream? = contextCur?.contentResolver?.openInputStream(internalPdfUri)
                    // The also block copies each read count into len before the comparison, so the
                    // loop writes exactly the bytes just read. For a 2500-byte file the reads
                    // return 1024, 1024 and 452, and then -1 ends the loop.
                    while (inPutStream?.read(buf).also {
                            if (it != null) {
                                len = it
                            }
                        }!! > 0) {
                        if (outPutStream != null) {
                            outPutStream.write(buf, 0, len)
                        }
                    }
                    if (inPutStream != null) {
                        inPutStream.close()
                    }
                    if (outPutStream != null) {
                        outPutStream.close()
                    }
                    Log.d("file1", "output file copied sucessfully")
                    // The snackbar text uses the picked URI's path passed through
                    // InfoUtilities.getNormalizedPathFromUriPath. If the URI has no path, the
                    // string template renders the message with "null".
                    val fileName = outFile.path?.let { InfoUtilities.getNormalizedPathFromUriPath(it) }
                    showSnackBar(
                        "Exported the PDF report at $fileName.",
                        contextCur!!
                    )
                }
            } catch (e: Exception) {
                // Any failure in opening, copying or closing is only printed, so the user sees no
                // snackbar and no other message.
                e.printStackTrace()
            }
        }
    }


    /**
     * Same flow as pdfExportLauncher, except that it copies the private text report from
     * internalTxtUri and names the text report in the snackbar. A change to the copy logic has to
     * be made in both launchers.
     */
    val txtExportLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            try {
                val outFile = result.data?.data

                val outPutStream: OutputStream? = contextCur?.let {
                    if (outFile != null) {
                        it.contentResolver.openOutputStream(outFile)
                    } else {
                        null
                    }
                }
                Log.d("file1", "output file : $outFile")
                // Copy the generated report into the chosen output file.
                if (outFile != null) {
                    val buf = ByteArray(1024)
                    var len = 0
                    // internalTxtUri is assigned before the export buttons are enabled, so by the
                    // time this runs it points at the written text file.
                    val inPutStream: InputStream? = contextCur?.contentResolver?.openInputStream(internalTxtUri)
                    while (inPutStream?.read(buf).also {
                            if (it != null) {
                                len = it
                            }
                        }!! > 0) {
                        if (outPutStream != null) {
                            outPutStream.write(buf, 0, len)
                        }
                    }
                    if (inPutStream != null) {
                        inPutStream.close()
                    }
                    if (outPutStream != null) {
                        outPutStream.close()
                    }
                    Log.d("file1", "output file copied sucessfully")
                    val fileName = outFile.path?.let { InfoUtilities.getNormalizedPathFromUriPath(it) }
                    showSnackBar(
                        "Exported the text report at $fileName.",
                        contextCur!!
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Looks up the views, wires the export and back buttons, then starts report generation.
     * Everything after the lookups runs only while the fragment is attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        headerTextView = view.findViewById(R.id.deviceexport_tv_headerTV)
        progressBar = view.findViewById(R.id.progressBarCenterExport)

        pdfExportButton = view.findViewById(R.id.exportDataPDF_Button)
        txtExportButton = view.findViewById(R.id.exportDataTXT_Button)
        exportBackButton = view.findViewById(R.id.exportData_Back_Button)

        if (isAdded) {
            // Stored for the launchers and the snackbar, which run after onViewCreated returns.
            contextCur = activity

            // An empty map until generateReports replaces it with the parsed CPU details.
            cpuInfo = HashMap()

            // Kept disabled until generateReports finishes on the main thread, so a launcher never
            // copies from a URI that is still Uri.EMPTY.
            pdfExportButton?.isEnabled = false
            txtExportButton?.isEnabled = false

            pdfExportButton?.setOnClickListener {
                try {
                    // ACTION_CREATE_DOCUMENT with CATEGORY_OPENABLE lets the user choose where a
                    // new file goes and returns a URI that can be opened as a stream. EXTRA_TITLE
                    // only suggests the file name, and the user can change it.
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = "*/*"
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    intent.putExtra(Intent.EXTRA_TITLE, "Device Info Report PDF.pdf")
                    pdfExportLauncher.launch(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Mirrors the PDF button but suggests a .txt name and hands the result to
            // txtExportLauncher.
            txtExportButton?.setOnClickListener {
                try {
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = "*/*"
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    intent.putExtra(Intent.EXTRA_TITLE, "Device Info Report.txt")
                    txtExportLauncher.launch(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Pushed once each time this view is created while attached. The back handler below
            // resets the same stack when its count is zero.
            MainActivity.stackHolder.getStackFragments().push()

            exportBackButton?.setOnClickListener {

                val stackFragments = MainActivity.stackHolder.getStackFragments()
                if(stackFragments.count() == 0){
                    stackFragments.reset()
                }

                try {
                    // requireActivity throws if the fragment is detached. That, and any failed
                    // commit, is swallowed by the catch, so the back tap then does nothing.
                    val fragmentManager = requireActivity().supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.setCustomAnimations(R.animator.fragment_enter_fade_in, 0)
                    // Replaces the content of the main fragment container with a new
                    // DeviceInfoFragment and adds no back-stack entry, so the system back button
                    // does not return here.
                    fragmentTransaction.replace(R.id.mainActivityFragment, DeviceInfoFragment(), "Fragment_Replace_DeviceInfo")
                    fragmentTransaction.disallowAddToBackStack()
                    fragmentTransaction.commit()
                }
                catch (e: java.lang.Exception){
                    Log.d("ExceptionHandled", "exception handled")
                }

            }

            Log.d("Initialised1", "Initialised")

            // The non-null assertion holds because contextCur was set to activity just above,
            // while isAdded is true.
            generateReports(contextCur!!)

        }

    }

    /**
     * Shows a short snackbar on the activity's linearlayout_fragment_layout, tinted for the theme
     * stored in preferences, with centered text. Every failure inside is printed and swallowed.
     */
    fun showSnackBar(message: String?, cntxt: Context){
        try{

            // Null when there is no activity or the layout is absent. The !! on the next line then
            // throws, and the outer catch skips the snackbar.
            val mSnackbar: Snackbar? = activity?.findViewById<LinearLayout>(R.id.linearlayout_fragment_layout)?.let {
                Snackbar.make(
                    it,
                    message!!, Snackbar.LENGTH_SHORT
                )
            }
            val snackbarView = mSnackbar!!.view

            // The theme name is read from the app's preferences. Any value other than the two
            // night modes, including null, falls to the default tint.
            val sharedPrefCurrentTheme = PreferenceStore.readStringPref(cntxt, "Current_Theme")

            // Color lookup failures are caught here so the snackbar can still be shown with its
            // default background.
            try{

                when (sharedPrefCurrentTheme) {
                    "NIGHT_MODE" -> {
                        val backgroundColor =
                            ContextCompat.getColor(
                                cntxt,
                                R.color.mySnackbarBackgroundColorNightMode
                            )
                        mSnackbar.setBackgroundTint(backgroundColor)
                    }

                    "NIGHT_MODE_AMOLED" -> {
                        val backgroundColor =
                            ContextCompat.getColor(
                                cntxt,
                                R.color.mySnackbarBackgroundColorAMOLEDNightMode
                            )
                        mSnackbar.setBackgroundTint(backgroundColor)
                    }

                    else -> {
                        val backgroundColor =
                            ContextCompat.getColor(cntxt, R.color.mySnackbarBackgroundColor)
                        mSnackbar.setBackgroundTint(backgroundColor)

                    }
                }

            } catch (e: Exception){
                e.printStackTrace()
            }

            // Not shown while the activity is finishing. If the activity is already gone, the !!
            // throws and the outer catch ends the method.
            if(!activity?.isFinishing!!){
                mSnackbar.show()
            }

            // The centering is applied to the snackbar's own text view after show, which changes
            // the same view that is displayed.
            val mainTextView =
                snackbarView.findViewById<TextView>(R.id.snackbar_text)
            mainTextView.setGravity(Gravity.CENTER_HORIZONTAL)

        }
        catch (e :Exception){
            e.printStackTrace()
        }
    }

    /**
     * Runs all collection and file writing on Dispatchers.IO as a child of the fragment's scope.
     * It then switches to the main thread to update the header, hide the progress bar and enable
     * both export buttons. The readings use the context parameter directly.
     */
    fun generateReports(context: Context) {
        val weakReference = WeakReference(context)

        // Set to the two private files once they exist, and used afterwards to build their URIs.
        var finalFileTextFile: File? = null
        var finalFilePDFFile: File? = null
        // Holds the complete report text. The text file gets it verbatim and the PDF is drawn from
        // the same string, so the two reports carry the same lines.
        val data = StringBuilder()

        // There is no suspension point before the withContext below, so a cancel from
        // onDestroyView does not stop the collection. It takes effect when withContext is entered:
        // that call throws CancellationException into the outer catch and the view updates are
        // skipped.
        launch(Dispatchers.IO) {
            try {
                val weakContext = weakReference.get()

                // Each reading is stored already prefixed with its report label, so the report
                // builder below only joins these fields with newlines.
                deviceModel = "Device Model : " + InfoUtilities.getDeviceModel()
                deviceManufacturer = "Device Manufacturer : " + InfoUtilities.getDeviceManufacturer()
                bootloader = "Bootloader : " + InfoUtilities.getDeviceBootloader()
                deviceName = "Device Name : " + InfoUtilities.getDeviceName()
                hardwareBoard = "Hardware Board : " + InfoUtilities.getBoardHardware()
                deviceResolution = "Device Resolution : " + InfoUtilities.getResolution()
                // Joins two helper results into one line; for example, 6.1 and 400 give "Device
                // PPI : 6.1 in/400 ppi".
                devicePpi =
                    "Device PPI : " + InfoUtilities.getDisplayInches() + " in/" + InfoUtilities.getDisplayPPI() + " ppi"
                androidVersionCode = "Android Version Code : " + InfoUtilities.getAndroidVersionCode()
                deviceBoard = "Device Board : " + InfoUtilities.getDeviceboard()
                androidVersionName = "Android Version Name : " + InfoUtilities.getAndroidVersionName()
                displayRefreshRate = "Display Refresh Rate  : " + InfoUtilities.displayRefreshRate(context)
                securityPatch = "Android Security Patch : "
                // getSecurityPatch is only called from Android M on. Older versions get "Unknown".
                securityPatch += if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    InfoUtilities.getSecurityPatch()
                } else {
                    "Unknown"
                }

                // Get the CPU info

                try {
                    // If this throws IOException, cpuInfo keeps its previous map. On the first run
                    // that is the empty map from onViewCreated, so every key lookup below misses.
                    cpuInfo = InfoUtilities.getCpuInfo()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                if (emulator) {
                    cpuHardware = "CPU Hardware : Emulator Hardware"
                    cpuFeatures = "CPU Features : Emulator Hardware"
                    cpuCores = "CPU Number of Cores : Emulator Hardware"
                    cpuArchitecture = "CPU Architecture : Emulator Hardware"
                    cpuVariant = "CPU Variant : Emulator Hardware"
                    cpuClockRange = "CPU Clock Range : Emulator Hardware"
                    cpuCoreCount = "CPU Number of Cores : 0"
                    cpuModel = "CPU Model : Emulator Hardware"
                    cpuAbi = "CPU ABI : Emulator Hardware"
                    cpuImplementer = "CPU Implementer : Emulator Hardware"
                    cpuPart = "CPU Part : Emulator Hardware"
                    cpuRevision = "CPU Revision : Emulator Hardware"
                } else {
                    try {
                        // A missing key yields "null" in the text, and a missing processor
                        // "Unknown" as the model. If any call in this block
                        // throws, the remaining CPU fields keep their previous values: null on
                        // first run, and "0" for cpuCoreCount.
                        cpuHardware = "CPU Hardware : " + cpuInfo!!["Hardware"]
                        cpuFeatures = "CPU Features : " + cpuInfo!!["Features"]
                        cpuCores = "CPU Number of Cores : " + InfoUtilities.getNumberofCores()
                        cpuArchitecture = "CPU Architecture : " + cpuInfo!!["CPU_architecture"]
                        cpuVariant = "CPU Variant : " + cpuInfo!!["CPU_variant"]
                        cpuCoreCount = "CPU Number of Cores : " + InfoUtilities.getNumberofCoresInt()
                        cpuModel = "CPU Model : " + cpuInfo!!["Processor"]
                        cpuAbi = "CPU ABI : " + InfoUtilities.getABISCpu()
                        cpuImplementer = "CPU Implementer : " + cpuInfo!!["CPU_implementer"]
                        cpuPart = "CPU Part : " + cpuInfo!!["CPU_part"]
                        cpuRevision = "CPU Revision : " + cpuInfo!!["CPU_revision"]
                        try {
                            // isNullOrEmpty also treats an empty string as missing, so a
                            // "Processor" entry that is present but blank also becomes Unknown.
                            if (cpuInfo!!["Processor"].isNullOrEmpty()) {
                                cpuModel = "CPU Model : Unknown"
                            }
                        } catch (e: Exception) {
                            Log.d("Exception", "Handled")
                        }

                        // These log lines call each frequency helper once. The clock range below
                        // calls the min and max helpers a second time.
                        Log.d("CPU cur FReq", InfoUtilities.getCpuCurrentFrequency())
                        Log.d("CPU min FReq", InfoUtilities.getCpuMinFrequency())
                        Log.d("CPU max FReq", InfoUtilities.getCpuMaxFrequency())
                        // Formats minimum and maximum around " - "; for example, helper results
                        // 300 and 2000 give "300 - 2000".
                        val clockRange = InfoUtilities.getCpuMinFrequency() + " - " + InfoUtilities.getCpuMaxFrequency()
                        cpuClockRange = "CPU Clock Range : $clockRange"
                    } catch (e: Exception) {
                        Log.e("Exception", "Reflection Exception $e")
                    }
                }

                deviceRam = "Device RAM : " + InfoUtilities.getDeviceRam(context)
                // The total from totalRamMemorySize goes through the same converter as the used
                // and free lines, so all three share one format.
                actualAvailableRam =
                    "Actual Available RAM : " + InfoUtilities.convertRamMemoryMBToHuman(
                        InfoUtilities.totalRamMemorySize(
                            context
                        )
                    )
                // Used RAM is derived as total minus free before conversion. For example, 3800 and
                // 1200 give 2600, which is then converted.
                usedRam = "Used RAM : " + InfoUtilities.convertRamMemoryMBToHuman(
                    InfoUtilities.totalRamMemorySize(
                        context
                    ) - InfoUtilities.freeRamMemorySize(context)
                )
                freeRam = "Free RAM : " + InfoUtilities.convertRamMemoryMBToHuman(
                    InfoUtilities.freeRamMemorySize(
                        context
                    )
                )
                // The GPU renderer and vendor come from stored preferences rather than a live
                // query, so these lines show whatever the preference store returns for those keys.
                gpuRenderer = "GPU Renderer : " + PreferenceStore.readStringPref(
                    context,
                    "GPU_RENDERER"
                )
                gpuVendor = "GPU Vendor : " + PreferenceStore.readStringPref(
                    context,
                    "GPU_VENDOR"
                )
                openGlVersion = "OpenGL Version : " + InfoUtilities.getOpenGLversionGPU(
                    context
                )

                // INTERNAL STORAGE
                internalStorageTotal =
                    "Internal Storage Total: " + InfoUtilities.getTotalInternalStorageSize()
                internalStorageUsed =
                    "Internal Storage Used: " + InfoUtilities.getUsedInternalStorageSize()
                internalStorageFree =
                    "Internal Storage Free: " + InfoUtilities.getFreeInternalStorageSize()
                // EXTERNAL STORAGE
                externalStorageAvailable = InfoUtilities.externalMemoryAvailable(
                    context
                )
                externalStorageAvailableText = "External Storage Available : "
                externalStorageAvailableText += if (externalStorageAvailable) {
                    "Yes"
                } else {
                    "No"
                }
                if (externalStorageAvailable) {
                    externalStorageTotal =
                        "External Storage Total: " + InfoUtilities.totalExternalStorageSize(
                            context
                        )
                    externalStorageUsed =
                        "External Storage Used: " + InfoUtilities.usedExternalStorageSize(
                            context
                        )
                    externalStorageFree =
                        "External Storage Free: " + InfoUtilities.freeExternalStorageSize(
                            context
                        )
                } else {
                    externalStorageTotal = "External Storage Total: -"
                    externalStorageUsed = "External Storage Used: -"
                    externalStorageFree = "External Storage Free: -"
                }
                numberOfApps =
                    "Number of Apps : " + InfoUtilities.getNumberOfUserApps(context)
                sensorCount = "Sensor Count : " + InfoUtilities.getSensorCount(context)

                // The four branches cover every pair of NFC and heart-rate results, with the NFC
                // state before the slash. NFC present with no heart-rate sensor gives
                // "Available/Unavailable". Each branch queries the helpers again.
                if (InfoUtilities.isNFCAvailable(context) && InfoUtilities.hasHeartRateSensor(
                        context
                    )
                ) {
                    nfcHeartRateStatus = "NFC/Heart rate sensor: Available/Available"
                } else if (!InfoUtilities.isNFCAvailable(context) && InfoUtilities.hasHeartRateSensor(
                        context
                    )
                ) {
                    nfcHeartRateStatus = "NFC/Heart rate sensor: Unavailable/Available"
                } else if (InfoUtilities.isNFCAvailable(context) && !InfoUtilities.hasHeartRateSensor(
                        context
                    )
                ) {
                    nfcHeartRateStatus = "NFC/Heart rate sensor: Available/Unavailable"
                } else if (!InfoUtilities.isNFCAvailable(context) && !InfoUtilities.hasHeartRateSensor(
                        context
                    )
                ) {
                    nfcHeartRateStatus = "NFC/Heart rate sensor: Unavailable/Unavailable"
                }

                // Each single-feature line is its label plus Available or Unavailable, taken from
                // one boolean helper.
                gyroscope = "Gyroscope : "
                gyroscope += if (InfoUtilities.hasGyro(context)) {
                    "Available"
                } else {
                    "Unavailable"
                }
                consumerIr = "Consumer IR : "
                consumerIr += if (InfoUtilities.hasConsumerIR(context)) {
                    "Available"
                } else {
                    "Unavailable"
                }
                ambientTempSensor = "Ambient Temperature Sensor : "
                ambientTempSensor += if (InfoUtilities.hasAmbientTempSensor(context)) {
                    "Available"
                } else {
                    "Unavailable"
                }
                professionalAudio = "Professional Audio : "
                professionalAudio += if (InfoUtilities.hasProfessionalAudio(context)) {
                    "Available"
                } else {
                    "Unavailable"
                }
                accelerometer = "Accelerometer : "
                accelerometer += if (InfoUtilities.hasAccelerometer(context)) {
                    "Available"
                } else {
                    "Unavailable"
                }
                pipStatus = "PIP : "
                pipStatus += if (InfoUtilities.hasPIP(context)) {
                    "Available"
                } else {
                    "Unavailable"
                }
                barometer = "Barometer : "
                barometer += if (InfoUtilities.hasBarometer(context)) {
                    "Available"
                } else {
                    "Unavailable"
                }
                fingerprintScanner = "Fingerprint Scanner: "
                fingerprintScanner += if (InfoUtilities.hasfingerPrint(context)) {
                    "Available"
                } else {
                    "Unavailable"
                }
                wifiDirect = "Wifi Direct : "
                wifiDirect += if (InfoUtilities.wifiDirect(context)) {
                    "Available"
                } else {
                    "Unavailable"
                }
                bluetoothLe = "Bluetooth LES : "
                bluetoothLe += if (InfoUtilities.bluetoothLE(context)) {
                    "Available"
                } else {
                    "Unavailable"
                }
                gpsStatus = "GPS : "
                gpsStatus += if (InfoUtilities.hasGPS(context)) {
                    "Available"
                } else {
                    "Unavailable"
                }

                // stepCounterStatus holds the step counter/detector line of the report.
                if (InfoUtilities.hasStepCounter(context) && InfoUtilities.hasStepDetector(
                        context
                    )
                ) {
                    stepCounterStatus = "Step Counter/Detector : Available/Available"
                } else if (!InfoUtilities.hasStepCounter(context) && InfoUtilities.hasStepDetector(
                        context
                    )
                ) {
                    stepCounterStatus = "Step Counter/Detector : Unavailable/Available"
                } else if (InfoUtilities.hasStepCounter(context) && !InfoUtilities.hasStepDetector(
                        context
                    )
                ) {
                    stepCounterStatus = "Step Counter/Detector : Available/Unavailable"
                } else if (!InfoUtilities.hasStepCounter(context) && !InfoUtilities.hasStepDetector(
                        context
                    )
                ) {
                    stepCounterStatus = "Step Counter/Detector : Unavailable/Unavailable"
                }


                // Same four-way pattern as the NFC line, with SIP before the slash and SIP-based
                // VoIP after it.
                if (InfoUtilities.hasSIP(context) && InfoUtilities.hasSIPBasedVOIP(context)) {
                    sipVoipStatus = "SIP/SIP Based VOIP : Available/Available"
                } else if (!InfoUtilities.hasSIP(context) && InfoUtilities.hasSIPBasedVOIP(
                        context
                    )
                ) {
                    sipVoipStatus = "SIP/SIP Based VOIP : Unavailable/Available"
                } else if (InfoUtilities.hasSIP(context) && !InfoUtilities.hasSIPBasedVOIP(
                        context
                    )
                ) {
                    sipVoipStatus = "SIP/SIP Based VOIP : Available/Unavailable"
                } else if (!InfoUtilities.hasSIP(context) && !InfoUtilities.hasSIPBasedVOIP(
                        context
                    )
                ) {
                    sipVoipStatus = "SIP/SIP Based VOIP : Unavailable/Unavailable"
                }

                // USB accessory / host support
                if (InfoUtilities.hasUSBAccessory(context) && InfoUtilities.hasUSBHost(
                        context
                    )
                ) {
                    // USB accessory support goes before the slash and USB host support after it,
                    // in the same four-way pattern.
                    usbAccessoryStatus = "USB Accessory/USB Host Accessory: Available/Available"
                } else if (!InfoUtilities.hasUSBAccessory(context) && InfoUtilities.hasUSBHost(
                        context
                    )
                ) {
                    usbAccessoryStatus = "USB Accessory/USB Host Accessory: Unavailable/Available"
                } else if (InfoUtilities.hasUSBAccessory(context) && !InfoUtilities.hasUSBHost(
                        context
                    )
                ) {
                    usbAccessoryStatus = "USB Accessory/USB Host Accessory: Available/Unavailable"
                } else if (!InfoUtilities.hasUSBAccessory(context) && !InfoUtilities.hasUSBHost(
                        context
                    )
                ) {
                    usbAccessoryStatus = "USB Accessory/USB Host Accessory: Unavailable/Unavailable"
                }

                // Both temporary reports live in Generated under the app's private files
                // directory, which is created on first use. mkdirs also creates any missing
                // parent.
                val filePath = context.filesDir.toString()
                val dir = File("$filePath/Generated")
                if (!dir.isDirectory) {
                    dir.mkdirs()
                }
                val fileTemp = File("$filePath/Generated/GeneratedPDF.pdf")
                val fileTempTxt = File("$filePath/Generated/GeneratedTXT.txt")
                // Both files are deleted when either exists, so each run starts from fresh files.
                // delete on a missing file just returns false.
                if (fileTemp.exists() || fileTempTxt.exists()) {
                    fileTemp.delete()
                    fileTempTxt.delete()
                }


                Log.d("file1", "fileTempPdf : " + fileTemp.path)
                Log.d("file1", "fileTempTxt : " + fileTempTxt.path)

                // createNewFile returns false when the file already exists, and these flags are
                // only logged. The writers below create or overwrite the files either way.
                var pdfFileCreated = false
                try {
                    if (!fileTemp.exists()) {
                        Log.d("file123", "came into this, created the file")
                        pdfFileCreated = fileTemp.createNewFile()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                var txtFileCreated = false
                try {
                    if (!fileTempTxt.exists()) {
                        Log.d("file123", "came into this, created the file")
                        txtFileCreated = fileTempTxt.createNewFile()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Log.d("file1", "file created res pdf : $pdfFileCreated")
                Log.d("file1", "file created res txt : $txtFileCreated")
                finalFileTextFile = fileTempTxt
                finalFilePDFFile = fileTemp

                try {
                    // FileWriter without the append flag truncates the file, so the report
                    // replaces any earlier content.
                    val writer = FileWriter(fileTempTxt)
                    // The report is built top to bottom in fixed sections: device, CPU, RAM with
                    // the GPU lines, storage, and misc. Each field is prefixed with a newline, so
                    // a field that is still null appears as the text "null".
                    data.append(
                        "Device Info Report"
                    )
                    data.append("\n")
                    data.append("Generated by Device Info 360 v3.1.8")
                    data.append("\n")
                    data.append("\n\nDevice Info")
                    data.append("\n" + deviceModel)
                    data.append("\n" + deviceManufacturer)
                    data.append("\n" + bootloader)
                    data.append("\n" + deviceName)
                    data.append("\n" + hardwareBoard)
                    data.append("\n" + deviceResolution)
                    data.append("\n" + devicePpi)
                    data.append("\n" + androidVersionCode)
                    data.append("\n" + deviceBoard)
                    data.append("\n" + androidVersionName)
                    data.append("\n" + displayRefreshRate)
                    data.append("\n" + securityPatch)

                    data.append("\n\nCPU Info")
                    data.append("\n" + cpuHardware)
                    data.append("\n" + cpuFeatures)
                    data.append("\n" + cpuCores)
                    data.append("\n" + cpuArchitecture)
                    data.append("\n" + cpuVariant)
                    data.append("\n" + cpuCoreCount)
                    data.append("\n" + cpuModel)
                    data.append("\n" + cpuAbi)
                    data.append("\n" + cpuImplementer)
                    data.append("\n" + cpuPart)
                    data.append("\n" + cpuRevision)
                    data.append("\n" + cpuClockRange)

                    data.append("\n\nRAM Info")
                    data.append("\n" + deviceRam)
                    data.append("\n" + actualAvailableRam)
                    data.append("\n" + usedRam)
                    data.append("\n" + freeRam)
                    data.append("\n" + gpuRenderer)
                    data.append("\n" + gpuVendor)
                    data.append("\n" + openGlVersion)

                    // The PDF code breaks to page two at the first occurrence of "Storage" in the
                    // text. Given the labels above, that is this section title unless a reading
                    // itself contains the word, so renaming the title moves the page break.
                    data.append("\n\nStorage  Info")
                    data.append("\n" + internalStorageTotal)
                    data.append("\n" + internalStorageUsed)
                    data.append("\n" + internalStorageFree)
                    data.append("\n" + externalStorageAvailableText)
                    data.append("\n" + externalStorageTotal)
                    data.append("\n" + externalStorageUsed)
                    data.append("\n" + externalStorageFree)

                    data.append("\n\nMisc Info")
                    data.append("\n" + numberOfApps)
                    data.append("\n" + sensorCount)
                    data.append("\n" + nfcHeartRateStatus)
                    data.append("\n" + gyroscope)
                    data.append("\n" + consumerIr)
                    data.append("\n" + ambientTempSensor)
                    data.append("\n" + professionalAudio)
                    data.append("\n" + accelerometer)
                    data.append("\n" + pipStatus)
                    data.append("\n" + barometer)
                    data.append("\n" + fingerprintScanner)
                    data.append("\n" + wifiDirect)
                    data.append("\n" + bluetoothLe)
                    data.append("\n" + gpsStatus)
                    data.append("\n" + stepCounterStatus)
                    data.append("\n" + sipVoipStatus)
                    data.append("\n" + usbAccessoryStatus)

                    data.append("\n\n\n * End of report *")

                    writer.append("" + data.toString())

                    // Closing writer connection
                    writer.flush()
                    writer.close()
                    // Below Android N a plain file URI is used. From N on, a FileProvider content
                    // URI is built, and its authority, the application ID plus ".provider", must
                    // match a provider declared for the app or getUriForFile throws.
                    internalTxtUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        Uri.fromFile(finalFileTextFile)
                    } else {
                        FileProvider.getUriForFile(
                            context,
                            BuildConfig.APPLICATION_ID + ".provider", finalFileTextFile!!
                        )
                    }
                    Log.d("file1", "Text file report created and generated at : $finalFileTextFile")

                    // The PDF URI is assigned before the PDF is written further down. The export
                    // button that uses it is enabled only after that write.
                    internalPdfUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        Uri.fromFile(finalFilePDFFile)
                    } else {
                        FileProvider.getUriForFile(
                            context,
                            BuildConfig.APPLICATION_ID + ".provider", finalFilePDFFile!!
                        )
                    }

                    // Two-page PDF: the report up to the storage section, then the rest
                    val attributes = PrintAttributes.Builder()
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setResolution(
                            PrintAttributes.Resolution(
                                "resid",
                                Context.PRINT_SERVICE, 300, 300
                            )
                        )
                        .setMinMargins(PrintAttributes.Margins(450, 450, 450, 450))
                        .build()

                    // The document takes its page size and margins from these attributes: ISO A4,
                    // with margins of 450 mils, which is 0.45 inch, on each side.
                    val document = PrintedPdfDocument(context, attributes)

                    // Page numbers are zero-based. This first page holds everything before the
                    // storage section.
                    var page = document.startPage(0)

                    var canvas = page.canvas
                    // One Paint is reused for both pages. textSize 14 sets both the glyph size and
                    // the line height computed from ascent and descent.
                    var paint = Paint()
                    paint.color = Color.BLACK
                    paint.alpha = 255
                    paint.isAntiAlias = true
                    paint.style = Paint.Style.FILL
                    paint.strokeJoin = Paint.Join.ROUND
                    paint.strokeWidth = 0.75f
                    paint.textSize = 14f

                    //convert your content to a string
                    val datapdf = "" + data.toString()
                    // The "\n\n" section breaks become empty strings here, and each one still
                    // advances lineY, which gives the blank line between sections in the PDF.
                    val lines = datapdf.split("\n").toTypedArray()
                    // lineY is the baseline of the next line to draw, starting at 10.
                    var lineY = 10f

                    for(line in lines){
                        // Stops before the first line containing "Storage", so that line and
                        // everything after it are left for page two.
                        if(line.contains("Storage")){
                            break
                        }
                        canvas.drawText(line, 10f, lineY, paint)
                        // ascent is negative and descent is positive, so their difference is the
                        // full height of one text line, and each line moves down by that amount.
                        lineY += paint.descent() - paint.ascent()
                    }

                    document.finishPage(page)

                    page = document.startPage(1)
                    // Cuts the text at the first "Storage", the same point where page one stopped,
                    // and splits the rest into lines. Because the cut falls inside the string
                    // rather than at a line start, page two begins with the rest of that line.
                    val linesString = datapdf.substring(datapdf.indexOf("Storage"), datapdf.length).split("\n").toTypedArray()
                    canvas = page.canvas
                    // lineY resets so page two starts at the same height as page one.
                    lineY = 10f
                    for(line in linesString){
                        canvas.drawText(line, 10f, lineY, paint)
                        lineY += paint.descent() - paint.ascent()
                    }
                    document.finishPage(page)

                    try {
                        val exportedPdfUri = internalPdfUri

                        // writeTo serializes both finished pages into the private PDF file. The
                        // document is closed after writing because no more pages are added.
                        val fileOutputStream = FileOutputStream(fileTemp)
                        document.writeTo(fileOutputStream)
                        document.close()
                        fileOutputStream.close()
                        Log.d("file1", "PDF file report created and generated at : $finalFilePDFFile")
                    } catch (e: IOException) {
                        // The rethrown exception is caught by the catch just below, so a failed
                        // PDF write is only printed, and the text report, already written, stays
                        // in place.
                        throw RuntimeException("Error generating file", e)
                    }

                } catch (e: Exception) {
                    // This catch sits inside the coroutine body, so the main-thread step below
                    // still runs after any report-writing failure and enables both buttons.
                    e.printStackTrace()
                }

                // Views are changed only on the main thread, and the ?. calls skip any view that
                // is null.
                withContext(Dispatchers.Main){
                    headerTextView?.text =
                        "Device Information generated. Tap any one of the export buttons below."
                    progressBar?.visibility = View.GONE
                    pdfExportButton?.isEnabled = true
                    txtExportButton?.isEnabled = true
                }

            }
            catch (e: Exception){
                // Catches any other failure in the collection, including the CancellationException
                // from a cancelled withContext. In that case the buttons stay disabled.
                e.printStackTrace()
            }
        }

    }
}
