/*
 * Holds a frame's sensor timestamp and its exposure, in nanoseconds.
 */
package se.lanladex.app.camera

data class Capture(val sensorTimestampNs: Long, val exposureNs: Long)
