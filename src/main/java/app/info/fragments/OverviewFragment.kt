/*
 * Shows a one-screen summary of the device: its name, Android version, RAM and internal storage
 * figures with usage bars, and the CPU core count and clock range. onViewCreated binds the views
 * and calls loadStats, which reads every value from InfoUtilities on the IO dispatcher. It then
 * fills the views on the main thread, animates both bars and schedules refreshTask on a Handler.
 * refreshTask re-reads only the RAM figures and reposts itself every 950 ms. The paused flag is
 * shared by the end of the load, onPause and onResume, so the loop stops while the fragment is
 * paused and is posted again once on resume.
 */
package app.info.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.util.ProgressAnimation
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.Utilities.InfoUtilities
import java.io.IOException
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutines launched here belong to a MainScope owned by the fragment instance. onDestroyView
 * cancels only its children, not the scope's own Job, so a recreated view can still launch
 * loadStats.
 */
class OverviewFragment : Fragment(), CoroutineScope by MainScope() {
    private var deviceNameText: TextView? = null
    private var androidVersionText: TextView? = null
    private var ramProgressBar: ProgressBar? = null
    private var usedRamText: TextView? = null
    private var freeRamText: TextView? = null
    private var totalRamText: TextView? = null
    private var storageProgressBar: ProgressBar? = null
    private var totalStorageText: TextView? = null
    private var usedStorageText: TextView? = null
    private var freeStorageText: TextView? = null

    /**
     * Written on the IO thread inside loadStats and read afterwards on the main thread.
     * RamRefresher keeps overwriting usedRam and freeRam.
     */
    private var deviceName: String? = null
    private var androidVersion: String? = null
    private var deviceRam: String? = null
    private var totalRam: String? = null
    private var usedRam: String? = null
    private var freeRam: String? = null
    private var totalStorage: String? = null
    private var usedStorage: String? = null
    private var freeStorage: String? = null
    private var ramUsageText: TextView? = null
    private var storageUsageText: TextView? = null
    /**
     * Created in onViewCreated, so it is null before the first view exists; the lifecycle methods
     * check for that.
     */
    private var handler: Handler? = null
    /**
     * Context captured once in onViewCreated; RamRefresher uses it for every RAM read.
     */
    private var con: Context? = null

    private var cpuInfo: Map<String, String>? = null
    private var cores: String? = null
    private var minFrequency: String? = null
    private var maxFrequency: String? = null
    private var minClockText: TextView? = null
    private var maxClockText: TextView? = null
    private var coresText: TextView? = null

    /**
     * True between onPause and the next onResume; it stops a load finishing in that window from
     * starting the refresh loop.
     */
    private var paused = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The no-argument Handler binds to the current thread's looper, which is the main thread
        // here, so refreshTask may touch views directly.
        handler = Handler()
        InfoUtilities.isEmulator()
        // requireContext throws if the fragment is not attached, so the bindings and the load run
        // only when isAdded holds.
        if (isAdded) {
            con = requireContext()
            paused = false
            deviceNameText  = view.findViewById(R.id.device_Name_Overview)
            androidVersionText =  view.findViewById(R.id.device_AndroidVersion_Overview)
            ramProgressBar =  view.findViewById(R.id.progressBarRamUsageOverview)
            ramUsageText =  view.findViewById(R.id.textView_RamUsageOverview)
            totalRamText = view.findViewById(R.id.Total_RAM_Overview_TV)
            usedRamText = view.findViewById(R.id.Used_Ram_Overview_TV)
            freeRamText = view.findViewById(R.id.Free_Ram_Overview_TV)


            storageProgressBar =  view.findViewById(R.id.progressBarStorageUsageOverview)
            storageUsageText =  view.findViewById(R.id.textView_StorageUsageOverview)
            totalStorageText = view.findViewById(R.id.Total_Storage_Overview_TV)
            usedStorageText = view.findViewById(R.id.Used_Storage_Overview_TV)
            freeStorageText = view.findViewById(R.id.Free_Storage_Overview_TV)

            coresText = view.findViewById(R.id.curr_NoofCores_OverView)
            minClockText = view.findViewById(R.id.min_ClockSpeed_OverView)
            maxClockText = view.findViewById(R.id.max_ClockSpeed_OverView)


            loadStats(con!!)
        }

    }

    /**
     * ramValue, ramText, storageValue and storageText are filled inside the coroutine and read in
     * its main-thread block. If the context is gone, they keep their defaults, so both bars
     * animate to 0 and the two percentage texts are cleared to null.
     */
    fun loadStats(context: Context) {
        var ramValue = 0
        var ramText: String? = null
        var storageValue = 0
        var storageText: String? = null
        // The background block holds the context only weakly, and checks that it is still there
        // before the memory and storage reads.
        val contextRef : WeakReference<Context> = WeakReference(context)
        launch(Dispatchers.IO) {
            val con : Context? = contextRef.get()
            try {
                val isEmulator = InfoUtilities.isEmulator()
                //Cpu Info
                try {
                    cpuInfo = InfoUtilities.getCpuInfo()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                // On an emulator, a fixed label replaces the core count and both frequencies
                // rather than reading them.
                if (isEmulator) {
                     cores = "Emulator Hardware"
                     minFrequency = "Emulator Hardware"
                     maxFrequency = "Emulator Hardware"
                } else {
                    //Number of cores and CPU frequencies
                    try {

                        cores = InfoUtilities.getNumberofCores()
                        minFrequency = InfoUtilities.getCpuMinFrequency()
                        maxFrequency = InfoUtilities.getCpuMaxFrequency()

                    } catch (e: Exception) {
                        // Any failure here leaves cores and the frequencies as they were, so their
                        // views may show nothing.
                        Log.e("Exception", "Reflection Exception $e")
                    }

                }

                // Without a context, only the CPU fields are refreshed and the other strings keep
                // their earlier values.
                if (con != null) {
                    deviceName = InfoUtilities.getDeviceName()
                    androidVersion = InfoUtilities.getAndroidVersionName()
                    deviceRam = InfoUtilities.getDeviceRam(con)
                    totalRam =
                        InfoUtilities.convertRamMemoryMBToHuman(InfoUtilities.totalRamMemorySize(con))
                    usedRam =
                        InfoUtilities.convertRamMemoryMBToHuman(
                            InfoUtilities.totalRamMemorySize(con) - InfoUtilities.freeRamMemorySize(
                                con
                            )
                        )
                    freeRam =
                        InfoUtilities.convertRamMemoryMBToHuman(InfoUtilities.freeRamMemorySize(con))
                    // Converting to Double before dividing keeps the fraction. For example, total
                    // 4000 and free 1000 give 3000.0 / 4000 * 100 = 75.0, shown as 75 and "75%".
                    ramValue = ((InfoUtilities.totalRamMemorySize(con) - InfoUtilities.freeRamMemorySize(con)).toDouble() /
                            InfoUtilities.totalRamMemorySize(con) * 100)
                        .toInt()
                    ramText = "$ramValue%"

                    storageValue = InfoUtilities.internalStoragePercent()
                    storageText = "$storageValue%"
                    totalStorage = InfoUtilities.getTotalInternalStorageSize()
                    usedStorage = InfoUtilities.getUsedInternalStorageSize()
                    freeStorage = InfoUtilities.getFreeInternalStorageSize()

                }

                // Views may only be changed on the main thread, so all writes and the scheduling
                // happen inside this block.
                withContext(Dispatchers.Main) {
                    deviceNameText?.text = deviceName
                    androidVersionText?.text = androidVersion
                    totalRamText?.text = totalRam
                    usedRamText?.text = usedRam
                    freeRamText?.text = freeRam
                    ramUsageText?.text = ramText
                    storageUsageText?.text = storageText
                    totalStorageText?.text = totalStorage
                    usedStorageText?.text = usedStorage
                    freeStorageText?.text = freeStorage

                    coresText?.text = cores
                    minClockText?.text = minFrequency
                    maxClockText?.text = maxFrequency

                    try {

                        // Each bar is animated from 0 up to its percentage over 1050 ms.
                        val ramProgressAnim =
                            ProgressAnimation(
                                ramProgressBar, 0.0f,
                                ramValue.toFloat()
                            )
                        ramProgressAnim.duration = 1050
                        ramProgressBar?.startAnimation(ramProgressAnim)

                        val storageProgressAnim =
                            ProgressAnimation(
                                storageProgressBar,
                                0.0f,
                                storageValue.toFloat()
                            )
                        storageProgressAnim.duration = 1050
                        storageProgressBar?.startAnimation(storageProgressAnim)
                    } catch (e: Exception) {
                        // If building or starting an animation throws, the bars jump straight to
                        // their final values.
                        ramProgressBar?.progress = ramValue
                        storageProgressBar?.progress = storageValue

                    }

                    // The first refresh waits 1200 ms, a little longer than the 1050 ms progress
                    // animations, and 950 ms is used after that. After a pause the loop is left to
                    // onResume, and a loop that onResume already started is replaced, not doubled.
                    handler?.removeCallbacks(refreshTask)
                    if (!paused) handler?.postDelayed(refreshTask, 1200)
                }
            } catch (e: Exception) {
                // Any other failure is only printed; the views keep their old contents and no
                // refresh is scheduled.
                e.printStackTrace()
            }
        }

    }

    /**
     * Removing the pending refresh stops the loop, and setting paused stops a load still running
     * from posting it again.
     */
    override fun onPause() {
        super.onPause()
        try{
            if (handler != null)
            {
                Log.d("Handler onPause CR", "Callback Removed CPU_RAM onPause Invoked")
                handler?.removeCallbacks(refreshTask)
                paused = true
            }
        }
        catch (e : Exception)
        {
            Log.d("Exception", "Handled")
        }
    }

    override fun onDestroyView() {
        // A load still running would write to the views of the layout that is going away.
        coroutineContext.cancelChildren()
        // A pending refresh would otherwise keep reading RAM and writing to views of the discarded
        // layout.
        try{
            if (handler != null)
            {
                handler?.removeCallbacks(refreshTask)
            }
            Log.d("Handler onDestroy CR", "Callback Removed CPU_RAM onDestroy invoked")
        }
        catch (e : Exception)
        {
            Log.d("Handler onPause CR", "Callback Removed CPU_RAM")
        }
        super.onDestroyView()
    }

    /**
     * The refresh is posted only when paused is true. On the first resume after onViewCreated,
     * paused is false, so the end of loadStats starts the loop instead and no second loop is
     * posted.
     */
    override fun onResume() {
        super.onResume()
        try{
            if (handler != null && paused)
            {
                Log.d("Handler onPause CR", "Callback Handler Restarted CPU_RAM onResume invoked")
                handler?.postDelayed(refreshTask, 950)
                paused = false
            }
        }
        catch (e : Exception)
        {
            Log.d("Exception", "Handled")
        }
    }

    /**
     * Each run re-reads used and free RAM and the usage percentage, then reposts itself, so it
     * repeats every 950 ms until removeCallbacks. Total RAM is not read again; totalRamText is
     * rewritten with the value from loadStats.
     */
    inner class RamRefresher : Runnable {
        @SuppressLint("SetTextI18n")
        override fun run() {
            Log.d("Handler running RAM/CPU", "Handler Started RAM")
            if (con!= null) {
                usedRam =
                    InfoUtilities.convertRamMemoryMBToHuman(
                        InfoUtilities.totalRamMemorySize(
                            con!!
                        ) - InfoUtilities.freeRamMemorySize(
                            con!!
                        )
                    )
                freeRam =
                    InfoUtilities.convertRamMemoryMBToHuman(InfoUtilities.freeRamMemorySize(con!!))
                val ramValue = (InfoUtilities.totalRamMemorySize(con!!) - InfoUtilities.freeRamMemorySize(
                    con!!
                )).toDouble() / InfoUtilities.totalRamMemorySize(con!!) * 100


                ramProgressBar?.progress = ramValue.toInt()
                ramUsageText?.text = "${ramValue.toInt()}%"
                totalRamText?.text = totalRam
                usedRamText?.text = usedRam
                freeRamText?.text = freeRam
            }
            // The repost happens even when con is null, so the loop keeps running without updating
            // anything.
            handler!!.postDelayed(this, 950)
        }
    }
    /**
     * One shared instance lets every removeCallbacks(refreshTask) match every post of it. It is
     * created during construction, so it already exists when the lifecycle methods above run.
     */
    private val refreshTask = RamRefresher()
}
