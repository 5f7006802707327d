/*
 * Shows CPU details and a live clock reading for each core. When the view is created, the static
 * views and the per-core views are looked up. A coroutine on the IO dispatcher then reads the CPU
 * map and counts into fields, and switches to the main thread to write them into the views and
 * reveal one row per core. A Runnable posted on a main-thread Handler then rereads each core's
 * current frequency every 950 ms. onPause removes that Runnable and sets isPaused, onResume posts
 * it again, and onDestroyView cancels both the running load and the Runnable, so the fields and
 * views are state shared by the load, the Runnable and these lifecycle calls.
 */
package app.info.fragments

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.Utilities.InfoUtilities
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements CoroutineScope by delegating to scope, so every scope.launch here is a child that
 * cancelChildren can reach.
 */
class CpuInfoFragment : Fragment(), CoroutineScope {
    /**
     * MainScope pairs a SupervisorJob with Dispatchers.Main, so one failed child does not cancel
     * the others. It lives as long as the fragment object, not the view, and only its children are
     * cancelled when the view goes.
     */
    private val scope = MainScope()
    /**
     * A single Runnable instance is kept so that removeCallbacks can find the exact object that
     * postDelayed queued; a fresh instance each time would never be removed.
     */
    private val updater = CoreFrequencyUpdater()

    override val coroutineContext
        get() = scope.coroutineContext

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_2_cpu_info, container, false)
    }

    override fun onDestroyView() {
        // A load still running would write to the views of the layout that is going away.
        coroutineContext.cancelChildren()
        // Stop updating the current frequency of every core once the view is gone
        try {
            // The safe call covers a view torn down before onViewCreated created the handler.
            handler?.removeCallbacks(updater)
            Log.d("Handler onDestroy CPU", "Callback Removed CPU onDestroyView")
        } catch (ignored: Exception) {
            Log.d("Exception Handled", "Handled")
        }
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Stop the core frequency updates while the fragment is not shown
        try {
            // isPaused is set only when a handler exists, so onResume before any view creation
            // posts nothing.
            if(handler != null) {
                Log.d("Handler onPause CR", "Callback Removed CPU onPause Invoked")
                handler!!.removeCallbacks(updater)
                isPaused = true
            }
        } catch (ignored: Exception) {
            Log.d("Exception", "Handled")
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            if(handler != null){
                // Posting only after a pause keeps the first onResume, which follows
                // onViewCreated, from queuing a second copy; loadCpuInfo schedules the first run
                // instead.
                if(isPaused){
                    Log.d("Handler onPause CR", "Callback Handler Restarted CPU onResume invoked")
                    // 950 ms matches the period that the Runnable reposts itself with.
                    handler!!.postDelayed(updater, 950)
                    isPaused = false
                }
            }
        } catch (ignored: Exception) {
            Log.d("Exception", "Handled")
        }
    }

    /**
     * Built with the no-argument constructor on the main thread, so it uses the main Looper and
     * the updater runs on the UI thread, where it may touch views.
     */
    private var handler: Handler? = null

    // Per-core rows; they start hidden and are shown once the core count is known
    private var underlineViews: MutableList<View>? = null
    /**
     * Index i of linearLayouts, underlineViews and coreTextViews all belong to core i; bindViews
     * fills each with 31 entries, indices 0 to 30.
     */
    private var linearLayouts: MutableList<LinearLayout>? = null

    /**
     * Set from the core count on the IO thread, forced to 0 on an emulator, and clamped to 30 on
     * the main thread when it is 30 or more; the updater reads it as its loop bound.
     */
    private var coreCount = 0
    private var hardware: String? = null
    private var numberOfCores: String? = null
    private var features: String? = null
    private var architecture: String? = null
    private var variant: String? = null
    private var clockRange: String? = null
    private var abi: String? = null
    /**
     * Replaced by getCpuInfo's result. When that throws IOException it stays the empty map from
     * onViewCreated, so every lookup returns null.
     */
    private var cpuInfo: Map<String, String>? = null
    private var processor: String? = null
    private var isEmulator = false
    private var implementer: String? = null
    private var part: String? = null
    private var revision: String? = null
    /**
     * True from onPause until the next onResume; loadCpuInfo checks it so that a load finishing
     * while paused does not start the updates.
     */
    private var isPaused = false

    private var hardwareView: TextView? = null
    private var coresView: TextView? = null
    private var featuresView: TextView? = null
    private var architectureView: TextView? = null
    private var variantView: TextView? = null
    private var clockView: TextView? = null
    private var modelView: TextView? = null
    private var abiView: TextView? = null
    private var implementerView: TextView? = null
    private var revisionView: TextView? = null
    private var partView: TextView? = null

    private var coreTextViews: MutableList<TextView>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each new view gets a new Handler; a Runnable still queued on the earlier one was removed
        // in onDestroyView.
        handler = Handler()

        // The lists are made new before bindViews, so a recreated view does not append a second
        // set after the old, detached views.
        cpuInfo = HashMap()
        underlineViews = ArrayList()
        linearLayouts = ArrayList()
        coreTextViews = ArrayList()

        hardwareView = view.findViewById(R.id.CPU_Hardware)
        featuresView = view.findViewById(R.id.CPU_Features)
        coresView = view.findViewById(R.id.Number_Of_Cores)
        architectureView = view.findViewById(R.id.CPU_Architecture)
        variantView = view.findViewById(R.id.CPU_Variant)
        clockView = view.findViewById(R.id.CPU_Clock_Speed_Range)
        modelView = view.findViewById(R.id.CPU_Model)
        abiView = view.findViewById(R.id.CPU_ABI_TV)
        implementerView = view.findViewById(R.id.CPU_implementer_TV)
        revisionView = view.findViewById(R.id.CPU_Revision_TV)
        partView = view.findViewById(R.id.CPU_Part_TV)

        // Must follow the list creation, since bindViews adds through safe calls and adds nothing
        // to null lists.
        bindViews(view)

        // Read once here on the main thread, before the launch; the coroutine only reads it.
        isEmulator = InfoUtilities.isEmulator()
        isPaused = false
        // Skips the load when the fragment is no longer attached to its host.
        if(isAdded){
            loadCpuInfo()
        }
    }

    /**
     * Runs on the main thread through handler, writes one reading per visible core, then queues
     * itself again.
     */
    inner class CoreFrequencyUpdater : Runnable {
        override fun run() {
            Log.d("Handler running CPU", "Handler Started CPU")

            try {
                // We have to Loop through the cores and find their clock speeds
                if (coreCount < 30 && coreTextViews != null && coreTextViews!!.size >= coreCount + 1) {
                    for (core in 0 until coreCount) {
                        coreTextViews!![core].text =
                            InfoUtilities.getCPUCurrentFrequencyCoreNumber(core)
                    }
                } else {
                    // Clamps to 30 so the loop stays within the 31 bound views; this also changes
                    // coreCount for every later run.
                    coreCount = 30
                    for (core in 0 until coreCount) {
                        coreTextViews!![core].text =
                            InfoUtilities.getCPUCurrentFrequencyCoreNumber(core)
                    }
                }
            } catch (ignored: java.lang.Exception) {
                // A failed read or view write ends this round early but does not stop the repost
                // below.
                Log.d("Exception Handled", "Handled")
            }
            // Keep updating only while the current frequency can be read
            if (InfoUtilities.getCpuCurrentFrequency() != "Unknown") {
                // Reposting itself gives the 950 ms period; removeCallbacks in onPause or
                // onDestroyView ends the chain.
                handler?.postDelayed(this, 950)
            }
        }
    }

    /**
     * Looks up the row views in id order, so the list index equals the core number. With a null
     * parent nothing is added.
     */
    private fun bindViews(parentview: View?) {
        if(parentview != null) {
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_0))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_1))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_2))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_3))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_4))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_5))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_6))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_7))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_8))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_9))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_10))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_11))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_12))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_13))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_14))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_15))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_16))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_17))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_18))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_19))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_20))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_21))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_22))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_23))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_24))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_25))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_26))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_27))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_28))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_29))
            underlineViews?.add(parentview.findViewById(R.id.underline_clock_30))

            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_0))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_1))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_2))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_3))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_4))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_5))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_6))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_7))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_8))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_9))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_10))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_11))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_12))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_13))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_14))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_15))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_16))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_17))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_18))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_19))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_20))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_21))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_22))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_23))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_24))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_25))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_26))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_27))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_28))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_29))
            linearLayouts?.add(parentview.findViewById(R.id.linlayout_clock_30))

            coreTextViews?.add(parentview.findViewById(R.id.core_0_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_1_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_2_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_3_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_4_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_5_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_6_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_7_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_8_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_9_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_10_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_11_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_12_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_13_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_14_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_15_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_16_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_17_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_18_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_19_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_20_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_21_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_22_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_23_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_24_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_25_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_26_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_27_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_28_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_29_clock))
            coreTextViews?.add(parentview.findViewById(R.id.core_30_clock))
        }
    }

    /*
    Reads the cpu info in the background, then shows it on the main thread
     */
    fun loadCpuInfo() {
        //Reading all information from cpu info file and storing it in a HashMap
        scope.launch(Dispatchers.IO) {
            // The outer catch stops any exception in the load from leaving the coroutine, where it
            // would reach the uncaught exception handler.
            try {
                try {
                    // An IOException here is only printed, and the load goes on with the map
                    // already set.
                    cpuInfo = InfoUtilities.getCpuInfo()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // On an emulator every text field gets the same fixed label and coreCount is 0, so
                // no core rows appear and the updater is never posted.
                if (isEmulator) {
                    hardware = "Emulator Hardware"
                    features = "Emulator Hardware"
                    numberOfCores = "Emulator Hardware"
                    architecture = "Emulator Hardware"
                    variant = "Emulator Hardware"
                    clockRange = "Emulator Hardware"
                    coreCount = 0
                    processor = "Emulator Hardware"
                    abi = "Emulator Hardware"
                    implementer = "Emulator Hardware"
                    part = "Emulator Hardware"
                    revision = "Emulator Hardware"
                } else {
                    try {
                        // A key that is absent from the map gives null.
                        hardware = cpuInfo!!.get("Hardware")
                        features = cpuInfo!!.get("Features")
                        numberOfCores = InfoUtilities.getNumberofCores()
                        architecture = cpuInfo!!.get("CPU_architecture")
                        variant = cpuInfo!!.get("CPU_variant")
                        coreCount = InfoUtilities.getNumberofCoresInt()
                        processor = cpuInfo!!.get("Processor")
                        abi = InfoUtilities.getABISCpu()
                        implementer = cpuInfo!!.get("CPU_implementer")
                        part = cpuInfo!!.get("CPU_part")
                        revision = cpuInfo!!.get("CPU_revision")
                        try {
                            // Only the model gets an Unknown fallback here; the other fields can
                            // reach the views as null.
                            if (processor.isNullOrEmpty()) {
                                processor = "Unknown"
                            }
                        } catch (e: Exception) {
                            Log.d("Exception", "Handled")
                        }
                        Log.d("CPU cur FReq", InfoUtilities.getCpuCurrentFrequency())
                        Log.d("CPU min FReq", InfoUtilities.getCpuMinFrequency())
                        Log.d("CPU max FReq", InfoUtilities.getCpuMaxFrequency())
                        // Joins the two readings with a dash, so readings A and B give "A - B". An
                        // exception partway through this block leaves the remaining fields as they
                        // were.
                        clockRange = InfoUtilities.getCpuMinFrequency() + " - " +
                                InfoUtilities.getCpuMaxFrequency()
                    } catch (e: Exception) {
                        Log.e("Exception", "Reflection Exception $e")
                    }

                }

                // The fields written on the IO thread are read here only after the switch, which
                // withContext orders after those writes; the view writes must happen on the main
                // thread.
                withContext(Dispatchers.Main) {
                    try {

                        //now we will be finally setting the cpu data we collected
                        //set the information on the UI thread
                        if (hardware != null) {
                            // A value that is a single space, empty or one character long leaves
                            // hardwareView with its layout text. For example, "X" is skipped,
                            // while null shows Unknown.
                            if ((hardware != " ") && hardware!!.isNotEmpty() && hardware!!.length != 1) {
                                hardwareView!!.text = hardware
                            }
                        } else {
                            hardwareView!!.text = "Unknown"
                        }
                        modelView!!.text = processor
                        featuresView!!.text = features
                        coresView!!.text = numberOfCores
                        architectureView!!.text = architecture
                        variantView!!.text = variant
                        clockView!!.text = clockRange
                        abiView!!.text = abi
                        implementerView!!.text = implementer
                        partView!!.text = part
                        revisionView!!.text = revision

                        // Show one row per core, at most 30
                        if (coreCount > 1) {
                            // Uses the same 31-entry check as the updater: 4 cores shows rows 0 to
                            // 3.
                            if (coreCount < 30 && underlineViews != null && linearLayouts != null &&
                                (underlineViews!!.size >= coreCount + 1) &&
                                (linearLayouts!!.size >= coreCount + 1)
                            ) {
                                for (core in 0 until coreCount) {
                                    underlineViews!![core].visibility = View.VISIBLE
                                    linearLayouts!![core].visibility = View.VISIBLE
                                }
                            } else {
                                // Clamped here as well, so the updater later loops over the
                                // clamped value.
                                coreCount = 30
                                for (core in 0 until coreCount) {
                                    underlineViews!![core].visibility = View.VISIBLE
                                    linearLayouts!![core].visibility = View.VISIBLE
                                }
                            }
                            if (!isEmulator) {
                                Log.d("tag1", "should not be executed for emulator")
                                // The first refresh comes 400 ms after the rows appear. After that
                                // it repeats every 950 ms. After a pause onResume starts it, and one
                                // that onResume already started is replaced, not doubled.
                                handler?.removeCallbacks(updater)
                                if (!isPaused) handler?.postDelayed(updater, 400)
                            } else {
                                Log.d("tag1", "Empty else block")
                            }
                        } else {
                            Log.d("tag1", "Number of cores is less than or equal to 1")
                        }
                    } catch (ignored: Exception) {
                        // A failure while filling the views is only logged, and the views after
                        // the failing one stay unset.
                        Log.d("Exception", "Handled")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
