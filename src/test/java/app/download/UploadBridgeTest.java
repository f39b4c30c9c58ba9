/*
 * Robolectric tests that drive the activity's upload bridge directly, as the page script would,
 * and read back what it posts through the NotificationManager shadow. Each test builds a fresh
 * MainActivity and calls onUploadStart, onUploadProgress and onUploadEnd in that order. After the
 * calls it idles the main looper so posted notification work has run before anything is asserted.
 * An upload's notice is looked up by UploadBridge.notificationId of its id, and bridge.tasks shows
 * whether the upload still counts as running. The tests pin titles, progress numbers, the ongoing
 * flag, completion timing and what happens to calls for ended or unknown uploads.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import cn.evralin.pan.MainActivity;

/** Upload progress and completion notices, fed by upload_tracker.js through "UploadBridge". */
@RunWith(RobolectricTestRunner.class)
public class UploadBridgeTest {
    /**
     * Upload id passed to every bridge call; notificationId(ID) gives the notification slot the
     * asserts read back.
     */
    private static final String ID = "up1_1700000000000";

    private MainActivity activity;
    private UploadBridge bridge;
    private NotificationManager nm;

    @Before
    public void setUp() {
        // Granted before the activity is built, so it starts with the notification permission
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's own bridge instance, so it shares the activity's picked-file state used
        // in the last test.
        bridge = activity.uploadBridge;
        nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void uploadStartShowsProgressWithTitleAndPercent() throws InterruptedException {
        bridge.onUploadStart(ID, "report.pdf", 2048L);
        ShadowLooper.idleMainLooper();
        Thread.sleep(600); // progress notices are refreshed at most every 500 ms (wall clock)
        // 1024 of 2048 bytes is 50 percent, the value read back both as EXTRA_PROGRESS and as the
        // text prefix below.
        bridge.onUploadProgress(ID, 1024L, 2048L);
        ShadowLooper.idleMainLooper();

        Notification progress = shadowOf(nm).getNotification(UploadBridge.notificationId(ID));
        assertEquals("report.pdf", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(50, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("50% · "));
        // The ongoing flag keeps the progress notice from being swiped away while the upload runs.
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue("a double tap on HOME warns while this is set", bridge.tasks.containsKey(ID));
    }

    @Test
    public void uploadEndReplacesProgressWithCompletionForThreeSeconds() {
        bridge.onUploadStart(ID, "report.pdf", 2048L);
        ShadowLooper.idleMainLooper();
        // No idle between progress and end, so only the state after the end is checked.
        bridge.onUploadProgress(ID, 2048L, 2048L);
        bridge.onUploadEnd(ID, "report.pdf", true);
        ShadowLooper.idleMainLooper();

        // The progress notice under the upload's own id is gone; the completion notice sits under
        // another id, so exactly one notice remains.
        assertNull(shadowOf(nm).getNotification(UploadBridge.notificationId(ID)));
        assertTrue(bridge.tasks.isEmpty());
        assertEquals(1, shadowOf(nm).size());
        Notification done = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("上传完成", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("report.pdf", String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // At 2900 ms the completion notice is still there; 100 ms more reaches 3000 ms and it is
        // removed, pinning its lifetime to within 100 ms.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(1, shadowOf(nm).size());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void failedOrLateCallsLeaveNoNotice() {
        // Two names separated by a newline give a title of the first name plus a file count.
        bridge.onUploadStart(ID, "a.bin\nb.bin", 100L);
        ShadowLooper.idleMainLooper();
        assertEquals("a.bin 等 2 个文件",
                shadowOf(nm).getNotification(UploadBridge.notificationId(ID)).extras.getString(Notification.EXTRA_TITLE));
        // A failed end removes the task without a completion notice; the calls after it check that
        // an ended or unknown id is ignored.
        bridge.onUploadEnd(ID, "a.bin", false);
        // Calls for an upload that already ended (or never started) change nothing.
        bridge.onUploadProgress(ID, 50L, 100L);
        bridge.onUploadEnd(ID, "a.bin", true);
        bridge.onUploadProgress("unknown", 1L, 2L);
        // Five seconds runs every delayed task these calls could have queued before notices are
        // counted.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(0, shadowOf(nm).size());
        assertTrue(bridge.tasks.isEmpty());
    }

    @Test
    public void uploadWithoutNamesTakesThePickedFiles() {
        // fetch bodies of unnamed blobs give no names: the files just picked in the chooser name the upload.
        activity.onFilesSelected(Arrays.asList(Uri.fromFile(new File("/sdcard/DCIM/photo.jpg"))));
        // Empty names and a total of 0, as an upload of unnamed data reports them.
        bridge.onUploadStart(ID, "", 0L);
        ShadowLooper.idleMainLooper();
        Notification progress = shadowOf(nm).getNotification(UploadBridge.notificationId(ID));
        assertEquals("photo.jpg", progress.extras.getString(Notification.EXTRA_TITLE));
        assertTrue("unknown total", progress.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

        // A second nameless upload falls back to the default title because the picked names were
        // used up by the first.
        bridge.onUploadStart("up2_1", "", 0L);
        ShadowLooper.idleMainLooper();
        assertEquals("picked names serve one upload only", "正在上传",
                shadowOf(nm).getNotification(UploadBridge.notificationId("up2_1")).extras.getString(Notification.EXTRA_TITLE));
    }
}
