package jp.co.garrebex.knavi.service.task;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Timer;

import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.DataManager;
import jp.co.garrebex.knavi.service.db.LocationRecord;
import knavi.standin.World;

/** A life-log file that could not be uploaded stays waiting and goes with the next run. */
@RunWith(RobolectricTestRunner.class)
public class UploadLogDataTaskTest {

    /**
     * Taken at construction so tearDown can put the static URL back for later tests.
     */
    private final String mUrl = ConfigurationManager.getUrlUploadLogDataWebSocket();
    private final Timer mTimer = new Timer();

    @After
    public void tearDown() {
        ConfigurationManager.setUrlUploadLogDataWebSocket(mUrl);
        // Stops the runs the task scheduled on this timer.
        mTimer.cancel();
    }

    @Test
    public void fileStaysWaitingWhenTheUploadFailsAndGoesWithTheNextRun() throws Exception {
        World world = TestSupport.start();
        ConfigurationManager.initialize(RuntimeEnvironment.getApplication());
        DataManager.initialize(RuntimeEnvironment.getApplication());
        DataManager.refleshDb(); // a life log is being written...
        Location l = new Location("network");
        l.setLatitude(35.0);
        l.setLongitude(135.77);
        DataManager.addRecord(new LocationRecord(l));
        // Closing moves the file into the wait directory, which must then hold exactly that file.
        DataManager.cleanUpDb(); // ...and is closed
        File wait = new File(ConfigurationManager.getDbWaitPath());
        assertEquals(1, wait.list().length);
        // Counted now, so uploads made earlier in the world don't matter.
        int uploaded = world.lifeLogCount();

        ConfigurationManager.setUrlUploadLogDataWebSocket("wss://service.example:9/api/ws/"); // nobody listens
        UploadLogDataTask task = new UploadLogDataTask();
        task.initialize(RuntimeEnvironment.getApplication(), mTimer, null, BaseTask.TASK_ACTION_PACE_NORMAL);
        // Three seconds for the failed attempt. After that the file must still wait and nothing
        // may have arrived.
        Thread.sleep(3000);
        assertEquals(1, wait.list().length);
        assertEquals(uploaded, world.lifeLogCount());

        ConfigurationManager.setUrlUploadLogDataWebSocket(mUrl);
        // With the right URL back, one direct run takes the waiting file.
        task.run();
        TestSupport.waitFor(() -> world.lifeLogCount() == uploaded + 1 && wait.list().length == 0);
        // The directory of the written log ends empty as well.
        TestSupport.waitFor(() -> new File(ConfigurationManager.getDbExistsPath()).list().length == 0);
    }
}
