/*
 * Shows the device's network state on one screen and keeps it current while the screen's view
 * exists. onViewCreated binds the text and layout views into fields, then registers a receiver for
 * connectivity-change broadcasts on the host activity, and onDestroyView unregisters it. On each
 * broadcast the receiver asks InfoUtilities what kind of connection is up and fills in the status,
 * transport, network type, fast-connection flag and Wi-Fi link speed. The IP address is not
 * refreshed by broadcasts: it is looked up only when the user taps its text view.
 */
package com.welteza.deviceinfo.Fragments

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.Keep
import androidx.fragment.app.Fragment

import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.Utilities.InfoUtilities

import java.net.NetworkInterface

@Keep
class Fragment6NetworkInfo : Fragment() {

    // Network Info Variables
    private var activityContext: Context? = null
    /**
     * View references stay null until onViewCreated binds them, and every write uses a safe call,
     * so a broadcast that arrives before binding changes nothing.
     */
    private var connectionStatus: TextView? = null
    private var dataType: TextView? = null
    private var networkType: TextView? = null
    private var fastInternetConnectivity: TextView? = null
    private var ipAddressText: TextView? = null
    private var wifilinkspeedtv: TextView? = null
    /**
     * Holds the last IP string shown by the tap handler, either an address, an empty string or
     * "-".
     */
    private var ipAddressString: String? = null
    private var ipAddressPublicString: String? = null
    private var wifilinkspeedLL: LinearLayout? = null
    private var wifilinkspeedView: View? = null


    // ------------------------------------------------------     NETWORK INFO RECEIVER    ----------------------------------------------------------- //

    private val networkreceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Suppresses the lint warning about passing literal, untranslated strings to setText.
        @SuppressLint("SetTextI18n")
        override fun onReceive(con: Context, intent: Intent) {

            // Any exception from the InfoUtilities checks is only logged, so the views keep
            // whatever they showed before this broadcast.
            try {
                if (InfoUtilities.isConnected(con)) {
                    connectionStatus?.text = "Connected"
                    // The link speed row is shown only on the Wi-Fi branch, so a switch to another
                    // connection or a disconnect hides it again.
                    wifilinkspeedView?.visibility = View.GONE
                    wifilinkspeedLL?.visibility = View.GONE
                    // The transports are tried in a fixed order: mobile, Wi-Fi, WiMAX, then
                    // Bluetooth. If none of them matches, dataType keeps its previous text while
                    // the other fields still update.
                    if (InfoUtilities.isConnectedMobile(con)) {
                        dataType?.text = "Mobile"
                    } else if (InfoUtilities.isConnectedWifi(con)) {
                        dataType?.text = "WIFI"
                        wifilinkspeedView?.visibility = View.VISIBLE
                        wifilinkspeedLL?.visibility = View.VISIBLE
                        // The link speed is read once per broadcast and does not follow later
                        // changes in speed until the next connectivity broadcast.
                        wifilinkspeedtv?.text = this@Fragment6NetworkInfo.getWifiLinkSpeed(con)

                    } else if (InfoUtilities.isConnectedWIMAX(con)) {
                        dataType?.text = "WIMAX"
                    } else if (InfoUtilities.isConnectedBluetooth(con)) {
                        dataType?.text = "Bluetooth"
                    }

                    // The network type and the fast flag are set for every connected case,
                    // whichever transport branch was taken.
                    networkType?.text = InfoUtilities.getnetworkType(con)
                    if (InfoUtilities.isConnectedFast(con)) {
                        fastInternetConnectivity?.text = "Yes"
                    } else {
                        fastInternetConnectivity?.text = "No"

                    }
                } else {
                    // On disconnect every field is reset to "-" and the link speed row is hidden.
                    connectionStatus?.text = "Disconnected"
                    dataType?.text = "-"
                    networkType?.text = "-"
                    fastInternetConnectivity?.text = "-"
                    wifilinkspeedView?.visibility = View.GONE
                    wifilinkspeedLL?.visibility = View.GONE
                }
            } catch (e: Exception) {
                Log.d("Exception Handled", "Handled")
            }
        }
    }

    // ------------------------------------------------------     NETWORK TYPE FUNCTIONS    -------------------------------------------------------- //

    private val deviceipMobileData: String
        get() {
            var ip: String
            try {
                val interfaces = NetworkInterface
                    .getNetworkInterfaces()
                // Starts empty, so a device with only loopback addresses yields "" and not "-";
                // only an exception yields "-".
                ip = ""
                while (interfaces.hasMoreElements()) {
                    val networkinterface = interfaces.nextElement()
                    val addresses = networkinterface.inetAddresses
                    while (addresses.hasMoreElements()) {
                        val inetAddress = addresses.nextElement()
                        if (!inetAddress.isLoopbackAddress) {
                            ip = inetAddress.getHostAddress()
                        }
                    }
                }
            } catch (ex: Exception) {
                Log.e("Current IP", ex.toString())
                ip = "-"
            }
            return ip
        }

    /**
     * Reads the link speed of the current Wi-Fi connection in Mbps, so a speed of 72 gives "72
     * Mbps". Any failure, including a failed cast of the service to WifiManager, gives "-".
     */
    fun getWifiLinkSpeed(con: Context): String {
        return try {
            //To get the link speed from the connection
            val wifiManager =
                con.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo: WifiInfo = wifiManager.getConnectionInfo()
            wifiInfo.getLinkSpeed().toString() + " Mbps"
        } catch (ex: Exception) {
            "-"
        }
    }


    // ------------------------------------------------------     ON CREATE VIEW    -------------------------------------------------------- //

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_6_network_info, container, false)
    }

    // ------------------------------------------------------     ON DESTROY VIEW    -------------------------------------------------------- //
    override fun onDestroyView() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, for example when registration failed in onViewCreated, so the call is
        // wrapped and the error only logged.
        try {
            Log.d("Handler Network Info", "Fragment Network Destroyed")
            activityContext?.unregisterReceiver(networkreceiver)
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }
        // The receiver is removed before the superclass tears down the view, so no broadcast is
        // handled after teardown begins.
        super.onDestroyView()
    }

    // ------------------------------------------------------     ON VIEW CREATED    -------------------------------------------------------- //
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views are bound before the receiver is registered, so a broadcast delivered right after
        // registration finds them ready.
        connectionStatus = view.findViewById(R.id.Connection_Status)
        dataType = view.findViewById(R.id.Data_Type)
        networkType = view.findViewById(R.id.Network_Type)
        fastInternetConnectivity = view.findViewById(R.id.Fast_Internet_Connectivity)
        ipAddressText = view.findViewById(R.id.ip_Address_TextView)
        wifilinkspeedView = view.findViewById(R.id.linewifilinkspeed)
        wifilinkspeedLL = view.findViewById(R.id.linewifilinkspeedLL)
        wifilinkspeedtv = view.findViewById(R.id.wifi_link_speedtv)

        // requireActivity throws when the fragment is not attached, so registration and the click
        // handler are set up only when isAdded is true.
        if (isAdded) {
            // The activity is kept so that onDestroyView unregisters on the same context the
            // receiver was registered with.
            activityContext = requireActivity()
            try {
                val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                activityContext!!.registerReceiver(networkreceiver, filter)
            } catch (e: Exception) {
                Log.d("Exception Handled", "Handled")
            }


            // ------------------------------------------------------   IP ADDRESS OF THE DEVICE   -------------------------------------------------------- //

            ipAddressText?.setOnClickListener {
                // The IP is shown as an address only for mobile or Wi-Fi connections and as "-"
                // otherwise. The same interface walk is used for both transports.
                if (activityContext != null) {
                    ipAddressString = if (InfoUtilities.isConnectedMobile(activityContext!!) || InfoUtilities.isConnectedWifi(
                            activityContext!!
                        )
                    ) {
                        deviceipMobileData
                    } else {
                        "-"
                    }
                    ipAddressText?.text = ipAddressString
                }
            }
        }
    }
}
