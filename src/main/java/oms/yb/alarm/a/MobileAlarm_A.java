/*
 * Turns the phone into an anti-theft alarm driven by the accelerometer or the light sensor, with
 * settings and the password kept in the "code" shared preferences. Tapping lock starts a 5-second
 * countdown thread that posts "lock" to the handler, which registers the listener, sets locking
 * and shows the lock screen. The first sensor reading becomes a baseline, and a large enough
 * deviation starts the sound, the vibration and one background thread. That thread counts down to
 * the SMS and the call and posts "y"/"n" messages that make the lock-screen images flicker.
 * Disarming clears locking so the thread exits, then unregisters and resets every counter and flag
 * before the main screen comes back.
 */
package oms.yb.alarm.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MobileAlarm_A extends Activity {
	
	/**
	 * Unlock password, reloaded from preferences; when it is empty the unlock button disarms
	 * without asking for input.
	 */
	private String pwd="";		//设置密码
	private String showpwd="";		//用于解锁时显示输入的密码
	private boolean soundFlag=true;		//声音开关
	private boolean vibFlag=true;		//震动开关
	private boolean smsFlag=false;		//短信开关
	private boolean telFlag=false;		//电话开关
	private boolean flickerFlag=true;	//图片闪烁开关
	/**
	 * True from successful sensor registration until disarm; the alert thread loops only while
	 * this stays true.
	 */
	private boolean locking=false;		//报警启动标志
	private boolean runing=false;	//报警短信电话拨打执行标志
	private boolean isAlarm=false;	//判断手机被人为拿起开关
	/**
	 * Set to false by the first trigger and reset only by unregister, so one arming detects the
	 * pickup once.
	 */
	private boolean flag=true;	//判断手机第一次被拿起的标志
	private PowerManager pm;
	private PowerManager.WakeLock mWakeLock;
	private SensorManager sensorMgr;
	private Sensor sensor=null;
	/**
	 * X, Y and Z hold the baseline reading; X equal to 0 means no baseline yet, so the next event
	 * becomes the baseline.
	 */
	private float X=0,Y=0,Z=0,x,y,z;
	private String xyz="",msg="y"; 
	private Vibrator vibrator=null;	//震动器
	private MediaPlayer mediaPlayer;
	private MediaPlayer alarmPlayer;
	private String smsTel="",telTel="",sens="";		//接受短信、拨打电话电话号码;接收感应模式;
	//感应时间变量
	private int smstime=20,teltime=40,miao=0;
	
	private RelativeLayout bgLayout;
	private TextView show;
	private ImageView img;			//图片
	private ImageView mainImg;		//大图片
	private ImageView main2Img;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("yb", "--------"+Build.MODEL);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设置窗口保持长亮
		vibrator=(Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
		sensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
		// The blipblip clip is the short arm/disarm cue, and alarmsound3 is looped during an
		// alarm.
		if(soundFlag){
	           mediaPlayer=MediaPlayer.create(this, R.raw.blipblip);
	           alarmPlayer=MediaPlayer.create(this, R.raw.alarmsound3);
		}
		// read returns "" rather than null when nothing is stored, so pwd stays empty when no
		// password was saved.
		String p=read("pwd");
        if(p!=null){
        	pwd=p;
        }
		showMain(); //显示主界面
	}
	//注册监听器
	boolean register(){
		Log.i("yb", "--------register--------");
		//注册传感器监听器
        sens=read("sensor");
        if((sens.equals("0"))||sens.equals("")){        //根据您选择的感应器类型，定义相应
            sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }else if(sens.equals("2")){
        	sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_LIGHT);
        }
        return sensorMgr.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME); 
    }
    //取消监听器
    void unregister(){
    	Log.i("yb", "--------unregister--------");
    	//unregisterListener撤销注册
        sensorMgr.unregisterListener(listener);
        X=0;	//重置X值
        Y=0;	//重置Y值
        Z=0;	//重置Z值
        isAlarm=false;	//重置感应值
        flag=true;		//重置第一次为被拿起状态
        smstime=20;
        teltime=40;
        miao=0;
        show.setText("");
    }
    SensorEventListener listener = new SensorEventListener(){
		@Override
		public void onAccuracyChanged(Sensor s, int accuracy) {
		}
		@Override
		public void onSensorChanged(SensorEvent event) {
			//x y z 是传感器数值
           x = event.values[0];
           y = event.values[1];
           z = event.values[2];
           xyz="x="+x+"    y="+y+"    z="+z;
           Log.i("yb", xyz);
           if (X==0) {
				//第一次读数作为基准值
				X=x;
				Y=y;
				Z=z;
				Log.i("yb", "************ x="+x+"    y="+y+"    z="+z);
				// A light baseline under 30 is discarded; for example, a first reading of 12 puts
				// X back to 0, and the baseline is retaken on the next event.
				if(sens.equals("2")&&(X<30)){
					X=0;
				}
			}else{
      		show.setText(xyz);
      		if(flag){
      			if(sens.equals("0")||sens.equals("")){
           		// Only x and y are checked. For example, with baseline X=0.2 a reading of x=3.5
           		// gives 0.2+3 < 3.5, which triggers the alarm.
           		if ((X+3<x)||(X-3>x)||(Y+3<y)||(Y-3>y)) {//1, 一旦有任何的移动都判定为接起来。
           				isAlarm=true;
           				flag=false;//防止第一次已经报警，下次不再报警。
           		}
           	}else if(sens.equals("2")){
           		// For example, with baseline X=120 and a reading of 40, the difference of 80 is
           		// above 50, so the alarm triggers.
           		if((Math.abs(x-X)>50)){
           				isAlarm=true;
           				flag=false;//防止第一次已经报警，下次不再报警。
           		}
           	}
      		}
			// isAlarm is cleared at the end of this block, so the sound, vibration and background
			// setup run once per trigger, while the thread keeps running.
			if(isAlarm){
				if(smsFlag&&telFlag)
	        	show.setText("5秒钟后，报警短信自动发送 。\n10秒钟后，报警电话自动拨出");
	        	else if(smsFlag)
	        		show.setText("5秒钟后，报警短信自动发送。");
	        	else if(telFlag)
	        		show.setText("10秒钟后，报警电话自动拨出。");
	        	// runing keeps a second trigger from starting another alert thread; disarming sets
	        	// it back to false.
	        	if(runing==false){
	           		runing=true;
	           		new Thread(){
	           			public void run(){
	           				while(locking==true){
	           					try {
									sleep(300);
									if(locking==false){	//已解除，不再改动已重置的计数
										break;
									}
									// Each 300 ms tick decrements the counter. smstime reaches 0
									// after 20 ticks, so the SMS goes out on the 21st tick (about
									// 6.3 s). It then drops to -1, so it is sent only once and the
									// handler can report it. The call follows on tick 41 (about
									// 12.3 s). With the channel off, the counter stays at 0.
									if(smstime>0){
										smstime--;
									}else if(smstime==0&&smsFlag){
										SMSHelp.sendSMS(smsTel, "您绑定的手机有危险，请马上查看手机是否安全!", MobileAlarm_A.this);
										Log.i("yb", "----------SMS Send");
										smstime--;
									}
									if(teltime>0){
										teltime--;
									}else if((teltime==0)&&telFlag){
										TELHelp.telCall(telTel, MobileAlarm_A.this);
										Log.i("yb", "----------tel Call");
										teltime--;
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
		           				// With flicker on, msg alternates every tick; with flicker off, it
		           				// is always "n", so the handler keeps the static images.
		           				if(flickerFlag){
		           				if(msg.equals("y"))
		           					msg="n";
		           				else
		           					msg="y";
		           				}else
		           					msg="n";
		           				// The image swap is posted to the handler, which runs on the main
		           				// thread, because views are not touched from this worker thread.
		           				Message message = handler.obtainMessage();
		           				Bundle data = new Bundle();
		           				data.putString("regMsg", msg);
		           				message.setData(data);
		           				handler.sendMessage(message);
	           				}
	           			}
	           		}.start();
	           	}
				 if (soundFlag) {
					 try{
		                	// The loop player is restarted only when it is not already playing;
		                	// prepare is needed again after stop before start can run.
		                	if (alarmPlayer!=null&&!alarmPlayer.isPlaying()) {
		                		alarmPlayer.stop();
			                    alarmPlayer.prepare();
			                    alarmPlayer.setLooping(true);
			                    alarmPlayer.start();	
		                	}
					 }catch(Exception ex){
						 ex.printStackTrace();
					 }
	            }
	        	if(vibFlag){	//是否选震动	
					// Pattern: wait 100 ms, vibrate 100 ms, wait 100 ms, vibrate 1000 ms, then
					// repeat from index 0 until vibrator.cancel.
					vibrator.vibrate(new long[] { 100, 100, 100, 1000 }, 0);
					Log.i("yb", "----------vibrator ok");
				}
	        	// bgLayout, mainImg and main2Img are assigned only in showLock, which the arming
	        	// branch of the handler runs right after registering the listener.
	        	bgLayout.setBackgroundResource(R.drawable.bg);
	        	isAlarm=false;
			}
			}
		}
	 };
	 
	 /**
	  * Handles three message kinds: "y" and "n" from the alert thread swap the lock-screen images,
	  * and "lock" from the countdown thread arms the alarm.
	  */
	 private Handler handler = new Handler() {
         public void handleMessage(Message msg) {
                String regMsg = msg.getData().getString("regMsg");
                if(regMsg.equals("y")){
               	 mainImg.setImageResource(R.drawable.main2);
               	 main2Img.setImageResource(R.drawable.main22);
               	
                }else if(regMsg.equals("n")){
               	 mainImg.setImageResource(R.drawable.main1);
               	 main2Img.setImageResource(R.drawable.main11);
               	 
                }else if(regMsg.equals("lock")){
               	// miao equals 5 once the countdown thread has finished its five one-second sleeps.
               	if (miao==5) {
               		if(register()){	//是否成功注册传感器监听
               			if (soundFlag) {
               				try{
		                	  if (mediaPlayer!=null) {
		                		  mediaPlayer.stop();
		                	  }
		                      mediaPlayer.prepare();
		                      // Playback starts 1200 ms into the clip, skipping its opening part.
		                      mediaPlayer.seekTo(1200);
		                      mediaPlayer.start();
               				}catch(Exception ex){
               					ex.printStackTrace();
               				}
	                 	}
               			locking=true;
	                 	Toast.makeText(MobileAlarm_A.this, "警报器已经启用！", Toast.LENGTH_LONG).show();
	                 	showLock();
               		}else{
               			isClick=true;	//没有启用警报器，按键恢复作用
               			showDialog("当前手机硬件不具备此种感应模块，请选择其它感应方式。");
               		}
               	 
				}else{
					show.setText(5-miao+"秒");
				}
                }
                // A counter of -1 means the alert thread already sent the SMS or placed the call.
                if(smsFlag&&smstime==-1){
                	show.setText("报警短信已经发送");
                }
                if(telFlag&&teltime==-1){
                	show.setText("报警电话已经拨出");
                }
                super.handleMessage(msg);
          }
    };
     /**
      * Set to false from the lock tap until disarm; during that time dispatchKeyEvent swallows
      * every key event.
      */
     private boolean isClick=true;//判断手机按键是否起作用
	public void showMain(){//选择初始界面显示
		setContentView(R.layout.main);
		show=(TextView) findViewById(R.id.show);
		Button lock=(Button) findViewById(R.id.lock);
		lock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isClick==false){	//倒计时中，不再启动计时线程
					return;
				}
				Toast.makeText(MobileAlarm_A.this, "警报器5秒钟后启用！", Toast.LENGTH_LONG).show();
				isClick=false;
				new Thread(){
           			public void run(){
           				// miao is shared with the handler, which arms only when it reads 5.
           				miao=0;
           				while(miao<5)
           				{
           					miao++;
           					try {
               					sleep(1000); //延迟1秒钟
               					} catch (InterruptedException e) {
									e.printStackTrace();
								}
           				}
           				Message message = handler.obtainMessage();
           				Bundle data = new Bundle();
           				data.putString("regMsg", "lock");
           				message.setData(data);
           				handler.sendMessage(message);
           			}
           		}.start();
			}
		});
		Button setting=(Button) findViewById(R.id.setting);
		setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i=new Intent();
				i.setClass(MobileAlarm_A.this, SettingActivity.class);
				startActivity(i);
			}
		});
		Button unlock=(Button) findViewById(R.id.unlock);
		// There is nothing to disarm on the main screen, so unlock stays disabled there.
		unlock.setEnabled(false);
	}
	public void showPwd(){//输入密码显示
		setContentView(R.layout.pwd);
		String p=read("pwd");
        if(p!=null){
        	pwd=p;
        }
		Button[] num={
				(Button) findViewById(R.id.s0),
				(Button) findViewById(R.id.s1),
				(Button) findViewById(R.id.s2),
				(Button) findViewById(R.id.s3),
				(Button) findViewById(R.id.s4),
				(Button) findViewById(R.id.s5),
				(Button) findViewById(R.id.s6),
				(Button) findViewById(R.id.s7),
				(Button) findViewById(R.id.s8),
				(Button) findViewById(R.id.s9)
		};
		final TextView pwdtxt=(TextView) findViewById(R.id.pwdtxt);
		for(Button btn:num){
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String b=((Button) v).getText().toString();
					// Each digit button appends its own label, so the field holds the whole entry
					// that submit checks.
					pwdtxt.setText(pwdtxt.getText()+b);
				}
			});
		}
		Button cancel=(Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showpwd="";
				pwdtxt.setText("");
			}
		});
		//密码提交界面
		Button submit=(Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When armed, the entry is checked against pwd; when not armed, it is saved as the
				// new password.
				if(locking){
					Log.i("yb", "------------password check");
					if(pwdtxt.getText().equals(pwd)){
						if (soundFlag) {
							try{
								if (alarmPlayer!=null) {
	                           		 alarmPlayer.stop();
								}
	                           	  if (mediaPlayer!=null) {
	                           		  mediaPlayer.stop();
	                           			}
	                           	  mediaPlayer.prepare();
	                           	  mediaPlayer.seekTo(1200);
	                           	  mediaPlayer.start();
							}catch(Exception ex){
							 ex.printStackTrace();
							}
						}
						if(vibFlag){
							vibrator.cancel();//停止震动
						}
						// Clearing locking ends the alert thread's loop; unregister then resets
						// the baseline and counters for the next arming.
						locking=false;
						runing=false;
						isClick=true;
						unregister();
			    		Toast.makeText(MobileAlarm_A.this, "警报器已经解除！", Toast.LENGTH_SHORT).show();
			    		showMain();//解锁成功显示系统界面
					}else{
				    	Toast.makeText(MobileAlarm_A.this, "密码输入错误！", Toast.LENGTH_SHORT).show();
				    	// A wrong entry returns to the lock screen, which rebinds its views, so
				    	// the flicker and the background keep working.
				    	showLock();//密码输入错误，继续显示报警界面
					}
				}else{
					pwd=pwdtxt.getText().toString();
					write("pwd", pwd);
					Toast.makeText(MobileAlarm_A.this, "警报器密码设置成功！", Toast.LENGTH_SHORT).show();
					showMain();
				}
			}
		});
	}
	public void showLock(){//发生警报，显示报警界面。
		// Replaces the layout, so show, bgLayout and the image views are re-looked-up here; show
		// then points at the lock layout's text.
		setContentView(R.layout.lock);
		
		bgLayout=(RelativeLayout) findViewById(R.id.bgLayout);
		show=(TextView) findViewById(R.id.show);
		Button unlock=(Button) findViewById(R.id.unlock);
		img=(ImageView) findViewById(R.id.img);
		mainImg=(ImageView) findViewById(R.id.main);
		main2Img=(ImageView) findViewById(R.id.main2);
		unlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With no password set, the unlock button disarms straight away, using the same
				// teardown as a correct password.
				if((pwd==null)||pwd.equals("")){
					if (soundFlag) {
						try{
							if (alarmPlayer!=null) {
	                       		 alarmPlayer.stop();
							}
	                       	  if (mediaPlayer!=null) {
	                       		  mediaPlayer.stop();
	                       			}
	                       	  mediaPlayer.prepare();
	                       	  mediaPlayer.seekTo(1200);
	                       	  mediaPlayer.start();
						}catch(Exception ex){
						 ex.printStackTrace();
						}
					}
					if(vibFlag){
					vibrator.cancel();
					}
				
					locking=false;
					runing=false;
					isClick=true;
					unregister();
			    	Toast.makeText(MobileAlarm_A.this, "警报器已经解除警报！", Toast.LENGTH_SHORT).show();
			    	showMain();
				}else{
					Toast.makeText(MobileAlarm_A.this, "请您输入警报器解除密码！", Toast.LENGTH_SHORT).show();
					showPwd();
				}
				
			}
		});
		Button lock=(Button) findViewById(R.id.lock);
		// Lock and settings are disabled while armed, so neither can be used until disarm.
		lock.setEnabled(false);
		Button setting=(Button) findViewById(R.id.setting);
		setting.setEnabled(false);
	}
	public void write(String name,String data){
		  try {
			  // commit writes synchronously before the toast that follows.
			  SharedPreferences preferences=getSharedPreferences("code", MODE_PRIVATE);
			  SharedPreferences.Editor editor=preferences.edit();
			  editor.putString(name, data);
			  editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		public String read(String name){
			String data="";
			try {
				// Missing keys and failures both yield "", which callers treat as "not set".
				data=getSharedPreferences("code",MODE_PRIVATE).getString(name,"");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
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
		if(mediaPlayer!=null){
			mediaPlayer.release();
		}
		if(alarmPlayer!=null){
			alarmPlayer.release();
		}
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		// While an alarm is going off (flag is cleared by the trigger), the vibration pattern is
		// restarted on resume.
		if (locking&&!flag&&vibFlag) {
			vibrator.cancel();
			vibrator.vibrate(new long[]{100,100,100,1000},0);//重启震动
		}
		// A missing "vol" marks a first run, so defaults are seeded with vibration and flicker on.
		if(read("vol").equals("")){
			write("vol", "14");
			write("vib", "1");
			write("flicker","1");
		}
		String p=read("pwd");
        if(p!=null){
        	pwd=p;
        }
        // Settings are reloaded on every resume, so values changed in SettingActivity apply on
        // return.
        if(read("vib").equals("1"))
        	vibFlag=true;
        else
        	vibFlag=false;
        if(read("flicker").equals("1"))
        	flickerFlag=true;
        else
        	flickerFlag=false;
		// A non-empty stored number both enables the SMS and gives its destination; the same rule
		// holds for the call below.
		String sms=read("sms");
        if(!sms.equals("")){
        	smsFlag=true;
        	smsTel=sms;
        }else{
        	smsFlag=false;
        	smsTel="";
        }
        String tel=read("tel");
        if(!tel.equals("")){
			telFlag=true;
			telTel=tel;
		}else{
			telFlag=false;
			telTel="";
		}
	super.onResume();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true consumes the key event, so keys have no effect while armed or counting
		// down.
		if(isClick==false){
			Toast.makeText(MobileAlarm_A.this, "请您先解除警报器！", Toast.LENGTH_SHORT).show();
			return true;
		}else{
			return super.dispatchKeyEvent(event);
		}
	}
	private void showDialog(String msg){
		 new AlertDialog.Builder(this).setTitle("提示信息").setMessage(msg)
			.setNegativeButton("确认",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).show();
	}
	//menu show
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 0 and 1 match the cases in onOptionsItemSelected.
		menu.add(0,0,1,"帮助");
		menu.add(0,1,1,"关于");
		return true;
	}
	//click menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				// Shows fixed help text in a dialog.
				new AlertDialog.Builder(MobileAlarm_A.this)
				.setTitle("使用帮助")
				.setMessage("1.点击设置可以对报警器相关参数进行设置.\n2.点击保护后请把手机放好,5秒钟后进入报警状态.\n3.点击解除后输入密码,报警解除(默认没有密码).\n4.报警启动后请不要使手机进入锁屏状态(锁屏状态下感应会失效).")
				.setNegativeButton("确认",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
				break;
			case 1:
				// Shows a fixed about text in a dialog.
				new AlertDialog.Builder(MobileAlarm_A.this)
				.setTitle("关于我们")
				.setMessage("手机防盗报警器2011版\n\n制作：示例工作室\n邮箱：contact@mail.example\n关注：blog.example/alarm\n")
				.setNegativeButton("确认",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
				break;
		}
	return super.onOptionsItemSelected(item);
	}
}
