/*
 * Polls, every five seconds after a five-second start delay, which activity is on top of the front
 * task, and may clear the library's active flag through Sysabex.setIsActive. The Timer thread does
 * no work itself; it only posts a Runnable to a Handler, so the checks and the flag change run on
 * that Handler's looper thread. Nothing restarts the timer once destroy has cancelled it.
 */
package com.sysabex.sdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.sysabex.sdk.activity.LockActivityLogic;
import com.sysabex.sdk.tools.AppInfo;

import java.util.Timer;
import java.util.TimerTask;

public final class AppLockerByTimer implements IAppLocker {
	
	private Timer _timer;
	/**
	 * Created when the locker is built, so it binds to the looper of the thread that constructs
	 * this object, and every posted check runs there.
	 */
	private Handler _handler = new Handler();
	private Application _application;
	
	public  AppLockerByTimer(Application application) {
		_application = application;
		startTimer(5000, 5000);
	}
	
	private void startTimer(long delay, long interval) {
		_timer = new Timer();
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				_handler.post(new Runnable() {
					public void run() {
						try {
							ActivityManager am = (ActivityManager) _application.getSystemService(Context.ACTIVITY_SERVICE);						
							// getRunningTasks(1) returns at most the front task; an empty list or
							// a failing call throws, the catch swallows it, and that tick changes
							// nothing.
							String currentActivityName = am.getRunningTasks(1).get(0).topActivity.getClassName();     
							
							boolean isInBackground = AppInfo.isAppInBackground(_application);             //если приложение в бэкграунде или
							boolean isUnlocked = !Sysabex.getIsLocked();                      //если либа не залочена
							boolean isLockScreenOnTop = currentActivityName.equalsIgnoreCase("com.sysabex.sdk.SysabexScreen") && SysabexScreen.getLogic() instanceof LockActivityLogic;
							
							boolean isRequestForActivation = (isInBackground || isUnlocked || isLockScreenOnTop);
							 
							boolean isUTActivity = currentActivityName.equalsIgnoreCase("com.sysabex.sdk.SysabexScreen");                    
							boolean isInBackgroundNow = AppInfo.isAppInBackground(_application);
							
							
							// Net effect: the active flag is cleared only when the library is
							// unlocked, the app is in the foreground and SysabexScreen is not
							// on top.
							if(isRequestForActivation && !isUTActivity && !isInBackgroundNow) {
								Sysabex.setIsActive(false);
							}
							
						} catch (Exception e) {							
						}
					}});				
			}
		}, delay, interval);
	}
	
	@Override
	public void destroy() {
		// Timer.cancel stops future ticks, but a Runnable already posted to the Handler can still
		// run once.
		try {
			if(_timer != null)
				_timer.cancel();
		} catch(Exception e) {			
		}		
	}

}
