/*
 * Drives DownloadService's install-APK command under Robolectric and checks what the user would
 * see: the installer or settings activity started, the guide dialog, toasts, and the completion
 * notice posted for each path. setUp copies a real APK into the download folder and resets
 * FileProvider's root cache and ApkInstaller's static pending state, both of which outlive a
 * single test. Each test sends install commands and then polls with waitFor until the service's
 * background work has posted its result. When no installer activity resolves, the APK goes into a
 * PackageInstaller session, and report replays the system's status broadcast into it to cover
 * confirmation, success and failure.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import cn.evralin.pan.EvralinApplication;
import cn.evralin.pan.MainActivity;
import cn.evralin.pan.R;
import cn.evralin.pan.service.DownloadService;

/** "Install" on a finished .apk download goes through DownloadService's INSTALL_APK intent. */
@RunWith(RobolectricTestRunner.class)
public class ApkInstallTest {
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private Application app;
    private ShadowPackageManager pm;
    private File apk;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The completion notices the tests read need the notification permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        pm = shadowOf(app.getPackageManager());
        // FileProvider caches its roots per process, but every Robolectric test gets a fresh storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // ApkInstaller's pending fields are static, so without this reset a session left by one
        // test would make the next test's file look pending.
        ApkInstaller.pendingInstallPath = null;
        ApkInstaller.pendingInstalls.clear();
        // The download folder as FileProvider's external-path sees it (on a device, the public Downloads folder;
        // Robolectric gives the two different roots).
        File dir = new File(Environment.getExternalStorageDirectory(), "Download/EvralinCloudStorage");
        // mkdirs returns false when the folder already exists, which is fine here.
        dir.mkdirs();
        apk = new File(dir, "update.apk");
        // A real APK (the app's own resource package) so the package manager parses it as an update would be.
        Properties config = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        // REPLACE_EXISTING lets setUp run again over a copy left by an earlier test.
        Files.copy(Paths.get(config.getProperty("android_resource_apk")), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void allowedInstallStartsInstallerForContentUri() throws Exception {
        // Install permission is granted and an activity is added for content URIs of the APK type,
        // so the service can hand the file straight to an installer.
        pm.setCanRequestPackageInstalls(true);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType(APK_TYPE);
        addActivity("installer", filter);

        install(apk.getAbsolutePath());
        // The service finishes off the main thread; the notice for this path is the sign that it
        // is done.
        waitFor(() -> statusText(apk) != null);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(APK_TYPE, started.getType());
        // The file is shared as a content URI under the app's FileProvider authority, not as a
        // file path.
        assertEquals("content://cn.evralin.pan.fileprovider/downloads/update.apk", started.getData().toString());
        // The installer needs the read grant to open the content URI.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(statusText(apk).startsWith(app.getString(R.string.download_install_launched)));
        // A direct hand-off leaves no pending path.
        assertNull(ApkInstaller.pendingInstallPath);
    }

    @Test
    public void withoutPermissionShowsGuideWhoseButtonOpensUnknownSources() throws Exception {
        // Without install permission no installer may start; a settings activity that accepts
        // package URIs is registered as the target of the guide's button.
        pm.setCanRequestPackageInstalls(false);
        IntentFilter filter = new IntentFilter("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        addActivity("settings", filter);
        // Builds and resumes a MainActivity and checks that it is the application's current
        // activity before the install runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity, EvralinApplication.currentActivity);

        install(apk.getAbsolutePath());
        // Both the notice and the guide's button must appear, and they may not arrive in the same
        // looper turn.
        waitFor(() -> statusText(apk) != null && ShadowDialog.getLatestDialog() != null
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "去设置") != null);

        assertTrue(statusText(apk).startsWith(app.getString(R.string.download_install_need_permission)));
        assertNull("nothing was launched", shadowOf(app).getNextStartedActivity());
        Dialog guide = ShadowDialog.getLatestDialog();
        // Clicking the button must dismiss the guide and open the unknown-sources screen for this
        // package.
        findText(guide.getWindow().getDecorView(), "去设置").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(guide.isShowing());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:cn.evralin.pan", settings.getDataString());
        // The same need-permission text is also shown as a toast.
        assertEquals(app.getString(R.string.download_install_need_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingOrEmptyFileSaysFileMissing_andRepeatWhilePendingDoesNothing() throws Exception {
        pm.setCanRequestPackageInstalls(true);
        // gone.apk is never created and empty.apk exists with zero bytes; both must get the
        // file-missing notice.
        File missing = new File(apk.getParentFile(), "gone.apk");
        install(missing.getAbsolutePath());
        waitFor(() -> statusText(missing) != null);
        assertTrue(statusText(missing).startsWith(app.getString(R.string.download_install_failed_file_missing)));

        File empty = new File(apk.getParentFile(), "empty.apk");
        empty.createNewFile();
        install(empty.getAbsolutePath());
        waitFor(() -> statusText(empty) != null);
        assertTrue(statusText(empty).startsWith(app.getString(R.string.download_install_failed_file_missing)));

        // No installer activity resolves: the APK goes into a PackageInstaller session that stays pending.
        install(apk.getAbsolutePath());
        // One registered session means the APK went into PackageInstaller, and pendingInstallPath
        // records which file it was.
        waitFor(() -> ApkInstaller.pendingInstalls.size() == 1);
        assertEquals(apk.getAbsolutePath(), ApkInstaller.pendingInstallPath);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());

        // A second request for the same file while it is pending must neither open another session
        // nor start an activity.
        install(apk.getAbsolutePath());
        // Nothing observable changes, so there is no condition to poll; settle only gives the
        // background work time to end.
        settle();
        assertEquals("no second session", 1, installer.getAllSessions().size());
        assertEquals(1, ApkInstaller.pendingInstalls.size());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(apk.getAbsolutePath(), ApkInstaller.pendingInstallPath);
    }

    @Test
    public void sessionResultBroadcastConfirmsThenReportsEachResult() throws Exception {
        pm.setCanRequestPackageInstalls(true);
        install(apk.getAbsolutePath());
        waitFor(() -> ApkInstaller.pendingInstalls.size() == 1);
        // The only key is the id of the session the service opened.
        int session = ApkInstaller.pendingInstalls.keySet().iterator().next();

        // The system reports through the status sender the app committed, filling in the session, the status and
        // first the confirmation screen, which is started while the session stays registered.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        report(session, result(session, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("the confirmation screen starts", started);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        // The confirmation screen is started from outside an activity, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ApkInstaller.pendingInstalls.containsKey(session));
        assertNull("pending shows no result yet", statusText(apk));

        report(session, result(session, PackageInstaller.STATUS_SUCCESS));
        ShadowLooper.idleMainLooper();
        assertTrue(statusText(apk).startsWith(app.getString(R.string.download_install_launched)));
        assertNull(ApkInstaller.pendingInstallPath);
        assertTrue(ApkInstaller.pendingInstalls.isEmpty());

        // A failed session (a fresh one) shows the generic failure, and a file that is no APK shows "file missing".
        install(apk.getAbsolutePath());
        waitFor(() -> ApkInstaller.pendingInstalls.size() == 1);
        int second = ApkInstaller.pendingInstalls.keySet().iterator().next();
        // The failure is reported on the new session id, not on the one that already succeeded.
        report(second, result(second, PackageInstaller.STATUS_FAILURE));
        // String.valueOf turns a missing notice into "null", so startsWith can keep being checked
        // until the real text arrives; the expected text is the generic failure followed by an
        // ideographic full stop.
        waitFor(() -> String.valueOf(statusText(apk)).startsWith(app.getString(R.string.download_install_failed) + "。"));
        assertNull(ApkInstaller.pendingInstallPath);

        // Status notices are keyed by a 10-bit path hash: clear the last one so it cannot pass for this file's.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        File notApk = new File(apk.getParentFile(), "notes.apk");
        try (FileOutputStream out = new FileOutputStream(notApk)) {
            // A few bytes of text under an .apk name, which the package manager cannot parse, must
            // end in the file-missing notice.
            out.write("text".getBytes());
        }
        install(notApk.getAbsolutePath());
        waitFor(() -> statusText(notApk) != null);
        // The first argument is the assertion message, so a mismatch shows the actual notice text.
        assertTrue(statusText(notApk), statusText(notApk).startsWith(app.getString(R.string.download_install_failed_file_missing)));
    }

    /** Sends the status IntentSender the app committed the session with, with what the system fills in. */
    private void report(int session, Intent fillIn) throws Exception {
        // ShadowSession keeps the committed IntentSender in a private field, which reflection
        // reads.
        Field receiver = ShadowPackageInstaller.ShadowSession.class.getDeclaredField("statusReceiver");
        receiver.setAccessible(true);
        // openSession on the same id returns the session whose shadow holds the committed
        // receiver.
        Object committed = Shadow.extract(app.getPackageManager().getPackageInstaller().openSession(session));
        // The session is recorded before the copy and commit on the install coroutine finish.
        waitFor(() -> {
            try {
                return receiver.get(committed) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        ((IntentSender) receiver.get(committed)).sendIntent(app, 0, fillIn, null, null);
    }

    private Intent result(int session, int status) {
        // Session id and status are the extras a real status broadcast carries; callers add
        // EXTRA_INTENT when it is needed.
        return new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    private void addActivity(String name, IntentFilter filter) {
        // The package is arbitrary: the intent filter, not the component name, decides whether an
        // intent resolves.
        ComponentName component = new ComponentName("org.sample.system", "org.sample.system." + name);
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }

    private void install(String path) {
        Intent intent = new Intent(app, DownloadService.class)
                .setAction(DownloadService.ACTION_INSTALL_APK)
                .putExtra(DownloadService.EXTRA_APK_PATH, path);
        // Each call builds a new service instance, so state that must survive between calls, such
        // as pending sessions, lives in ApkInstaller's static fields; flags 0 and start id 1 make
        // a plain first start.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    /** Body text of the completion notice the service keeps for this path, or null. */
    private String statusText(File file) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notice ids run from 4000 to 5023: the low 10 bits of the path's hash, 0 to 1023, are
        // added to 4000.
        Notification n = shadowOf(nm).getNotification(4000 + (file.getAbsolutePath().hashCode() & 0x3FF));
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static TextView findText(View view, String text) {
        // contentEquals compares characters, so styled text loaded from a resource still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Searches depth-first in child order and returns the first match.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 10 s deadline in nanoseconds; nanoTime does not jump when the wall clock changes.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // The looper is drained before each check, so work the background threads posted to
            // the main thread gets to run.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.nanoTime() < end);
            // The 20 ms sleep gives the IO threads time between checks.
            Thread.sleep(20);
        }
    }

    /** Lets a request that changes nothing finish: its coroutines run on IO threads. */
    private static void settle() throws InterruptedException {
        // 25 rounds of 20 ms, about half a second in all, each ending with the main looper
        // drained.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
