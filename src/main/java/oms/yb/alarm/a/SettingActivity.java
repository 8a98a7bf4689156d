/*
 * The settings screen opened from both main screens. Each list item opens a dialog prefilled from
 * the "code" shared preferences, and its confirmation stores the value there under the name the
 * main screens read on resume.
 */
package oms.yb.alarm.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

public class SettingActivity extends Activity {
	/**
	 * Array order is the list order, so each position both picks a case in the click switch and
	 * titles its dialog through items[position]; reordering the array means reordering the cases
	 * too.
	 */
	private String[] items={"密码设置","感应方式","短信号码","电话号码","报警音量","震动","图片闪烁"};
	/**
	 * The same "code" store the main screens and AlarmService read, so a key written here is the
	 * key they look up.
	 */
	private SharedPreferences preferences;
	private AudioManager audioMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		preferences=getSharedPreferences("code", MODE_PRIVATE);
		audioMgr=(AudioManager)getSystemService(AUDIO_SERVICE);
		ListView list=(ListView) findViewById(R.id.setting_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Positions 0, 2 and 3 share editDialog and differ only in layout, field id and
				// key; positions 5 and 6 share switchDialog and differ only in key.
				switch (position) {
					case 0:
						editDialog(position, R.layout.alert_dialog_pwd, R.id.pwd_edit, "pwd");
						break;
					case 1:
						sensorDialog(position);
						break;
					case 2:
						editDialog(position, R.layout.alert_dialog_sms, R.id.sms_edit, "sms");
						break;
					case 3:
						editDialog(position, R.layout.alert_dailog_tel, R.id.tel_edit, "tel");
						break;
					case 4:
						volDialog(position);
						break;
					case 5:
						switchDialog(position, "vib");
						break;
					case 6:
						switchDialog(position, "flicker");
						break;
				}
			}
		});
	}
	//文本设置：密码、短信号码、电话号码，空值表示不使用
	private void editDialog(int position, int layout, int editId, final String name){
		View view=getLayoutInflater().inflate(layout, null);
		final EditText edit=(EditText) view.findViewById(editId);
		// Prefilled from the stored value; a key never written shows an empty field.
		edit.setText(read(name));
		dialog(position, view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				write(name, edit.getText().toString());
			}
		});
	}
	//感应方式：0移动感应，1距离感应，2光线感应
	private void sensorDialog(int position){
		View view=getLayoutInflater().inflate(R.layout.alert_dialog_sensor, null);
		final RadioGroup group=(RadioGroup) view.findViewById(R.id.radioGroup);
		// Array index is the stored sensor code, so the three buttons must stay in the order 0, 1,
		// 2.
		final int[] rb={R.id.czRB, R.id.fkRB, R.id.fjRB};
		String s=read("sensor");
		// An unset key selects index 0 (czRB); any other stored value must be "0", "1" or "2" to
		// index rb, e.g. "2" checks fjRB.
		group.check(rb[s.equals("")?0:Integer.parseInt(s)]);
		dialog(position, view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Writes the index of whichever button is checked; if none matches, nothing is
				// written and the old value stays.
				for(int i=0;i<rb.length;i++){
					if(group.getCheckedRadioButtonId()==rb[i]){
						write("sensor", ""+i);
					}
				}
			}
		});
	}
	//报警音量：报警声音在音乐音频流上播放
	private void volDialog(int position){
		View view=getLayoutInflater().inflate(R.layout.alert_dialog_vol, null);
		final SeekBar seek=(SeekBar) view.findViewById(R.id.seek);
		// The bar runs from 0 to the device's maximum for the music stream, so the stored level is
		// always within that stream's range.
		seek.setMax(audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		// parseInt needs a number under "vol"; the value is the raw stream level, not a
		// percentage.
		seek.setProgress(Integer.parseInt(read("vol")));
		dialog(position, view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				write("vol", ""+seek.getProgress());
				// The level is applied to the stream at once as well as stored, so it takes effect
				// before the next alarm.
				audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, seek.getProgress(), 0);
			}
		});
	}
	//开关设置：开启存"1"，关闭存"0"
	private void switchDialog(int position, final String name){
		new AlertDialog.Builder(this).setTitle(items[position])
			.setSingleChoiceItems(new String[]{"开启","关闭"}, read(name).equals("1")?0:1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Saved on the tap itself with no confirm button: item 0 stores "1", item 1
					// stores "0", then the dialog closes.
					write(name, which==0?"1":"0");
					dialog.dismiss();
				}
			}).show();
	}
	/**
	 * Confirm runs the caller's listener; cancel has a null listener, which just dismisses and
	 * leaves the stored value as it was.
	 */
	private void dialog(int position, View view, DialogInterface.OnClickListener ok){
		new AlertDialog.Builder(this).setTitle(items[position]).setView(view)
			.setPositiveButton("确定", ok)
			.setNegativeButton("取消", null).show();
	}
	public void write(String name,String data){
		// commit writes synchronously, so the value is saved before this screen finishes and the
		// main screen resumes.
		preferences.edit().putString(name, data).commit();
	}
	public String read(String name){
		// An unset key reads as "", which the text settings treat as not in use.
		return preferences.getString(name, "");
	}
}
