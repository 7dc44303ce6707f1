package com.evdevio.mvt;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server, points the JVM proxy at it, and starts the app as a user does:
 * MainFormActivity, then the MainActivity it opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        // ACRA ends the process on an uncaught exception (exit code 10); say first what it was.
        final Thread.UncaughtExceptionHandler acra = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            System.out.println("Uncaught in " + t.getName());
            e.printStackTrace(System.out);
            acra.uncaughtException(t, e);
        });
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // The app keeps these in statics, which outlive one test's application here.
        reset(UtilDatabaseMusic.class, "mInstance");
        reset(APIManager.class, "keys");
        reset(APIManager.class, "lastSuccessfulKey");
        reset(PicassoCache.class, "picassoInstance");
        // So do these library statics, which hold the last test's snackbar and storage folder.
        reset(Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager");
        Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        DownloaderBase.ENGINES = DownloaderBase.BASE_ENGINES.clone();
    }

    @After
    public void stopServer() throws Exception {
        // The process ends here on a device: services are destroyed and Picasso stops its threads.
        for (Service service : services.values())
            service.onDestroy();
        PicassoCache.getPicassoInstance(app()).shutdown();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
        if (storage != null)
            run("umount", storage.toString());
    }

    private java.nio.file.Path storage;

    /** Puts external storage on a file system of the test's own, of this many MB, until the test ends. */
    protected java.nio.file.Path smallStorage(int megabytes) throws Exception {
        storage = java.nio.file.Files.createTempDirectory("storage");
        run("mount", "-t", "tmpfs", "-o", "size=" + megabytes + "m", "tmpfs", storage.toString());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(storage);
        return storage;
    }

    private static void run(String... command) throws Exception {
        org.junit.Assert.assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static void reset(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Launches the app from its launcher activity and waits for the startup search to fill the list. */
    protected MainActivity launch() {
        return launch(true);
    }

    protected MainActivity launch(boolean waitForList) {
        MainFormActivity form = Robolectric.buildActivity(MainFormActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(form).getNextStartedActivity();
        ServicePlayCustom player = service(ServicePlayCustom.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ServicePlayCustom.class), player.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        activity = controller.get();
        if (waitForList)
            waitFor(() -> list().getAdapter().getItemCount() > 0);
        return activity;
    }

    /** The running instance of a service, created the first time it is needed. */
    @SuppressWarnings("unchecked")
    protected <T extends Service> T service(Class<T> c) {
        return (T) services.computeIfAbsent(c, k -> Robolectric.buildService((Class<T>) k).create().get());
    }

    /** Delivers the service starts the app asked for, as the system does. */
    protected void runServices() {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            try {
                service(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(i, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Taps a button of the list row that shows this track. */
    protected void tap(TrackRemote t, int button) {
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            if (text(row, R.id.textView).equals(t.title)) {
                row.findViewById(button).performClick();
                return;
            }
        }
        fail("no row shows " + t.title);
    }

    protected RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.list_lay);
    }

    protected TrackAdapter adapter() {
        return (TrackAdapter) list().getAdapter();
    }

    /** Runs the main looper (and the fake clock) until the condition holds, for up to 30 s. */
    protected void waitFor(BooleanSupplier condition) {
        Instant deadline = Instant.now().plus(Duration.ofSeconds(30));
        while (!condition.getAsBoolean()) {
            if (Instant.now().isAfter(deadline))
                fail("condition not reached in time");
            runServices();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** What the main screen shows, one line a view. */
    protected String screen() {
        StringBuilder s = new StringBuilder();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_lay);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabLayout_lay);
        s.append("toolbar: ").append(toolbar.getTitle()).append('\n');
        s.append("tab: ").append(tabs.getTabAt(0).getText()).append('\n');
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            s.append("row: ").append(text(row, R.id.textView)).append(" | ").append(text(row, R.id.textView2))
                    .append(" | ").append(text(row, R.id.duration)).append('\n');
        }
        s.append("player bar: ").append(activity.findViewById(R.id.player_lay).getVisibility() == View.VISIBLE ? "shown" : "hidden").append('\n');
        s.append("left drawer: ").append(drawer(R.id.fragment_drawer)).append('\n');
        s.append("right drawer: ").append(drawer(R.id.fragment_drawer_right)).append('\n');
        return s.toString();
    }

    private String drawer(int id) {
        View d = activity.findViewById(id);
        RecyclerView items = (RecyclerView) d.findViewById(R.id.drawerList);
        if (items.getAdapter().getItemCount() == 0)
            return text(d, R.id.emptyView);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < items.getChildCount(); i++)
            s.append(text(items.getChildAt(i), R.id.item_name)).append("; ");
        return s.toString();
    }

    /** Whether a view of the activity's window (a snackbar, say) shows this text. */
    protected boolean onScreen(String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** Shown and wholly inside the window. */
    protected static boolean inWindow(View v) {
        android.graphics.Rect r = new android.graphics.Rect();
        return v.isShown() && v.getGlobalVisibleRect(r) && r.width() == v.getWidth() && r.height() == v.getHeight();
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())) && inWindow(v))
            return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    /** How many runs of this callback the main looper holds. */
    protected static int pending(java.util.function.Predicate<Runnable> callback) {
        int n = 0;
        for (android.os.Message m = ReflectionHelpers.getField(android.os.Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            if (m.getCallback() != null && callback.test(m.getCallback()))
                n++;
        return n;
    }

    protected static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
