package jp.co.garrebex.knavi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.activity.CarrierActivity;
import jp.co.garrebex.knavi.activity.LauncherActivity;
import jp.co.garrebex.knavi.activity.applicationmode.ServiceOverActivity;
import jp.co.garrebex.knavi.engine.ApplicationModeEngine;
import jp.co.garrebex.knavi.service.task.BaseTask;
import jp.co.garrebex.knavi.service.task.PromptQuestionnaireTask;
import knavi.standin.StandIn;
import knavi.standin.World;

/**
 * The collect service started as the app starts it, against the stand-in service.example, spot vote
 * and NTP servers; locations come from Robolectric's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectServiceTest {

    private final android.app.Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The service controllers this test created. start() reuses the last one, and tearDown
     * destroys what is left.
     */
    private final List<ServiceController<CollectService>> mServices = new ArrayList<>();
    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.start();
    }

    @After
    public void tearDown() {
        // Destroys running services so none keeps judging into the next test.
        for (ServiceController<CollectService> service : mServices) {
            service.destroy();
        }
    }

    @Test
    public void surveyIsDownloadedJudgedRecordedAndTheLifeLogUploadedAtTheNextStart() throws Exception {
        // Survey hours cover the whole day, so the judgement is active whenever the test runs.
        mWorld.setSurveyHours("0:00", "23:59");
        Intent startService = appStarted();
        ServiceController<CollectService> service = start(startService);
        // The activation count is taken before activating, so the check below needs exactly one
        // more.
        int activations = DataManager.getActivatedDateTimes().length();
        start(action("activated").putExtra("uswr_id", "surveyor-1")); // as the registration sends it
        assertEquals("surveyor-1", ConfigurationManager.getUserId());
        assertEquals(activations + 1, DataManager.getActivatedDateTimes().length());

        locate(35.0116, 135.7681); // Kyoto
        TestSupport.waitFor(() -> ConfigurationManager.getServiceStatus() == ConfigurationManager.STATUS_ACTIVE);
        assertEquals(60000, ConfigurationManager.getIntervalJudge()); // the downloaded configuration
        assertEquals("field_survey", ConfigurationManager.getBusinessDayGroupTag()); // the downloaded calendar
        // A second fix close to the first, after which a record is written to the current
        // database.
        locate(35.0120, 135.7690);
        TestSupport.waitFor(ConfigurationManager::isCurrentDbWritten);

        service.destroy();
        // Removed so tearDown does not destroy it twice and the next start() creates a new
        // service.
        mServices.remove(service);
        assertEquals(ConfigurationManager.STATUS_IDLE, ConfigurationManager.getServiceStatus());
        File wait = new File(ConfigurationManager.getDbWaitPath());
        // Destroying the service closes the current database into the wait folder.
        assertEquals(1, wait.list().length);

        int uploaded = mWorld.lifeLogCount();
        // The same launcher intent starts a new service, which uploads the waiting database.
        start(startService);
        TestSupport.waitFor(() -> mWorld.lifeLogCount() == uploaded + 1 && wait.list().length == 0);
        TestSupport.waitFor(() -> new File(ConfigurationManager.getDbExistsPath()).list().length == 0);
    }

    @Test
    public void statusFollowsTheJudgement() throws Exception {
        CollectService service = start(appStarted()).get();
        // Statuses are compared as numbers, so this accepts DETECTING or any later status.
        TestSupport.waitFor(() -> ConfigurationManager.getServiceStatus() >= ConfigurationManager.STATUS_DETECTING);
        // The judgement callbacks are called directly instead of waiting for their timers.
        service.onOpenBusinessDay();
        service.onInDetectArea();
        assertEquals(ConfigurationManager.STATUS_ACTIVE, ConfigurationManager.getServiceStatus());
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setTime(System.currentTimeMillis());
        service.onLocationChanged(l);
        int waiting = new File(ConfigurationManager.getDbWaitPath()).list().length;
        service.onCloseBusinessDay();
        assertEquals(ConfigurationManager.STATUS_INACTIVE, ConfigurationManager.getServiceStatus());
        // Closing the business day moves the current database to the wait folder.
        assertEquals(waiting + 1, new File(ConfigurationManager.getDbWaitPath()).list().length); // closed for upload
        // A calendar whose period has already ended and which has no business days. With it,
        // onOutOfService gives STATUS_OVER.
        DataManager.decodeCalendar("{\"field_survey_calendar\":{\"version\":\"past\",\"start\":\"2016-01-01 00:00:00+0900\","
                + "\"end\":\"2016-12-31 23:59:59+0900\",\"business_day_group_array\":[]}}");
        service.onOutOfService();
        assertEquals(ConfigurationManager.STATUS_OVER, ConfigurationManager.getServiceStatus());
    }

    @Test
    public void serviceOverIsJudgedFromTheDownloadedCalendarAfterARestartWithoutTheServers() throws Exception {
        mWorld.endSurvey();
        ServiceController<CollectService> service = start(appStarted());
        TestSupport.waitFor(() -> ConfigurationManager.getServiceStatus() == ConfigurationManager.STATUS_OVER);
        service.destroy();
        mServices.remove(service);
        // The servers are stopped so the restart's downloads fail and only stored data decides.
        StandIn.stop();
        start(appStarted()); // the launcher loads the preset calendar again; the download fails
        TestSupport.waitFor(() -> ApplicationModeEngine.getInstance().isServiceOver());
    }

    @Test
    public void serviceOverStaysWhenTheAppIsOpenedAgainWhileTheServiceRunsWithoutTheServers() throws Exception {
        mWorld.endSurvey();
        CollectService service = start(appStarted()).get();
        TestSupport.waitFor(() -> ConfigurationManager.getServiceStatus() == ConfigurationManager.STATUS_OVER);
        StandIn.stop();
        start(appStarted()); // the launcher loads the preset calendar again
        // The judge must keep STATUS_OVER after the launcher reloads the preset calendar.
        service.onCloseBusinessDay(); // the service's next judge
        assertEquals(ConfigurationManager.STATUS_OVER, ConfigurationManager.getServiceStatus());
    }

    @Test
    public void servicePageCoversTheOpenMainScreenAsSoonAsTheServiceFindsTheServiceOver() throws Exception {
        TestSupport.registerUser("over");
        CarrierActivity main = TestSupport.toMainScreen();
        ServiceController<CollectService> service = start(action("start_service"));
        // Any status past DETECTING means the first judgement has been made.
        TestSupport.waitFor(() -> ConfigurationManager.getServiceStatus() > ConfigurationManager.STATUS_DETECTING);
        TestSupport.idle(500);
        assertSame("the period has not ended", main, TestSupport.current());
        service.destroy();
        mServices.remove(service);
        mWorld.endSurvey();
        start(action("start_service"));
        TestSupport.waitFor(() -> TestSupport.current() instanceof ServiceOverActivity);
        StandIn.stop(); // the next test's servers start with a world whose survey has not ended
    }

    @Test
    public void configurationChoosesHttpOrWebSocket() {
        // ConfigurationManager values outlive the test, so the originals are restored in finally.
        String calendarWebSocket = ConfigurationManager.getUrlDownloadCalendarWebsocket();
        String frequencyHttp = ConfigurationManager.getUrlWebDesignConverterFrequencyHttp();
        try {
            ConfigurationManager.setUrlWebDesignConverterFrequencyHttp(""); // spot info over spot-service.example
            String spot = mWorld.spotIds().get(1);
            start(action("request_spot_info").putExtra("spot_id", spot).putExtra("request_id", "ws-1"));
            TestSupport.waitFor(() -> "ws-1".equals(DataManager.getSpotInfoRecord(spot).getRequestId()));

            ConfigurationManager.setUrlDownloadCalendarWebsocket(""); // the calendar over HTTP
            start(appStarted());
            // Reaching ADJUSTING shows the calendar arrived over HTTP.
            TestSupport.waitFor(() -> ConfigurationManager.getServiceStatus() >= ConfigurationManager.STATUS_ADJUSTING);
        } finally {
            ConfigurationManager.setUrlDownloadCalendarWebsocket(calendarWebSocket);
            ConfigurationManager.setUrlWebDesignConverterFrequencyHttp(frequencyHttp);
        }
    }

    @Test
    public void spotInfoRequestKeepsTheServersCountsAndVotesAreCounted() {
        String spot = mWorld.spotIds().get(0);
        start(action("activated").putExtra("uswr_id", "voter-1"));
        start(action("vote_web_design_converter").putExtra("spot_id", spot).putExtra("answer_type", "metaphor")
                .putExtra("answer_value", 2).putExtra("answer_time", System.currentTimeMillis()));
        // The whole request is repeated until the server's answer includes the vote. Each try
        // idles so the reply can arrive.
        TestSupport.waitFor(() -> {
            start(action("request_spot_info").putExtra("spot_id", spot).putExtra("request_id", "r1"));
            TestSupport.idle(500);
            // Answer value 2 is counted at index 1.
            return "r1".equals(DataManager.getSpotInfoRecord(spot).getRequestId())
                    && ConfigurationManager.getMetaphorAnswerCount(spot)[1] == 1;
        });
        // The vote was a metaphor answer, so the digest counts stay at zero.
        assertEquals(0, ConfigurationManager.getDigestAnswerCount(spot)[2]);
        assertEquals("0%", DataManager.getSpotInfoRecord(spot).getMetaphorRatio()[0]);
        assertEquals("100%", DataManager.getSpotInfoRecord(spot).getMetaphorRatio()[1]);
    }

    @Test
    public void questionnaireIsPromptedUntilTheUserHasAnswered() throws Exception {
        CollectService service = start(action("activated").putExtra("uswr_id", "asked-1")).get();
        start(action("demo_show_notification_for_questionnaire"));
        // The URL carries the user id given at activation.
        assertEquals("https://service.example/api/web/questionnaire?user_id=asked-1", notifiedUrl());

        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling all notifications here leaves only the task's notification for the count
        // below.
        nm.cancelAll();
        PromptQuestionnaireTask task = new PromptQuestionnaireTask();
        // initialize returns true while the questionnaire is unanswered.
        assertTrue(task.initialize(service, new Timer(), service, BaseTask.TASK_ACTION_PACE_NORMAL));
        task.run(); // as at the prompt time: not answered yet
        TestSupport.waitFor(() -> shadowOf(nm).size() == 1);
        assertFalse(ConfigurationManager.isQuestionnaireExists());
        task.finalize();

        answerQuestionnaire("asked-1");
        nm.cancelAll();
        task = new PromptQuestionnaireTask();
        task.initialize(service, new Timer(), service, BaseTask.TASK_ACTION_PACE_NORMAL);
        task.run();
        TestSupport.waitFor(ConfigurationManager::isQuestionnaireExists);
        task.finalize();
        assertEquals(0, shadowOf(nm).size());
        // Once the questionnaire is answered, initialize returns false, so no new task can be set
        // up.
        assertFalse(new PromptQuestionnaireTask().initialize(service, new Timer(), service,
                BaseTask.TASK_ACTION_PACE_NORMAL)); // not asked again
    }

    /** the launcher's start of the collect service */
    private Intent appStarted() {
        TestSupport.launch(LauncherActivity.class, new Intent(mApp, LauncherActivity.class));
        // getNextStartedService takes the launcher's intent off Robolectric's queue, so each
        // launch yields its own intent.
        return shadowOf(mApp).getNextStartedService();
    }

    private Intent action(String action) {
        return new Intent(mApp, CollectService.class).setAction(action);
    }

    /** delivers a startService intent to the running service, creating it first as the system does */
    private ServiceController<CollectService> start(Intent intent) {
        // Only the first call creates the service; later intents go to the same instance, as
        // repeated startService calls do.
        if (mServices.isEmpty()) {
            mServices.add(Robolectric.buildService(CollectService.class, intent).create());
        }
        ServiceController<CollectService> service = mServices.get(mServices.size() - 1);
        // flags 0 and startId 1 on every delivery.
        service.withIntent(intent).startCommand(0, 1);
        // The idle lets the main looper run what the command posted.
        TestSupport.idle(100);
        return service;
    }

    private void locate(double latitude, double longitude) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        // The time stamps are set after the idle, so the fix is fresh and at least 2 s newer than
        // the previous one.
        TestSupport.idle(2000);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    private String notifiedUrl() {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the first notification; the caller cancels the others before expecting a single
        // one.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        return shadowOf(n.contentIntent).getSavedIntent().getDataString();
    }

    /** the user sends the questionnaire form in the browser */
    private static void answerQuestionnaire(String userId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ConfigurationManager.getUrlQuestionnaire()).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("user_id=" + userId + "&satisfaction=5").getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
    }
}
