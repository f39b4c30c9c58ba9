/*
 * Drives the activity's WebView download listener against a local MockWebServer, takes the service
 * intent the listener queues and hands it to a Robolectric-built DownloadService. Each test then
 * polls the main looper until the files, notifications and download cards reach the expected
 * state. setUp gives every test a fresh server, activity and NotificationManager. run creates the
 * service on the first intent and reuses that same instance for later ones, so one service sees
 * every task of a test. The tests expect progress notice ids 1001, 1002 and so on, in the order
 * tasks are started.
 */
package cn.evralin.pan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.DownloadListener;

import androidx.dynamicanimation.animation.AnimationHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.update.DownloadCard;
import cn.evralin.pan.MainActivity;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/** Downloads started from the page: files, media, notifications, cards and cancel. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Bound to loopback on a free port in setUp; each test enqueues its responses in the order the
     * requests will arrive.
     */
    private MockWebServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Null until run or a test builds the service, so tearDown only destroys a service that
     * exists.
     */
    private ServiceController<DownloadService> service;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        // dynamicanimation keeps one frame handler per thread and Robolectric reuses its main thread across
        // tests: a spring an earlier test left running would keep this test's springs from getting frames.
        java.lang.reflect.Field springHandler = AnimationHandler.class.getDeclaredField("sAnimatorHandler");
        springHandler.setAccessible(true);
        ((ThreadLocal<?>) springHandler.get(null)).remove();
        server = new MockWebServer();
        // Port 0 lets the OS pick any free port; server.url() later builds URLs with that port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // With the permission granted, the service's notices reach the shadow NotificationManager,
        // where the tests inspect them.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // As on a device, the public folders (Download, DCIM) lie in the external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The activity must be set up before startFromPage, which reads the WebView's download
        // listener from it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        nm = activity.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() throws Exception {
        // The service is torn down before the activity, and the server last, which also ends any
        // throttled body still being sent.
        if (service != null) service.destroy();
        controller.pause().stop().destroy();
        server.shutdown();
    }

    /** What the WebView's download listener does when the page starts a download; returns the service intent. */
    private Intent startFromPage(String path, String disposition, String mime) {
        DownloadListener listener = shadowOf(activity.getBinding().webView).getDownloadListener();
        // A content length of -1 means the length is unknown; the user agent value is arbitrary.
        listener.onDownloadStart(server.url(path).toString(), "test-agent", disposition, mime, -1);
        // The shadow only records the started service and delivers nothing; the caller passes the
        // intent to run.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(DownloadService.ACTION_START_DOWNLOAD, intent.getAction());
        return intent;
    }

    /**
     * The first intent creates the service and delivers startCommand with start id 1. Every later
     * call reuses the instance with start id 2.
     */
    private void run(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        } else {
            service.withIntent(intent).startCommand(0, 2);
        }
    }

    /**
     * Each round advances the main looper by 10 ms of fake time, so posted UI and notice updates
     * run. It then sleeps 10 ms of real time so the transfer threads can progress. The condition
     * is checked before the deadline test, so it gets one last chance at the deadline, about 10 s
     * of real time.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /**
     * The public Download folder, which setUp places at the external storage root, plus the app's
     * own subfolder.
     */
    private static File downloads(String name) {
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "EvralinCloudStorage"), name);
    }

    /**
     * A missing or unreadable file yields null, so wait conditions can compare with equals without
     * catching.
     */
    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The "下载完成" notice whose text is the file name, or null. */
    private Notification completion(String fileName) {
        // The text extra is turned into a String, so a notice with no text compares as "null" and
        // never matches.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ("下载完成".equals(n.extras.getString(Notification.EXTRA_TITLE))
                    && fileName.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    private DownloadCard card(String name) {
        // Matches by the name the card displays; returns null before the card exists or after it
        // is removed.
        for (DownloadCard c : activity.cardListHost.cards) {
            if (name.contentEquals(c.nameText.getText())) return c;
        }
        return null;
    }

    /**
     * Sends kb KB of zero bytes, 16 KB every 250 ms. For example, 96 KB takes 6 periods (about 1.5
     * s) and 512 KB takes 32 periods (about 8 s), which leaves time to cancel mid-transfer.
     */
    private MockResponse slowBody(int kb) {
        return new MockResponse().setBody(new Buffer().write(new byte[kb * 1024]))
                .throttleBody(16 * 1024, 250, TimeUnit.MILLISECONDS);
    }

    @Test
    public void pageDownloadIsSavedUnderItsNameWithUniqueNamesAndNotices() throws Exception {
        // The 300 ms header delay keeps the first transfer running while its progress notice is
        // checked.
        server.enqueue(new MockResponse().setBody("first body").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse().setBody("second body"));

        run(startFromPage("/dl?id=1", "attachment; filename=\"report.txt\"", "text/plain"));
        // 1001 is the first task's notice. Its title is the file name taken from
        // Content-Disposition.
        Notification progress = shadowOf(nm).getNotification(1001);
        assertNotNull("progress notice", progress);
        assertEquals("report.txt", progress.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        await("first completion", () -> completion("report.txt") != null);
        // After completion the ongoing notice 1001 is gone and only the completion notice remains.
        assertNull("completion replaces the progress notice", shadowOf(nm).getNotification(1001));
        assertEquals("first body", read(downloads("report.txt")));

        // No Content-Disposition: the name comes from the URL; the same name gets a suffix.
        run(startFromPage("/files/report.txt", "", "text/plain"));
        // The URL's last segment gives report.txt again. That name is taken, so the file becomes
        // report_(1).txt and the first file stays untouched.
        await("second file", () -> "second body".equals(read(downloads("report_(1).txt"))));
        // 1002 is the second task's progress notice; it disappears once that task finishes.
        await("second completion", () -> shadowOf(nm).getNotification(1002) == null);
        assertEquals("first body", read(downloads("report.txt")));
    }

    @Test
    public void imageGoesToMediaStoreUnderDcim() throws Exception {
        server.enqueue(new MockResponse().setBody("PNGDATA"));
        Intent intent = startFromPage("/p", "attachment; filename=\"photo.png\"", "image/png");
        // Created but not started yet, so the resolver shadow is in hand before the transfer
        // thread can write.
        service = Robolectric.buildService(DownloadService.class, intent).create();
        ShadowContentResolver resolver = shadowOf(service.get().getContentResolver());
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        service.startCommand(0, 1);

        // The update statement is the last step of the media write, so once it exists the item's
        // bytes are in place.
        await("media write", () -> !resolver.getUpdateStatements().isEmpty());
        Uri item = Uri.parse(String.valueOf(resolver.getUpdateStatements().get(0).getUri()));
        try (java.io.InputStream in = service.get().getContentResolver().openInputStream(item)) {
            assertEquals("PNGDATA", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(images, resolver.getInsertStatements().get(0).getUri());
        assertEquals("photo.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("DCIM/EvralinCloudStorage/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The item is inserted with IS_PENDING 1 and later updated to 0, after its bytes have been
        // written.
        assertEquals(Integer.valueOf(1), values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(Integer.valueOf(0),
                resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // Images go only to MediaStore, so nothing lands in the Download folder.
        assertFalse(downloads("photo.png").exists());
    }

    @Test
    public void cardShowsProgressThenCompletionAndOpensTheFolder() throws Exception {
        // A fixed body sets Content-Length, so the total is known and the card can show a
        // percentage.
        server.enqueue(slowBody(96));
        run(startFromPage("/big", "attachment; filename=\"big.bin\"", "application/octet-stream"));

        // The card exists from the first progress update. Waiting for "%" proves a share of a
        // known total was shown.
        await("progress card", () -> card("big.bin") != null && card("big.bin").sizeText.getText().toString().contains("%"));
        DownloadCard card = card("big.bin");
        // The only card must be the container's first child, that is, actually placed in the
        // layout.
        assertEquals(card.cardView, activity.getBinding().cardContainer.getChildAt(0));
        assertEquals(View.VISIBLE, card.cardView.getVisibility());

        await("completed card", () -> card.completedLayout.getVisibility() == View.VISIBLE);
        assertEquals("✔ 下载完成", card.doneText.getText().toString());
        assertEquals("/Download/EvralinCloudStorage/big.bin", card.pathText.getText().toString());
        // 96 * 1024 = 98304 bytes, the full throttled body.
        assertEquals(96 * 1024, downloads("big.bin").length());

        // A file manager for folders and the system downloads screen; the card opens one of them.
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName files = new ComponentName("org.example.files", "org.example.files.Browse");
        pm.addActivityIfNotPresent(files);
        IntentFilter folder = new IntentFilter(Intent.ACTION_VIEW);
        folder.addCategory(Intent.CATEGORY_DEFAULT);
        folder.addDataType("resource/folder");
        pm.addIntentFilterForActivity(files, folder);
        IntentFilter screen = new IntentFilter("android.intent.action.VIEW_DOWNLOADS");
        screen.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(files, screen);
        card.cardView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull("tapping the finished card opens the downloads", opened);
        assertTrue(opened.getAction(), Intent.ACTION_VIEW.equals(opened.getAction())
                || "android.intent.action.VIEW_DOWNLOADS".equals(opened.getAction()));
    }

    @Test
    public void cardOfADownloadOfUnknownSizeShowsAnEmptyBar() throws Exception {
        // A chunked body carries no Content-Length, so the download's total is unknown.
        server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(new byte[96 * 1024]), 16 * 1024)
                .throttleBody(16 * 1024, 250, TimeUnit.MILLISECONDS));
        // The widest the bar is laid out while the card shows progress, from the card's first layout on.
        int[] widest = {-1};
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            DownloadCard c = card("chunked.bin");
            // Only layouts where the card has a size and is not yet in its completed state are
            // counted.
            if (c != null && c.cardView.getWidth() > 0 && c.completedLayout.getVisibility() != View.VISIBLE) {
                widest[0] = Math.max(widest[0], c.progressBar.getWidth());
            }
        });
        run(startFromPage("/chunked", "attachment; filename=\"chunked.bin\"", "application/octet-stream"));
        await("completed card", () -> card("chunked.bin") != null && card("chunked.bin").completedLayout.getVisibility() == View.VISIBLE);
        assertEquals("no share of an unknown total is filled", 0, widest[0]);
    }

    @Test
    public void closingTheCardCancelsTheTransfer() throws Exception {
        server.enqueue(slowBody(512));
        run(startFromPage("/slow", "attachment; filename=\"slow.bin\"", "application/octet-stream"));
        await("progress card", () -> card("slow.bin") != null);
        DownloadCard card = card("slow.bin");

        // The close button asks for cancellation through a service intent rather than stopping the
        // transfer itself; run delivers that intent to the running service.
        card.closeButton.performClick();
        Intent cancel = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(DownloadService.ACTION_CANCEL_DOWNLOAD, cancel.getAction());
        run(cancel);

        await("cancelled card", () -> "下载任务已取消".contentEquals(card.doneText.getText()));
        // Cancelling deletes the partly written file.
        await("partial file removed", () -> !downloads("slow.bin").exists());
        // The card is removed after showing its cancelled message, both from the view container
        // and from cardListHost.cards.
        await("card gone", () -> activity.getBinding().cardContainer.getChildCount() == 0
                && activity.cardListHost.cards.isEmpty());
        // Neither the progress notice nor a completion notice may remain after a cancel.
        assertNull(shadowOf(nm).getNotification(1001));
        assertNull(completion("slow.bin"));
    }

    @Test
    public void notificationActionAndCancelBroadcastStopTransfers() throws Exception {
        server.enqueue(slowBody(512));
        server.enqueue(slowBody(512));
        // a.bin gets notice 1001 and b.bin gets notice 1002.
        run(startFromPage("/a", "attachment; filename=\"a.bin\"", "application/octet-stream"));
        run(startFromPage("/b", "attachment; filename=\"b.bin\"", "application/octet-stream"));
        await("both cards", () -> card("a.bin") != null && card("b.bin") != null);

        // The notice's first action is a PendingIntent. Sending it queues a service intent in the
        // shadow application, and the next line delivers it.
        shadowOf(nm).getNotification(1001).actions[0].actionIntent.send();
        run(shadowOf(activity.getApplication()).getNextStartedService());
        // The second way to cancel is a broadcast that carries the card's taskId. setPackage keeps
        // it to the app's own package.
        Intent broadcast = new Intent(DownloadService.ACTION_CANCEL_DOWNLOAD).setPackage(activity.getPackageName())
                .putExtra(DownloadService.EXTRA_CANCEL_ID, card("b.bin").taskId);
        activity.sendBroadcast(broadcast);

        DownloadCard a = card("a.bin");
        DownloadCard b = card("b.bin");
        // Both cards must reach state 2, whichever way each was cancelled.
        await("both cancelled", () -> a.state == 2 && b.state == 2);
        await("files removed", () -> !downloads("a.bin").exists() && !downloads("b.bin").exists());
        await("notices gone", () -> shadowOf(nm).getNotification(1001) == null && shadowOf(nm).getNotification(1002) == null);
    }

    @Test
    public void atMostThreeTransfersRunAndACancelledWaiterFreesNoSlot() throws Exception {
        // Five slow responses are queued, one for each request that may arrive.
        for (int i = 0; i < 5; i++) server.enqueue(slowBody(512));
        for (String name : new String[]{"r1", "r2", "r3", "q4"}) {
            run(startFromPage("/" + name, "attachment; filename=\"" + name + ".bin\"", "application/octet-stream"));
        }
        // r1, r2 and r3 take the three slots and q4 waits, so the server sees exactly three
        // requests.
        await("three transfers", () -> server.getRequestCount() == 3);
        // The fourth waits for a slot; its notice's cancel action stops it there.
        shadowOf(nm).getNotification(1004).actions[0].actionIntent.send();
        run(shadowOf(activity.getApplication()).getNextStartedService());
        await("waiter's notice gone", () -> shadowOf(nm).getNotification(1004) == null);
        run(startFromPage("/q5", "attachment; filename=\"q5.bin\"", "application/octet-stream"));
        // A second of real time in which a wrongly freed slot would have let q5 request.
        Thread.sleep(1000);
        assertEquals("still three transfers", 3, server.getRequestCount());
        // A running transfer that ends gives its slot to the next waiter.
        shadowOf(nm).getNotification(1001).actions[0].actionIntent.send();
        run(shadowOf(activity.getApplication()).getNextStartedService());
        await("waiter starts", () -> server.getRequestCount() == 4);
        String last = null;
        // takeRequest returns requests in arrival order, so the fourth one taken is the newest;
        // each take waits at most a second.
        for (int i = 0; i < 4; i++) last = server.takeRequest(1, TimeUnit.SECONDS).getPath();
        assertEquals("/q5", last);
    }

    @Test
    public void transferCutShortReadsAsFailedAndLeavesNoProgressNotice() throws Exception {
        // Cut at half the body (96 KB, about 1.25 s in), after progress updates have made the card.
        server.enqueue(slowBody(192).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        run(startFromPage("/cut", "attachment; filename=\"cut.bin\"", "application/octet-stream"));
        // The main thread is left busy until the partial file is gone, so progress posts stay queued there.
        File partial = downloads("cut.bin");
        // Both loops sleep without idling the looper and share one 10 s deadline. The first waits
        // for the partial file to appear, the second for the failure path to delete it.
        long end = System.currentTimeMillis() + 10_000;
        while (!partial.exists() && System.currentTimeMillis() < end) Thread.sleep(5);
        while (partial.exists() && System.currentTimeMillis() < end) Thread.sleep(5);
        assertFalse("partial file removed", partial.exists());

        // await now runs the held-back posts. State 0 is progress, so any other state means the
        // card has moved to its final look.
        await("failed card", () -> card("cut.bin") != null && card("cut.bin").state != 0);
        DownloadCard card = card("cut.bin");
        assertEquals("下载失败", card.doneText.getText().toString());
        assertEquals(Color.parseColor("#F44336"), card.doneText.getCurrentTextColor());
        // The path line carries the exception message from the cut connection instead of a path.
        assertTrue(card.pathText.getText().toString(), card.pathText.getText().toString().contains("unexpected end of stream"));
        assertEquals(View.VISIBLE, card.pathText.getVisibility());
        // The queued progress posts have run by now, and none of them has brought notice 1001
        // back.
        assertNull("no ongoing notice for a download that is gone", shadowOf(nm).getNotification(1001));
        await("card gone", () -> activity.cardListHost.cards.isEmpty());
        assertNull(completion("cut.bin"));
    }

    @Test
    public void fileNameRules() throws Exception {
        // One body per request; the file names alone decide the outcome.
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setBody("x"));
        // Unquoted value ends at ';'; a "#V3-RED" tag is stripped and illegal characters become '_';
        // a header without a file name falls back to the URL.
        run(startFromPage("/1", "attachment; filename=plain.txt; size=1", "text/plain"));
        // Gives a_b_.txt: the tag and the underscore after it are gone, and ':' and '?' each
        // became '_'.
        run(startFromPage("/2", "attachment; filename=\"#V3-RED_a:b?.txt\"", "text/plain"));
        // With no filename parameter, the last URL segment notes.txt is used.
        run(startFromPage("/docs/notes.txt", "attachment", "text/plain"));
        await("three files", () -> downloads("plain.txt").exists() && downloads("a_b_.txt").exists()
                && downloads("notes.txt").exists());
    }

    @Test
    public void httpErrorLeavesNothingAndServiceKeepsWorking() throws Exception {
        // The 404 response is queued first, so the first download gets it and the second gets
        // "ok".
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        server.enqueue(new MockResponse().setBody("ok"));
        run(startFromPage("/gone", "attachment; filename=\"gone.txt\"", "text/plain"));
        // A failed HTTP status removes the progress notice without posting a completion notice or
        // leaving a file.
        await("failed notice removed", () -> shadowOf(nm).getNotification(1001) == null);
        assertFalse(downloads("gone.txt").exists());
        assertNull(completion("gone.txt"));

        // The same service instance takes the next intent and completes normally.
        run(startFromPage("/ok", "attachment; filename=\"ok.txt\"", "text/plain"));
        await("next download completes", () -> completion("ok.txt") != null);
        assertEquals("ok", read(downloads("ok.txt")));
    }
}
