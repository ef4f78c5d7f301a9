/*
 * Runs ShowApp through JUnitCore, prints each failure's stack trace and a verdict, and exits with
 * 0 on success or 1 otherwise.
 */
package com.allalin.articlelibrary

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/** Starts the app outside a test report (tools/start-app.sh): runs [ShowApp] and exits. */
fun main() {
    val result = JUnitCore.runClasses(ShowApp::class.java)
    result.failures.forEach { println(it.trace) }
    println(if (result.wasSuccessful()) "app ran OK" else "app FAILED")
    exitProcess(if (result.wasSuccessful()) 0 else 1) // Robolectric leaves non-daemon threads
}
