package com.zentemex.lekora

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

/** Not part of the test run: `mvn -B test -Dtest=LaunchApp` starts the stand-in and the app and prints its screen. */
class LaunchApp : Harness() {
    @Test fun start() {
        // The link comes from the "link" system property; without it, the app starts plain.
        launch(System.getProperty("link"))
        rule.waitForIdle()
        println(rule.onRoot().printToString())
    }
}
