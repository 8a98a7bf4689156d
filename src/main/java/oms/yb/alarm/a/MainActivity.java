/*
 * Screens of a countdown-armed alarm: the lock button runs a 5-second background countdown, then
 * the handler starts AlarmService, plays a sound, sets locking and shows the lock screen.
 * Unlocking either asks for the password stored in SharedPreferences or, when none is set, stops
 * the service and returns to the main screen. While locking is true, every key event is swallowed.
 * onResume reloads the vibration, flicker, SMS and call settings that SettingActivity edits
 * through the same preferences file.
 */
package oms.yb.alarm.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

	/**
	 * Unlock password; an empty value means unlocking needs no password.
	 */
	private String pwd = "";

	private String showpwd = "";

	private TextView show;

	private boolean soundFlag = true;

	private boolean vibFlag = true;

	private boolean smsFlag = false;

	private boolean telFlag = false;

	private boolean flickerFlag = true;

	/**
	 * True from the end of the countdown until disarming; it blocks keys and makes the submit
	 * button check the password instead of saving a new one.
	 */
	private boolean locking = false;

	private boolean runing = false;

	private boolean isAlarm = false;

	private ImageView img;

	private ImageView mainImg;

	private ImageView main2Img;

	private MediaPlayer mediaPlayer;

	private MediaPlayer alarmPlayer;

	private RelativeLayout bgLayout;

	private boolean flag = true;

	private Sensor sensor = null;

	private SensorManager sensorMgr;

	private float x, y, z;

	private float X = 0, Y = 0, Z = 0;

	private String xyz = "";

	private String msg = "y";

	private Vibrator vibrator = null;

	private String smsTel = "";

	private String telTel = "";

	private String sens = "";

	private int smstime = 20;

	private int teltime = 40;

	/**
	 * Seconds elapsed in the countdown; the worker thread writes it and the handler reads it on
	 * the UI thread.
	 */
	private int miao = 0;

	private Intent serviceIntent;

	private ActivityReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serviceIntent = new Intent(this, AlarmService.class);
		mediaPlayer = MediaPlayer.create(this, R.raw.blipblip);

		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Listens for broadcasts with action "activity"; onDestroy unregisters it.
		receiver = new ActivityReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("activity");
		this.registerReceiver(receiver, filter);

		showMain();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// An empty "vol" marks a first run, so defaults are stored before the flags below read
		// them.
		if (read("vol").equals("")) {
			write("vol", "14");
			write("vib", "1");
			write("flicker", "1");
		}

		String p = read("pwd");
		if (p != null)
			pwd = p;

		if (read("vib").equals("1"))
			vibFlag = true;
		else
			vibFlag = false;

		if (read("flicker").equals("1"))
			flickerFlag = true;
		else
			flickerFlag = false;

		// A stored SMS number turns SMS alerts on; an empty one turns them off and clears the
		// number.
		String sms = read("sms");
		if (!sms.equals("")) {
			smsFlag = true;
			smsTel = sms;
		} else {
			smsFlag = false;
			smsTel = "";
		}

		String tel = read("tel");
		if (!tel.equals("")) {
			telFlag = true;
			telTel = tel;
		} else {
			telFlag = false;
			telTel = "";
		}
		super.onResume();
	}

	public void showMain() {
		setContentView(R.layout.main);

		show = (TextView) findViewById(R.id.show);
		Button lock = (Button) findViewById(R.id.lock);
		lock.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Disabling the button keeps a second click from starting another countdown
				// thread.
				arg0.setEnabled(false);
				Toast.makeText(MainActivity.this, "警报器5秒钟后启用！",
						Toast.LENGTH_LONG).show();
				// Sleeps on a background thread so the UI stays responsive, then hands off to the
				// handler, because views and the service must be touched on the UI thread.
				new Thread() {
					@Override
					public void run() {
						miao = 0;
						while (miao < 5) {
							miao++;
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						Message message = handler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putString("regMsg", "lock");
						message.setData(bundle);
						handler.sendMessage(message);
					}
				}.start();

			}
		});

		Button setting = (Button) findViewById(R.id.setting);
		setting.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setClass(MainActivity.this, SettingActivity.class);
				MainActivity.this.startActivity(i);
			}
		});

		Button unlock = (Button) findViewById(R.id.unlock);
		// Nothing is armed yet, so there is nothing to unlock.
		unlock.setEnabled(false);

	}

	public void showPwd() {
		setContentView(R.layout.pwd);

		String p = read("pwd");
		if (p != null)
			pwd = p;

		// Index i holds the button with id s{i}; each click appends that button's label to the
		// entry field.
		final Button[] num = { (Button) findViewById(R.id.s0),
				(Button) findViewById(R.id.s1),
				(Button) findViewById(R.id.s2),
				(Button) findViewById(R.id.s3),
				(Button) findViewById(R.id.s4),
				(Button) findViewById(R.id.s5),
				(Button) findViewById(R.id.s6),
				(Button) findViewById(R.id.s7),
				(Button) findViewById(R.id.s8),
				(Button) findViewById(R.id.s9) };

		final TextView pwdtxt = (TextView) findViewById(R.id.pwdtxt);
		for (Button btn : num) {
			btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String b = ((Button) v).getText().toString();
					pwdtxt.setText(pwdtxt.getText() + b);
				}
			});
		}

		final Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showpwd = "";
				pwdtxt.setText("");
			}
		});

		// While armed, this checks the entry against the stored password; otherwise it saves the
		// entry as the new password.
		final Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (locking) {
					Log.i("yb", "pwd check------------");
					if (pwdtxt.getText().equals(pwd)) {
						if (soundFlag) {
							try {
								if (alarmPlayer != null) {
									// A stopped MediaPlayer has to be prepared again before start;
									// playback begins 1200 ms into the clip, and errors are only
									// printed, so disarming still goes on.
									alarmPlayer.stop();
								}
								if (mediaPlayer != null) {
									mediaPlayer.stop();
								}
								mediaPlayer.prepare();
								mediaPlayer.seekTo(1200);
								mediaPlayer.start();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						if (vibFlag && vibrator != null) {
							vibrator.cancel();
						}

						locking = false;
						stopService(serviceIntent);
						Toast.makeText(MainActivity.this, "警报器已经解除！",
								Toast.LENGTH_SHORT).show();
						showMain();
					} else {
						Toast.makeText(MainActivity.this, "密码输入错误！",
								Toast.LENGTH_SHORT).show();
						// A wrong entry goes back to the lock screen rather than letting the user
						// retry here.
						showLock();
					}
				} else {
					pwd = pwdtxt.getText().toString();
					MainActivity.this.write("pwd", pwd);
					Toast.makeText(MainActivity.this, "警报器密码设置成功！",
							Toast.LENGTH_SHORT).show();
					showMain();
				}
			}
		});

	}

	public void showLock() {
		setContentView(R.layout.lock);
		bgLayout = (RelativeLayout) findViewById(R.id.bgLayout);

		show = (TextView) findViewById(R.id.show);

		Button unlock = (Button) findViewById(R.id.unlock);
		img = (ImageView) findViewById(R.id.img);

		mainImg = (ImageView) findViewById(R.id.main);
		main2Img = (ImageView) findViewById(R.id.main2);

		unlock.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// With a password set, unlocking goes through showPwd; otherwise it disarms at
				// once.
				if (pwd != null && !pwd.equals("")) {
					Toast.makeText(MainActivity.this, "请您输入警报器解除密码！",
							Toast.LENGTH_SHORT).show();
					showPwd();
				} else {
					if (soundFlag) {
						try {
							if (alarmPlayer != null) {
								alarmPlayer.stop();
							}
							if (mediaPlayer != null) {
								mediaPlayer.stop();
							}
							mediaPlayer.prepare();
							mediaPlayer.seekTo(1200);
							mediaPlayer.start();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					if (vibFlag && vibrator != null) {
						vibrator.cancel();
					}

					locking = false;
					// Disarming mirrors the password path: stop sounds and vibration, clear state,
					// stop the service, return to the main screen.
					runing = false;

					stopService(serviceIntent);
					Toast.makeText(MainActivity.this, "警报器已经解除警报！",
							Toast.LENGTH_SHORT).show();
					showMain();
				}
			}
		});

		// Arming and settings stay disabled while armed.
		Button lock = (Button) findViewById(R.id.lock);
		lock.setEnabled(false);

		Button setting = (Button) findViewById(R.id.setting);
		setting.setEnabled(false);

	}

	/**
	 * Stores into the private "code" file; commit writes before returning, and failures are only
	 * printed.
	 */
	public void write(String name, String data) {
		try {
			SharedPreferences preferences = this.getSharedPreferences("code",
					MODE_PRIVATE);
			Editor editor = preferences.edit();
			editor.putString(name, data);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // end of public void write(String name, String data){

	/**
	 * Returns "" for a missing key or an error, which is why callers test against "" to mean
	 * unset.
	 */
	public String read(String name) {
		String data = "";
		try {
			SharedPreferences preferences = this.getSharedPreferences("code",
					MODE_PRIVATE);
			data = preferences.getString(name, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	} // end of public String read(String name){

	/**
	 * Runs on the UI thread. "y" and "n" swap the lock-screen images, which exist only after
	 * showLock. "lock" arms the alarm once the countdown reaches 5 and otherwise shows the seconds
	 * left, e.g. miao 3 gives "2秒".
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			String regMsg = msg.getData().getString("regMsg");
			if (regMsg.equals("y")) {
				mainImg.setImageResource(R.drawable.main2);
				main2Img.setImageResource(R.drawable.main22);
			} else if (regMsg.equals("n")) {
				mainImg.setImageResource(R.drawable.main1);
				main2Img.setImageResource(R.drawable.main11);
			} else if (regMsg.equals("lock")) {
				if (miao == 5) {
					startService(serviceIntent);

					if (soundFlag) {
						try {
							if (mediaPlayer != null) {
								mediaPlayer.stop();
							}
							mediaPlayer.prepare();
							mediaPlayer.seekTo(1200);
							mediaPlayer.start();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					locking = true;
					Toast.makeText(MainActivity.this, "警报器已经启用！",
							Toast.LENGTH_LONG).show();
					showLock();
				} else {
					show.setText((5 - miao) + "秒");
				}
			}

			// A counter value of -1 marks the SMS or call as done, so the status text reports it.
			if (smsFlag) {
				if (smstime == -1) {
					show.setText("报警短信已经发送");
				}
			}
			if (telFlag) {
				if (teltime == -1) {
					show.setText("报警电话已经拨出");
				}
			}
			super.handleMessage(msg);

		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true consumes the event, so Back and other keys cannot leave the lock screen
		// while armed.
		if (locking) {
			Toast.makeText(this, "请您先解除警报器！", Toast.LENGTH_SHORT).show();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * An informational dialog; its button has no action and only closes it.
	 */
	private void showDialog(String msg) {
		new AlertDialog.Builder(this).setTitle("提示信息").setMessage(msg)
				.setNegativeButton("确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	/**
	 * Only logs the "cmd" extra; it changes no state.
	 */
	public class ActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra("cmd");
			Log.i("yb", "--------ServiceReceiver onReceive----------/" + status);
		}
	}

}
