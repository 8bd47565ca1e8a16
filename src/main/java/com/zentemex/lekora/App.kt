/*
 * Holds the colours and service list the pages share, a helper that reads a JSON array into
 * strings, and App, the root composable. App keeps one AppController, passes it every link the
 * activity receives, and ties its foreground work to resume and pause. Two saved flags show the
 * intro first, then either the demo workspace or the live pages, which can switch to the demo.
 */
package com.zentemex.lekora

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.util.Consumer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.zentemex.lekora.live.AppController
import com.zentemex.lekora.live.LaunchIntro
import com.zentemex.lekora.live.LivePages
import org.json.JSONArray

val SoftGold = Color(0xFFFBF1D9)
val Line = Color(0xFFE2E2E5)

/** The one list of service categories that every page asking for a service offers. */
val ServiceCategories = listOf("Plumbing", "Electrical", "HVAC", "Roofing", "General Contracting", "Landscaping & Lawn Care")

/**
 * A null array gives a size of zero, so the lambda and its !! never run.
 */
fun strings(array: JSONArray?): MutableList<String> = MutableList(array?.length() ?: 0) { array!!.getString(it) }

/** The intro, then either the demo workspace or the live pages of one AppController. */
@Composable
fun App() {
    val activity = LocalContext.current as ComponentActivity
    val controller = remember { AppController(activity) }
    // Saved so the intro and the demo choice survive activity recreation.
    var intro by rememberSaveable { mutableStateOf(true) }
    var demo by rememberSaveable { mutableStateOf(false) }
    DisposableEffect(controller) {
        // The launch intent's link is handled here; links that arrive later come through the
        // new-intent listener.
        controller.handleLink(activity.intent?.data)
        val links = Consumer<Intent> { controller.handleLink(it.data) }
        val lifecycle = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) controller.startForeground()
            if (event == Lifecycle.Event.ON_PAUSE) controller.stopForeground()
        }
        activity.addOnNewIntentListener(links)
        activity.lifecycle.addObserver(lifecycle)
        // Removing both listeners and stopping foreground work leaves nothing calling the
        // controller after the composable leaves.
        onDispose { activity.removeOnNewIntentListener(links); activity.lifecycle.removeObserver(lifecycle); controller.stopForeground() }
    }
    MaterialTheme {
        when {
            intro -> LaunchIntro { intro = false }
            demo -> DemoWorkspace { demo = false }
            else -> LivePages(controller) { demo = true }
        }
    }
}
