/*
 * Schedules a range job for a window two to three hours ahead and checks that the alarm fires at
 * the window's start and that no theme is stored yet. The test then starts the service the alarm
 * names and waits for the new-data broadcast and a stored theme. Finally it checks that the job
 * scheduled a single alarm again, for a "range" job. Robolectric's ShadowAlarmManager records
 * alarms without firing them, so the test starts the service by hand from the alarm's saved
 * intent.
 */
package com.selrodor.live.repository;

import static com.selrodor.live.testing.CueTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrodor.live.CUEController;
import com.selrodor.live.testing.CueTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CUEDataUpdateServiceTest {

    @Test
    public void rangeJobFetchesNotifiesAndSchedulesItselfAgain() {
        Application app = CueTestSupport.initApp();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // HH:mm drops the seconds, so the window start falls up to 59 s before now plus two hours.
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.ROOT);
        long now = System.currentTimeMillis();
        String start = hhmm.format(new Date(now + 2 * 3600_000L));
        String end = hhmm.format(new Date(now + 3 * 3600_000L));

        CUEDataUpdateService.Companion.enqueueRange(app, "demo-client", start, end);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The window opens two hours from now, to the minute.
        long untilStart = alarm.getTriggerAtMs() - now;
        // Worked case: with now at 10:00:45, start is "12:00", so the trigger is 7_155_000 ms
        // away. That is two hours less 45 s, inside the bounds.
        assertTrue(untilStart > 2 * 3600_000L - 61_000L && untilStart <= 2 * 3600_000L + 1_000L);
        // Nothing stored before the job runs, so a theme found later comes from this run.
        assertNull(CUEController.loadCueTheme(app));

        AtomicInteger notified = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notified.incrementAndGet();
            }
        }, new IntentFilter("com.selrodor.live.viewmodel.ACTION_NEW_CUE_DATA"));

        // Android's part: the alarm starts the job's service.
        Intent start2 = shadowOf(alarm.operation).getSavedIntent();
        // Flags 0 and start id 1, as for a first start of the service.
        Robolectric.buildService(CUEDataUpdateService.class, start2).create().startCommand(0, 1);

        // await drives the main looper while the fetch finishes on other threads, so the broadcast
        // can arrive.
        await(() -> notified.get() == 1);
        assertNotNull(CUEController.loadCueTheme(app));
        // getNextScheduledAlarm took the first alarm off the shadow's list, so the one alarm left
        // here is the one the job set again.
        await(() -> alarms.getScheduledAlarms().size() == 1);
        // The job kind is carried in the scheduled intent's data URI, as its scheme-specific part.
        assertEquals("range", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent()
                .getData().getSchemeSpecificPart());
    }
}
