/*
 * Shows device RAM figures and GPU details in a fragment. A one-off load on a background coroutine
 * fills every field, and a main-thread Handler then refreshes the used and free RAM figures every
 * 950 ms. loadRamInfo gathers values off the main thread and switches to Main only to write them
 * into the TextViews found in onViewCreated. updateRunnable first runs 400 ms after the view is
 * created, is removed in onPause and onDestroyView, and is reposted by onResume only when paused
 * shows that onPause removed it. Both paths write the shared usedRam and freeRam fields.
 */
package app.info.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.util.PreferenceStore
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.Utilities.InfoUtilities
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Its CoroutineScope is MainScope. cancelChildren in onDestroyView stops pending loads without
 * cancelling the scope itself, so a recreated view can launch again.
 */
class RamGpuFragment : Fragment(),CoroutineScope by MainScope() {


    private var totalRam: String?=null
    private var availableRam: String? =null
    private var usedRam: String?=null
    private var freeRam: String? =null
    private var totalRamView: TextView? =null
    private var availableRamView: TextView?=null
    private var usedRamView: TextView? =null
    private var freeRamView: TextView? =null
    private var openGlVersionView: TextView? = null
    private var vulkanView: TextView? = null
    private var gpuRendererView: TextView? = null
    private var gpuVendorView: TextView? = null
    private var gpuVendor: String?=null
    private var gpuRenderer: String?=null
    private var openGlVersion: String?=null
    private var vulkanSupport: String?=null

    /**
     * Set in onViewCreated once the fragment is added. updateRunnable reads it on every tick and
     * skips the RAM refresh while it is null.
     */
    private var fragmentContext: Context? =null

    /**
     * Created in onViewCreated. The lifecycle methods act only when it is non-null, so before the
     * first view they do nothing.
     */
    private var handler: Handler? = null

    /**
     * True only between an onPause that removed the callbacks and the next onResume. This keeps
     * onResume from posting a second copy of updateRunnable while one is already queued, which
     * would double the refresh rate.
     */
    private var paused=false
    @SuppressLint("NewApi")
    fun loadRamInfo(con:Context) {
        // The coroutine holds only a weak reference, so it does not keep the context alive. If the
        // context has been collected, the RAM and GPU fields stay as they were and Vulkan reports
        // No.
        val weakCon=WeakReference(con)
        launch(Dispatchers.Default) {

            val context = weakCon.get()

            try {
                if (context != null) {
                    totalRam = InfoUtilities.getDeviceRam(context)
                    // The Available label shows totalRamMemorySize, converted to text the same way
                    // as the used and free figures.
                    availableRam = InfoUtilities.convertRamMemoryMBToHuman(InfoUtilities.totalRamMemorySize(context))
                    // Used is total minus free before conversion. For example, total 4000 and free
                    // 1500 give 2500, which is passed to convertRamMemoryMBToHuman.
                    usedRam = InfoUtilities.convertRamMemoryMBToHuman(
                        InfoUtilities.totalRamMemorySize(context) - InfoUtilities.freeRamMemorySize(context)
                    )
                    freeRam = InfoUtilities.convertRamMemoryMBToHuman(InfoUtilities.freeRamMemorySize(context))
                    // GPU renderer and vendor are read from stored preferences under these keys,
                    // not queried here.
                    gpuRenderer= PreferenceStore.readStringPref(context, "GPU_RENDERER")
                    gpuVendor= PreferenceStore.readStringPref( context, "GPU_VENDOR")
                    openGlVersion=InfoUtilities.getOpenGLversionGPU(context)
                }
                // Vulkan is supported from N_MR1 on, where the hardware lists the Vulkan feature.
                // The version suffix is appended below.
                vulkanSupport = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 &&
                    context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION) == true) {
                    "Yes"
                } else {
                    "No"

                }
                // Failures while reading the Vulkan version are caught here, so the UI update
                // below still runs with the label built so far.
                try {
                    if (vulkanSupport == "Yes" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        // The stored version is reused unless it reads as the string NULL. In that
                        // case the version is decoded from the system features and written back
                        // for later loads.
                        if (PreferenceStore.readStringPref(context!!, "VULKAN_API_LEVEL") != "NULL") {
                            val vulkanVersion = PreferenceStore.readStringPref(context, "VULKAN_API_LEVEL")
                            Log.d("vulkanver1", "second time getting from prefs $vulkanVersion")
                            vulkanSupport += "/$vulkanVersion"
                        } else {
                            val packageManager = getContext()?.packageManager
                            packageManager?.systemAvailableFeatures?.forEach {
                                // Only the Vulkan hardware-version feature is decoded. Its version
                                // int packs major above bit 22, minor in the next 10 bits and
                                // patch in the low 12, so 4198400 (1 shl 22 plus 1 shl 12) becomes
                                // v1.1.0 and the label Yes/v1.1.0.
                                if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION == it.name) {
                                    // This is a string in the form "v1.99.99" of major/minor/patch version
                                    var vulkanVersion = (it.version shr 22 and 0x3ff).toString() + "." + (it.version shr 12 and 0x3ff) + "." + (it.version shr 0 and 0xfff)
                                    vulkanVersion = "v$vulkanVersion"
                                    Log.d("vulkanver1", "first time saved $vulkanVersion")
                                    vulkanSupport += "/$vulkanVersion"
                                    // Caching the decoded string means later loads take the
                                    // preference branch above instead of scanning the features
                                    // again.
                                    PreferenceStore.writeStringPref(
                                        context, "VULKAN_API_LEVEL", vulkanVersion
                                    )

                                }
                            }
                        }


                    } else {
                        // Below N_MR1, or without the feature, the label becomes "No/-".
                        vulkanSupport += "/-"

                    }

                }
                catch (exception: Exception)
                {
                    Log.d("Exception","Handled")
                }
                // Views are touched only on the main thread. Any view that findViewById did not
                // find is null, and its value is skipped.
                withContext(Dispatchers.Main) {
                    totalRamView?.text = totalRam
                    availableRamView?.text = availableRam
                    usedRamView?.text = usedRam
                    freeRamView?.text = freeRam
                    vulkanView?.text = vulkanSupport
                    gpuRendererView?.text = gpuRenderer
                    gpuVendorView?.text = gpuVendor
                    openGlVersionView?.text=openGlVersion
                }
            } catch (e: Exception) {
                // Any failure outside the Vulkan block lands here and skips the UI update, leaving
                // the views with their layout text.
                e.printStackTrace()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_3_ram_gpu_info, container, false)
    }

    override fun onDestroyView() {
        // A load still running would write to the views of the layout that is going away.
        coroutineContext.cancelChildren()
        // Removing updateRunnable stops it from reposting itself onto views of the destroyed
        // layout. The handler field is kept, and onViewCreated replaces it for a new view.
        try {
            if(handler!=null) {

                handler?.let { handler?.removeCallbacks(updateRunnable) }
            }
            Log.d("Handler onDestroy RAM", "Callback Removed RAM onDestroyView")
        }
        catch(exception: Exception)
        {
            Log.d("Exception Handled", "Handled")

        }
        super.onDestroyView()
    }
    override fun onPause() {
        super.onPause()
        try {
            if (handler != null) {
                Log.d("Handler onPause CR", "Callback Removed RAM onPause Invoked")
                // Only the pending tick is removed. Setting paused tells onResume that it must
                // post the runnable again.
                handler?.removeCallbacks(updateRunnable)
                paused=true
            }
        }
        catch(exception: Exception)
        {
            Log.d("Exception", "Handled")
        }
    }

    override fun onResume() {
        super.onResume()
        try{
            if(handler!=null && paused) {
                Log.d("Handler onPause CR", "Callback Handler Restarted RAM onResume invoked")
                // The restart uses the regular 950 ms interval rather than the 400 ms first delay.
                handler?.postDelayed(updateRunnable, 950L)
                paused=false

            }
        }
        catch(exception: Exception)
        {
            Log.d("Exception", "Handled")

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Handler() binds to the calling thread's Looper, here the main thread, so updateRunnable
        // runs where it may touch views.
        handler= Handler()
        totalRamView=view.findViewById(R.id.Device_Ram)
        availableRamView=view.findViewById(R.id.Available_RAM)
        usedRamView=view.findViewById(R.id.Used_Ram)
        freeRamView=view.findViewById(R.id.Free_Ram)
        gpuVendorView=view.findViewById(R.id.GPU_Vendor)
        gpuRendererView=view.findViewById(R.id.GPU_Renderer)
        vulkanView=view.findViewById(R.id.Vulkan_Supported_version)
        openGlVersionView=view.findViewById(R.id.openGLVersion_TV)
        // A fresh view starts unpaused, so the 400 ms post below is the only running copy.
        paused = false
        if (isAdded) {
            fragmentContext = requireContext()

            Log.d("Initialised1", "Initialised")

            // Starts the background load. The handler ticks start independently and may update
            // used and free before the load finishes.
            loadRamInfo(fragmentContext!!)

            handler?.postDelayed(updateRunnable, 400L)
        }
    }

    /**
     * Each tick recomputes used and free RAM from fragmentContext, writes them straight to the
     * views and reposts itself. It repeats every 950 ms until removeCallbacks runs in onPause or
     * onDestroyView.
     */
    private val updateRunnable = object : Runnable {
        override fun run() {
            Log.d("Handler running RAM", "Handler Started RAM");
            if (fragmentContext != null) {

                val totalRamSize = InfoUtilities.totalRamMemorySize(fragmentContext!!)
                usedRam = InfoUtilities.convertRamMemoryMBToHuman(
                    totalRamSize - InfoUtilities.freeRamMemorySize(fragmentContext!!)
                )
                freeRam = InfoUtilities.convertRamMemoryMBToHuman(InfoUtilities.freeRamMemorySize(fragmentContext!!))

                usedRamView?.text = usedRam
                freeRamView?.text = freeRam
            }

            // Schedule the same Runnable to run again after 950 milliseconds
            handler?.postDelayed(this, 950L)
        }
    }
}
