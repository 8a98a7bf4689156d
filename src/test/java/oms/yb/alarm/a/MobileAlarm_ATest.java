/*
 * Drives the main screen MobileAlarm_A end to end under Robolectric and holds the phone fixtures
 * that AlarmServiceTest and SettingActivityTest import statically. setUpPhone gives the phone both
 * sound clips and both sensors and empties the static player list; sense feeds a reading to every
 * registered sensor listener; arm and await run the main looper until the lock screen or another
 * condition shows. Tests cover first-launch defaults, arming and disarming with and without a
 * password, a refused sensor, the menu dialogs, and the movement and light changes that raise the
 * alarm, SMS and call.
 */
package oms.yb.alarm.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MobileAlarm_ATest {
	/**
	 * Must equal the text the app sends, character for character.
	 */
	static final String SMS = "您绑定的手机有危险，请马上查看手机是否安全!";
	/**
	 * Off/on durations in milliseconds: wait 100, vibrate 100, wait 100, vibrate 1000.
	 */
	static final long[] PATTERN = { 100, 100, 100, 1000 };
	/**
	 * Filled by the create listener with each shadow player in creation order; being a plain
	 * static list it outlives a test, so setUpPhone clears it.
	 */
	static final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void phone() {
		setUpPhone();
	}

	/** The phone as the app finds it: both sensors, and a media player that can play both clips. */
	static void setUpPhone() {
		for (int raw : new int[] { R.raw.blipblip, R.raw.alarmsound3 }) {
			// MediaInfo(2000, 0) gives each clip a 2000 ms length and no preparation delay, so the
			// shadow player has media info for the source.
			ShadowMediaPlayer.addMediaInfo(source(raw), new ShadowMediaPlayer.MediaInfo(2000, 0));
		}
		players.clear();
		sms().clearLastSentTextMessageParams();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Both types are added so a default-sensor lookup succeeds in movement and light mode
		// alike.
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
	}

	static DataSource source(int raw) {
		// Built from the package name and raw id; playing compares it with each player's recorded
		// data source.
		return DataSource.toDataSource("android.resource://oms.yb.alarm.a/" + raw);
	}

	/** Whether the last player made for the clip is playing. */
	static boolean playing(int raw) {
		// Searched from the newest player back, so the latest player made for a clip decides, e.g.
		// after a second arm.
		for (int i = players.size() - 1; i >= 0; i--) {
			if (source(raw).equals(players.get(i).getDataSource())) {
				return players.get(i).isReallyPlaying();
			}
		}
		// Fails the test when the app never made a player for that clip.
		throw new AssertionError("no player for " + raw);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowSensorManager sensors() {
		return shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
	}

	static ShadowVibrator vibrator() {
		return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE));
	}

	static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	static void store(String name, String value) {
		app().getSharedPreferences("code", Context.MODE_PRIVATE).edit().putString(name, value).commit();
	}

	static String stored(String name) {
		// Unlike the app's read, an unset key gives null here, so a test can tell an empty value
		// from one never written.
		return app().getSharedPreferences("code", Context.MODE_PRIVATE).getString(name, null);
	}

	static void sense(float x, float y) {
		// The event always names the accelerometer but goes to every listener, so the light tests
		// use x as the light level; z is fixed at 9.8.
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, y, 9.8f }).setTimestamp(System.nanoTime()).build());
	}

	/** Runs the main looper, as the phone would, until the condition holds. */
	static void await(BooleanSupplier condition, long millis) throws InterruptedException {
		// Deadline is wall-clock time, separate from the looper's own clock.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Each pass runs what is due on the main looper before checking, then sleeps 20 ms;
			// the assert fails once millis of real time have gone by.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("waited " + millis + " ms", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void click(Activity a, int id) {
		// Asserts the view had a click listener, then idles the looper so work the click posted
		// has run.
		assertTrue(a.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps 保护 and waits out the countdown until the lock screen shows. */
	static void arm(Activity a) throws InterruptedException {
		click(a, R.id.lock);
		assertEquals("警报器5秒钟后启用！", ShadowToast.getTextOfLatestToast());
		// Ten seconds leaves room for the five-second countdown the toast announces.
		await(() -> a.findViewById(R.id.bgLayout) != null, 10000);
	}

	static MobileAlarm_A launch() {
		return Robolectric.buildActivity(MobileAlarm_A.class).setup().get();
	}

	static String latestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Title and message joined as "title: message", the form the dialog assertions compare
		// against.
		return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}

	private static boolean keySwallowed(Activity a) {
		// Reset first so a toast left from an earlier step can't count as the answer.
		ShadowToast.reset();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// True only when the Menu key brings the "disarm first" toast, i.e. the key was swallowed.
		return "请您先解除警报器！".equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launchShowsMainScreenAndSeedsFirstRunSettings() {
		MobileAlarm_A a = launch();
		assertTrue(a.findViewById(R.id.lock).isEnabled());
		assertFalse(a.findViewById(R.id.unlock).isEnabled());
		assertTrue(a.findViewById(R.id.setting).isEnabled());
		// First launch is expected to have seeded these three keys.
		assertEquals("14", stored("vol"));
		assertEquals("1", stored("vib"));
		assertEquals("1", stored("flicker"));
	}

	@Test
	public void lockArmsAfterCountdownAndUnlockWithoutPasswordDisarms() throws Exception {
		ActivityController<MobileAlarm_A> c = Robolectric.buildActivity(MobileAlarm_A.class).setup();
		MobileAlarm_A a = c.get();
		arm(a);
		// Pausing and resuming while armed must keep the armed state: no vibration, the "already
		// armed" toast and the same buttons.
		c.pause().resume();
		assertFalse(vibrator().isVibrating());
		assertEquals("警报器已经启用！", ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.lock).isEnabled());
		assertFalse(a.findViewById(R.id.setting).isEnabled());
		assertTrue(a.findViewById(R.id.unlock).isEnabled());
		assertTrue(playing(R.raw.blipblip));
		// Exactly one sensor listener is registered while armed.
		assertEquals(1, sensors().getListeners().size());
		assertTrue(keySwallowed(a));

		click(a, R.id.unlock);
		assertEquals("警报器已经解除警报！", ShadowToast.getTextOfLatestToast());
		assertNull(a.findViewById(R.id.bgLayout));
		assertFalse(a.findViewById(R.id.unlock).isEnabled());
		assertTrue(sensors().getListeners().isEmpty());
		assertFalse(keySwallowed(a));
	}

	@Test
	public void unlockWithPasswordChecksTheKeypadEntry() throws Exception {
		store("pwd", "123");
		MobileAlarm_A a = launch();
		arm(a);
		click(a, R.id.unlock);
		assertEquals("请您输入警报器解除密码！", ShadowToast.getTextOfLatestToast());
		click(a, R.id.s4);
		click(a, R.id.s5);
		// Digits typed on the keypad accumulate in pwdtxt.
		assertEquals("45", text(a, R.id.pwdtxt));
		click(a, R.id.submit);
		// "45" does not match the stored "123", so the lock screen stays.
		assertEquals("密码输入错误！", ShadowToast.getTextOfLatestToast());
		assertTrue(a.findViewById(R.id.bgLayout) != null);

		click(a, R.id.unlock);
		click(a, R.id.s1);
		click(a, R.id.cancel);
		// Cancel clears the digits typed so far.
		assertEquals("", text(a, R.id.pwdtxt));
		for (int id : new int[] { R.id.s1, R.id.s2, R.id.s3 }) {
			click(a, id);
		}
		click(a, R.id.submit);
		assertEquals("警报器已经解除！", ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.unlock).isEnabled());
		assertTrue(sensors().getListeners().isEmpty());
	}

	@Test
	public void sensorThePhoneRefusesGivesTheHardwareDialog() throws Exception {
		sensors().setForceListenersToFail(true);
		MobileAlarm_A a = launch();
		click(a, R.id.lock);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		// A refused sensor gives this dialog and the lock screen never appears.
		assertEquals("提示信息: 当前手机硬件不具备此种感应模块，请选择其它感应方式。", latestDialog());
		assertNull(a.findViewById(R.id.bgLayout));
		assertFalse(keySwallowed(a));
	}

	@Test
	public void menuOpensHelpAndAbout() {
		MobileAlarm_A a = launch();
		shadowOf(a).clickMenuItem(0);
		assertTrue(latestDialog().startsWith("使用帮助: 1.点击设置可以对报警器相关参数进行设置."));
		shadowOf(a).clickMenuItem(1);
		assertTrue(latestDialog().startsWith("关于我们: 手机防盗报警器2011版"));
	}

	@Test
	public void movementRaisesTheAlarmThenSendsTheSmsAndCalls() throws Exception {
		store("sms", "13800000001");
		store("tel", "13800000002");
		MobileAlarm_A a = launch();
		arm(a);
		sense(0.2f, 0.1f);
		// x changes by 3.3 from the 0.2 baseline, above 3, so the alarm starts here.
		sense(3.5f, 0.1f);
		assertEquals("5秒钟后，报警短信自动发送 。\n10秒钟后，报警电话自动拨出", text(a, R.id.show));
		assertTrue(playing(R.raw.alarmsound3));
		assertTrue(vibrator().isVibrating());
		assertArrayEquals(PATTERN, vibrator().getPattern());
		assertEquals(R.drawable.bg, shadowOf(a.findViewById(R.id.bgLayout).getBackground()).getCreatedFromResId());
		Set<Integer> shown = new HashSet<>();
		// Records every image shown while waiting for the SMS; with flicker on, both main1 and
		// main2 must appear.
		await(() -> {
			shown.add(shadowOf(((ImageView) a.findViewById(R.id.main)).getDrawable()).getCreatedFromResId());
			return sms().getLastSentTextMessageParams() != null;
		}, 12000);
		assertEquals(Set.of(R.drawable.main1, R.drawable.main2), shown);
		assertEquals("13800000001", sms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(SMS, sms().getLastSentTextMessageParams().getText());
		// Status text changes shortly after the SMS goes out, so it is awaited rather than read at
		// once.
		await(() -> text(a, R.id.show).equals("报警短信已经发送"), 2000);

		await(() -> shadowOf(app()).peekNextStartedActivity() != null, 12000);
		Intent call = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000002", call.getDataString());
		await(() -> text(a, R.id.show).equals("报警电话已经拨出"), 2000);

		click(a, R.id.unlock);
		assertFalse(playing(R.raw.alarmsound3));
		assertFalse(vibrator().isVibrating());
		assertNull(a.findViewById(R.id.bgLayout));
	}

	@Test
	public void smallMovementWaitsAndWithoutNumbersOrFlickerTheAlarmStaysOnThePhone() throws Exception {
		store("vol", "14");
		store("vib", "1");
		store("flicker", "0");
		MobileAlarm_A a = launch();
		arm(a);
		sense(0.2f, 0.1f);
		// x moves by 2.9 and y by 2.8, neither above 3, so nothing starts.
		sense(3.1f, -2.7f);
		assertFalse(vibrator().isVibrating());
		assertFalse(playing(R.raw.alarmsound3));
		// y moves 3.2 from the 0.1 baseline, which raises the alarm; the baseline stayed at the
		// first reading.
		sense(0.2f, 3.3f);
		assertTrue(vibrator().isVibrating());
		assertEquals("x=0.2    y=3.3    z=9.8", text(a, R.id.show));
		Set<Integer> shown = new HashSet<>();
		long end = System.currentTimeMillis() + 13000;
		await(() -> {
			shown.add(shadowOf(((ImageView) a.findViewById(R.id.main)).getDrawable()).getCreatedFromResId());
			return System.currentTimeMillis() > end;
		}, 14000);
		// Flicker off keeps main1; 13 s passes both send delays, and with no numbers stored
		// nothing is sent.
		assertEquals(Set.of(R.drawable.main1), shown);
		assertNull(sms().getLastSentTextMessageParams());
		assertNull(shadowOf(app()).getNextStartedActivity());
		click(a, R.id.unlock);
	}

	@Test
	public void lightModeRetakesADarkBaselineAndTriggersOnALargeChange() throws Exception {
		store("sensor", "2");
		MobileAlarm_A a = launch();
		arm(a);
		// 12 is below 30, so this reading is dropped as a baseline and the next one is taken
		// instead.
		sense(12, 0);
		sense(120, 0);
		// 80 is 40 from the 120 baseline, not more than 50, so no alarm.
		sense(80, 0);
		assertFalse(vibrator().isVibrating());
		// 40 is 80 from the baseline, above 50, so the alarm starts.
		sense(40, 0);
		assertTrue(vibrator().isVibrating());
		assertTrue(playing(R.raw.alarmsound3));
		click(a, R.id.unlock);
	}
}
