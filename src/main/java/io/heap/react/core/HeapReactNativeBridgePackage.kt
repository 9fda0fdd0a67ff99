/*
 * Builds a new bridge module on each context React Native passes in and supplies no view managers;
 * MainApplication lists this package, and the tests reach the module under the name
 * HeapReactNativeBridge.
 */
package io.heap.react.core

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The package that hands the [HeapReactNativeBridgeModule] to React Native.
 */
class HeapReactNativeBridgePackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(HeapReactNativeBridgeModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
