/*
 * Initializes the CrabSDK crash-reporting library in Application.onCreate, which runs once per
 * process before any of the app's activities are created.
 */
package com.selsatix.vjesmobile;

import android.app.Application;

import com.baidu.crabsdk.CrabSDK;

public class MyApplication extends Application {  
    @Override  
    public void onCreate() {  
        super.onCreate();  
    	CrabSDK.init(this, "YOUR_CRAB_APP_KEY");
        //只在wifi下上传崩溃信息
        CrabSDK.setUploadCrashOnlyWifi(true);
    }  
}
