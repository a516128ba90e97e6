/*
 * Forwards location on/off changes to Flutter: when the location mode-changed broadcast arrives,
 * it asks the system whether location is enabled and sends that boolean over the method channel.
 */
package app.location

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.util.Log

import androidx.core.location.LocationManagerCompat
import io.flutter.plugin.common.MethodChannel

/**
 * Broadcast receiver for providing state of location subsystem.
 */
class LocationStateReceiver(dragonflyMethodChannel: MethodChannel) :
    EventReceiver(dragonflyMethodChannel) {
    /**
     * onReceive compares each incoming intent's action with this value, so other broadcasts are
     * ignored.
     */
    override val action: String
        get() = LocationManager.MODE_CHANGED_ACTION

    override fun onReceive(context: Context?, intent: Intent?) {
        val intentAction = intent?.action
        Log.i("LocationStateChangedReceiver", "Intent received: $intentAction")

        if (intentAction == action) {
            val lm = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val isLocationEnabled = LocationManagerCompat.isLocationEnabled(lm)
            // Sends true or false under the locationStateSinkAdd method; no result callback is
            // passed, so no reply is awaited.
            dragonflyMethodChannel.invokeMethod("locationStateSinkAdd", isLocationEnabled)
        }
    }
}
