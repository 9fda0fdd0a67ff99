/*
 * Exposes two bridge calls to React Native JavaScript: one kills every listed running process not
 * at foreground importance, and the other finishes the current activity and then kills this app's
 * own process.
 */
package com.caldalia.rcmobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.List;

public class AppControlModule extends ReactContextBaseJavaModule {
    private Context context;

    public AppControlModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this exact string, so changing it breaks the
        // callers.
        return "AppControlModule";
    }

    @ReactMethod
    public void killAllBackgroundProcesses() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                // Processes at foreground importance are skipped, so the visible process is left
                // running.
                if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Process.killProcess(processInfo.pid);
                }
            }
        }
    }

    @ReactMethod
    public void exitApp() {
        Activity currentActivity = getCurrentActivity();
        // When no activity is current, neither the finish nor the kill happens.
        if (currentActivity != null) {
            currentActivity.finish();
            Process.killProcess(Process.myPid());
        }
    }
}
