/*
 * Listens for accelerometer samples, copies each one and queues it onto the view's event queue,
 * where a static handler smooths the readings with a low-pass filter and passes the three filtered
 * axes to the native core. The first call to hasSensor or start looks up the sensor manager and
 * accelerometer once. start sets a reset flag so that the first sample after it seeds the filter
 * instead of blending with old values, and stop unregisters the listener. The gravity array and
 * the reset flag are state shared between start and the queued handler.
 */
package com.bririmex.core

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class ASSensor : SensorEventListener {

    private var m_sensorManager: SensorManager? = null
    private var m_accelerometer: Sensor? = null

    /**
     * Current filtered estimate for the x, y and z axes; only handleSensorChanged writes it.
     */
    private val gravity = FloatArray(3)
    /**
     * When true, the next sample replaces the estimate instead of blending into it.
     */
    private var resetValues = true

    /**
     * Guards initInt so the system lookups happen once; after that the fields keep whatever they
     * got, null included.
     */
    var m_firstInit = true

    private fun initInt() {
        if (!m_firstInit) return
        m_firstInit = false

        m_sensorManager =
            ASCore.core.context().getSystemService(Context.SENSOR_SERVICE) as SensorManager

        m_accelerometer = m_sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    }

    /**
     * Runs the lazy init first, so it can be called before start; false when there is no sensor
     * manager or the device has no accelerometer.
     */
    fun hasSensor(): Boolean {
        initInt()

        if (m_sensorManager == null)
            return false
        return m_accelerometer != null
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Only samples from the sensor fetched in initInt are handled.
        if (event.sensor == m_accelerometer) {
            try {
                // Android reuses the event object, so the queued handler gets a copy of the sample.
                val values = event.values.clone()
                // Samples are dropped while there is no view; otherwise filtering runs on the
                // view's queue once it is initialised, not on the sensor callback thread.
                if (ASCore.core != null && ASCore.core.view() != null)
                    ASCore.core.view()
                        .queueEventAfterInit { handleSensorChanged(values, this) }
            } catch (e: Exception) {
            }
        }
    }

    fun start() {
        initInt()
        if (!hasSensor()) return
        // Clears the estimate left from an earlier start/stop session.
        resetValues = true
        m_sensorManager!!.registerListener(this, m_accelerometer, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() {
        if (m_sensorManager != null) m_sensorManager!!.unregisterListener(this)
    }

    companion object {
        private fun handleSensorChanged(values: FloatArray, sensor: ASSensor) {
            try {
                val x = values[0]
                val y = values[1]
                val z = values[2]
                // With alpha 0.8, a stored value of 9.0 and a new reading of 10.0 give 0.8*9.0 +
                // 0.2*10.0 = 9.2, so fast changes are damped.
                val alpha = 0.8f

                if (!sensor.resetValues) { // Isolate the force of gravity with the low-pass filter.
                    sensor.gravity[0] = alpha * sensor.gravity[0] + (1 - alpha) * x
                    sensor.gravity[1] = alpha * sensor.gravity[1] + (1 - alpha) * y
                    sensor.gravity[2] = alpha * sensor.gravity[2] + (1 - alpha) * z
                } else {
                    // The first sample after start copies the raw values as the starting estimate.
                    sensor.resetValues = false
                    sensor.gravity[0] = x
                    sensor.gravity[1] = y
                    sensor.gravity[2] = z
                }


                // accelerometer
                val gx = sensor.gravity[0]
                val gy = sensor.gravity[1]
                val gz = sensor.gravity[2]
                try {
                    // The native side gets the smoothed gravity values, not the raw sample.
                    ASNativeCore.INSTANCE.sensorChanged(gx, gy, gz)
                } catch (e: Exception) {
                    ASCore.sendBug(e)
                }

            } catch (_e: Exception) {
            }
        }
    }
}
