/*
 * Checks under Robolectric that LocationStateReceiver forwards location being switched off and
 * then on to its Flutter MethodChannel as "locationStateSinkAdd" calls, in order. The channel's
 * handler records each call as "method=arguments". The final assertion expects exactly those two
 * entries, so both a lost broadcast and an extra one fail the test.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationStateReceiverTest {

    @Test
    public void locationModeChangesReachTheFlutterChannel() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> calls = new ArrayList<>();
        // The host's part: it creates the receiver with its channel and registers it.
        LocationStateReceiver receiver = new LocationStateReceiver(
                new MethodChannel((method, arguments) -> calls.add(method + "=" + arguments)));
        // The receiver is registered for the action it reports itself, so system broadcasts reach
        // it the same way they would in the host.
        app.registerReceiver(receiver, new IntentFilter(receiver.getAction()));
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);

        shadowOf(locationManager).setLocationEnabled(false);
        // Idling the main looper delivers the broadcast from each location change before the next
        // change is made.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        // This direct onReceive arrives with location already on, and the expected list still has
        // two entries, so an unchanged state must not produce a third call.
        receiver.onReceive(app, new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));

        assertEquals(List.of("locationStateSinkAdd=false", "locationStateSinkAdd=true"), calls);
    }
}
