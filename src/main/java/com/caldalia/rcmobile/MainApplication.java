/*
 * Makes the application the holder of one ReactNativeHost, from which React Native takes the
 * packages whose modules it creates: the core MainReactPackage, AppControlPackage and the Heap
 * bridge package.
 */
package com.caldalia.rcmobile;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import io.heap.react.core.HeapReactNativeBridgePackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        // Always false, so the host runs without developer support whatever the build.
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(), new AppControlPackage(), new HeapReactNativeBridgePackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
