package com.mivorio.dev656972.app844459;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Runs the app in Robolectric, its host here: starts the home screen, opens each soundboard from
 * it, taps the first track, and saves each screen as a PNG in target/screens/. The README's start
 * command; surefire's default includes leave it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class AppRun {
    private static final File SCREENS = new File("target/screens");
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // The host plays no sound: each track prepares at once and lasts two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        SCREENS.mkdirs();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        save(home, "home");
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Home lists " + list.getCount() + " soundboards");
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            String name = shadowOf(home).getNextStartedActivity().getComponent().getClassName();
            Activity screen = SoundboardScreensTest.start(name.substring(name.length() - 2)).get();
            RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
            tracks.getChildAt(0).performClick();
            AudioService service = startServices();
            String file = save(screen, name.substring(name.lastIndexOf('.') + 1));
            System.out.println("Opened " + list.getItemAtPosition(i) + " (" + name + "): "
                    + tracks.getAdapter().getItemCount() + " tracks; tapped the first, "
                    + service.getCurrentItem().title + " is "
                    + (service.isPlaying() ? "playing" : "not playing")
                    + "; saved " + file);
            SoundboardScreensTest.closeScreens();
        }
    }

    /**
     * Hands the intents the screen started to the SoundboardService bound to it, as the system
     * would, and returns that service.
     */
    private AudioService startServices() {
        // Bind as the screens do, to reach the service the harness created for this screen.
        AudioService[] service = new AudioService[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        context.bindService(new Intent("com.mivorio.dev656972.app844459.soundboard.action.START",
                null, context, SoundboardService.class), connection, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SoundboardService.class.getName())) {
                service[0].onStartCommand(intent, 0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        context.unbindService(connection);
        return service[0];
    }

    /** Draws the screen's window into a PNG in target/screens/ and returns the file's path. */
    private static String save(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(SCREENS, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
