/*
 * Checks AlarmService both as MainActivity starts and stops it and on its own through a
 * ServiceController, reusing the fixtures of MobileAlarm_ATest. Before each test both numbers and
 * vibration are stored, so a triggered alarm runs every step. Delays are driven by advancing the
 * main looper's clock, and the order of steps is read back from the "activity" broadcasts the
 * service sends.
 */
package oms.yb.alarm.a;

import static oms.yb.alarm.a.MobileAlarm_ATest.PATTERN;
import static oms.yb.alarm.a.MobileAlarm_ATest.SMS;
import static oms.yb.alarm.a.MobileAlarm_ATest.app;
import static oms.yb.alarm.a.MobileAlarm_ATest.arm;
import static oms.yb.alarm.a.MobileAlarm_ATest.click;
import static oms.yb.alarm.a.MobileAlarm_ATest.playing;
import static oms.yb.alarm.a.MobileAlarm_ATest.sense;
import static oms.yb.alarm.a.MobileAlarm_ATest.sensors;
import static oms.yb.alarm.a.MobileAlarm_ATest.sms;
import static oms.yb.alarm.a.MobileAlarm_ATest.store;
import static oms.yb.alarm.a.MobileAlarm_ATest.vibrator;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
	@Before
	public void phone() {
		// Resets players, sensors and the last SMS before the preferences below are written.
		MobileAlarm_ATest.setUpPhone();
		store("sms", "13800000001");
		store("tel", "13800000002");
		store("vib", "1");
	}

	/** The "cmd" of each "activity" broadcast, in order. */
	private static List<String> told() {
		List<String> cmds = new ArrayList<>();
		// Broadcasts accumulate for the whole test, so commands from a service destroyed earlier
		// in the same test stay in the list.
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			if ("activity".equals(i.getAction())) {
				cmds.add(i.getStringExtra("cmd"));
			}
		}
		return cmds;
	}

	private static void wait(int seconds) {
		// idleFor moves the main looper's clock forward and runs every task due by then, which is
		// what fires the 6 and 12 second postDelayed steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static ServiceController<AlarmService> startAndMove() {
		// No "sensor" key is stored, so the service takes the accelerometer.
		ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		// First reading becomes the baseline (0.2, 0.1).
		sense(0.2f, 0.1f);
		// y changes by 3.3, above the threshold of 3, so this reading raises the alarm.
		sense(0.2f, -3.2f);
		return service;
	}

	@Test
	public void mainActivityStartsTheServiceAfterTheCountdownAndStopsItOnUnlock() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		arm(a);
		// arm has already waited for the lock screen, so the service start is expected by then.
		assertEquals(AlarmService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertTrue(playing(R.raw.blipblip));
		click(a, R.id.unlock);
		assertEquals(AlarmService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertNull(a.findViewById(R.id.bgLayout));
	}

	@Test
	public void movementRaisesTheAlarmSmsAndCallAndDestroyStopsIt() {
		ServiceController<AlarmService> service = startAndMove();
		assertEquals(List.of("alarm"), told());
		assertTrue(playing(R.raw.alarmsound3));
		assertArrayEquals(PATTERN, vibrator().getPattern());
		assertTrue(vibrator().isVibrating());

		// SMS posted at 6000 ms: six seconds fire it but not the call at 12000 ms.
		wait(6);
		assertEquals("13800000001", sms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(SMS, sms().getLastSentTextMessageParams().getText());
		assertEquals(List.of("alarm", "sms"), told());
		// Six more seconds reach 12 s in total, firing the call.
		wait(6);
		Intent call = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000002", call.getDataString());
		assertEquals(List.of("alarm", "sms", "tel"), told());

		service.destroy();
		assertFalse(playing(R.raw.alarmsound3));
		assertFalse(vibrator().isVibrating());
		assertTrue(sensors().getListeners().isEmpty());
	}

	@Test
	public void destroyDropsWhatIsPendingAndARefusedSensorStopsTheService() {
		startAndMove().destroy();
		// 13 s passes both delays, so nothing sent proves destroy removed the pending tasks.
		wait(13);
		assertNull(sms().getLastSentTextMessageParams());
		assertNull(shadowOf(app()).getNextStartedActivity());

		// registerListener now returns false, taking the "nosensor" path.
		sensors().setForceListenersToFail(true);
		ServiceController<AlarmService> refused = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		// "alarm" is left over from the service destroyed above, since told reads every broadcast
		// of the test.
		assertEquals(List.of("alarm", "nosensor"), told());
		assertTrue(shadowOf(refused.get()).isStoppedBySelf());
	}
}
