/*
 * Checks under Robolectric that MainApplication's packages yield exactly AppControlModule and the
 * Heap bridge module, and what AppControlModule's two calls do. All tests share one JsContext
 * whose event callback drops everything, and one module taken from modules(). The process list is
 * faked on the shadow ActivityManager, and kills are only recorded by ShadowProcess, never carried
 * out. The module sees an activity only after onHostResume hands it to the context.
 */
package com.caldalia.rcmobile

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
import android.os.Process
import io.heap.react.core.HeapReactNativeBridgeModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class AppControlModuleTest {

    private val context = JsContext { _, _ -> }
    private val module = modules(context)["AppControlModule"] as AppControlModule

    @Test
    fun mainApplicationRegistersBothModules() {
        val modules = modules(context)
        assertEquals(setOf("AppControlModule", "HeapReactNativeBridge"), modules.keys)
        assertTrue(modules["HeapReactNativeBridge"] is HeapReactNativeBridgeModule)
    }

    @Test
    fun killAllBackgroundProcessesSparesForegroundOnes() {
        val activityManager = context.getSystemService(ActivityManager::class.java)
        // Pids 1 to 3 are foreground, visible and cached; only pid 1 must survive, so visible
        // importance counts as background here.
        shadowOf(activityManager).setProcesses(listOf(process(1, IMPORTANCE_FOREGROUND), process(2, IMPORTANCE_VISIBLE), process(3, IMPORTANCE_CACHED)))
        module.killAllBackgroundProcesses()
        assertEquals(listOf(false, true, true), listOf(1, 2, 3).map { ShadowProcess.wasKilled(it) })
    }

    @Test
    fun exitAppFinishesTheActivityThenKillsItsProcess() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        context.onHostResume(activity)
        module.exitApp()
        assertTrue(activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun exitAppWithoutActivityDoesNothing() {
        module.exitApp()
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
    }
}
