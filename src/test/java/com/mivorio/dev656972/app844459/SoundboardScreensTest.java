/*
 * Runs one set of behaviour tests against each of twelve soundboard screens, each class named
 * Audio4144 plus a two-digit number and started by an explicit Intent. The static start helper
 * builds SoundboardService and AudioCacheService and registers their binders for the screen's
 * binds. It then sets up the activity and hands off to runStartedServices, which runs each queued
 * worker's onHandleIntent on this thread through reflection and repeats until no new start
 * appears. Static lists (started, services, otherStarts) carry state between helpers and are
 * emptied by closeScreens after each test; ScreenOpeningTest reuses these helpers.
 */
package com.mivorio.dev656972.app844459;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each soundboard screen, started as the home screen starts it: an explicit Intent. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundboardScreensTest {
    /**
     * Package prefix used for reflective class lookups and for the action strings the tests match.
     */
    private static final String PREFIX = "com.mivorio.dev656972.app844459.";

    /**
     * The run name joins this prefix to the number, e.g. Audio414439 for 39, which is also the
     * screen class's simple name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio4144{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Twelve numbers, each one parameter set, so every test below runs twelve times, once per
        // screen.
        for (String number : "39 43 45 46 47 48 49 51 52 53 54 55".split(" ")) {
            screens.add(new Object[] {number});
        }
        return screens;
    }

    /** The screens a test started, closed after it: their receivers outlive a test otherwise. */
    private static final List<ActivityController<Activity>> started = new ArrayList<>();

    /**
     * Two-digit suffix of the screen under test. Class, resource array and file names are all
     * built from it.
     */
    private final String number;

    public SoundboardScreensTest(String number) {
        this.number = number;
    }

    /** The cache service the last started screen binds, and the service intents no test ran. */
    static AudioCacheService cacheService;
    /**
     * Filled by runStartedServices with every start it did not run as a worker, read by
     * started(action), and emptied by closeScreens.
     */
    static final List<Intent> otherStarts = new ArrayList<>();
    /** The service bound to the screens a test started last; their service intents go to it. */
    static SoundboardService boundService;
    /**
     * Controllers destroyed by closeScreens: the cache service from each start and any
     * AudioService a test builds. SoundboardService is not added here.
     */
    private static final List<ServiceController<?>> services = new ArrayList<>();

    /**
     * Starts a screen with SoundboardService and AudioCacheService bound to it, then runs the
     * playlist manager and cache work the screen asks for until none is left. Background tasks
     * run at once, on this thread.
     */
    static ActivityController<Activity> start(String number) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Makes every AsyncTask run inline when executed, so a screen's background loads finish
        // before setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The shadow hands this service's binder only to a bind whose Intent matches this one, so
        // the action and component here have to match the screen's bind.
        Intent bind = new Intent(PREFIX + "soundboard.action.START", null, context, SoundboardService.class);
        // Created but never started by the shadow. boundService keeps it reachable so tests can
        // inspect it and so forwarded start intents reach it.
        SoundboardService service = Robolectric.buildService(SoundboardService.class, bind).create().get();
        boundService = service;
        // Every track "prepares" at once and plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(context, SoundboardService.class), service.onBind(bind));
        // A new process has no cache map in memory; statics outlive a test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Intent bindCache = new Intent(context, AudioCacheService.class);
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class, bindCache);
        services.add(cache);
        cacheService = cache.create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bindCache, new ComponentName(context, AudioCacheService.class), cacheService.onBind(bindCache));
        @SuppressWarnings("unchecked")
        Class<Activity> screen = (Class<Activity>) Class.forName(PREFIX + "Audio4144" + number);
        // setup() runs create, start, postCreate, resume and visible, so the screen makes its
        // binds and first service starts during this call.
        ActivityController<Activity> controller =
                Robolectric.buildActivity(screen, new Intent(context, screen)).setup();
        started.add(controller);
        // Drains the playlist manager and cache work the screen just started, so the list is
        // filled when start returns.
        runPlaylistManagers();
        return controller;
    }

    static void closeScreens() {
        for (ActivityController<Activity> controller : started) {
            // Each screen is taken through pause and stop to destroy, the lifecycle order a device
            // uses, before the services below are destroyed.
            controller.pause().stop().destroy();
        }
        started.clear();
        // The broadcast manager is a static too: the services' receivers must go with the test.
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        services.clear();
        // Recorded service starts are dropped so started(action) in the next test sees only its
        // own.
        otherStarts.clear();
    }

    @After
    public void tearDown() {
        closeScreens();
        // Clears Robolectric's DataSource state, such as the file descriptor transform that
        // trackInfoShowsAnAssetTracksTags installs.
        DataSource.reset();
    }

    /**
     * Runs each started playlist manager's and cache worker's work on this thread, and delivers
     * their broadcasts; other started intents are kept in otherStarts, and SoundboardService's are
     * handed to the bound service. As on a device, the downloader sees a cancel at once, before
     * its queued downloads run.
     */
    static void runPlaylistManagers() throws Exception {
        runStartedServices(true);
    }

    /**
     * As runPlaylistManagers; without idling, only the local broadcasts are delivered, so whatever
     * else the main thread has queued (a service connection) waits.
     */
    static void runStartedServices(boolean idle) throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Settling first lets queued main-thread work, such as service connections or broadcasts,
        // make its service starts before they are collected.
        settle(idle);
        List<Intent> intents = new ArrayList<>();
        // All pending starts are collected before any runs, because running one can start more;
        // those are left for the recursive call below.
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            intents.add(intent);
        }
        FileDownloader downloader = null;
        // Cancels in the batch are handled before any download. The downloader built for the
        // cancel is kept and reused below, so the queued downloads run on an instance that has
        // already seen it.
        for (Intent intent : intents) {
            if (FileDownloader.CANCEL.equals(intent.getAction())) {
                downloader = Robolectric.buildService(FileDownloader.class).create().get();
                downloader.onStartCommand(intent, 0, 0);
            }
        }
        for (Intent intent : intents) {
            // A start without a component gets an empty name, matches no worker test, and so lands
            // in otherStarts.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            // Workers run here are: classes ending in _PlaylistManager, AudioCache-prefixed
            // classes other than AudioCacheService itself, and FileDownloader. Because && binds
            // tighter than ||, the AudioCacheService exclusion applies only to the prefix test.
            if (name.endsWith("_PlaylistManager") || name.startsWith(PREFIX + "AudioCache")
                    && !name.equals(AudioCacheService.class.getName()) || name.equals(FileDownloader.class.getName())) {
                Class<?> worker = Class.forName(name);
                @SuppressWarnings({"unchecked", "rawtypes"})
                Service service = worker == FileDownloader.class && downloader != null ? downloader
                        : (Service) Robolectric.buildService((Class) worker, intent).get();
                // The reused downloader already went through create() above, so only freshly built
                // services get onCreate here.
                if (service != downloader) {
                    service.onCreate();
                }
                // getDeclaredMethod looks only at the worker class itself, so each worker must
                // declare onHandleIntent rather than inherit it; setAccessible allows a protected
                // one.
                Method work = worker.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
                // Settles after each worker so its broadcasts reach the screen before the next
                // worker runs.
                settle(idle);
            } else {
                if (name.equals(SoundboardService.class.getName())) {
                    // The shadow does not run started services, so SoundboardService starts are
                    // handed to the bound instance by hand. They are still recorded in
                    // otherStarts.
                    boundService.onStartCommand(intent, 0, 1);
                }
                otherStarts.add(intent);
            }
        }
        // Another pass picks up whatever the workers started. The recursion ends only with a pass
        // that finds no new start.
        if (!intents.isEmpty()) {
            runStartedServices(idle);
        }
    }

    private static void settle(boolean idle) throws Exception {
        if (idle) {
            // Runs every task queued on the main looper, service connections included.
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            // Without idling, only LocalBroadcastManager's pending broadcasts are delivered, by
            // calling its private executePendingBroadcasts through reflection.
            Method deliver = LocalBroadcastManager.class.getDeclaredMethod("executePendingBroadcasts");
            deliver.setAccessible(true);
            deliver.invoke(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()));
        }
    }

    /** The screen's row at the position, laid out so that it can be tapped. */
    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A fixed 480 by 2000 layout makes the RecyclerView create its child views. position is a
        // child index, which equals the adapter position while the list sits at its top.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    /** The titles the screen's list shows, row by row. */
    static List<String> shownTitles(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Same layout as row. Only laid-out children are read, so every row has to fit in the
        // 2000-pixel height for the titles to be complete.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private List<String> trackTitles(Activity screen) {
        // Resolves the screen's own titles array by name, e.g. Audio414439_track_titles for 39, so
        // one test body fits all screens.
        int id = screen.getResources().getIdentifier("Audio4144" + number + "_track_titles", "array",
                screen.getPackageName());
        return Arrays.asList(screen.getResources().getStringArray(id));
    }

    @Test
    public void opensWithItsTitleTracksAndMenu() throws Exception {
        Activity screen = start(number).get();

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The expected title uses the bare number, e.g. Soundboard 39.
        assertEquals("Soundboard " + number, toolbar.getTitle().toString());
        assertEquals(trackTitles(screen), shownTitles(screen));
        Menu menu = toolbar.getMenu();
        for (int id : new int[] {R.id.refresh, R.id.stop, R.id.goto_current_track,
                R.id.shuffle_mode_on, R.id.shuffle_mode_off}) {
            assertNotNull(menu.findItem(id));
        }
        Menu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        // Three repeat choices, with off checked on a screen that has no saved mode.
        assertEquals(3, repeat.size());
        assertTrue(repeat.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void recreateKeepsTheList() throws Exception {
        ActivityController<Activity> controller = start(number);

        // recreate destroys and rebuilds the activity. The playlist work the new instance starts
        // is drained before the list is compared.
        controller.recreate();
        runPlaylistManagers();

        assertEquals(trackTitles(controller.get()), shownTitles(controller.get()));
    }

    /** The screen opened once more after it was closed: created, not started yet. */
    private ActivityController<Activity> reopened() throws Exception {
        Activity first = start(number).get();
        // Closing destroys the first screen and its cache service. The second instance below is
        // only created, so a test can drive its start and stop by hand.
        closeScreens();
        @SuppressWarnings("unchecked")
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) first.getClass(), new Intent(first, first.getClass())).create();
        // Recorded in started so that tearDown destroys it as well.
        started.add(controller);
        return controller;
    }

    @Test
    public void screenStoppedBeforeItsServicesConnectUnbindsThemAndBindsAgain() throws Exception {
        ActivityController<Activity> controller = reopened();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Baseline count of bound connections taken before the new screen binds; earlier screens'
        // binds stay in this list.
        int bound = application.getBoundServiceConnections().size();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();

        instrumentation.callActivityOnStart(controller.get());
        instrumentation.callActivityOnStop(controller.get());
        // After start then stop the count is back to its baseline, so the stop released what the
        // start bound. The second start then adds two connections, one per service.
        assertEquals(bound, application.getBoundServiceConnections().size());
        instrumentation.callActivityOnStart(controller.get());

        assertEquals(bound + 2, application.getBoundServiceConnections().size());
    }

    // Playback controls and menu jobs

    private static void tap(View view) throws Exception {
        // Drains any service work the click started, so the assertions see its result.
        view.performClick();
        runPlaylistManagers();
    }

    private static void assertPlaying(int index) {
        assertTrue(boundService.isPlaying());
        // The index is read from the bound service's playlist, not from the screen.
        assertEquals(index, boundService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void tappedRowPlaysItsTrack() throws Exception {
        Activity screen = start(number).get();

        tap(row(screen, 1));

        assertPlaying(1);
        assertEquals(trackTitles(screen).get(1), boundService.getTrackTitle());
    }

    @Test
    public void rowTappedBeforeTheServiceConnectsPlaysOnceItDoes() throws Exception {
        // Opened again, it loads its saved list while its bind has not connected yet.
        ActivityController<Activity> controller = reopened();
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(controller.get());
        // Without idling, the queued service connection is held back while local broadcasts are
        // still delivered, so the saved list loads before the screen is connected.
        runStartedServices(false);

        // tap idles the main looper, which lets the held-back connection through. The test expects
        // the row tapped earlier to play once it is connected.
        tap(row(controller.get(), 2));

        assertPlaying(2);
    }

    @Test
    public void transportControlsDriveTheService() throws Exception {
        Activity screen = start(number).get();
        tap(row(screen, 0));

        tap(screen.findViewById(R.id.next));
        assertPlaying(1);
        tap(screen.findViewById(R.id.prev));
        assertPlaying(0);
        // Half a second of looper time on a one-second track, so the position read at pause is at
        // least 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        tap(screen.findViewById(R.id.pause));
        assertTrue(boundService.isPaused());
        int paused = boundService.getPosition();
        assertTrue(paused >= 500);
        tap(screen.findViewById(R.id.play));
        assertPlaying(0);
        // Play goes on from where Pause left the track.
        assertTrue(boundService.getPosition() >= paused);
        tap(screen.findViewById(R.id.stop));
        assertTrue(boundService.isStopped());
    }

    @Test
    public void playingTrackShowsItsPositionAndTime() throws Exception {
        Activity screen = start(number).get();
        // Replaces start's one-second tracks with three-second ones. The track is prepared on the
        // tap below, so the new length applies to it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        tap(row(screen, 0));

        // 1000 ms of looper time: the seek bar should reach at least 1000, and the clock shows
        // 1000 ms as 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seek_bar);
        // The seek bar's max is the track length in milliseconds, 3000 here.
        assertEquals(3000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void stopAndGoToCurrentTrackMenuItems() throws Exception {
        Activity screen = start(number).get();
        tap(row(screen, 1));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // The stop item's service work is drained before the service's state is checked.
        shadowOf(screen).clickMenuItem(R.id.stop);
        runPlaylistManagers();
        assertTrue(boundService.isStopped());
    }

    /** Each repeat mode chosen from the menu reaches the service and is checked when the screen reopens. */
    @Test
    public void repeatModeFromTheMenuIsKeptWhenTheScreenReopens() throws Exception {
        // Items are in the order single, all, off. Index (i + 1) % 3 into RepeatMode.values()
        // gives the matching mode: i=0 gives modes[1], i=2 gives modes[0]. So the enum's order
        // must stay off, single, all.
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        for (int i = 0; i < items.length; i++) {
            Activity screen = start(number).get();
            shadowOf(screen).clickMenuItem(items[i]);
            // The mode is checked only after a row plays, so the test expects the menu choice to
            // reach the service along with playback.
            tap(row(screen, 0));
            assertEquals(modes[(i + 1) % 3], boundService.getRepeatMode());
            closeScreens();

            // A fresh start builds new services and an empty cache map, so the checked item has to
            // come from the saved choice.
            Toolbar toolbar = (Toolbar) start(number).get().findViewById(R.id.toolbar);
            Menu repeat = toolbar.getMenu().findItem(R.id.repeat_mode).getSubMenu();
            assertTrue(repeat.findItem(items[i]).isChecked());
            closeScreens();
        }
    }

    /**
     * Shuffle on from the menu reaches the service and is kept when the screen reopens; the
     * indicator turns it off and on with its message, and the menu turns it off again.
     */
    @Test
    public void shuffleFromTheMenuIsKeptWhenTheScreenReopens() throws Exception {
        Activity screen = start(number).get();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        tap(row(screen, 0));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, boundService.getShuffleMode());
        closeScreens();

        screen = start(number).get();
        // Reopened, the saved shuffle mode is expected to reach the new service once a row plays.
        tap(row(screen, 0));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, boundService.getShuffleMode());
        // The indicator toggles: the first tap turns shuffle off with its toast, the second turns
        // it back on.
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, boundService.getShuffleMode());
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The off item is expected to take effect at once, with no service work drained before the
        // check.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, boundService.getShuffleMode());
    }

    /**
     * The notification names the screen and its track, also for a list expanded by the manager and
     * then loaded from the saved file. The screen it covers stops playback as it pauses, and the
     * opened screen plays that track again.
     */
    @Test
    public void playingNotificationOpensTheScreenAtItsTrack() throws Exception {
        // The first open expands and saves the list; after closing, the second open loads it from
        // that file.
        start(number);
        closeScreens();
        ActivityController<Activity> controller = start(number);
        tap(row(controller.get(), 1));

        // The notification's PendingIntent is unwrapped to the Intent it was built from.
        Intent open = shadowOf(shadowOf(boundService).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        // Pausing and stopping the screen the notification covers is expected to stop playback.
        controller.pause().stop();
        runPlaylistManagers();
        assertTrue(boundService.isStopped());
        @SuppressWarnings("unchecked")
        Class<Activity> screen = (Class<Activity>) Class.forName(open.getComponent().getClassName());
        // Built from the notification's own Intent, so whatever it carries reaches the new screen.
        ActivityController<Activity> opened = Robolectric.buildActivity(screen, open).setup();
        started.add(opened);
        runPlaylistManagers();

        // Confirms the notification pointed back to the same screen class.
        assertEquals(controller.get().getClass(), screen);
        assertEquals(trackTitles(opened.get()), shownTitles(opened.get()));
        assertPlaying(1);
    }
    // Set as sound, track info and refresh jobs

    /** Long-presses a row, then picks the entry of the given group from the menu that opens. */
    private static void pickFromRowMenu(Activity screen, int position, int group) {
        // Called only for its layout side effect, so that the view holder at the position exists.
        shownTitles(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The long press must be handled and must open an AlertDialog whose list holds the menu
        // entries.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched by group id rather than position, so their order in the dialog
            // does not matter.
            if (((MenuItem) menu.getItemAtPosition(i)).getGroupId() == group) {
                menu.performItemClick(null, i, i);
                // Idling runs whatever the choice posted to the main thread.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no entry carries the group.
        throw new AssertionError("no row menu entry of group " + group);
    }

    /** Answers the latest dialog (a permission rationale) with its positive button. */
    private static void agreeToRationale() {
        // button1 is the positive button of an AlertDialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void allowWriteSettings(boolean allowed) {
        Context context = RuntimeEnvironment.getApplication();
        // Sets OP_WRITE_SETTINGS for this app's uid and package; MODE_ERRORED makes the operation
        // not allowed.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The SetRingtoneService start the screen made, or null; other started services are skipped. */
    private static Intent setRingtoneStart() {
        // Starts are taken off the shadow's queue, so any skipped before a match are gone for
        // later calls.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the service the screen started, and returns the title of the default sound of a type. */
    private static String setSoundTitle(int type) {
        Intent intent = setRingtoneStart();
        // Runs the service's work directly on this thread instead of through a start.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Context context = RuntimeEnvironment.getApplication();
        // Reads back the default sound's URI for the type, then looks up that entry's title in the
        // media store.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        try (Cursor row = context.getContentResolver().query(sound,
                new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            // A missing row fails the test rather than returning a null title.
            assertTrue(row.moveToFirst());
            return row.getString(0);
        }
    }

    /** Starts the screen on its saved playlist file, its first track turned into a live stream. */
    private Activity startWithLiveStream(String url) throws Exception {
        start(number);
        closeScreens();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // The closed screen's playlist work is dropped, so the file written below is loaded.
        }
        // The saved file is named after the screen, e.g. Audio414439_playlist.json for 39.
        File file = RuntimeEnvironment.getApplication().getFileStreamPath("Audio4144" + number + "_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Only the first item changes: its title, its uri, and its source set to the STREAM name.
        // The rest stays as saved.
        json.getJSONArray("items").getJSONObject(0).put("title", "Live radio").put("uri", url)
                .put("source", PlayerType.STREAM.name());
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Activity screen = start(number).get();
        // Checks that the edited file was loaded, not a fresh expansion.
        assertEquals("Live radio", shownTitles(screen).get(0));
        return screen;
    }

    /** Picks track info for a row; the lookup runs at once, then the info dialog is returned. */
    private static Dialog trackInfoDialog(Activity screen, int position) {
        // The lookup task runs inline, so the progress dialog shows and the info dialog follows
        // before pickFromRowMenu returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        pickFromRowMenu(screen, position, 6);
        // The progress dialog must have been shown at some point, even though the lookup has
        // finished by now.
        boolean progressShown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progressShown |= dialog instanceof ProgressDialog;
        }
        assertTrue(progressShown);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    private static String shownText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, which lets tests assert that a tag is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        Activity screen = start(number).get();
        // Storage is mounted and permission granted up front, so setting a sound needs no prompt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 1's title is what each default sound should carry afterwards.
        String title = trackTitles(screen).get(1);

        pickFromRowMenu(screen, 1, 1);
        assertEquals(title, setSoundTitle(RingtoneManager.TYPE_RINGTONE));
        pickFromRowMenu(screen, 1, 2);
        assertEquals(title, setSoundTitle(RingtoneManager.TYPE_NOTIFICATION));
        pickFromRowMenu(screen, 1, 3);
        assertEquals(title, setSoundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void asksForWriteSettingsThenStorageBeforeSettingASound() throws Exception {
        Activity screen = start(number).get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings is refused and a storage rationale is due, so the flow is expected to ask
        // for both in turn.
        allowWriteSettings(false);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        pickFromRowMenu(screen, 0, 3);
        // The first rationale is for write settings; agreeing is expected to open the system
        // settings screen for a result.
        agreeToRationale();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        allowWriteSettings(true);
        // Returning from settings with the permission now allowed is expected to lead to the
        // storage rationale and request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        agreeToRationale();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result is delivered by hand, since the shadow records the request without
        // calling back.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals(trackTitles(screen).get(0), setSoundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void noExternalStorageOrALiveStreamSetsNoSound() throws Exception {
        // The first row becomes a live stream while storage stays unmounted, so the first check
        // below fails on storage.
        Activity screen = startWithLiveStream("http://127.0.0.1:9/live");
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Row 1 is still a file, so with storage unmounted the toast names missing storage.
        pickFromRowMenu(screen, 1, 2);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted, row 0, now a live stream, is refused with its own message.
        pickFromRowMenu(screen, 0, 1);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // Neither attempt started SetRingtoneService.
        assertNull(setRingtoneStart());
    }

    @Test
    public void refusedWriteSettingsSetsNoSound() throws Exception {
        Activity screen = start(number).get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);

        pickFromRowMenu(screen, 0, 1);
        agreeToRationale();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // Cancelled from settings: no storage permission is requested and no sound is set.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertNull(setRingtoneStart());
    }

    @Test
    public void trackInfoShowsAnAssetTracksTags() throws Exception {
        Activity screen = start(number).get();
        // The track's asset path is the screen's folder followed by the first name in its files
        // array.
        int files = screen.getResources().getIdentifier("Audio4144" + number + "_track_files", "array",
                screen.getPackageName());
        // Names file descriptor sources by offset, so the key built here equals the one the
        // retriever sees for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = screen.getAssets().openFd(
                "Audio4144" + number + "/" + screen.getResources().getStringArray(files)[0]);
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        // Only artist and year are added, so the album field is expected to stay hidden.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog info = trackInfoDialog(screen, 0);

        assertEquals(trackTitles(screen).get(0), shownText(info, R.id.title_text));
        assertEquals("The Band", shownText(info, R.id.artist_text));
        assertNull(shownText(info, R.id.album_text));
        assertEquals("1999", shownText(info, R.id.year_text));
    }

    @Test
    public void trackInfoDialogRestoredBeforeThePlaylistLoadsShowsTheTrack() throws Exception {
        ActivityController<Activity> controller = start(number);
        List<Runnable> queued = new ArrayList<>();
        // Queues the lookup instead of running it, so the progress dialog is still up when the
        // activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        pickFromRowMenu(controller.get(), 0, 6);
        // Id of the managed dialog the screen showed, needed to prepare its restored copy after
        // recreate.
        int progress = shadowOf(controller.get()).getLastShownDialogId();
        // The queued task is never run; work started after this point runs inline again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        controller.recreate();
        // Robolectric restores no managed dialog, so the restored one is prepared here.
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        prepare.setAccessible(true);
        prepare.invoke(controller.get(), progress, new ProgressDialog(controller.get()));
        // Once the list has loaded, the restored dialog is expected to show row 0's title.
        runPlaylistManagers();

        assertEquals(trackTitles(controller.get()).get(0),
                shownText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        // Port 0 lets the system pick a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The status lookup for the stream is expected to request /7.html on the stream's host;
        // the assertions below check the values it shows from this body.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,30,100,9,128,Night Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Activity screen = startWithLiveStream("http://127.0.0.1:" + server.getAddress().getPort() + "/live");

            Dialog info = trackInfoDialog(screen, 0);

            assertTrue(shownText(info, R.id.title_text).contains("Night Song"));
            String shown = shownText(info, R.id.shoutcast_text);
            for (String line : new String[] {screen.getString(R.string.metadata_status_online),
                    screen.getString(R.string.metadata_current_listeners, 12, 9),
                    screen.getString(R.string.metadata_bitrate, 128)}) {
                // The shown text is passed as the message, so a failure prints what was actually
                // there.
                assertTrue(shown, shown.contains(line));
            }
        } finally {
            // Stopped even when an assertion fails, so the port is freed.
            server.stop(0);
        }
    }

    @Test
    public void refreshExpandsAndSavesThePlaylist() throws Exception {
        // Starts on the edited file, so the refresh has a changed list to replace.
        Activity screen = startWithLiveStream("http://127.0.0.1:9/live");
        File file = screen.getFileStreamPath("Audio4144" + number + "_playlist.json");

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The refresh item must be handled; its manager work is drained before the list is
        // compared.
        assertTrue(screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.refresh)));
        runPlaylistManagers();

        assertEquals(trackTitles(screen), shownTitles(screen));
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file on disk is expected to be rewritten with the resource titles, not only the
        // shown list.
        assertTrue(saved.contains(trackTitles(screen).get(0)));
    }

    // Download cache jobs

    private HttpServer server;
    /**
     * The original java.io.tmpdir, put back by stopServer.
     */
    private String tmpdir;

    @After
    public void stopServer() {
        // Only set when startRemote ran; other tests leave server null and skip this.
        if (server != null) {
            server.stop(0);
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }

    private String remoteUri() {
        // Points at the test server's chosen port; every path gets the same reply.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/remote_tone.wav";
    }

    /** Starts the screen on a saved playlist of one remote file, served by the test. */
    private ActivityController<Activity> startRemote() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // 5000 zero bytes with a fixed length, the size the download tests check.
            exchange.sendResponseHeaders(200, 5000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[5000]);
            }
        });
        server.start();
        // The downloads go to the app's cache directory, as on a device.
        tmpdir = System.getProperty("java.io.tmpdir");
        // Redirected so that the download tests' copies land in the app's cache directory;
        // stopServer restores it.
        System.setProperty("java.io.tmpdir", context.getCacheDir().getAbsolutePath());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio4144" + number + "/playlist_844459_656972_4144" + number;
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.ownerClass = PREFIX + "Audio4144" + number;
        // A single manual item whose uri is the remote file and whose type is file.
        String json = expander.addTracks(new String[] {remoteUri()}, new String[] {"Remote tone"},
                new String[] {"A remote file"}, new String[] {"file"}).build().toJson().toString();
        try (OutputStream out = context.openFileOutput("Audio4144" + number + "_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        ActivityController<Activity> controller = start(number);
        assertEquals(Arrays.asList("Remote tone"), shownTitles(controller.get()));
        return controller;
    }

    /** The service intents with the action that the screen or its services started. */
    private static List<Intent> started(String action) {
        List<Intent> intents = new ArrayList<>();
        // Only starts that runStartedServices did not run as workers are in otherStarts, so PLAY
        // starts to AudioService are found here.
        for (Intent intent : otherStarts) {
            if (action.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    @Test
    public void bindingMergesTheScreensOwnCacheFileIntoTheSharedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A per-screen cache map marking one URI downloaded, written under the screen's own cache
        // file name.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setItemDownloaded("http://127.0.0.1/old.wav", true);
        try (OutputStream out = context.openFileOutput("Audio4144" + number + "_cache.dat", Context.MODE_PRIVATE)) {
            own.writeTo(out);
        }

        ActivityController<Activity> controller = start(number);

        // After binding, the shared service knows the URI and the per-screen file has been
        // removed.
        assertTrue(cacheService.isItemCached("http://127.0.0.1/old.wav"));
        assertFalse(context.getFileStreamPath("Audio4144" + number + "_cache.dat").exists());
        controller.stop();
        // Stopping the screen unbinds both of its services, giving two unbound connections.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void cacheThenPlayDownloadsTheTrackAndPlaysTheCopy() throws Exception {
        Activity screen = startRemote().get();
        // Half-second tracks for playing the cached copy.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));

        pickFromRowMenu(screen, 0, 11);
        runPlaylistManagers();
        String copy = cacheService.getItemPath(remoteUri());
        assertEquals(5000, new File(copy).length());
        // The cache job is expected to start AudioService with the PLAY action. The drain does not
        // run it, so the test builds the service from that intent itself.
        Intent play = started(PREFIX + "audio.action.PLAY").get(0);
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class, play);
        services.add(player);
        // startCommand hands the recorded intent to onStartCommand.
        player.create().startCommand(0, 1);
        runPlaylistManagers();

        assertTrue(player.get().isPlaying());
        // The player's source is the local copy's path rather than the remote URI, and it is not
        // streaming.
        assertEquals(DataSource.toDataSource(copy), shadowOf(player.get().player.mediaPlayer).getDataSource());
        assertFalse(player.get().isStreaming());
    }

    @Test
    public void cacheDownloadsTheTrackWithoutPlayingIt() throws Exception {
        Activity screen = startRemote().get();

        pickFromRowMenu(screen, 0, 12);
        runPlaylistManagers();

        assertTrue(cacheService.isItemCached(remoteUri()));
        assertEquals(5000, new File(cacheService.getItemPath(remoteUri())).length());
        assertEquals(Arrays.asList(), started(PREFIX + "audio.action.PLAY"));
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        Activity screen = startRemote().get();

        pickFromRowMenu(screen, 0, 12);
        // Cache then cancel before any drain: runStartedServices delivers the cancel first, so the
        // queued download never completes.
        pickFromRowMenu(screen, 0, 13);
        runPlaylistManagers();

        // The item is CANCELLED and no file exists at its path.
        assertEquals(CacheItem.Status.CANCELLED, cacheService.getCacheItem(remoteUri()).status);
        assertFalse(new File(cacheService.getItemPath(remoteUri())).exists());
    }

    @Test
    public void resetPositionZeroesTheStoredPosition() throws Exception {
        Activity screen = startRemote().get();
        // A stored position of 1200 that the reset entry is expected to zero.
        cacheService.setItemProgress(remoteUri(), 1200);

        pickFromRowMenu(screen, 0, 18);

        assertEquals(0, cacheService.getCacheItem(remoteUri()).progress);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        Activity screen = startRemote().get();
        pickFromRowMenu(screen, 0, 12);
        runPlaylistManagers();
        File copy = new File(cacheService.getItemPath(remoteUri()));

        pickFromRowMenu(screen, 0, 19);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(copy.exists());
        assertFalse(cacheService.isItemCached(remoteUri()));
    }

    /** The screen's sync pass runs on each start, once both services are connected. */
    @Test
    public void syncKeepsTheDownloadedMarkWhileTheFileIsThereAndClearsItWhenGone() throws Exception {
        ActivityController<Activity> controller = startRemote();
        pickFromRowMenu(controller.get(), 0, 12);
        runPlaylistManagers();

        // stop then restart runs the start-time sync once both services reconnect.
        controller.stop().restart();
        runPlaylistManagers();
        assertTrue(cacheService.isItemCached(remoteUri()));

        // The file is removed outside the service, so the next sync is expected to clear the
        // downloaded mark.
        assertTrue(new File(cacheService.getItemPath(remoteUri())).delete());
        controller.stop().restart();
        runPlaylistManagers();
        assertFalse(cacheService.isItemCached(remoteUri()));
    }

    @Test
    public void syncMarksADownloadedFileItFindsAndResetsOneItDoesNot() throws Exception {
        ActivityController<Activity> controller = startRemote();
        pickFromRowMenu(controller.get(), 0, 12);
        runPlaylistManagers();
        // Clears the mark while the file stays, so the sync is expected to find the file and mark
        // it again.
        cacheService.setItemDownloaded(remoteUri(), false);

        controller.stop().restart();
        runPlaylistManagers();
        assertTrue(cacheService.isItemCached(remoteUri()));

        cacheService.setItemDownloaded(remoteUri(), false);
        assertTrue(new File(cacheService.getItemPath(remoteUri())).delete());
        controller.stop().restart();
        runPlaylistManagers();
        // With neither file nor mark, the item is expected to be reset to NONE.
        assertEquals(CacheItem.Status.NONE, cacheService.getCacheItem(remoteUri()).status);
    }

    @Test
    public void syncStopsAPlayingMarkLeftOnATrackThatIsNotPlaying() throws Exception {
        ActivityController<Activity> controller = startRemote();
        // A PLAYING status while nothing plays, which the sync is expected to turn into STOPPED.
        cacheService.setItemStatus(remoteUri(), CacheItem.Status.PLAYING);

        controller.stop().restart();
        runPlaylistManagers();

        assertEquals(CacheItem.Status.STOPPED, cacheService.getCacheItem(remoteUri()).status);
    }
}
