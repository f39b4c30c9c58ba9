/*
 * Tests of the app's update check, from the HTTPS fetch of the version JSON through the update
 * dialog and the choices it stores. setUp writes a trust store holding one locally issued
 * certificate and points the javax.net.ssl properties at it. It then starts a MockWebServer that
 * answers CONNECT by switching to TLS and answers every other request with the current answer
 * field. A ProxySelector routes only the update host through that server, and tearDown puts back
 * the old selector and properties. Each test sets answer, starts MainActivity or clicks the About
 * check row, waits until UpdateUtils.scope has no child jobs, then inspects the latest dialog,
 * toasts, started services and the app_update preferences.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.evralin.pan.MainActivity;
import cn.evralin.pan.R;
import cn.evralin.pan.service.DownloadService;
import kotlinx.coroutines.Job;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * Update check and update dialog. The check's fixed URL (https://www.updates.example/...) reaches a MockWebServer on
 * 127.0.0.1 through the JVM's proxy selector (the server acts as a tunnelling proxy) and a trust store holding a
 * locally issued certificate for that host. The installed version code is 1 (AndroidManifest).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Must match the host of the check's URL: the proxy selector matches on it, and the
     * certificate carries it as its subject alternative name so hostname verification passes.
     */
    private static final String HOST = "www.updates.example";

    /**
     * Static so it outlives each test instance, since JUnit builds a new instance for every test.
     */
    private static HeldCertificate cert;
    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;
    /**
     * Volatile because the dispatcher reads it on the server's thread while the test thread writes
     * it.
     */
    private volatile MockResponse answer;
    /**
     * Values found before setUp and put back in tearDown; a null means the property was unset and
     * is cleared again.
     */
    private ProxySelector oldSelector;
    private String oldTrustStore;
    private String oldTrustPassword;
    private String oldTrustType;

    @Before
    public void setUp() throws Exception {
        // One certificate for the whole class, so a trust store cached by the TLS provider stays valid.
        if (cert == null) {
            cert = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
        }
        // Loading with a null stream creates an empty in-memory PKCS12 store, which then gets the
        // certificate as a trusted entry.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("update", cert.certificate());
        // Written to a file because the trustStore property names a path; the path is relative to
        // the working directory.
        File file = new File("target/t7-update-trust.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        oldTrustStore = System.getProperty("javax.net.ssl.trustStore");
        oldTrustPassword = System.getProperty("javax.net.ssl.trustStorePassword");
        oldTrustType = System.getProperty("javax.net.ssl.trustStoreType");
        // The default trust manager reads these properties, so the check's HTTPS client trusts the
        // locally issued certificate.
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        server = new MockWebServer();
        // The second argument tells the server to expect a CONNECT before TLS, matching its role
        // as a tunnelling proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
        // Each check opens a new connection: CONNECT (answered by switching to TLS), then the GET.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                // UPGRADE_TO_SSL_AT_END starts TLS on the same socket once the CONNECT answer is
                // sent; clearHeaders drops the defaults MockResponse adds, such as Content-Length.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END).clearHeaders();
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any request other than CONNECT, that is the tunnelled GET, gets whatever answer
                // currently holds.
                return "CONNECT".equals(request.getMethod()) ? peek() : answer;
            }
        });
        // Port 0 lets the system choose a free port, read back with getPort below.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        oldSelector = ProxySelector.getDefault();
        InetSocketAddress proxy = new InetSocketAddress("127.0.0.1", server.getPort());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the update host goes through the mock server as an HTTP proxy; every other
                // URI connects directly.
                return Collections.singletonList(HOST.equals(uri.getHost()) ? new Proxy(Proxy.Type.HTTP, proxy) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, java.io.IOException e) {
            }
        });
        // No guided-settings dialog at start, so the latest dialog is the update dialog.
        app.getSharedPreferences("guided_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("guided_live_update", true).putBoolean("guided_battery", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() throws Exception {
        // Restores global JVM state so later tests use the normal proxy and trust settings.
        ProxySelector.setDefault(oldSelector);
        restore("javax.net.ssl.trustStore", oldTrustStore);
        restore("javax.net.ssl.trustStorePassword", oldTrustPassword);
        restore("javax.net.ssl.trustStoreType", oldTrustType);
        server.shutdown();
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /**
     * Builds the version JSON for one version code: version is the code plus ".0", the URL ends in
     * app-<code>.apk and the changelog has two lines, the second starting with "- ". For example
     * json(3, false) gives version "3.0", version_code 3 and force_update false.
     */
    private static String json(int code, boolean force) {
        return "{\"version\":\"" + code + ".0\",\"version_code\":" + code
                + ",\"download_url\":\"https://www.updates.example/app-" + code + ".apk\",\"changelog\":\"fixed a\\n- faster b\","
                + "\"force_update\":" + force + "}";
    }

    /**
     * The served answer defaults to status 200, so only the body needs setting.
     */
    private void answer(String body) {
        answer = new MockResponse().setBody(body);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock limit: the check runs on another thread, so the looper's fake clock cannot
        // bound the wait.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the looper clock too, so the manual check's 700 ms minimum can pass.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // Gives the check's background thread real time to progress between polls.
            Thread.sleep(10);
        }
    }

    /** Every update check runs in UpdateUtils.scope; it is done once no child job is left. */
    private static void waitForChecks() throws InterruptedException {
        // The scope's Job is the parent of every launched check, so an empty children sequence
        // means all of them have completed.
        waitFor(() -> !((Job) UpdateUtils.scope.getCoroutineContext().get(Job.Key)).getChildren().iterator().hasNext());
        // Runs main-thread work the finished check posted, such as showing its dialog.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the app; its start-up runs the silent update check, which is awaited. */
    private MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForChecks();
        return activity;
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts, since the latest one may already have been
        // dismissed; null is what the "no dialog" asserts expect.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        // Holds ignored_version_code and the last_known_* keys the About page reads.
        return app.getSharedPreferences("app_update", Context.MODE_PRIVATE);
    }

    @Test
    public void silentCheckAtStartShowsOnlyNewerNotIgnoredOrForcedUpdates() throws Exception {
        // The installed code is 1, so version 1 is not newer and version 0 is older; force_update
        // does not override either case.
        answer(json(1, false));
        start();
        assertNull("same version", shownDialog());
        answer(json(0, true));
        start();
        assertNull("older version, even forced", shownDialog());
        // Ignoring 2 hides a normal version 2, but the forced version 2 further down still shows.
        prefs().edit().putInt("ignored_version_code", 2).commit();
        answer(json(2, false));
        start();
        assertNull("ignored version", shownDialog());
        answer(json(3, false));
        start();
        Dialog dialog = shownDialog();
        assertNotNull("newer version", dialog);
        assertEquals("v3.0", text(dialog, R.id.version));
        // Dismissed so the next start's dialog is not mistaken for this one.
        dialog.dismiss();
        answer(json(2, true));
        start();
        assertNotNull("ignored but forced", shownDialog());
        assertEquals("v2.0", text(shownDialog(), R.id.version));
    }

    @Test
    public void manualCheckFromAboutShowsDialogOrToastAndEndsProgress() throws Exception {
        answer(json(1, false));
        MainActivity activity = start();
        View check = activity.getBinding().aboutCheckUpdate;
        View progress = activity.getBinding().aboutUpdateProgress;
        // Four rounds: a newer version (dialog, no toast), the same version, an HTTP 500, and JSON
        // lacking version_code and download_url. The last two expect the same toast resource, so a
        // failed request and an unusable body end alike.
        String[] bodies = {json(4, false), json(1, false), null, "{\"version\":\"4.0\"}"};
        // Expected toasts, looked up by resource id; a null entry means no toast is expected for
        // that round.
        String[] toasts = {null, activity.getString(0x7f0f0039), activity.getString(0x7f0f0038), activity.getString(0x7f0f0038)};
        for (int i = 0; i < bodies.length; i++) {
            answer = bodies[i] == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(bodies[i]);
            // Cleared so the latest-toast read sees only this round's toast.
            ShadowToast.reset();
            check.performClick();
            // The flag and the progress view change on the click itself, before the check has
            // finished.
            assertTrue(activity.checkingUpdate);
            assertEquals(View.VISIBLE, progress.getVisibility());
            waitForChecks();
            // Polled separately from the scope so the round also waits until the flag has been
            // cleared.
            waitFor(() -> !activity.checkingUpdate);
            assertEquals(View.GONE, progress.getVisibility());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            if (i == 0) {
                Dialog dialog = shownDialog();
                assertNotNull(dialog);
                assertEquals("v4.0", text(dialog, R.id.version));
                dialog.dismiss();
            }
        }
    }

    @Test
    public void latestKnownUpdateReopensDialogFromCachedPreferences() throws Exception {
        answer(json(3, false));
        MainActivity activity = start();
        // Cancel on the start-up dialog; the About page's latest row then reopens the dialog from
        // stored values without another request.
        shownDialog().findViewById(R.id.btnCancel).performClick();
        assertNull(shownDialog());
        activity.switchPage(PageMode.ABOUT);
        TextView latest = activity.getBinding().aboutLatest;
        assertEquals(View.VISIBLE, latest.getVisibility());
        latest.performClick();
        Dialog dialog = shownDialog();
        assertNotNull(dialog);
        assertEquals("v3.0", text(dialog, R.id.version));
        // The unmarked first line gets "• " while the line already starting with "- " keeps its
        // marker, as the BulletFormatter asserts below show.
        assertEquals("• fixed a\n- faster b", text(dialog, R.id.dialogContent));
    }

    /** Caches an update as the last known one (as a check would) and opens its dialog from About. */
    private Dialog openCachedDialog(MainActivity activity, int code, boolean force) {
        return openCachedDialog(activity, code, force, "");
    }

    private Dialog openCachedDialog(MainActivity activity, int code, boolean force, String changelog) {
        // Writes all five last_known_* keys the About row reads, as a check that found this update
        // would.
        prefs().edit().putInt("last_known_version_code", code).putString("last_known_version_name", code + ".0")
                .putString("last_known_download_url", "https://www.updates.example/app-" + code + ".apk")
                .putString("last_known_changelog", changelog).putBoolean("last_known_force_update", force).commit();
        activity.getBinding().aboutLatest.performClick();
        return shownDialog();
    }

    @Test
    public void dialogUpdateStartsDownloadLaterIgnoresForcedCannotBeSkipped() throws Exception {
        answer(json(1, false));
        MainActivity activity = start();
        // Update on a normal dialog closes it, starts DownloadService with the APK URL and stores
        // no ignored version (-1 is the getInt default).
        Dialog dialog = openCachedDialog(activity, 5, false);
        dialog.findViewById(R.id.btnConfirm).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.ACTION_START_DOWNLOAD, intent.getAction());
        assertEquals("https://www.updates.example/app-5.apk", intent.getStringExtra(DownloadService.EXTRA_URL));
        assertEquals(-1, prefs().getInt("ignored_version_code", -1));

        // Later on version 6 stores it as ignored and starts no service.
        dialog = openCachedDialog(activity, 6, false);
        dialog.findViewById(R.id.btnCancel).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(6, prefs().getInt("ignored_version_code", -1));
        assertNull(shadowOf(app).getNextStartedService());

        // A forced version has no Later button and cannot be cancelled, so back leaves it showing;
        // Update still closes it and starts the download.
        dialog = openCachedDialog(activity, 7, true);
        assertEquals(View.GONE, dialog.findViewById(R.id.btnCancel).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnConfirm).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals("https://www.updates.example/app-7.apk", shadowOf(app).getNextStartedService().getStringExtra(DownloadService.EXTRA_URL));
        assertFalse("the download must outlive the forced dialog", ShadowProcess.wasKilled(Process.myPid()));
        // The forced version is not stored as ignored; 6 from the earlier Later stays.
        assertEquals(6, prefs().getInt("ignored_version_code", -1));
    }

    @Test
    public void versionInfoParsingAndChangelogFormatting() {
        // A version_code given as the string "21" still parses to 21; a missing changelog becomes
        // "" and a missing force_update false.
        UpdateInfo info = UpdateUtils.INSTANCE.parseVersionInfo("{\"version\":\"2.1\",\"version_code\":\"21\",\"download_url\":\"u\"}");
        assertNotNull(info);
        assertEquals(21, info.versionCode);
        assertEquals("", info.changelog);
        assertFalse(info.forceUpdate);
        // Each of these returns null rather than throwing: a missing download_url, a non-numeric
        // code and a body that is not JSON.
        assertNull("no download_url", UpdateUtils.INSTANCE.parseVersionInfo("{\"version\":\"2\",\"version_code\":2}"));
        assertNull("bad version_code", UpdateUtils.INSTANCE.parseVersionInfo("{\"version\":\"2\",\"version_code\":\"x\",\"download_url\":\"u\"}"));
        assertNull("not JSON", UpdateUtils.INSTANCE.parseVersionInfo("<html>"));
        // Lines are trimmed; a line starting with "- " or "* " keeps its marker, any other gets "•
        // ".
        assertEquals("- a", BulletFormatter.instance.invoke("  - a "));
        assertEquals("• b", BulletFormatter.instance.invoke(" b"));
        assertEquals("* c", BulletFormatter.instance.invoke("* c"));
    }

    @Test
    public void dialogContentAndDismissRules() throws Exception {
        answer(json(1, false));
        MainActivity activity = start();
        // A long changelog shows the "more below" hint until the end is scrolled into view.
        StringBuilder log = new StringBuilder();
        // Eighty lines overflow the dialog's scroll area, so the "more below" hint shows at first.
        for (int i = 0; i < 80; i++) {
            log.append("line ").append(i).append("\n");
        }
        Dialog dialog = openCachedDialog(activity, 9, false, log.toString());
        // Lets layout and any posted scroll-position check run before the hint is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View hint = dialog.findViewById(R.id.btnInscription);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // ScrollView clamps the offset, so scrolling far past the end lands exactly at the bottom.
        dialog.findViewById(R.id.dialogScroll).scrollTo(0, 100_000);
        assertEquals(View.GONE, hint.getVisibility());
        dialog.findViewById(R.id.btnCancel).performClick();
        ShadowLooper.idleMainLooper();
        // A non-forced dialog closed with back counts as "later"; an empty changelog shows the default text.
        dialog = openCachedDialog(activity, 8, false);
        assertEquals("发现新版本，是否立即更新？", text(dialog, R.id.dialogContent));
        dialog.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(8, prefs().getInt("ignored_version_code", -1));
        // A manual check still offers an ignored newer version.
        answer(json(8, false));
        activity.getBinding().aboutCheckUpdate.performClick();
        waitForChecks();
        assertNotNull(shownDialog());
        assertEquals("v8.0", text(shownDialog(), R.id.version));
    }
}
