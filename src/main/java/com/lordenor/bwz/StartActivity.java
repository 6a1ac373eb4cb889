package com.lordenor.bwz;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jy.gourdbaby.LogSender;
import com.jy.service.NotificationService;

import org.cocos2dx.utils.PSNetwork;

/**
 * The launcher activity. The game screen itself is the engine's, so no layout is set here.
 */
public class StartActivity extends Activity {

    // one uploader for the process: a second onCreate, as after a rotation, starts no second thread
    private static LogSender logSender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PSNetwork gets the application context, which outlives this activity.
        PSNetwork.setContext(getApplicationContext());
        startService(new Intent(this, NotificationService.class));
        if (logSender == null) {
            logSender = new LogSender(getApplicationContext());
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                // Arguments are url, sleep time, file end interval, block size and limit;
                // 5*1024*1024 is 5242880. A manifest with no logUrl entry gives an empty url.
                logSender.setParams(appInfo.metaData.getString("logUrl", ""), 3000, 60, 2048, 5*1024*1024);
            } catch (Exception e) {
                e.printStackTrace();
            }
            logSender.start();
        }
    }
}
