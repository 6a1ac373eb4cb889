/*
 * Background Android service that posts status-bar notifications from two server-configured
 * sources: offline messages, chosen by how many hours the host app has not been running, and a
 * single online message shown inside a time window. onCreate reads the title and notice URL from
 * manifest metadata and restores both configurations from SharedPreferences, with the offline one
 * falling back to the embedded json field, then starts a Timer. Each 30-second tick records
 * whether the app is running and polls the server on every sixth tick. It then tries the online
 * message first, and tries an offline one only when no online notice went out. Server replies pass
 * through dealResp, which replaces the in-memory configuration and stores the raw JSON so that the
 * next onCreate restores it.
 */
package com.jy.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {

	public static final String TAG = NotificationService.class.getName();
	private Timer messageCheckTimer;
	/**
	 * Minimum gap in seconds between two offline notifications: 3660 s, just over an hour,
	 * compared against times taken as currentTimeMillis()/1000.
	 */
	private static final long OFFLINE_INTERVAL = 61*60;
	/**
	 * Timer period in milliseconds; showOnLineNotice also uses it as the width of the window after
	 * each online point, so a point is matched on about one tick.
	 */
	private static final int  SERVER_TIME_INTERVAL = 30 * 1000;
	/**
	 * The server is polled on ticks whose counter is a multiple of this (0, 6, 12…), that is every
	 * 3 minutes at the 30 s period.
	 */
	private static final int  CHECK_MSG_INTERVAL = 6;
	
	/**
	 * Notification title; onCreate replaces this default with the appName manifest metadata value.
	 */
	private static String title = "奥特超人打怪兽";
	/**
	 * Set on every tick from ServiceUtils.checkAppIsRuning and read by showOnLineNotice in the
	 * same tick.
	 */
	private boolean isRuning = false;
	String noticeUrl;	
	/**
	 * Version of the loaded offline configuration; it is sent with type 0 polls, and a reply
	 * carrying a different ver replaces the configuration.
	 */
	int ver = 0;
	private SharedPreferences prefs;
	/**
	 * Static, so the count lives as long as the process, not the service instance.
	 */
	private static int interval_counter = 0; 
	
	private OnLineMsg onLineMsg;
	/**
	 * Seconds timestamp of the last offline notification, restored from LAST_OFF_TIME by
	 * initOfflineMsg.
	 */
	private static long lastOffTime = 0;
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			prefs = getBaseContext().getSharedPreferences("noticeService", Context.MODE_PRIVATE);
			ApplicationInfo appInfo = getBaseContext().getPackageManager().getApplicationInfo(getBaseContext().getPackageName(), PackageManager.GET_META_DATA);  
			title = appInfo.metaData.get("appName").toString();
			noticeUrl = appInfo.metaData.getString("noticeUrl");
			System.out.println(title);
			
			// With nothing stored, the embedded default json is parsed, so a fresh install still
			// has checkpoints and messages.
			String offline = prefs.getString("OFFLineMsg", json);
			JSONObject object = new JSONObject(offline);
			initOfflineMsg(object);
			
			String online =  prefs.getString("OnLineMsg", "");
			if (!"".equals(online)) {
				JSONObject onlineObject = new JSONObject(online);
				initOnlineMsg(onlineObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		checkTimer();
		Log.d(TAG, "--------------------------------------------------- Create NotificationService~");	
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "--------------------------------------------------- Create onDestroy~");
		// Cancelling stops further ticks; a new service instance starts its own timer through
		// checkTimer.
		messageCheckTimer.cancel();
		stopSelf();
		super.onDestroy();
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		Log.d(TAG, "--------------------------------------------------- Create unbindService~");
		super.unbindService(conn);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service runs only when started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "--------------------------------------------------- Start Command~");
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and restarts the timer.
		return START_STICKY;
	}

	private void checkTimer() {
		// The null check keeps one timer per instance; the first tick comes 10 s after creation.
		if (messageCheckTimer == null) {
			messageCheckTimer = new Timer();
			messageCheckTimer.schedule(new ServerMessageCheckTask(), 10 * 1000,
					SERVER_TIME_INTERVAL);
		}
	}

	class ServerMessageCheckTask extends TimerTask {
		
		@Override
		public void run() {
			Log.d(TAG, "--------------------------------------------------- Create ServerMessageCheckTask~");
			isRuning = ServiceUtils.checkAppIsRuning(getBaseContext(), getBaseContext().getPackageName());
			if (isRuning) {
				// Recording the time on every running tick lets showOffLineNotice measure how long
				// the app has been closed.
				prefs.edit().putLong("LAST_ONLINE_TIME", System.currentTimeMillis()).commit();
			}
			if (interval_counter % CHECK_MSG_INTERVAL == 0){
				checkServerMessage(1);//check online msg
				checkServerMessage(0);//check offline msg
			}
			interval_counter++;
			System.out.println("interval counter:" + interval_counter);
			
			// The online message takes priority. An offline one is tried only when the app is not
			// running and OFFLINE_INTERVAL has passed, and lastOffTime advances only when a notice
			// was actually sent, so a tick with no match retries on the next one.
			if (!showOnLineNotice()) {
				long now = System.currentTimeMillis()/1000;
				if (!isRuning && (now - lastOffTime) > OFFLINE_INTERVAL) {
					if (showOffLineNotice()) {
						lastOffTime = now;
						prefs.edit().putLong("LAST_OFF_TIME", lastOffTime).commit();
					}
				}
			}
		}
	}
	
	protected boolean showOffLineNotice() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// Time of day packed as hhmm to compare with the checkpoint t1/t2 values; for example
		// 20:15 gives 2015, inside the default 2000–2100 range.
		int t = hour *100 + minute;
		
		long onlineTime = prefs.getLong("LAST_ONLINE_TIME", 0);
		if (onlineTime == 0) {
			onlineTime = System.currentTimeMillis();
			prefs.edit().putLong("LAST_ONLINE_TIME", onlineTime).commit();
		}
		// Whole hours since the app was last seen running. When no time was stored, the count
		// runs from the time stored just above, so it is 0.
		int offLineTime = (int) ((System.currentTimeMillis() - onlineTime) / (60 *60 * 1000));
		// The first checkpoint containing t wins, and within it the first message whose inclusive
		// min..max hour range contains offLineTime; with the default config, 30 hours offline at
		// 8:45 picks the 25–48 tier.
		int len = checkPoints.size();
		int len2 = msgList.size();
		if (len > 0 && len2 > 0) {
			for (int i = 0; i<len; i++) {
				HashMap<String, Integer> checkPoint = (HashMap<String, Integer>) checkPoints.get(i);
				if (t >= checkPoint.get("t1") && t <= checkPoint.get("t2")) {
					for (int j = 0; j<len2;j++) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> msgItem = (HashMap<String, Object>) msgList.get(j);
						int min = (Integer) msgItem.get("min");
						int max = (Integer) msgItem.get("max");
						
						if (offLineTime >= min && offLineTime <= max) {
							String msg = (String) msgItem.get("msg");
							sendNotification(msg);
							return true;
						}
					}
				}
			}
		}
		return 	false;
	}

	/**
	 * Offline configuration as parsed by initOfflineMsg: checkpoints hold Integer t1/t2 in hhmm,
	 * and messages hold Integer min/max in hours plus a String msg.
	 */
	private ArrayList<Object> checkPoints = new ArrayList<Object>();
	private ArrayList<Object> msgList = new ArrayList<Object>();
	
	private void initOfflineMsg(JSONObject object) {
		try {
			// The lists are cleared first; if parsing fails part-way, the partly filled lists stay
			// and ver keeps its previous value.
			checkPoints.clear();
			JSONArray points = object.getJSONArray("checkPoints");
			for (int i = 0; i < points.length(); i++) {
				JSONObject pointJson = (JSONObject) points.get(i);
				HashMap<String, Integer> checkPoint = new HashMap<String, Integer>();
				checkPoint.put("t1", pointJson.getInt("t1"));
				checkPoint.put("t2", pointJson.getInt("t2"));
				checkPoints.add(checkPoint);
				System.out.println(pointJson.getInt("t1") + ":" + pointJson.getInt("t2"));
			}
			
			msgList.clear();
			JSONArray msgs = object.getJSONArray("msgList");
			for (int i = 0; i < msgs.length(); i++) {
				JSONObject msgJson = (JSONObject) msgs.get(i);
				HashMap<String, Object> msgItem = new HashMap<String, Object>();
				msgItem.put("min", msgJson.getInt("min"));
				msgItem.put("max", msgJson.getInt("max"));
				msgItem.put("msg", msgJson.getString("msg"));
				msgList.add(msgItem);
				System.out.println(msgJson.getInt("min") + ":" + msgJson.getInt("max"));
			}
			this.ver = object.getInt("ver");
			// Reloading lastOffTime here keeps the one-hour spacing across service restarts.
			this.lastOffTime = prefs.getLong("LAST_OFF_TIME", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean initOnlineMsg(JSONObject object) {
		boolean changed = false;
		try {
			// A reply without id removes the online message. A different id replaces it, and only
			// that case returns true; the same id keeps the existing object, so its lastTime and
			// times are not reset.
			if (!object.has("id")) {
				onLineMsg = null;
			}else {
				int id = object.getInt("id");
				if (onLineMsg == null || id != onLineMsg.id) {
					onLineMsg = new OnLineMsg();
					onLineMsg.setValues(object);
					changed = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return changed;
	}	
	
	private void dealResp(String jsonStr){
		System.out.println("resp:"+jsonStr);
		try {
			JSONObject object = new JSONObject(jsonStr);
			int type = object.getInt("type");
			// Type 0 replies are applied and stored only when their ver differs from the loaded
			// one; type 1 replies are stored only when initOnlineMsg reports a new id. Any other
			// type is ignored.
			if (type == 0 ) {
				if (object.has("ver")) {
					int v = object.getInt("ver");
					if (v != ver) {
						initOfflineMsg(object);
						prefs.edit().putString("OFFLineMsg", jsonStr).commit();
					}
				}
			}else if (type == 1) {
				System.out.println(jsonStr);
				if (initOnlineMsg(object)) {
					prefs.edit().putString("OnLineMsg", jsonStr).commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void checkServerMessage(int type) {
		try {
			if (noticeUrl != null) {
				RequestParams params = new RequestParams();
				// Each poll tells the server what it already has: type 0 sends the offline ver,
				// and type 1 sends the current online id, or 0 when none is held.
				if (type == 0 ) {
					params.put("type", "0");
					params.put("ver", String.valueOf(ver));
				}else {
					params.put("type", "1");
					params.put("id", String.valueOf(onLineMsg == null?0:onLineMsg.id));
				}
				AsyncHttpClient client = new AsyncHttpClient();
				AsyncHttpResponseHandler resp = new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(String response) {
						// Blank bodies, either empty or a lone newline, are dropped before
						// parsing.
						if (!"".equals(response) && !"\n".equals(response)){
							dealResp(response);
						}
					}
					@Override
					public void onFailure(Throwable e, String data) {
						System.out.println("fail:" + e.toString());
					}
				};
				client.post(noticeUrl,params,resp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean showOnLineNotice() {
		if (onLineMsg == null) {
			return false;
		}
		long now = System.currentTimeMillis()/1000;
		// startTime and endTime are in seconds and are inclusive at both ends.
		if (now < onLineMsg.startTime || now > onLineMsg.endTime) {
			return false;
		}
		
		if (isRuning && !onLineMsg.showInRunning) {
			return false;
		}
		
		//check right time
		if (onLineMsg.points.size() > 0) {
			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int sec = calendar.get(Calendar.SECOND);
			int s = hour*3600 + minute * 60 + sec;
			boolean found = false;
			for (int i = 0;i<onLineMsg.points.size();i++) {
				System.out.println("s:" + s + ", p:" + onLineMsg.points.get(i));
				int  sincePoint = (s - onLineMsg.points.get(i))*1000;
				if (sincePoint > 0 && sincePoint <= SERVER_TIME_INTERVAL) {
					found = true;
					break;
				}
			}
			if (!found) return false;
		}
		
		sendNotification(onLineMsg.msg);
		try {
			// Delivery time and count are stored so they survive a restart while the id stays the
			// same.
			onLineMsg.lastTime = now;
			onLineMsg.times += 1;
			prefs.edit().putString("OnLineMsg", onLineMsg.toJson()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	private void sendNotification(String msg) {
		// Without a launch intent for this package, nothing is posted.
		Intent activityIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		if (activityIntent != null) {
			Notification notify = new Notification(getBaseContext().getApplicationInfo().icon, msg, System.currentTimeMillis());
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its
			// extras.
			PendingIntent pendIntent = PendingIntent.getActivity(getBaseContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notify.ledARGB = 0xffffff; 
			notify.ledOnMS = 300; 
			notify.ledOffMS = 1000;
			notify.flags |= Notification.FLAG_SHOW_LIGHTS;
			notify.flags |= Notification.FLAG_AUTO_CANCEL;
			notify.defaults |= Notification.DEFAULT_SOUND;
			notify.setLatestEventInfo(getBaseContext(), title, msg, pendIntent);
			NotificationManager notificationManager = 
							(NotificationManager)getBaseContext().
										getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Fixed id 0 means each notification replaces the previous one instead of stacking.
			notificationManager.notify(0, notify);
		}
	}
	
	/**
	 * One server-defined online message with its delivery bookkeeping; points are seconds since
	 * midnight.
	 */
	class OnLineMsg {
    	private int id;
    	private long startTime, endTime, lastTime; 
    	private int times;
    	private boolean showInRunning;
    	private String msg;
    	private ArrayList<Integer> points = new ArrayList<Integer>();
    	@SuppressWarnings("unused")
		private int maxTime,interval;

    	protected void setValues(JSONObject object) {
    		try {
    			id = object.getInt("id");
    			startTime = object.getLong("startTime");
    			endTime = object.getLong("endTime");
    			showInRunning = object.getBoolean("showInRunning");
    			msg = object.getString("msg");
    			// lastTime and times are optional, so a server reply starts the counters at 0
    			// while a stored copy restores them.
    			if (object.has("lastTime")) {
    				lastTime = object.getLong("lastTime");
    			}
    			if (object.has("times")) {
    				times = object.getInt("times");
    			}
    			// points is a comma-separated list of h, h:m or h:m:s entries; for example "8:30"
    			// becomes 8*3600+30*60=30600. If the key is absent, the exception is caught here
    			// and points stays empty.
    			String ps = object.getString("points");
    			if (!"".equals(ps)) {
    				String[] temp = ps.split(",");
    				for (int i = 0; i<temp.length;i++) {
    					String[] hms = temp[i].split(":");
    					int p = 0;
    					for (int j = 0; j<hms.length; j++) {
    						if (j == 0) p+= Integer.valueOf(hms[j])*3600;
    						if (j == 1) p+= Integer.valueOf(hms[j])*60;
    						if (j == 2) p+= Integer.valueOf(hms[j]);
    					}
    					System.out.println("add point:" + p );
    					points.add(p);
    				}
    			}
    			System.out.println("json:" + this.toJson());
    		}catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	/**
    	 * Serializes the fields that setValues reads, so a stored OnLineMsg can be restored in
    	 * onCreate; points is left out when empty.
    	 */
    	protected String toJson() throws JSONException {
    		JSONObject json = new JSONObject();
    		json.put("id", id);
    		json.put("startTime", startTime);
    		json.put("endTime", endTime);
    		json.put("showInRunning", showInRunning);
    		json.put("lastTime", lastTime);
    		json.put("times", times);
    		json.put("msg", msg);
    		if (points.size() > 0) {
    			StringBuffer sb = new StringBuffer();
    			for (int i = 0; i<points.size(); i++) {
    				if (sb.length() > 0) {
    					sb.append(",");
    				}
    				sb.append(points.get(i) / 3600 + ":" + points.get(i) % 3600 / 60 + ":" + points.get(i) % 60);
				}
    			// points is written back in the h:m:s form that setValues reads, e.g. 30600 becomes
    			// "8:30:0".
    			json.put("points", sb.toString());
    			System.out.println("toJson point:" + sb.toString());
			}
    		return json.toString();
    	}
    }
	
	/**
	 * Default offline configuration in the same format as a type 0 reply: ver 1, checkpoint ranges
	 * 8:30–9:30 and 20:00–21:00 as hhmm, and message tiers keyed by hours offline, the last
	 * reaching 99999.
	 */
	String json = "{\"type\":0,\"ver\":1,\"checkPoints\":[{\"t1\":830,\"t2\":930},{\"t1\":2000,\"t2\":2100}]," +
			              "\"msgList\":[" +
			              "{\"min\":0,\"max\":6,\"msg\":\"奥特曼！奥特曼？你在吗？\"}," +
			              "{\"min\":7,\"max\":10,\"msg\":\"我们快顶不住啦！急需奥特曼前来帮手！\"}," +
			              "{\"min\":11,\"max\":24,\"msg\":\"哈哈哈哈，大阪已经被我们占领了，前来留个名---百慕拉！\"}," +
			              "{\"min\":25,\"max\":48,\"msg\":\"蝉人类巴尔坦星人与地球人发生了冲突，正在激烈对抗中！\"}," +
			              "{\"min\":49,\"max\":72,\"msg\":\"糟糕！宇宙恐龙海帕杰顿也加入了捕食地球人的行列！\"}," +
			              "{\"min\":73,\"max\":99999,\"msg\":\"完了！完了！全宇宙最凶狠最好战的怪兽-雷德王出现在阿尔卑斯山脉！\"}]}";
}
