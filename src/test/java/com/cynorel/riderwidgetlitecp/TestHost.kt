/*
 * Helpers shared by the Robolectric tests: a fresh WorkManager for each test, a wait that pumps
 * the main looper, and a way to run a block while the servers' host names cannot be resolved.
 */
package com.cynorel.riderwidgetlitecp

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.File
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The host's part that WorkManager's startup provider plays on a device, fresh for every test. */
fun startWorkManager(context: Context) {
    // Closes the previous test's database before the new instance opens its own. There is none on
    // the first test, hence the null-safe calls.
    WorkManagerImpl.getInstance()?.workDatabase?.close()
    val configuration = Configuration.Builder().build()
    WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor)))
}

/** Runs the main looper until the condition holds, as background work and network answers arrive. */
fun waitUntil(condition: () -> Boolean) {
    // 400 rounds of 50 ms give about 20 seconds. idle() runs everything posted to the main thread
    // before each check.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    fail("condition not met in time")
}

/** Unmaps the two hosts from the hosts file while the block runs, as if neither server could be reached. */
fun withServersUnreachable(block: () -> Unit) {
    // jdk.net.hosts.file makes the JDK resolve names from this file. Emptying it leaves the hosts
    // unresolvable, and the finally block restores the mapping even when the block fails.
    val hosts = File(System.getProperty("jdk.net.hosts.file"))
    val mapping = hosts.readText()
    hosts.writeText("")
    try {
        block()
    } finally {
        hosts.writeText(mapping)
    }
}
