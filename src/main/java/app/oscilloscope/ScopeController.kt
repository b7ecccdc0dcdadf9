/*
 * Keeps one oscilloscope controller (init stores it in the companion instance) that links the plot
 * drawable, a USB bulk reader and the touch gestures. The constructor reads the minimum finger
 * spread, creates the drawable, schedules a PlotUpdateTask and starts the reader. connectUsb gives
 * the reader a connection, an endpoint and the streaming flag under the reader's connectionLock,
 * and disconnectUsb reverses this. Pinch and drag gestures change zoomRange and zoomFactor under
 * zoomLock and the vertical view range under the drawable's drawLock. usbLock guards the linked
 * activity, which may be unlinked while timer and reader threads still call in.
 */
package app.oscilloscope

import lorvimex.androsns.MainActivity
import lorvimex.androsns.R
import android.content.Context
import android.hardware.usb.UsbManager
import android.util.Log
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

class ScopeController {
    // external access:
    @JvmField val view: OscilloscopeDrawable
    /**
     * Fetched once from the linked activity by connectUsb and kept after that.
     */
    private var usbManager: UsbManager? = null
    @JvmField var reader: UsbBulkReader
    /**
     * Held around each read of activity, so unlinkActivity cannot clear it between a null check
     * and its use.
     */
    @JvmField val usbLock = ReentrantLock()
    /**
     * Reentrant, because setZoomRange and onScale hold it while calling setZoomFactor, which locks
     * it again.
     */
    @JvmField val zoomLock = ReentrantLock()
    @JvmField var activity: MainActivity? = null
    @JvmField val timer: Timer
    /**
     * Finger distance in pixels, on one axis, below which a pinch on that axis is ignored.
     */
    private val minSpan: Int
    /**
     * Set after a failed connect and after a stall.
     */
    @JvmField var dirty = true
    /** Set by a failed connect: the no-USB error shows and start/stop hides until one succeeds. */
    @JvmField var connectFailed = false
    /** Whether the debug button is shown; action_HideDebuggingStuff clears it. */
    @JvmField var debuggingStuffShown = true
    /** Set by action_FillWordsBuf: the next plot update searches the trigger once without USB. */
    @JvmField var dataChanged = false
    /** Newest samples searched for the trigger, and fewest new ones after it for another search. */
    @JvmField var triggerSearchLength = 5000
    @JvmField var minSamplesAfterTrigger = 500
    @JvmField var lastSampleTime = 0L
    @JvmField var copyTimeAvg = 0f
    // The reader's stall detection: the block count and error count when a block last arrived.
    @JvmField var lastBlockCount = 0L
    @JvmField var errorCountAtBlock = 0L
    @JvmField var stalled = false
    @JvmField var awaitingData = false

    /**
     * instance is assigned first, so the timer task and reader thread can reach this controller
     * through the companion as soon as they start.
     */
    init {
        instance = this

        val res = MainActivity.getAppResources()
        minSpan = res.getDimensionPixelSize(R.dimen.oscScaleMinfingersDist)

        view = OscilloscopeDrawable()
        timer = Timer()
        // First run after 500 ms, then every 50 ms on the Timer's own thread.
        timer.schedule(PlotUpdateTask(), 500, 50)

        reader = UsbBulkReader()
        reader.start()
    }

     /**
      * Posts to the button so the update runs on its UI thread, whatever thread calls this; does
      * nothing when no activity or button is linked.
      */
     fun updateConnectButton() {
        usbLock.withLock {
            activity?.let {
                it.startStopButton?.let {
                    it.post(PlayButtonUpdater(it, this))
                }
            }
        }
    }

    fun updateAutoYScaleButton() {
        usbLock.withLock {
            val button = activity?.autoYScaleButton
            button?.let{
                it.post(AutoScaleIconUpdater(this))
            }
        }
    }

    companion object {
        /**
         * Assigned by init; reading it before any controller exists throws.
         */
        @JvmStatic lateinit var instance : ScopeController
        @JvmField var tickCount = 0L
    }

    /**
     * Returns true at once while already streaming. Only a device with the matching vendor and
     * product id is used; if opening the first such device fails, the loop breaks and false is
     * returned.
     */
    fun connectUsb(): Boolean {
        if (reader.streaming) return true
        if (usbManager == null) {
            usbLock.withLock {
                if (activity == null) {
                    Log.w("dev", "No linked MA, can't obtain UsbManager")
                    return false
                }
                usbManager = activity!!.getSystemService(Context.USB_SERVICE) as UsbManager
            }
        }
        val devices = usbManager!!.deviceList
        for (device in devices.values) {
            if (device.vendorId != 0xACE2 || device.productId != 0x03AC) continue
            val usbDevice = usbManager!!.openDevice(device)
            if (usbDevice != null) {
                // Data is read from endpoint 1 of interface 0.
                val iface = device.getInterface(0)
                val endpoint = iface.getEndpoint(1)
                // All three fields change under one lock, so the reader never sees streaming
                // without a connection and endpoint.
                reader.connectionLock.withLock {
                    reader.connection = usbDevice
                    reader.endpoint = endpoint
                    reader.streaming = true
                }
                // Lets the start/stop button show again and hides the no-USB error.
                connectFailed = false
                instance.updateConnectButton()
                instance.updateAutoYScaleButton()
                Log.d("dev", "Connected")
                return true
            }
            break
        }
        dirty = true
        return false
    }

    /**
     * Does nothing when not streaming; streaming is cleared before close under the reader's lock,
     * so the reader stops using the connection first.
     */
    fun disconnectUsb() {
        if (reader.streaming) {
            reader.connectionLock.withLock {
                reader.streaming = false
                reader.connection.close()
            }
            instance.updateConnectButton()
            Log.d("dev", "Disconnected")
        }
    }

    fun onTick() {
    }

    /** No data for more than 10 transfers: close, and let the plot timer reconnect. */
    fun handleStall() {
        disconnectUsb()
        dirty = true
    }

    fun onSyncLost() {
        Log.w("dev", "Sync lost, transfer dropped")
    }

    /**
     * Fling that slows at a constant rate against the initial velocity (px/s, slowing 5 px/s each
     * ms). From 2000 px/s, a run 50 ms later gives 1750 px/s, an average of 1875 and a shift of
     * 93.75 px; motion stops after 400 ms.
     */
    class ScrollTask(iVelocity: Float): TimerTask() {
        private var lastTimestamp = Calendar.getInstance().timeInMillis
        private var velocity = iVelocity
        private val acceleration = -5f * sign(iVelocity)

        override fun run() {
            val currentTime = Calendar.getInstance().timeInMillis
            val timeDelta = currentTime - lastTimestamp
            val newVel = velocity + timeDelta * acceleration
            // Clamped at zero so the velocity never flips sign; the run that reaches zero cancels
            // the task but still applies its last partial shift.
            val realVel = (if (acceleration < 0) max(newVel, 0f) else min(newVel, 0f))
            if (realVel == 0f) this.cancel()
            val speed = (velocity + realVel) / 2
            val shift = speed / 1000 * timeDelta
            instance.scrollBy(-shift, 0f)  // px can be float
            lastTimestamp = currentTime
            velocity = realVel
        }
    }

    /**
     * With no buffered samples only a toast shows; otherwise a fixed scale turns to auto and an
     * auto scale is locked at its current range.
     */
    fun toggleAutoYScale() {
        if (reader.bufferedSamples == 0) {
            ToastHelper.showToast(R.string.toast_NoDataToPlayWith, false)
        } else setAutoScale(view.scaleFixed)
    }

    /**
     * While 0, onScale and scrollBy ignore every gesture.
     */
    @JvmField var startTime = 0L // offset from beginning of the buffer
    /**
     * Window position in units of zoomRange; set through setZoomFactor, which clamps it.
     */
    @JvmField var zoomFactor = 0.5f
    /**
     * Samples shown across the width; setZoomRange keeps it within 200..70000 and at most half the
     * buffered samples.
     */
    @JvmField var zoomRange = 2000
    private val maxValue = 1000000  // last idx in the buffer
    @JvmField var searchTimeAvg = 0f
    @JvmField val velocityTracker = VelocityTracker.obtain()
    @JvmField var scrollTask: ScrollTask? = null

    /**
     * Taken at the start of a pinch and kept, so zooming stays anchored where the fingers first
     * were.
     */
    private var focusX = 0f
    private var focusY = 0f
    @JvmField var lastWindowLength = 0
    @JvmField var pinching = false

    /**
     * Horizontal spread scales zoomRange; vertical spread scales the Y range, only with a fixed
     * scale and when the vertical spread dominates.
     */
    fun onScale(detector: ScaleGestureDetector?) {
        if (detector == null || startTime == 0L) return
        if (!pinching) {  // first time in series
            focusX = detector.focusX
            focusY = detector.focusY
            pinching = (detector.previousSpanX >= minSpan && detector.currentSpanX >= minSpan)
                    || (detector.previousSpanY >= minSpan && detector.currentSpanY >= minSpan)
        }
        if (!pinching) return
        if (detector.previousSpanX>=minSpan && detector.currentSpanX>=minSpan) {
            var scale = detector.currentSpanX / detector.previousSpanX  // (0...)
            // Ratios of exactly 1 or outside 0.05..20 are ignored.
            if (scale != 0f && scale != 1f && scale in 0.05f..20f) {
                val oldZoomRange = zoomRange
                zoomLock.withLock {
                    // Spreading the fingers to twice the distance halves the range, 4000 to 2000
                    // samples.
                    setZoomRange((zoomRange / scale).roundToInt(), focusX)
                }
                // An unchanged range sitting at a limit means the pinch hit that limit; the second
                // argument is false only at the 200-sample minimum.
                if (zoomRange == oldZoomRange && (zoomRange == 200 || zoomRange == 70000 || zoomRange == reader.bufferedSamples / 2))
                    view.animator.reportOverscale(true, zoomRange != 200)
            }
        }
        if (view.scaleFixed && detector.currentSpanY > detector.currentSpanX &&
            detector.previousSpanY > detector.previousSpanX &&
            detector.previousSpanY >= minSpan && detector.currentSpanY >= minSpan) {
            var scale = detector.currentSpanY / detector.previousSpanY  // (0...)
            if (scale != 0f && scale != 1f && scale in 0.05f..20f) {
                view.drawLock.withLock {
                    if (activity == null) return
                    val oscView = activity!!.oscView
                    if (oscView == null) return
                    val h = oscView.height
                    val range = view.viewRange
                    // Value offset of the focus from the range bottom: h=1000, focusY=250,
                    // range=400 gives 300. With viewMin 0 and scale 2 the new range is 150..350,
                    // so value 300 stays at 75% of the height.
                    val screenPoint =
                        (h.toFloat() - focusY) * range.toFloat() / h.toFloat() // offset from range bottom
                    val fixedValue = view.viewMin.toFloat() + screenPoint
                    val oldRange = view.viewRange
                    view.lockViewRange(
                        fixedValue - (screenPoint / scale),
                        fixedValue - (screenPoint / scale) + (view.viewRange.toFloat() / scale)
                    )
                    if (oldRange == view.viewRange)
                        view.animator.reportOverscale(
                            false,
                            view.viewRange == view.maxSpan
                        )
                }
            }
        }
    }

    /**
     * Horizontal drag moves the window by dx as a fraction of the view width: width 1000 and dx
     * 250 lower zoomFactor by 0.25.
     */
    fun scrollBy(dx: Float, dy: Float) {
        if (startTime == 0L) return
        if (dx != 0f) {
            var xDeltaFactor: Float
            usbLock.withLock {
                if (activity == null) return
                val oscView = activity!!.oscView
                xDeltaFactor = -dx / oscView!!.width
            }
            val oldZoomFactor = zoomFactor
            zoomLock.withLock {
                setZoomFactor(zoomFactor + xDeltaFactor)
            }
            // An unchanged zoomFactor means clamping held it at an edge: any fling stops and the
            // edge band shows instead.
            if (zoomFactor == oldZoomFactor) {
                if (scrollTask != null) scrollTask!!.cancel()
                // Velocity in px per ms, capped at 15.
                velocityTracker.computeCurrentVelocity(1, 15f)
                val band = view.edgeEffect
                // If velocity is opposite for the current animated one, and it is shown, reset
                // Activate if not already active. Find the width
                val xVelocity = velocityTracker.xVelocity
                val targetRight = (dx > 0)
                band.drawLock.withLock {
                    // A drag against the shown band's side restarts it on the new side.
                    if (band.active && targetRight != band.isRight)
                        band.reset()
                    val today = Calendar.getInstance()
                    band.startTimeMs = today.timeInMillis
                    band.isRight = targetRight
                    val minWidth = band.min.toFloat()
                    // 7.5 px/ms gives ratio 0.5, so the band is halfway from min to max width.
                    val widthRatio = min(abs(xVelocity), 15f) / 15f
                    band.edgeSize = band.min + (band.max - minWidth) * widthRatio
                    // lastTimeMs is set only on activation, so an already active band keeps its
                    // running time.
                    if (!band.active) {
                        band.active = true
                        band.lastTimeMs = band.startTimeMs
                    }
                }
            }
        }
        if (view.scaleFixed && dy != 0f) {
            view.drawLock.withLock {
                val h = view.lastHeight
                val range = view.viewRange
                // Pixels to value units: range 400, height 1000 and dy 50 shift both ends by 20,
                // keeping the range width.
                val dyv = range / h.toFloat() * dy
                view.lockViewRange(view.viewMin - dyv, view.viewMax - dyv)
            }
        }
    }

    /**
     * Auto restyles the grid, clears scaleFixed and marks the path for redraw; turning auto off
     * needs samples and locks the current min and max. The button is refreshed in either case.
     */
    fun setAutoScale(auto: Boolean) {
        if (auto) {
            view.drawLock.withLock {
                view.gridPaint.color = view.unfixedXGridColor
                view.unfixedGridPaint.color = view.unfixedYGridColor
                view.unfixedGridPaint.pathEffect = view.unfixedDashEffect
                view.scaleFixed = false
                view.pathDirty = true
            }
        } else if (view.samples.isNotEmpty()) {
            view.drawLock.withLock {
                view.lockViewRange(view.viewMin, view.viewMax) // from current state
            }
        }
        updateAutoYScaleButton()
    }

    /**
     * Throws unless parent is the linked activity; the link is cleared under usbLock and parent is
     * returned.
     */
    fun unlinkActivity(parent: MainActivity): MainActivity? {
        usbLock.withLock {
            if (parent != activity) throw Exception("Unlink allowed only for currently linked MA")
            parent.linked = false
            activity = null
        }
        Log.d("ma", "unlinked ${parent.instanceId}")
        return parent
    }

    // clamps the zoom factor to the range allowed by the buffered and remaining samples
    fun setZoomFactor(newValue: Float) {
        // Example: 200000 buffered and zoomRange 2000 give maxFactor (200000-70000)/2000 = 65;
        // totalSamples-startTime = 10000 gives minFactor 1-5 = -4. The max bound is applied last,
        // so it wins if the bounds cross.
        var newZoomFactor = newValue
        zoomLock.withLock {
            val scrollableSamples = min(maxValue, reader.bufferedSamples) - 70000
            val maxFactor = max(scrollableSamples.toFloat() / zoomRange, 1f)
            val maxValueUnrendered = min(reader.totalSamples - startTime, maxValue.toLong() - 70000)
            val minFactor = 1 - maxValueUnrendered.toFloat() / zoomRange
            newZoomFactor = max(newZoomFactor, minFactor)
            newZoomFactor = min(newZoomFactor, maxFactor)
            zoomFactor = newZoomFactor
        }
    }

    fun setZoomRange(newZoomRangeArg: Int, focusPxX: Float) {
        // The half-buffer cap comes before the 200 floor, so with 300 buffered samples the range
        // is 150, raised to 200.
        var newZoomRange = min(newZoomRangeArg, reader.bufferedSamples / 2)
        if (newZoomRange < 200) newZoomRange = 200 else if (newZoomRange > 70000) newZoomRange = 70000
        if (zoomRange == newZoomRange) return
        var focus: Float
        usbLock.withLock {
            if (activity == null) return
            val oscView = activity!!.oscView
            if (oscView == null) return
            val w = oscView.width.toFloat()
            // Focus as a fraction of the view width.
            focus = focusPxX / w
        }
        zoomLock.withLock {
            // keep the focus point in place while the range changes
            val oldZoomRange = zoomRange
            zoomRange = newZoomRange
            // Scales the distance between zoomFactor and focus by the range ratio: factor 0, focus
            // 0.5, range 4000 to 2000 gives (-0.5)*2+0.5 = -0.5.
            setZoomFactor((zoomFactor - focus) * oldZoomRange / zoomRange + focus)
        }
    }
}
