/*
 * Started by MainActivity 5 seconds after lock, and stopped by its unlock. Registers the sensor
 * chosen in the "code" preferences; the first reading is the baseline, and a large enough change
 * starts the looped alarm sound and the vibration, then sends the SMS and places the call after
 * the same delays as MobileAlarm_A. Each step is told to the activity by an "activity" broadcast
 * whose "cmd" extra names it.
 */
package oms.yb.alarm.a;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

public class AlarmService extends Service {
	private SensorManager sensorMgr;
	private Sensor sensor=null;
	private Vibrator vibrator=null;	//震动器
	private MediaPlayer alarmPlayer;
	private Handler handler=new Handler();
	private String smsTel="",telTel="",sens="";
	private boolean vibFlag=true;
	private boolean flag=true;	//判断手机第一次被拿起的标志
	private float X=0,Y=0;	//基准值，X为0表示还没有基准值

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
		sensorMgr=(SensorManager)getSystemService(SENSOR_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences preferences=getSharedPreferences("code", MODE_PRIVATE);
		sens=preferences.getString("sensor", "");
		smsTel=preferences.getString("sms", "");
		telTel=preferences.getString("tel", "");
		vibFlag=preferences.getString("vib", "").equals("1");
		if(sens.equals("0")||sens.equals("")){
			sensor=sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}else if(sens.equals("2")){
			sensor=sensorMgr.getDefaultSensor(Sensor.TYPE_LIGHT);
		}
		if(!sensorMgr.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)){
			send("nosensor");
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	SensorEventListener listener=new SensorEventListener(){
		@Override
		public void onAccuracyChanged(Sensor s, int accuracy) {
		}
		@Override
		public void onSensorChanged(SensorEvent event) {
			float x=event.values[0], y=event.values[1];
			if(X==0){
				//第一次读数作为基准值，光线低于30时重新取基准值
				X=x;
				Y=y;
				if(sens.equals("2")&&(X<30)){
					X=0;
				}
				return;
			}
			boolean moved=(sens.equals("0")||sens.equals(""))&&(Math.abs(x-X)>3||Math.abs(y-Y)>3);
			boolean light=sens.equals("2")&&Math.abs(x-X)>50;
			if(flag&&(moved||light)){
				flag=false;	//防止第一次已经报警，下次不再报警。
				alarm();
			}
		}
	};

	private void alarm(){
		send("alarm");
		try{
			alarmPlayer=MediaPlayer.create(this, R.raw.alarmsound3);
			alarmPlayer.setLooping(true);
			alarmPlayer.start();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		if(vibFlag){
			vibrator.vibrate(new long[] { 100, 100, 100, 1000 }, 0);
		}
		if(!smsTel.equals("")){
			handler.postDelayed(new Runnable(){
				public void run(){
					SMSHelp.sendSMS(smsTel, "您绑定的手机有危险，请马上查看手机是否安全!", AlarmService.this);
					send("sms");
				}
			}, 6000);
		}
		if(!telTel.equals("")){
			handler.postDelayed(new Runnable(){
				public void run(){
					TELHelp.telCall(telTel, AlarmService.this);
					send("tel");
				}
			}, 12000);
		}
	}

	private void send(String cmd){
		Log.i("yb", "--------AlarmService----------/" + cmd);
		sendBroadcast(new Intent("activity").putExtra("cmd", cmd));
	}

	@Override
	public void onDestroy() {
		sensorMgr.unregisterListener(listener);
		handler.removeCallbacksAndMessages(null);	//取消还没发送的短信和电话
		if(alarmPlayer!=null){
			alarmPlayer.stop();
			alarmPlayer.release();
		}
		vibrator.cancel();
		super.onDestroy();
	}
}
