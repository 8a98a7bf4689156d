/*
 * Checks the settings screen as opened from the main screen: each list item's dialog must store
 * its value under the expected key in "code", and the main screen must use a newly set password
 * once it returns to the front. Robolectric does not start activities by itself, so open builds
 * the SettingActivity from the intent the main screen asked for, and tap and ok stand in for the
 * user's taps on list rows and confirm buttons.
 */
package oms.yb.alarm.a;

import static oms.yb.alarm.a.MobileAlarm_ATest.app;
import static oms.yb.alarm.a.MobileAlarm_ATest.arm;
import static oms.yb.alarm.a.MobileAlarm_ATest.click;
import static oms.yb.alarm.a.MobileAlarm_ATest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	@Before
	public void phone() {
		MobileAlarm_ATest.setUpPhone();
	}

	/** Taps 设置 on the main screen and starts the screen it asks for. */
	private static SettingActivity open(Activity main) {
		click(main, R.id.setting);
		// The settings screen is built from the recorded intent, because the main screen's request
		// only records it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	private static AlertDialog tap(SettingActivity s, int position) {
		// Clicking a row opens a dialog; the latest one shown is the dialog for that row.
		shadowOf((ListView) s.findViewById(R.id.setting_list)).performItemClick(position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets work posted by the confirm listener run before the stored value is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void enter(AlertDialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
		ok(d);
	}

	@Test
	public void eachDialogStoresItsSetting() {
		SettingActivity s = open(Robolectric.buildActivity(MobileAlarm_A.class).setup().get());
		AlertDialog d = tap(s, 0);
		assertEquals("密码设置", shadowOf(d).getTitle());
		enter(d, R.id.pwd_edit, "2468");
		assertEquals("2468", stored("pwd"));
		// Reopening the same row shows the saved password prefilled.
		assertEquals("2468", ((EditText) tap(s, 0).findViewById(R.id.pwd_edit)).getText().toString());

		d = tap(s, 1);
		// No sensor key was stored yet, so the first button, index 0, is checked.
		assertEquals(R.id.czRB, d.<RadioGroup>findViewById(R.id.radioGroup).getCheckedRadioButtonId());
		d.findViewById(R.id.fjRB).performClick();
		ok(d);
		// fjRB is the third button, so its index "2" is stored.
		assertEquals("2", stored("sensor"));

		enter(tap(s, 2), R.id.sms_edit, "13800000001");
		assertEquals("13800000001", stored("sms"));
		enter(tap(s, 3), R.id.tel_edit, "13800000002");
		assertEquals("13800000002", stored("tel"));

		d = tap(s, 4);
		SeekBar seek = d.findViewById(R.id.seek);
		// 14 is the volume first launch stored under "vol".
		assertEquals(14, seek.getProgress());
		seek.setProgress(9);
		ok(d);
		assertEquals("9", stored("vol"));
		assertEquals(9, ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

		d = tap(s, 5);
		// "vib" was seeded as "1", so item 0 (on) starts checked.
		assertEquals(0, d.getListView().getCheckedItemPosition());
		shadowOf(d.getListView()).performItemClick(1);
		// Switch rows store on the item tap itself, with no confirm button.
		assertEquals("0", stored("vib"));
		shadowOf(tap(s, 6).getListView()).performItemClick(1);
		assertEquals("0", stored("flicker"));
	}

	@Test
	public void mainScreenAsksForThePasswordSetOnReturn() throws Exception {
		ActivityController<MobileAlarm_A> main = Robolectric.buildActivity(MobileAlarm_A.class).setup();
		SettingActivity s = open(main.get());
		// Stopped while settings are in front, so the restart and resume below make the main
		// screen read the store again.
		main.pause().stop();
		enter(tap(s, 0), R.id.pwd_edit, "7");
		s.finish();
		main.restart().resume();
		arm(main.get());
		click(main.get(), R.id.unlock);
		assertEquals("请您输入警报器解除密码！", ShadowToast.getTextOfLatestToast());
		click(main.get(), R.id.s7);
		// Entering 7 matches the password set while the main screen was stopped, so the alarm is
		// disarmed.
		click(main.get(), R.id.submit);
		assertEquals("警报器已经解除！", ShadowToast.getTextOfLatestToast());
	}
}
