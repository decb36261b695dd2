/*
 * Sorts accelerometer readings into flat, landscape or portrait. The first reading is applied and
 * reported at once. Each later new class restarts a delay on the main thread, and posture and
 * onChange change only if that class still differs when it fires. Nothing is heard until start()
 * registers the listener.
 */
package kr.prinevia.keenhear.audio

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import kotlin.math.abs

/**
 * 폰 방향(세로·가로·평면) 감지.
 * 가속도계 Z/X/Y 값으로 분류, 600ms 안정화 후 변경 통보.
 */
class PostureMonitor(ctx: Context) : SensorEventListener {
    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val main = Handler(Looper.getMainLooper())
    private var started = false
    private var settle: Runnable? = null

    var posture: Posture = Posture.UNKNOWN
        private set
    var onChange: ((Posture) -> Unit)? = null

    fun start() {
        // Prevents the listener from being registered twice.
        if (started) return
        started = true
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sm.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    override fun onSensorChanged(e: SensorEvent) {
        val x = e.values[0]; val y = e.values[1]; val z = e.values[2]
        val raw = when {
            // Gravity mostly along the screen normal means flat (z=9.6 gives FLAT). Otherwise the
            // larger of x and y decides (x=8, y=3 gives LANDSCAPE).
            abs(z) > Z_FLAT -> Posture.FLAT
            abs(x) > abs(y) -> Posture.LANDSCAPE
            else -> Posture.PORTRAIT
        }
        if (posture == Posture.UNKNOWN) {
            posture = raw; onChange?.invoke(raw); return
        }
        // Repeats of the pending class return early, so steady readings don't keep pushing back
        // the timer.
        if (raw == pending) return
        // debounce
        pending = raw
        // Cancelling the earlier runnable lets only the latest class within the window take
        // effect.
        settle?.let { main.removeCallbacks(it) }
        settle = Runnable {
            if (pending != posture) {
                posture = pending
                onChange?.invoke(pending)
            }
        }.also { main.postDelayed(it, SETTLE_MS) }
    }

    private var pending = Posture.UNKNOWN

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        private const val Z_FLAT = 7.5f
        private const val SETTLE_MS = 600L
    }
}
