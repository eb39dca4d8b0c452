package jp.co.garrebex.knavi.service.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import jp.co.garrebex.knavi.service.ConfigurationManager;

/** The service's file log (debug and above) and its handler of uncaught exceptions. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void serviceLogGoesToTheLogFileFromDebugLevelOn() throws Exception {
        ConfigurationManager.initialize(RuntimeEnvironment.getApplication());
        // The configured output level must let debug through and drop verbose, as the checks below
        // expect.
        Log.initialize(RuntimeEnvironment.getApplication(), ConfigurationManager.getOutputLogLevel(), true);
        Log.d("LogTest", "debug line");
        Log.v("LogTest", "verbose line");
        Log.e("LogTest", "failed", new IllegalStateException("broken"));
        String written = new String(Files.readAllBytes(Log.getCurrentLogFile().toPath()), "UTF-8");
        assertTrue(written.contains(" D/LogTest debug line"));
        assertFalse(written.contains("verbose line"));
        // The exception follows the message on its own line, as class name and message.
        assertTrue(written.contains(" E/LogTest failed\njava.lang.IllegalStateException: broken"));
        // Initializing the log also installs the default uncaught exception handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof KyotoUncaughtExceptionHandler);
    }
}
