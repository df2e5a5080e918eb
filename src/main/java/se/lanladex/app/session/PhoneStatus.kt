package se.lanladex.app.session

/** Battery and thermal state reported in a `status` message. */
data class PhoneStatus(
    val batteryPercent: Int,
    val charging: Boolean,
    val thermalStatus: String,
)
