/*
 * Exercises MainActivity's update check and download against an HttpServer on a free local port,
 * whose address goes into the updatepoc.check_url property before each test. The server answers
 * every POST with reply and status, and treats any other request as an APK download. Fields record
 * the last form body and the download count. Tests set status, reply or broken before launching,
 * then inspect views, dialogs, toasts, started intents and files. launch waits with Launch.settle,
 * so the assertions see the state after the check has answered.
 */
package com.alletia.updatepoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Body of every download reply; the install test compares the saved file with it byte for
     * byte.
     */
    private static final byte[] APK = "new apk".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    /**
     * Status of every full reply, POST or download; only the broken path sends 200 regardless.
     */
    private int status = 200;
    private String reply = "{\"developer_message\":\"up_to_date\",\"user_message\":\"The app is up to date.\"}";
    private String request;
    /**
     * Counts every non-POST request, broken ones included.
     */
    private int downloads;
    private boolean broken;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = APK;
            if (exchange.getRequestMethod().equals("POST")) {
                request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = reply.getBytes(StandardCharsets.UTF_8);
            } else {
                downloads++;
                if (broken) { // the connection drops part way through the APK
                    // Length 0 selects a chunked body of unknown size, so the headers don't reveal
                    // the short write. Throwing ends the exchange unfinished.
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write(APK, 0, 3);
                    exchange.getResponseBody().flush();
                    throw new IOException("connection lost");
                }
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("updatepoc.check_url", url("/api/check-for-update"));

        // StorageDirections and FileProvider keep the first test's folder: give every test the same one
        ShadowEnvironment.setExternalStoragePublicDirectory(new File("target/external").getAbsoluteFile().toPath());
        // listFiles gives null when the folder does not exist, and then nothing is deleted. Only
        // the folder's direct entries are removed.
        File[] downloaded = new File(StorageDirections.getDownloadedAppsFolderDir()).listFiles();
        for (File file : downloaded == null ? new File[0] : downloaded) {
            file.delete();
        }
    }

    @After
    public void stopServer() {
        // Cleared after each test so a stopped server's address doesn't carry into the next test.
        System.clearProperty("updatepoc.check_url");
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void replyNewVersion(String importance) {
        // Version 1.0.010 is one step above the installed 1.0.009. Any GET path serves the APK, so
        // /app.apk works.
        reply = "{\"developer_message\":\"new_version\",\"result\":{\"installation_type\":\"direct\",\"version\":\"1.0.010"
                + "\",\"importance\":\"" + importance + "\",\"direct_url\":\"" + url("/app.apk") + "\"}}";
    }

    private MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Launch.settle(activity);
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsInstalledVersion() throws Exception {
        MainActivity activity = launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof G);
        assertEquals("1.0.009", text(activity.getWindow().getDecorView(), R.id.versionTxt));
        assertFalse(activity.findViewById(R.id.progress).isShown());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void checkSendsVersionAndMajorUpdateAlertHidesCancel() throws Exception {
        replyNewVersion("major");
        launch();

        // containsAll ignores field order and extra fields; 10009 is the code sent for the
        // installed 1.0.009.
        assertTrue(Arrays.asList(request.split("&")).containsAll(List.of(
                "project_hash=YOUR_PROJECT_HASH", "installation_type=direct", "current_version_code=10009")));
        // The fields are in the newest alert's own window, not the activity's, so its decor view
        // is searched.
        View alert = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("Tipo de instalaci\u00f3n = direct", text(alert, R.id.installTypeTxt));
        assertEquals("Nueva versi\u00f3n = 1.0.010", text(alert, R.id.newVersionTxt));
        assertEquals("Versi\u00f3n actual = 1.0.009", text(alert, R.id.currentVersionTxt));
        assertEquals("Importancia = major", text(alert, R.id.impTxt));
        assertFalse(alert.findViewById(R.id.cancelBtn).isShown());
    }

    @Test
    public void minorUpdateAlertCancelClosesWithoutDownload() throws Exception {
        replyNewVersion("minor");
        MainActivity activity = launch();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();

        alert.findViewById(R.id.cancelBtn).performClick();
        Launch.settle(activity);

        assertFalse(alert.isShowing());
        // No GET reached the server and the download folder is empty, so cancelling fetched
        // nothing.
        assertEquals(0, downloads);
        assertArrayEquals(new String[0], new File(StorageDirections.getDownloadedAppsFolderDir()).list());
    }

    @Test
    public void installDownloadsThenOffersTheInstaller() throws Exception {
        replyNewVersion("major");
        // The first attempt receives a truncated body, and the alert must still close.
        broken = true;
        MainActivity activity = launch();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.installBtn).performClick();
        Launch.settle(activity);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        broken = false;
        // A fresh activity repeats the check and reopens the alert, this time for a complete
        // download.
        activity = launch();

        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.installBtn).performClick();
        Launch.settle(activity);

        File apk = new File(StorageDirections.getDownloadedAppsFolderDir(), "Update - PoC1.0.010.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // One truncated and one complete request: the retry fetched the file again rather than
        // keeping the partial one.
        assertEquals(2, downloads);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NEW VERSION AVAILABLE", shadowOf(offer).getTitle().toString());
        assertEquals("Version : 1.0.010", shadowOf(offer).getMessage().toString());

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.settle(activity);

        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.alletia.updatepoc.provider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void failedChecksHideSpinnerAndOnlyTheVersionCodeReplyShowsSupportToast() throws Exception {
        // A 500 status and an unparsable body must each end with the spinner hidden and no toast.
        status = 500;
        assertFalse(launch().findViewById(R.id.progress).isShown());
        status = 200;
        reply = "not json";
        assertFalse(launch().findViewById(R.id.progress).isShown());
        assertEquals(0, ShadowToast.shownToastCount());

        // Only this error message leads to the support toast, and the spinner still hides.
        reply = "{\"developer_message\":\"error\",\"user_message\":\"The current version code must be a number.\"}";
        assertFalse(launch().findViewById(R.id.progress).isShown());
        assertEquals("Comun\u00edquese con el soporte para obtener una nueva versi\u00f3n.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionLeavingTheAppFolderWritesNothing() throws Exception {
        // A one-element array lets the anonymous listener pass its result out, since captured
        // locals must be effectively final.
        String[] error = new String[1];
        // A version with ../ segments would place the file outside the apps folder, so Downloader
        // must refuse it before any request.
        Downloader downloader = new Downloader("/../../x", new IDownloaderListener() {
            public void onDownloadStarted() {
            }

            public void onProgressChanged(int progress) {
            }

            public void onDownloadFinished(String fileFullDirection) {
                error[0] = "finished";
            }

            public void onDownloadError(String message) {
                error[0] = message;
            }
        });

        // Runnable::run does the background work on the test thread, so it has finished on return.
        // idle then runs whatever the task posted to the main looper before the result is checked.
        downloader.executeOnExecutor(Runnable::run, url("/app.apk"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Invalid version: /../../x", error[0]);
        assertEquals(0, downloads);
        // The resolved target, one level above the folder, must not exist.
        assertFalse(new File(StorageDirections.getDownloadedAppsFolderDir(), "../x.apk").exists());
    }
}
