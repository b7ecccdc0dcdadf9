/*
 * Lists attached USB devices by the names UsbManager reports, and shows one device's descriptor,
 * interface and endpoint details in a scrolling text view when its row is clicked. onCreate sets
 * up the toolbar and the hidden detail view, then calls loadDeviceList. loadDeviceList fills the
 * list and refreshes the devices map, which the click handler searches by row text. Rescan reloads
 * the map, and the home action first hides the details before it finishes the activity.
 */
package lorvimex.androsns

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

class DevsBrowser : AppCompatActivity() {
    /**
     * Keyed by device name; loadDeviceList must assign it before any click handler reads it, or
     * the lateinit access throws.
     */
    lateinit var devices : HashMap<String, UsbDevice>
    var usbManager : UsbManager? = null
    /**
     * A null result is stored but reads back like a miss, so lookups for absent ids call
     * findViewById again.
     */
    private val viewCache = HashMap<Int, View?>()
    lateinit var devInfoView : TextView

    fun onClickDevsListItem(view: View) {
        // Assumes the clicked row is the TextView built by the adapter, whose text is one of the
        // device-name keys.
        val selectedItem = (view as TextView).text as String
        for ((name, dev) in devices) {
            if (name == selectedItem) {
                val devInfo = String.format(
                    "%s\n%s\nVID: 0x%X; PID: 0x%X;\nclass: %d; subclass: %d; protocol: %d\nInterfaces total: %d",
                    dev.deviceName, dev.productName, dev.vendorId, dev.productId,
                    dev.deviceClass, dev.deviceSubclass, dev.deviceProtocol, dev.interfaceCount
                )

                // Collects text for every interface and its endpoints, appended after the device
                // summary.
                var endpInfo = String()
                for (i in 0 until dev.interfaceCount) {
                    val intf = dev.getInterface(i)
                    endpInfo += String.format("\n\n\nInterface #%d: %s", i, intf.toString())
                    for (j in 0 until intf.endpointCount) {
                        val endp = intf.getEndpoint(j)
                        var dir = ""
                        // These match Android's USB_DIR_OUT (0x00) and USB_DIR_IN (0x80); any
                        // other value leaves the suffix empty.
                        when (endp.direction) {
                            0x00 -> dir = " | host2dev"
                            0x80 -> dir = " | dev2host"
                        }
                    endpInfo += String.format(
                        "\n\nEndpoint #%d: %d\nAttributes: 0x%X\nNumber: %d\nDirection: %d%s\nType: %d\nMax packet size: %d\nInterval: %d",
                        j, endp.address, endp.attributes,
                        endp.endpointNumber, endp.direction, dir,
                        endp.type, endp.maxPacketSize, endp.interval
                    )
                    }
                }

                devInfoView.text = devInfo + endpInfo
                // Resets scrolling so a newly selected device starts at the top instead of at the
                // previous offset.
                devInfoView.scrollTo(0, 0)
                devInfoView.visibility = View.VISIBLE
                // Map keys are unique, so after the first match there is nothing left to find.
                break
            }
        }
    }

    fun onClickRescan(view: View) {
        loadDeviceList()
    }

    fun getViewById(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            viewCache[id] = view
        }

        return view
    }

    fun loadDeviceList() {
        if (usbManager == null)
            usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        devices = usbManager!!.getDeviceList()
        // The list holds a snapshot array of names in the map's iteration order.
        val adapter = ArrayAdapter(this, R.layout.devsbrowser_listitem, devices.keys.toTypedArray())
        val list = findViewById<ListView>(R.id.lvDevs)!!
        list.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devs_browser)
        setSupportActionBar(getViewById(R.id.toolbar) as Toolbar?)
        devInfoView = findViewById<TextView>(R.id.devDetailedInfo)!!
        devInfoView.movementMethod = ScrollingMovementMethod()
        devInfoView.visibility = View.INVISIBLE
        loadDeviceList()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // A first Up press closes the details, and a second one leaves the activity.
                if (devInfoView.visibility == View.VISIBLE) {
                    devInfoView.visibility = View.INVISIBLE
                    true
                } else {
                    this.finish()
                    true
                }
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
