/*
 * Checks the crash reporting that the launch screen installs. The test sets its own default
 * handler first and expects the app's handler to hand the exception on to it. An exception
 * escaping a worker thread must reach that earlier handler and also arrive at the local studio
 * server as a text report. tearDown restores the JVM's handler and stops the server.
 */
package com.valvirel.android.alphamixr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StudioServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /**
     * Captured when the test object is built, before the test replaces it, so tearDown can restore
     * it.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private StudioServer server;

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void anUncaughtExceptionIsReportedThenHandedToTheHandlerBefore() throws Exception {
        List<Throwable> handedOn = new CopyOnWriteArrayList<Throwable>();
        // Set before the launch so that the handler the app installs finds this one as the
        // previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        server = StudioServer.start();
        Screens.start(LaunchActivity.class);

        RuntimeException crash = new IllegalStateException("no more letters");
        Thread thread = new Thread(() -> {
            throw crash;
        }, "worker");
        thread.start();
        thread.join();
        assertEquals(Collections.singletonList(crash), handedOn);

        assertTrue(Screens.waitFor(() -> server.getCrashReports().stream().anyMatch(r -> r.contains("no more letters"))));
        String report = server.getCrashReports().stream().filter(r -> r.contains("no more letters")).findFirst().get();
        // The report header names the app package, its version and the name of the crashing
        // thread.
        assertTrue(report, report.startsWith("App: com.valvirel.android.alphamixr Version: 2.0.0 Thread: worker\n"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: no more letters"));
    }
}
