/*
 * Runs the Updater's jobs end to end against an HTTPS mirror served from this JVM. Each test
 * announces a download with Updater.start or startGame, then joins the stampede-update worker
 * thread. Next it plays the installer by sending a status broadcast through the PendingIntent the
 * updater created for UpdateReceiver. archiveIs tells the shadow package manager which package and
 * certificate the downloaded file appears to hold. Between steps the tests read status, message,
 * done, total and activePkg through static calls, so each test depends on the job the previous
 * step left.
 */
package org.solrelio.stampede;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The updater's jobs as the native core calls them, against an HTTPS mirror on localhost. The
 * test plays the user (the install grant) and the installer (its status broadcast).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdaterTest.RecordingSession.class)
public class UpdaterTest {
    /**
     * A second package, used for updates of an app other than this one.
     */
    private static final String GAME = "org.solrelio.herd";
    /**
     * Certificate bytes; their SHA-256 is what startGame receives as the expected signer.
     */
    private static final byte[] CERT = "game certificate".getBytes();
    /**
     * The served payload, 100 000 bytes filled in startMirror; its digest and length form every
     * valid announcement.
     */
    private static final byte[] APK = new byte[100_000];
    /**
     * Shared by all tests: created on the first setUp and never stopped.
     */
    private static HttpsServer mirror;
    private static String base;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());
    private ActivityController<StampedeActivity> screen;

    /** Robolectric's session drops what is written; this one keeps it. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static so tests can read what the latest session wrote; openWrite resets it, so only the
         * most recent staging remains.
         */
        static final ByteArrayOutputStream staged = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) {
            staged.reset();
            return staged;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The mirror and its SSL setup are built once per JVM, not per test.
        if (mirror == null) startMirror();
        screen = Robolectric.buildActivity(StampedeActivity.class).setup();
        // The install grant is on by default; only the permission test turns it off.
        pm.setCanRequestPackageInstalls(true);
    }

    @After
    public void awaitWorker() throws InterruptedException {
        // Joins any worker by thread name so asserts see the job's final state; helpers also call
        // this directly in mid-test.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("stampede-update")) t.join(20_000);
        }
    }

    private static void startMirror() throws Exception {
        // (i·31) truncated to a byte gives varied content, so staged bytes at a wrong offset would
        // fail the comparison.
        for (int i = 0; i < APK.length; i++) APK[i] = (byte) (i * 31);
        File dir = java.nio.file.Files.createTempDirectory("mirror").toFile();
        File ks = new File(dir, "mirror.p12");
        char[] pass = "mirror".toCharArray();
        // keytool from the running JDK makes an EC key for localhost, valid two days; the SAN
        // entry lets hostname checks accept it.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "mirror", "-keyalg", "EC", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-keystore", ks.getPath(), "-storetype", "PKCS12",
                "-storepass", "mirror", "-keypass", "mirror").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { store.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, pass);
        // The same store serves as the trust store, so clients accept the self-signed certificate.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // From here on every HttpsURLConnection in this JVM, the updater's included, uses this
        // context.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Port 0 picks a free port, which base then records.
        mirror = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        mirror.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mirror.setExecutor(Executors.newCachedThreadPool());
        mirror.createContext("/apk", x -> {
            x.sendResponseHeaders(200, APK.length);
            try (OutputStream out = x.getResponseBody()) { out.write(APK); }
        });
        // Redirects to /apk with a relative Location; the announcement in committed reaches the
        // file only through this hop.
        mirror.createContext("/moved", x -> {
            x.getResponseHeaders().add("Location", "/apk");
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        // Sends 1 000 bytes every 20 ms, about two seconds in all, so a cancel can land
        // mid-download.
        mirror.createContext("/slow", x -> {
            x.sendResponseHeaders(200, APK.length);
            try (OutputStream out = x.getResponseBody()) {
                for (int i = 0; i < APK.length; i += 1000) {
                    out.write(APK, i, 1000);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (InterruptedException | java.io.IOException stopped) {
                // The updater hung up.
            }
        });
        mirror.start();
        base = "https://localhost:" + mirror.getAddress().getPort();
    }

    /**
     * Lowercase hex SHA-256, the format ApkCheck demands.
     */
    private static String sha(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /**
     * Robolectric's SigningInfo gets its signatures through the shadow; here it holds just the one
     * certificate.
     */
    private static SigningInfo signedBy(byte[] cert) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(cert)});
        return info;
    }

    /** What getPackageArchiveInfo tells of the downloaded file. */
    private void archiveIs(String pkg, byte[] cert) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signingInfo = signedBy(cert);
        // Keyed by the updater's save path, cache/updates/<digest>.apk, so the answer applies only
        // to a file named by the expected digest.
        pm.setPackageArchiveInfo(
                new File(app.getCacheDir(), "updates/" + sha(APK) + ".apk").getPath(), info);
    }

    private List<PackageInstaller.SessionInfo> sessions() {
        return app.getPackageManager().getPackageInstaller().getAllSessions();
    }

    /** The installer's status for a session, through the PendingIntent the updater committed. */
    private void installerSays(int committed, int id, int status, Intent confirm)
            throws Exception {
        // FLAG_NO_CREATE yields null unless the updater already made this broadcast with the given
        // request code, so the assert proves the commit used it.
        PendingIntent pi = PendingIntent.getBroadcast(app, committed,
                new Intent(app, UpdateReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(pi);
        // These extras fill into the saved intent as the installer's own status would.
        Intent fill = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirm != null) fill.putExtra(Intent.EXTRA_INTENT, confirm);
        pi.send(app, 0, fill);
        // Idling the main looper lets UpdateReceiver handle the broadcast before the caller's
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs an own update to its commit; returns the session id. */
    private int committed() throws Exception {
        archiveIs(app.getPackageName(), CERT);
        // Two newline-separated URLs; the plain http one comes first, yet the job still reaches
        // INSTALLING through the mirror's /moved.
        assertTrue(Updater.start("http://localhost/plain.apk\n" + base + "/moved",
                sha(APK), APK.length));
        awaitWorker();
        // The message is the assert text, so a failed run shows why the job stopped.
        assertEquals(Updater.message(), Updater.INSTALLING, Updater.status());
        assertEquals(1, sessions().size());
        return sessions().get(0).getSessionId();
    }

    /** Runs an own update until the install prompt has been shown. */
    private int prompted() throws Exception {
        int id = committed();
        // The updater should start this confirmation intent and then wait for the user.
        Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        installerSays(id, id, PackageInstaller.STATUS_PENDING_USER_ACTION, prompt);
        assertEquals(Updater.WAITING_USER, Updater.status());
        assertEquals(prompt.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        return id;
    }

    @Test
    public void ownUpdateIsDownloadedCheckedAndInstalled() throws Exception {
        int id = prompted();
        assertEquals(APK.length, Updater.total());
        assertEquals(Updater.total(), Updater.done());
        assertEquals(app.getPackageName(), sessions().get(0).getAppPackageName());
        assertArrayEquals(APK, RecordingSession.staged.toByteArray());

        // A status for another session id is ignored; only the committed session's status finishes
        // the job.
        installerSays(id, id + 1, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(Updater.WAITING_USER, Updater.status());
        installerSays(id, id, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(Updater.INSTALLED, Updater.status());
    }

    @Test
    public void checksRefuseWhatDoesNotMatch() throws Exception {
        archiveIs(app.getPackageName(), CERT);
        String other = sha(new byte[]{1});
        // Wrong digest: the full download fails the check and no session is opened.
        Updater.start(base + "/apk", other, APK.length);
        awaitWorker();
        assertEquals(Updater.FAILED, Updater.status());
        assertEquals("The download didn't match what was announced, so it was not installed.",
                Updater.message());
        assertTrue(sessions().isEmpty());

        // A malformed announcement fails at once, with no worker to await.
        Updater.start("", sha(APK), APK.length);
        assertEquals("The update announcement was malformed.", Updater.message());
        // A 63-character digest is malformed too.
        Updater.start(base + "/apk", sha(APK).substring(1), APK.length);
        assertEquals(Updater.FAILED, Updater.status());
        assertEquals("The update announcement was malformed.", Updater.message());

        // The archive now names another package, so the signature and package check refuses it.
        archiveIs(GAME, CERT);
        Updater.start(base + "/apk", sha(APK), APK.length);
        awaitWorker();
        assertEquals(Updater.FAILED, Updater.status());
        assertEquals("This download didn't check out, so it wasn't installed.", Updater.message());
        assertTrue(sessions().isEmpty());
    }

    @Test
    public void anotherPackageIsCheckedStrictly() throws Exception {
        String cert = sha(CERT);
        // startGame must name another package; naming this app's own package is malformed.
        Updater.startGame(base + "/apk", sha(APK), APK.length, app.getPackageName(), cert, cert);
        assertEquals("The update announcement was malformed.", Updater.message());
        // A non-hex certificate digest is refused, yet activePkg already shows the game.
        Updater.startGame(base + "/apk", sha(APK), APK.length, GAME, cert, "z".repeat(64));
        assertEquals(Updater.FAILED, Updater.status());
        assertEquals("The update announcement was malformed.", Updater.message());
        assertEquals(GAME, Updater.activePkg());

        archiveIs(GAME, CERT);
        assertTrue(Updater.startGame(base + "/apk", sha(APK), APK.length, GAME, cert, cert));
        awaitWorker();
        assertEquals(Updater.message(), Updater.INSTALLING, Updater.status());
        assertEquals(GAME, sessions().get(0).getAppPackageName());
        // A job in flight is never replaced.
        assertFalse(Updater.start(base + "/apk", sha(APK), APK.length));
        assertEquals(GAME, Updater.activePkg());

        int id = sessions().get(0).getSessionId();
        // A conflict status turns into a message about a different signing key.
        installerSays(id, id, PackageInstaller.STATUS_FAILURE_CONFLICT, null);
        assertEquals(Updater.FAILED, Updater.status());
        assertTrue(Updater.message().contains("different signing key"));
    }

    @Test
    public void unansweredPromptFailsAfterTheGracePeriod() throws Exception {
        prompted();
        // Pausing and resuming marks the return from the prompt. The job is still waiting 5 s
        // later and has failed by 7 s, so the grace period ends between the two.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Updater.WAITING_USER, Updater.status());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Updater.FAILED, Updater.status());
        assertEquals("The update wasn't confirmed. Tap Update to try again.", Updater.message());
    }

    @Test
    public void cancelStopsTheDownloadOrAbandonsTheSession() throws Exception {
        Updater.start(base + "/slow", sha(APK), APK.length);
        while (Updater.done() == 0 && Updater.status() == Updater.DOWNLOADING) Thread.sleep(10);
        Updater.cancel();
        awaitWorker();
        // Fewer bytes than the whole file shows the transfer stopped early.
        assertTrue(Updater.done() < APK.length);
        assertEquals(Updater.FAILED, Updater.status());
        assertEquals("The update was cancelled.", Updater.message());
        assertTrue(sessions().isEmpty());

        int id = prompted();
        // Cancelling after the prompt abandons the session rather than stopping a download.
        Updater.cancel();
        assertEquals(Updater.FAILED, Updater.status());
        assertEquals("The update was cancelled.", Updater.message());
        assertTrue(sessions().isEmpty());
        // A late success for the abandoned session leaves the job FAILED.
        installerSays(id, id, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(Updater.FAILED, Updater.status());
    }

    @Test
    public void withoutTheGrantTheSettingsAreOpened() {
        pm.setCanRequestPackageInstalls(false);
        // Without the grant the job stops at NEEDS_PERMISSION; the digest is never checked here.
        Updater.start(base + "/apk", "0".repeat(64), APK.length);
        assertEquals(Updater.NEEDS_PERMISSION, Updater.status());
        Updater.openInstallSettings();
        Intent s = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", s.getAction());
        // The settings screen is opened for this app's own package URI.
        assertEquals("package:org.solrelio.stampede", s.getDataString());
    }

    @Test
    public void packageQueries() throws Exception {
        // With no signing info on this package the digest reads empty.
        assertEquals("", Updater.certSha256());
        pm.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy(CERT);
        assertEquals(sha(CERT), Updater.certSha256());

        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.setLongVersionCode(42);
        pm.installPackage(game);
        // A missing package reads -1, set apart from any installed version code.
        assertEquals(1, Updater.installedVersionCode(app.getPackageName()));
        assertEquals(42, Updater.installedVersionCode(GAME));
        assertEquals(-1, Updater.installedVersionCode("org.solrelio.none"));

        // The game was installed without a launchable activity, so launch reports false.
        assertFalse(Updater.launch(GAME));
        assertTrue(Updater.launch(app.getPackageName()));
        assertEquals(new ComponentName(app, StampedeActivity.class),
                shadowOf(app).getNextStartedActivity().getComponent());
    }
}
