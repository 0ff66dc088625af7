package org.solrelio.stampede;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads, verifies, and installs an APK: this app's own update, or another
 * package's.
 *
 * <p>One job at a time. The file is checked against the announced size and
 * SHA-256, then against the expected package name and signing certificate,
 * before it is handed to Android's PackageInstaller, whose own confirmation
 * dialog the player answers.
 */
public final class Updater {
    private Updater() {}

    private static final String TAG = "stampede";

    /** How far past the announced size a download may run before it is refused. */
    private static final long OVERRUN = 1024 * 1024;
    /**
     * Five minutes; see the deadline in runInner().
     */
    private static final long DEADLINE_FLOOR_MS = 5 * 60 * 1000;
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    /**
     * Redirect hops followed for each mirror.
     */
    private static final int MAX_REDIRECTS = 4;

    /** How long after the game resumes an unanswered install dialog counts as
     *  dropped. */
    private static final long RESUME_GRACE_MS = 6_000;

    private static final Object LOCK = new Object();

    /** Weak, so a closed screen is not kept alive. */
    private static WeakReference<Activity> activity = new WeakReference<>(null);

    /** Update states, as reported by status(). */
    static final int IDLE = 0, DOWNLOADING = 1, INSTALLING = 2,
            CONFIRM_READY = 3, WAITING_USER = 4, NEEDS_PERMISSION = 5,
            FAILED = 6, INSTALLED = 7;

    private static volatile int state = IDLE;
    private static volatile String message = "";
    private static volatile long done, total;

    /** The package currently being updated. */
    private static volatile String activePkg = "";

    /** At most one background thread. */
    private static final AtomicBoolean worker = new AtomicBoolean(false);

    /** The session this process committed; status broadcasts for any other
     *  session are ignored. */
    private static int sessionId = -1;

    /** Set by cancel(); checked by the worker and by the install status. */
    private static volatile boolean cancelled;

    /** The install dialog, held until status() shows it. */
    private static Intent confirm;
    /**
     * 0 while no grace period is running.
     */
    private static long resumedAt;
    private static volatile HttpURLConnection liveConn;

    /** Remembers the Activity and, when no update is running, clears the
     *  download directory. */
    static void attach(Activity a) {
        activity = new WeakReference<>(a);
        try {
            // While not Idle an update may be waiting on a dialog or installing
            // its file; it must not be deleted under it.
            if (state != IDLE || worker.get()) return;

            File[] files = new File(a.getCacheDir(), "updates").listFiles();
            if (files == null) return;
            for (File f : files) f.delete();
        } catch (Throwable t) {
            Log.w(TAG, "updater: cleanup", t);
        }
    }

    /** Called when the game regains control; starts the grace period for an
     *  install dialog that is waiting on the player. */
    static void onResume() {
        synchronized (LOCK) {
            if (state == WAITING_USER) resumedAt = SystemClock.elapsedRealtime();
        }
    }

    private static Context context() {
        Activity a = activity.get();
        if (a != null) return a.getApplicationContext();
        return null;
    }

    /** The current state. Also shows a held install dialog, and fails an
     *  install whose dialog went unanswered past the grace period. */
    public static int status() {
        try {
            Intent toShow = null;
            synchronized (LOCK) {
                // The intent is taken out under LOCK but started outside it.
                if (state == CONFIRM_READY && confirm != null) {
                    toShow = confirm;
                } else if (state == WAITING_USER && resumedAt != 0
                        && SystemClock.elapsedRealtime() - resumedAt > RESUME_GRACE_MS) {
                    fail("The update wasn't confirmed. Tap Update to try again.");
                }
            }
            if (toShow != null) {
                Activity a = activity.get();
                // With no Activity the prompt stays held and is tried again on a later status().
                if (a != null) {
                    try {
                        a.startActivity(toShow);
                        // resumedAt goes back to 0, so the grace period starts only at the next
                        // onResume(), after the player returns from the dialog.
                        synchronized (LOCK) { confirm = null; resumedAt = 0; if (state == CONFIRM_READY) state = WAITING_USER; }
                    } catch (RuntimeException e) {
                        Log.w(TAG, "updater: could not show the install prompt", e);
                        fail("Couldn't open Android's install prompt.");
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "updater: status", t);
        }
        return state;
    }

    public static String activePkg() { return activePkg; }

    public static long done()  { return done; }

    public static long total() { return total; }

    public static String message() { return message; }

    /** This app's own signing-certificate SHA-256, lowercase hex, or "" when
     *  it can't be read. An empty answer is logged, since it skips the early
     *  certificate check. */
    public static String certSha256() {
        try {
            Context c = context();
            if (c == null) return "";
            PackageManager pm = c.getPackageManager();
            Signature[] sigs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                sigs = Api28.signers(pm, c.getPackageName());
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo pi = pm.getPackageInfo(c.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                sigs = pi.signatures;
            }
            if (sigs == null || sigs.length == 0) {
                Log.w(TAG, "updater: no signing certificate readable; the early cert check is skipped");
                return "";
            }
            // Only the first signer's certificate is hashed.
            return hex(MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray()));
        } catch (Throwable t) {
            Log.w(TAG, "updater: cert", t);
            return "";
        }
    }

    public static boolean start(String urlsJoined, String sha256, long size) {
        return startFor(urlsJoined, sha256, size, null, null, null);
    }

    /** Updates another package. The file must carry that package's name and
     *  be signed with one of the given certificate hashes. */
    public static boolean startGame(String urlsJoined, String sha256, long size,
                                    String pkg, String packageCertSha256,
                                    String packageReleaseCertSha256) {
        // Null becomes "", which keeps the job chained. The empty values then fail packageKnown,
        // and the announcement is reported as malformed.
        return startFor(urlsJoined, sha256, size, pkg == null ? "" : pkg,
                packageCertSha256 == null ? "" : packageCertSha256,
                packageReleaseCertSha256 == null ? "" : packageReleaseCertSha256);
    }

    /** Whether a job is downloading, installing, or waiting on its dialog. */
    private static boolean inFlight() {
        return state == DOWNLOADING || state == INSTALLING
                || state == CONFIRM_READY || state == WAITING_USER;
    }

    /** The package and certificates a download must match. */
    private static final class Target {
        final String pkg, cert, releaseCert;
        final boolean strict;
        Target(String pkg, String cert, String releaseCert, boolean strict) {
            this.pkg = pkg; this.cert = cert;
            this.releaseCert = releaseCert; this.strict = strict;
        }
    }

    private static boolean startFor(String urlsJoined, String sha256, long size,
                                    String expectedPackage, String expectedCert,
                                    String expectedReleaseCert) {
        try {
            Context c = context();
            if (c == null) {
                fail("The app isn't ready yet.");
                // Every path but the in-flight one returns true. Failures are reported through
                // status() and message().
                return true;
            }

            // Resolved here, so the worker thread only sees the final target.
            final boolean chained = expectedPackage != null;
            // Our own update is checked against our own package and certificate, without strict
            // matching. certSha256() may give "", which is logged there.
            final Target target = chained
                    ? new Target(expectedPackage, expectedCert, expectedReleaseCert, true)
                    : new Target(c.getPackageName(), certSha256(), "", false);
            // Another package needs a name other than ours and both certificate hashes.
            final boolean packageKnown = !chained
                    || !(expectedPackage.isEmpty()
                        || expectedPackage.equals(c.getPackageName())
                        || !ApkCheck.isHex64(expectedCert)
                        || !ApkCheck.isHex64(expectedReleaseCert));

            synchronized (LOCK) {
                // A job in flight is never replaced, and activePkg keeps its package.
                if (inFlight()) return !ApkCheck.busyWithAnother(
                        true, target.pkg, activePkg);
                // Set before the checks below, so a permission or malformed-input failure is
                // reported for this package.
                activePkg = target.pkg;

                // A cancelled worker may still be winding down; never run two.
                if (worker.get()) {
                    message = "The last attempt is still stopping. Try again in a moment.";
                    state = FAILED;
                    return true;
                }

                // The state is reset before anything can fail, so an earlier job's message or
                // session never shows through.
                message = "";
                sessionId = -1;
                resumedAt = 0;
                cancelled = false;
                done = 0;
                total = size;
                confirm = null;
                // Permission is asked for before the announcement is checked, so it is asked for
                // even when the announcement turns out malformed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && !c.getPackageManager().canRequestPackageInstalls()) {
                    state = NEEDS_PERMISSION;
                    return true;
                }

                // Only the hash's length is checked here. It is lowercased below and compared with
                // lowercase hex, so upper-case hex is accepted and any non-hex hash never matches.
                if (size <= 0 || sha256 == null || sha256.length() != 64
                        || urlsJoined == null || urlsJoined.isEmpty()
                        || (chained && !packageKnown)) {
                    state = FAILED;
                    message = "The update announcement was malformed.";
                    return true;
                }

                // Checked above under the same lock; the compare-and-set keeps the single-worker
                // rule even so.
                if (!worker.compareAndSet(false, true)) return true;
                state = DOWNLOADING;
            }

            // Mirrors are tried in the order given.
            final String[] urls = urlsJoined.split("\n");
            final String sha = sha256.toLowerCase(Locale.ROOT);

            Thread t = new Thread(() -> run(c, urls, sha, size, target), "stampede-update");
            t.setDaemon(true);
            // If the thread can't start, release the flag so later attempts aren't stuck.
            try { t.start(); } catch (Throwable th) { worker.set(false); throw th; }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "updater: start", t);
            fail("Couldn't start the update.");
            return true;
        }
    }

    public static void cancel() {
        try {
            int committedId = -1;
            synchronized (LOCK) {
                // Before the commit only the flag is set. The worker stops at its next check, or
                // when its connection is closed below.
                if (state == DOWNLOADING || state == INSTALLING) {
                    // Not committed yet: the worker stops at its next check.
                    cancelled = true;
                } else if (state == CONFIRM_READY || state == WAITING_USER) {
                    // Already committed: drop the session so its dialog can't be used.
                    committedId = sessionId;
                    sessionId = -1;
                    fail("The update was cancelled.");
                } else {
                    return;
                }
            }
            // The session is abandoned outside LOCK, because context() and PackageInstaller calls
            // don't need it.
            if (committedId >= 0) abandonSession(committedId);
            HttpURLConnection c = liveConn;
            // Closing the connection ends a read that is blocked on the network, so the worker
            // sees the flag without waiting out the read timeout.
            if (c != null) c.disconnect();
        } catch (Throwable t) { Log.w(TAG, "updater: cancel", t); }
    }

    private static void abandonSession(int id) {
        try {
            Context c = context();
            if (c != null && id >= 0) {
                c.getPackageManager().getPackageInstaller().abandonSession(id);
            }
        } catch (Throwable t) { Log.w(TAG, "updater: abandon session " + id, t); }
    }

    /** Opens Android's "install unknown apps" setting for this app. */
    public static void openInstallSettings() {
        try {
            Context c = context();
            if (c != null) {
                Intent s = new Intent(
                        "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        Uri.parse("package:" + c.getPackageName()));
                s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Activity a = activity.get();
                if (a != null) { a.startActivity(s); return; }
                c.startActivity(s);
            }
        } catch (Throwable t) { Log.w(TAG, "updater: install settings", t); }
    }

    // ------------------------------------------------------------------
    // Worker thread.

    private static void run(Context c, String[] urls, String sha, long size, Target target) {
        try { runInner(c, urls, sha, size, target); }
        finally { liveConn = null; worker.set(false); }
    }

    private static void runInner(Context c, String[] urls, String sha, long size, Target target) {
        // The time limit grows with the file: five minutes plus one second per 32 KiB announced. A
        // 32 MiB file gets 300 s + 1024 s, about 22 minutes, for every mirror and redirect
        // together, not for each one.
        final long deadline = SystemClock.elapsedRealtime() + DEADLINE_FLOOR_MS
                + (size / (32 * 1024)) * 1000;
        try {
            File dir = new File(c.getCacheDir(), "updates");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                fail("Couldn't make room for the update.");
                return;
            }
            // The file is named by its hash, so a file kept from a different announcement is never
            // picked up.
            File apk = new File(dir, sha + ".apk");
            // Remove anything left over from other downloads.
            File[] all = dir.listFiles();
            if (all != null) {
                // This also removes stale .part files and APKs from earlier announcements.
                for (File f : all) if (!f.equals(apk)) f.delete();
            }

            // A file already here is reused only if its size and hash match.
            if (!(apk.isFile() && apk.length() == size && sha.equals(hashOf(apk)))) {
                apk.delete();
                String why = "The download failed. Check your connection and try again.";
                for (String u : urls) {
                    // Mirrors that are not https are skipped, as are blank lines from the split.
                    if (!u.startsWith("https://")) continue;
                    try {
                        download(u, new File(dir, sha + ".apk.part"), apk, sha, size, deadline);
                        why = null;
                        break;
                    } catch (Stopped s) {
                        fail(s.getMessage());
                        return;
                    } catch (Mismatch m) {
                        // The message shown is the last mismatch's. If every mirror failed with
                        // I/O errors only, the generic message is shown.
                        why = m.getMessage();
                        Log.w(TAG, "updater: " + u + ": " + m.getMessage());
                    } catch (IOException e) {
                        Log.w(TAG, "updater: " + u + ": " + e);
                    }
                }
                if (why != null) { fail(why); return; }
            }
            // Set here too, so a reused file shows full progress.
            done = size;

            // The player is never asked to install a file that doesn't match the target.
            if (!archiveMatches(c, apk, target)) {
                apk.delete();
                fail("This download didn't check out, so it wasn't installed.");
                return;
            }

            // The job goes on to install only if nothing has moved the state off DOWNLOADING
            // meanwhile.
            synchronized (LOCK) { if (state != DOWNLOADING) return; state = INSTALLING; }
            try { install(c, apk, sha, size, target.pkg); }
            catch (Stopped s) {
                // Cancelled before the commit; the verified file is kept.
                fail(s.getMessage());
            }
            catch (Mismatch m) {
                // The file no longer hashes to what was checked; install() has
                // already abandoned the session.
                apk.delete();
                fail(m.getMessage());
            }

        } catch (Throwable t) {
            Log.w(TAG, "updater: run", t);
            fail("The update failed.");
        }
    }

    /** Throws Stopped once the update was cancelled or ran past its deadline. */
    private static void checkStop(long deadline) throws Stopped {
        if (cancelled) {
            throw new Stopped("The update was cancelled.");
        }
        if (SystemClock.elapsedRealtime() > deadline) {
            throw new Stopped("The download took too long. Check your connection and tap Update to try again.");
        }
    }

    /** The file didn't match its announcement: too large, or the wrong
     *  length or hash. */
    private static final class Mismatch extends IOException {
        private static final long serialVersionUID = 1L;

        Mismatch(String m) { super(m); }
    }

    /** The update was cancelled or timed out; the message is shown as is. */
    private static final class Stopped extends IOException {
        private static final long serialVersionUID = 1L;

        Stopped(String m) { super(m); }
    }

    private static void download(String url, File part, File apk, String sha, long size, long deadline)
            throws IOException {
        part.delete();
        String u = url;
        int hops = 0;
        HttpURLConnection conn = null;
        try {
            while (true) {
                checkStop(deadline);
                conn = (HttpURLConnection) new URL(u).openConnection();
                liveConn = conn;
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                // Redirects are followed by hand, so that every hop can be checked for https and
                // counted.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("User-Agent", "Stampede-updater");
                int status = conn.getResponseCode();
                // At most four hops. A fifth 3xx is not followed and fails below as "HTTP 3xx".
                if ((status / 100) == 3 && hops < MAX_REDIRECTS) {
                    String loc = conn.getHeaderField("Location");
                    conn.disconnect();
                    if (loc == null) throw new IOException("redirect without a location");
                    // A relative Location is resolved against the URL that sent it.
                    u = new URL(new URL(u), loc).toString();
                    if (!u.startsWith("https://")) {
                        throw new IOException("redirect away from https");
                    }
                    hops++;
                    continue;
                }
                if (status != 200) throw new IOException("HTTP " + status);
                break;
            }
            // An unknown length (-1) passes here; the copy loop enforces the ceiling.
            long announced = conn.getContentLengthLong();
            // A length above size plus 1 MiB is refused before any byte is read.
            if (announced > size + OVERRUN) throw new Mismatch("The download was larger than announced.");

            MessageDigest d = MessageDigest.getInstance("SHA-256");
            long written = 0;
            byte[] buf = new byte[65536];
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                int n;
                while (true) {
                    // Before every read, so a cancel takes effect at the next buffer.
                    checkStop(deadline);
                    n = in.read(buf);
                    if (n < 0) break;
                    written += n;
                    // The read may run up to OVERRUN past size, so a long response is not cut off
                    // mid-buffer. The exact length is still required below.
                    if (written > size + OVERRUN) {
                        throw new Mismatch("The download was larger than announced.");
                    }
                    d.update(buf, 0, n);
                    out.write(buf, 0, n);
                    done = written;
                }
                // The bytes are synced to disk before the rename, so the final name never points
                // at data still in a buffer.
                out.getFD().sync();
            }
            if (written != size || !sha.equals(hex(d.digest()))) {
                throw new Mismatch("The download didn't match what was announced, so it was not installed.");
            }
            // Any older file at the final name is removed first, so the rename has a free target.
            apk.delete();
            if (!part.renameTo(apk)) throw new IOException("rename failed");
        } catch (Stopped s) {
            throw s;
        } catch (IOException e) {
            // A cancel or timeout breaks the connection; report it as such.
            checkStop(deadline);
            throw e;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            liveConn = null;
            if (conn != null) conn.disconnect();
            // After a successful rename the part file is gone. On any failure it is removed, so a
            // partial file is never mistaken for a finished one.
            if (part.exists()) part.delete();
        }
    }

    private static void install(Context c, File apk, String sha, long size, String pkg)
            throws IOException {
        PackageInstaller inst = c.getPackageManager().getPackageInstaller();

        // Drop any session this app left behind earlier.
        try {
            // Every session this app owns is abandoned, including one left by an earlier job, so
            // only one staged install exists at a time.
            for (PackageInstaller.SessionInfo s : inst.getMySessions()) {
                inst.abandonSession(s.getSessionId());
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "updater: old sessions", e);
        }

        PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        p.setAppPackageName(pkg);
        p.setSize(size);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) p.setInstallReason(PackageManager.INSTALL_REASON_USER);

        int id = inst.createSession(p);
        PackageInstaller.Session s = inst.openSession(id);
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            long staged = 0;
            byte[] buf = new byte[65536];
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = s.openWrite("base.apk", 0, size)) {
                int n;
                while (true) {
                    // Only cancellation is checked while staging; the download deadline no longer
                    // applies.
                    if (cancelled) {
                        throw new Stopped("The update was cancelled.");
                    }
                    n = in.read(buf);
                    if (n < 0) break;
                    staged += n;
                    // Stops as soon as the file is longer than verified, without staging the rest.
                    if (staged > size) {
                        throw new Mismatch("The update file changed after it was checked, so it was not installed.");
                    }
                    d.update(buf, 0, n);
                    out.write(buf, 0, n);
                }
                // The file is hashed again as it is copied, in case it changed
                // since it was checked.
                if (staged != size || !sha.equals(hex(d.digest()))) {
                    throw new Mismatch("The update file changed after it was checked, so it was not installed.");
                }
                // The session data is flushed before it is committed.
                s.fsync(out);
            }
            if (cancelled) {
                throw new Stopped("The update was cancelled.");
            }

            // The session id is recorded before commit(), so a status broadcast that arrives at
            // once already matches it in onInstallStatus(); recorded after, that result would be
            // ignored.
            synchronized (LOCK) { sessionId = id; }
            Intent cb = new Intent(c, UpdateReceiver.class);
            // The session id is the request code, so each session gets its own PendingIntent. From
            // API 31 it must be mutable, because the installer adds the status extras to it.
            PendingIntent pi = PendingIntent.getBroadcast(c, id, cb,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
                            | PendingIntent.FLAG_UPDATE_CURRENT);
            s.commit(pi.getIntentSender());
        } catch (IOException | RuntimeException | NoSuchAlgorithmException e) {
            // Nothing committed: drop the session so no dialog can appear for it.
            synchronized (LOCK) { sessionId = -1; }
            s.abandon();
            if (e instanceof IOException) throw (IOException) e;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new IOException(e);
        } finally {
            s.close();
        }
    }

    /** Whether the file's package name and signing certificate are what the
     *  target accepts. Anything that can't be read counts as a mismatch. */
    private static boolean archiveMatches(Context c, File apk, Target target) {
        String pkg;
        String cert;
        try {
            PackageManager pm = c.getPackageManager();
            Signature[] sigs = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                if (info == null) {
                    Log.w(TAG, "updater: the archive could not be read");
                    return false;
                }
                sigs = Api28.archiveSigners(info);
                pkg = info.packageName == null ? "" : info.packageName;
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(),
                        PackageManager.GET_SIGNATURES);
                if (info == null) {
                    Log.w(TAG, "updater: the archive could not be read");
                    return false;
                }
                sigs = legacySignatures(info);
                pkg = info.packageName == null ? "" : info.packageName;
            }
            // Only a single signer yields a certificate to compare.
            cert = "";
            // With no signer, or several, cert stays "" and is handed to ApkCheck.verify() as is.
            if (sigs != null && sigs.length == 1) {
                cert = hex(MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray()));
            }
        } catch (Throwable t) {
            Log.w(TAG, "updater: archive check", t);
            return false;
        }
        boolean ok = ApkCheck.verify(pkg, cert,
                target.pkg, target.cert, target.releaseCert, target.strict);
        if (!ok) Log.w(TAG, "updater: the file is package " + pkg + " signed " + cert
                + ", wanted " + target.pkg + " signed " + target.cert
                + " / " + target.releaseCert);
        return ok;
    }

    /** The deprecated pre-28 signature list, read in one place. */
    @SuppressWarnings("deprecation")
    private static Signature[] legacySignatures(PackageInfo info) {
        return info.signatures;
    }

    /** Calls that exist only from API 28 on. */
    private static final class Api28 {
        @androidx.annotation.RequiresApi(Build.VERSION_CODES.P)
        static Signature[] signers(PackageManager pm, String pkg)
                throws PackageManager.NameNotFoundException {
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo == null) return null;
            return info.signingInfo.getApkContentsSigners();
        }

        /** The archive's signers, or null when there are several. */
        @androidx.annotation.RequiresApi(Build.VERSION_CODES.P)
        static Signature[] archiveSigners(PackageInfo info) {
            if (info.signingInfo == null || info.signingInfo.hasMultipleSigners())
                return null;
            return info.signingInfo.getApkContentsSigners();
        }

        @androidx.annotation.RequiresApi(Build.VERSION_CODES.P)
        static long longVersionCode(PackageInfo info) {
            return info.getLongVersionCode();
        }
    }

    /** The installed version of {@code pkg}, or -1 when it isn't installed or
     *  can't be read. */
    public static long installedVersionCode(String pkg) {
        try {
            Context c = context();
            if (c == null || pkg == null || pkg.isEmpty()) return -1;
            PackageInfo info = c.getPackageManager().getPackageInfo(pkg, 0);
            // From API 28 the full long version code is read; before that only the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Api28.longVersionCode(info);
            @SuppressWarnings("deprecation")
            long v = info.versionCode;
            return v;
        } catch (PackageManager.NameNotFoundException ignored) {
            return -1;
        } catch (Throwable t) {
            Log.w(TAG, "updater: installedVersionCode", t);
            return -1;
        }
    }

    /** Starts {@code pkg}'s launcher Activity; false if it has none. */
    public static boolean launch(String pkg) {
        try {
            Context c = context();
            if (c == null || pkg == null || pkg.isEmpty()) return false;
            Intent i = c.getPackageManager().getLaunchIntentForPackage(pkg);
            if (i == null) return false;
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity a = activity.get();
            if (a != null) a.startActivity(i); else c.startActivity(i);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "updater: launch", t);
            return false;
        }
    }

    /** Called by {@link UpdateReceiver}. */
    static void onInstallStatus(Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        int id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);

        // A result for any other session changes nothing.
        synchronized (LOCK) {
            // After cancel() or a failed commit, sessionId is -1, so late results for an old
            // session never change the state.
            if (id < 0 || id != sessionId) {
                Log.i(TAG, "updater: ignoring status " + status + " for session "
                        + id + " (current " + sessionId + ")");
                return;
            }
        }
        Log.i(TAG, "updater: install status " + status + " " + msg);

        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                synchronized (LOCK) { state = INSTALLED; }
                break;
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                Intent prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (prompt == null) { fail("Android didn't show its install prompt."); return; }
                prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                boolean wasCancelled;
                synchronized (LOCK) {
                    // Decided under the same lock cancel() takes.
                    wasCancelled = cancelled;
                    if (wasCancelled) {
                        sessionId = -1;
                    } else {
                        // Shown later by status().
                        confirm = prompt;
                        resumedAt = 0;
                        state = CONFIRM_READY;
                    }
                }
                if (wasCancelled) {
                    abandonSession(id);
                    fail("The update was cancelled.");
                }
                break;
            }
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                fail("Android refused the update: it doesn't match the installed app (a different signing key).");
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                fail("Not enough storage to install the update.");
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                fail("Android found the update file invalid.");
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                fail("Android blocked the install on this phone.");
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                fail("The update wasn't installed. Tap Update to try again.");
                break;
            default:
                fail("Android couldn't install the update.");
                break;
        }
    }

    private static void fail(String m) {
        synchronized (LOCK) {
            // A failed update has no dialog left to show.
            confirm = null;
            message = m;
            state = FAILED;
        }
    }

    // ------------------------------------------------------------------

    /** The file's SHA-256 as lowercase hex, or "" when it can't be read. */
    private static String hashOf(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) >= 0) d.update(buf, 0, n);
            return hex(d.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // The mask keeps just the nibble, even for negative bytes. 0xA5 gives 'a' then '5'.
            sb.append(Character.forDigit((x >> 4) & 0xf, 16));
            sb.append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }
}
