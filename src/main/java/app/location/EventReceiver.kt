package app.location

import android.content.BroadcastReceiver
import io.flutter.plugin.common.MethodChannel

/**
 * A receiver that reports its broadcasts to the Flutter host over the host's method channel. The
 * host registers it for its action.
 */
abstract class EventReceiver(val dragonflyMethodChannel: MethodChannel) : BroadcastReceiver() {
    abstract val action: String
}
