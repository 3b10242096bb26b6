/*
 * Runs as a started Android service that watches connectivity, keeps a five-second timer that
 * calls connect while the network is up and no connection is flagged, and polls every three
 * seconds to show or clear an ongoing app notification. onCreate registers the instance in
 * ActivityManagerUtil, the network receiver and the timer. onStartCommand sets the ActivityManager
 * and package name that isAppOnForeground reads and starts the polling thread; the default start
 * handling then calls onStart to read the push-server extras. isOpenNetWork, isConnected and
 * isStop are shared by the receiver, the timer thread, the polling thread and teardown, which
 * onDestroys performs once.
 */
package com.gardevik.gmpp.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Vibrator;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.view.LoginActivity;
import com.gardevik.gmpp.view.MainTabActivity;
import com.gardevik.gmpp.view.R;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PushService extends Service {
	
	public final String TAG = "IM";
	private NetworkChangedListener mNetworkChangedListener;
	private Intent mIntent;
	private String mDeviceID;
	private String mPushserver_ip;
	private int mPushserver_port;
	private final short MQTT_KEEP_ALIVE = 1800;
	/* 定时连接 */
	private Timer mAutoConnectionTimer;
	/* 判断网络是否已打开 */
	private boolean isOpenNetWork;
	/**
	 * Read by the timer task; in the code shown it becomes true only in onDestroys.
	 */
	public boolean isConnected = false;
	/**
	 * Ends the polling loop of onStartCommand when set, and tells onDestroy whether onDestroys has
	 * already done the teardown.
	 */
	private boolean isStop = false;

	/**
	 * 系统管理服务
	 */
	private ActivityManager mActivityManager;

	/**
	 * 当前包名
	 */
	private String mPackageName;

	@Override
	public void onCreate() {
		super.onCreate();
		// Registers this instance in the shared ActivityManagerUtil map under "PushService"; the
		// stopService override removes the entry again.
		ActivityManagerUtil.putObject("PushService", this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetworkChangedListener = new NetworkChangedListener();
		this.registerReceiver(mNetworkChangedListener, filter);
		// The first check runs five seconds after creation; until the receiver sees an available
		// network, isOpenNetWork stays false and ticks do nothing.
		beginConnectTimer();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A sticky restart after the process was killed brings no intent: the extras then read as
		// missing, and stopService still gets an intent for this service.
		mIntent = intent != null ? intent : new Intent(this, PushService.class);
		mDeviceID = mIntent.getStringExtra("device_id");
		mPushserver_ip = mIntent.getStringExtra("pushserver_ip");
		mPushserver_port = mIntent.getIntExtra("pushserver_port", 0);
	}
	
	private void beginConnectTimer() {
		// Cancelling first means repeated calls leave only one timer running.
		cancelConnectTimer();
		mAutoConnectionTimer = new Timer();
		mAutoConnectionTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Both flags are read on the timer's own thread; with no network, or once
				// isConnected is true, a tick skips connect.
				if (isOpenNetWork) {
					if (!isConnected) {
						connect();
					}
				}
			}
		}, 5000, 5000);
	}
	


	

	
	private synchronized void connect() {
		new Thread() {
			@Override
			public void run() {
				super.run();

            }
        }.start();
	}
	
	private void cancelConnectTimer() {
		// Timer.cancel discards the scheduled task, and nulling the field makes a second call do
		// nothing.
		if (mAutoConnectionTimer != null) {
			mAutoConnectionTimer.cancel();
			mAutoConnectionTimer = null;
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		
		// Returning null means clients cannot bind; the service is driven only by start and stop
		// requests.
		return null;
	}
	/**
	 * Undoes onCreate: stops the timer, sets isConnected so a tick already running skips connect,
	 * sets isStop so every polling loop exits after its current sleep, and unregisters the
	 * receiver, the null check keeping a second call from unregistering it again.
	 */
	public void onDestroys() {
		cancelConnectTimer();
		isConnected = true;
		isStop = true;
		if (mNetworkChangedListener!= null) {
			unregisterReceiver(mNetworkChangedListener);
			mNetworkChangedListener = null;
		}
		// Goes through the stopService override below, so the registry entry is dropped before the
		// stop request; mIntent is the intent kept by onStart.
		PushService.this.stopService(mIntent);
	} 

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopped by the system or by stopService without onDestroys(): the same teardown.
		if (!isStop) {
			onDestroys();
		}
	}

	@Override
	public boolean stopService(Intent name) {
		// Every stopService call made on this service, for any intent, drops the "PushService"
		// registry entry first.
		ActivityManagerUtil.remove("PushService");
		return super.stopService(name);
	}
	/**
	 * 取消通知
	 * 
	 */

	public void cancelNotification() {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(1);
	}


	//获取声音和震动的设置
	private boolean getState(Context context, String param) {
		SharedPreferences sp = context.getSharedPreferences("im",MODE_PRIVATE);
		//当前登录用户id
		String currentUserid = Constants.currentUserid; 
		// Keys are per user: for param "remind_push" and user id "42" the key is "remind_push_42";
		// a missing key reads as false, so the setting is off until stored.
		return sp.getBoolean(param+"_"+currentUserid, false);
	}

	//播放提示音
	private void playSound(Context context){
		try {
			// 创建SoundPool对象，最多同时播放1个音频，使用多媒体音频流
			SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			int hitOkSfx = soundPool.load(context, R.raw.msg, 0);
			// SoundPool.load is asynchronous, so this one-second sleep, which blocks the calling
			// thread, gives the sample time to load before play is called.
			Thread.sleep(1000);
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            
            float streamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Priority 1, no looping and normal rate 1.0; any exception during setup or playback
            // is only printed.
            soundPool.play(hitOkSfx, streamVolume, streamVolume, 1, 0, 1.0f);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//开始震动
	private void startShake(Context context) {
		try {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// Trace: wait 800 ms, vibrate 50 ms, pause 400 ms, vibrate 30 ms, about 1.28 s in all;
			// repeat index -1 plays the pattern once.
			long [] pattern = {800,50,400,30}; // OFF/ON/OFF/ON...
			vibrator.vibrate(pattern,-1);  
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Posts a reminder with id 0 only when neither MainTabActivity nor LoginActivity is registered
	 * and the user's remind_push setting is on; if either is registered it clears all of the app's
	 * notifications instead, including the ongoing one with id 1.
	 */
	private void showNotification(String message){
		 //获取通知栏对象
        NotificationManager notificationManager = (NotificationManager) 
            getSystemService(Context.NOTIFICATION_SERVICE);
        
        //注:Notification.FLAG_AUTO_CANCEL表示点击该通知栏后自动删除
        Notification notification = new Notification();
        
        // 在顶部通知栏中可以查看的提示信息
        notification.tickerText = getString(R.string.remind_push);
        
        //点击后自动清除
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        //通知栏显示所用到的图标
        notification.icon = R.drawable.notification_icon;
        
        //通知时间
        notification.when = System.currentTimeMillis();
        
        //设置从通知栏跳转到app
        Intent intent = new Intent(this, LoginActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        //下拉显示的有序信息
        notification.setLatestEventInfo(this, getString(R.string.remind_push), message, pendingIntent);
        
        //若已打开app,取消通知,反之，发出通知
        MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
        LoginActivity loginActivity = (LoginActivity) ActivityManagerUtil.getObject("LoginActivity");
        if(mainTabActivity != null || loginActivity != null){
        	notificationManager.cancelAll();
        }else{
        	if(getState(PushService.this, "remind_push")){
        		notificationManager.notify(0, notification);
        		playSound(this);
        	}
        }
	}
	
	/*****
	 * 获取当前Activity类
	 * @return
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("rawtypes")
	private Class getCurrentClass() throws ClassNotFoundException{
		// Returns MainTabActivity when nothing is registered under Constants.currentPage,
		// otherwise the runtime class of the registered object, which is looked up a second time.
		Object object = ActivityManagerUtil.getObject(Constants.currentPage);
		if(object == null){
			return MainTabActivity.class;
		}else{
			//当前显示的Activity对象
			return ActivityManagerUtil.getObject(Constants.currentPage).getClass();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 系统管理服务
		mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		//包名
		mPackageName = getPackageName();
		// Resetting isStop lets a new start run its loop after an earlier onDestroys; each start
		// command begins another polling thread, and all of them end only when isStop is set.
		isStop = false;
		new Thread() {
			public void run() {
				try {
					// Each pass sleeps 3 s, then: app in front clears notification 1; app in
					// background with both MainTabActivity and LoginActivity registered posts it;
					// in background with neither registered it is cleared; with only one
					// registered nothing changes. Any exception ends the loop for good, since the
					// catch is outside it.
					while (!isStop) {
							Thread.sleep(3000);
						MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
						LoginActivity loginActivity = (LoginActivity) ActivityManagerUtil.getObject("LoginActivity");
						if (PushService.this.isAppOnForeground()) {
							cancelNotification();
						}else if(!PushService.this.isAppOnForeground()&&mainTabActivity!=null&&loginActivity!=null){
							showNotification();
						}else if(!PushService.this.isAppOnForeground()&&mainTabActivity==null&&loginActivity==null){
							cancelNotification();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
		// The default implementation calls onStart with this intent and returns a sticky start
		// mode, so the system may restart the service with a null intent.
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * 判断APP是否在前台
	 * 
	 * @return true :app在前台
	 */
	public boolean isAppOnForeground() {
		// 判断当前应用是否是在前台，只需比较当前应用的包名即可
		List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager
				.getRunningAppProcesses();
		// A null process list counts as background.
		if (appProcesses == null)
			return false;
		Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator();
		while (iterator.hasNext()) {
			ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
			// 判断是否是应用，是否在前台
			if (appProcess.processName.equals(mPackageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
	
	
	private class NetworkChangedListener extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION
					.equals(intent.getAction())) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
		                .getSystemService(Context.CONNECTIVITY_SERVICE);
				boolean available = false;
				// With no active network, available stays false, and the timer stops calling
				// connect.
				if (null != connectivityManager.getActiveNetworkInfo()) {
					available = connectivityManager.getActiveNetworkInfo().isAvailable();
				}
				if (available) {
					isOpenNetWork = true;
				} else if (!available) {
					isOpenNetWork = false;
				}
			}
		}
	}

    //弹出通知
    private void showNotification(){
    	Notification notification;
    	
        final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        //标识符
		int icon = R.drawable.title_icon;
        CharSequence tickerText = this.getString(R.string.app_name);
        long when = System.currentTimeMillis();
        
        // Uses id 1, the same id cancelNotification clears, so each poll replaces the notification
        // rather than adding another.
        notification = new Notification(icon, tickerText, when);

        notification.flags |= Notification.FLAG_ONGOING_EVENT;		
        notification.flags |=Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
        //默认设置-系统默认的指示灯效果
        notification.defaults = Notification.DEFAULT_LIGHTS;
		
        CharSequence contentTitle = this.getString(R.string.app_name);
        CharSequence contentText = this.getString(R.string.app_notification1);
		
		//点击事件
       try {
    	   Intent notificationIntent = new Intent(this, getCurrentClass());
           // NEW_TASK is needed to start an activity from a service; with MAIN and LAUNCHER a tap
           // brings the app's existing task forward.
           notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
           notificationIntent.setAction(Intent.ACTION_MAIN);
           notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
           PendingIntent contentIntent = PendingIntent.getActivity(this, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
           notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
           notificationManager.notify(1, notification);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    }
}
