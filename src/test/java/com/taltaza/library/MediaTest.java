/*
 * Runs the media flows of PremaActivity under Robolectric against a local upload server: recording
 * a video on RecordVideoActivity, taking a photo through the camera app intent, and posting files
 * with FileUpload and HttpUtils. Each test starts the server on a free port, points the app's home
 * address at it and checks both the page call the WebView receives and the bytes the server
 * stored. MediaRecorder runs under DeviceRecorder, which fails when the output can't be opened or
 * stays empty; since it records nothing, tests write MEDIA into the output file themselves.
 */
package com.taltaza.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import appserver.UploadServer;

import com.norsavel.main.PremaActivity;

import fenbetro.android.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A video or a photo is taken and sent to the app's server, and FileUpload
 * posts a file, with the stand-in server running on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.DeviceRecorder.class)
public class MediaTest {
    /**
     * 2500 bytes, filled in start with each index cast to a byte, so MEDIA[300] is 44; uploaded
     * waits for a file of this length.
     */
    private static final byte[] MEDIA = new byte[2500];
    /**
     * FileProvider keeps the roots it has read for as long as the process lives, while Robolectric
     * gives each test a new external storage folder: the tests share one.
     */
    private static Path STORAGE;

    /**
     * The recorder as a device runs it: prepare opens the output file, start needs a prepared
     * recorder, and stop fails when nothing has been written to the file.
     */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            try {
                // Opening with rw creates the output file when absent and throws when its folder
                // can't hold it, as in the test that puts a file where the video folder belongs.
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                throw DeviceRecorder.<RuntimeException>rethrow(e);
            }
            // The shadow reaches the prepared state only after the file opened.
            super.prepare();
        }

        /** Throws the IOException that MediaRecorder.prepare declares, which a shadow can't. */
        @SuppressWarnings("unchecked")
        private static <E extends Exception> E rethrow(Exception e) throws E {
            // The cast is erased at run time, so the checked exception leaves unchanged.
            throw (E) e;
        }

        @Implementation
        protected void start() {
            // Starting before prepare throws, naming the state the recorder was in.
            if (getState() != STATE_PREPARED) {
                throw new IllegalStateException("start called in an invalid state: " + getState());
            }
            super.start();
        }

        @Implementation
        protected void stop() {
            // An empty output means nothing was recorded, so stop throws; the
            // stop-right-after-start test relies on this.
            if (new File(getOutputPath()).length() == 0) {
                throw new RuntimeException("stop failed.");
            }
            super.stop();
        }
    }

    /**
     * Fresh for each test: the upload server stores files here and the TLS key store is written
     * here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UploadServer server;
    private PremaActivity activity;
    private WebView webView;
    private NativeBridge bridge;

    @Before
    public void start() throws Exception {
        // Only the first test creates the folder; later tests get the same path.
        if (STORAGE == null) {
            STORAGE = Files.createTempDirectory("storage");
        }
        for (int i = 0; i < MEDIA.length; i++) {
            MEDIA[i] = (byte) i;
        }
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        File video = new File(STORAGE.toFile(), "voda/video");
        // Clears videos left by earlier tests so the first recording is named test.mp4 again; when
        // a plain file stands at the folder's path, isDirectory is false and only the delete below
        // removes it.
        for (File file : video.isDirectory() ? video.listFiles() : new File[0]) {
            file.delete();
        }
        video.delete();
        // Gives camera 0 a 720p camcorder profile to look up.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
                ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_720P, 2, 2, 2000000, 30, 1280, 720, 3, 96000, 44100, 2));
        // Port 0 picks a free port; uploads are read back from the temporary folder.
        server = new UploadServer(0, folder.getRoot());
        server.start();
        activity = Robolectric.buildActivity(PremaActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
        bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
        // With an empty sub URL the server URL is just the base, so photo uploads go to that base
        // plus /img_upload.
        bridge.native_set_home_address("http://127.0.0.1:" + server.getPort(), "");
        idle();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the recording screen on the page's JSON, with its camera preview showing. */
    private ActivityController<RecordVideoActivity> recordScreen(Intent intent) {
        ActivityController<RecordVideoActivity> controller = Robolectric.buildActivity(RecordVideoActivity.class, intent).setup();
        preview(controller.get());
        return controller;
    }

    private void preview(RecordVideoActivity recorder) {
        SurfaceHolder holder = ((SurfaceView) recorder.findViewById(R.id.surfaceView)).getHolder();
        // The surface callbacks are called directly at 1280x720, in the place of a real preview
        // surface appearing.
        recorder.surfaceCreated(holder);
        recorder.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
    }

    private File video(String name) {
        // With an empty name this is the video folder itself.
        return new File(Environment.getExternalStorageDirectory(), "voda/video/" + name);
    }

    /** TLS whose one key and trusted certificate is one for the upload host, made by the JDK's keytool. */
    private SSLContext tls() throws Exception {
        File store = new File(folder.getRoot(), "tls.p12");
        // Generates an EC key pair with a self-signed certificate into a PKCS12 store in the test
        // folder.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "secret", "-alias", "upload", "-keyalg", "EC",
                "-dname", "CN=www.uploadify.com", "-ext", "san=dns:www.uploadify.com").inheritIO().start();
        // A non-zero exit means no key was made, so the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance(store, "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is the trust store, so a client using this context accepts the
        // certificate the proxy presents.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    /**
     * An https proxy on this machine: it answers the CONNECT of one connection, ends the TLS
     * that comes through it and hands what is sent on to the upload server. Returns its port.
     */
    private int httpsProxy(SSLContext tls) throws IOException {
        // Bound to loopback on a free port with a backlog of one, for a single connection.
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // The resources close the listening socket once one client is taken, along with the
            // client and upstream sockets.
            try (ServerSocket listening = proxy; Socket client = proxy.accept();
                    Socket upstream = new Socket("127.0.0.1", server.getPort())) {
                BufferedReader connect = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                // The client sends nothing more until the 200 reply, so the buffered reader can't
                // take in TLS bytes along with the headers.
                while (!connect.readLine().isEmpty()) {
                    // the CONNECT request and its headers
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                // TLS is layered over the tunnel socket with autoClose off, leaving that socket to
                // the try's own close; server mode makes this side answer the handshake.
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, "127.0.0.1", client.getPort(), false);
                secure.setUseClientMode(false);
                // One thread copies the server's replies back to the client while this thread
                // copies requests to the server until the client closes.
                Thread answer = new Thread(() -> {
                    try {
                        upstream.getInputStream().transferTo(secure.getOutputStream());
                    } catch (IOException e) {
                        // the connection is closed
                    }
                });
                answer.setDaemon(true);
                answer.start();
                secure.getInputStream().transferTo(upstream.getOutputStream());
            } catch (IOException e) {
                Log.d("MediaTest", "proxy: " + e);
            }
        });
        thread.setDaemon(true);
        thread.start();
        // The socket is bound already, so a client that connects before accept runs waits in the
        // backlog.
        return proxy.getLocalPort();
    }

    /** Waits up to ten seconds for the server to store a file of that name, and returns its bytes. */
    private byte[] uploaded(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        // At most 100 waits of 100 ms; if the file never appears, readAllBytes throws and the test
        // fails.
        for (int i = 0; i < 100 && file.length() < MEDIA.length; i++) {
            Thread.sleep(100);
        }
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void recordedVideoIsUploadedAndThePageTold() throws Exception {
        // The test expects this bridge call to open RecordVideoActivity with the JSON unchanged.
        bridge.native_image_upload("{\"max_time\":0}");
        idle();
        Intent rec = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecordVideoActivity.class.getName(), rec.getComponent().getClassName());
        assertEquals("{\"max_time\":0}", rec.getStringExtra(NativeBridge.PARAM_JSON_STR));

        RecordVideoActivity recorder = recordScreen(rec).get();
        recorder.findViewById(R.id.recordBtn).performClick();
        File output = video("test.mp4");
        // Writes what the camera would have recorded, so the non-empty check in stop passes.
        Files.write(output.toPath(), MEDIA);
        // With max_time 0 the screen is expected to have finished with RESULT_OK once the looper
        // runs.
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        Intent result = shadowOf(recorder).getResultIntent();
        assertEquals(output.getAbsolutePath(), result.getStringExtra("output"));
        // Hands the result to the activity's video branch, which passes the JSON and output path
        // to the page.
        shadowOf(activity).receiveResult(rec, Activity.RESULT_OK, result);
        assertEquals("javascript:do_media_upload('{\"max_time\":0}','" + output.getAbsolutePath() + "');",
                shadowOf(webView).getLastLoadedUrl());
        // The server keeps the upload under the file's own name.
        assertArrayEquals(MEDIA, uploaded("test.mp4"));
    }

    @Test
    public void recordingAgainAfterAPauseGoesToANewFileAndTimer() throws Exception {
        Intent rec = new Intent(activity, RecordVideoActivity.class).putExtra(NativeBridge.PARAM_JSON_STR, "{\"max_time\":1}");
        ActivityController<RecordVideoActivity> controller = recordScreen(rec);
        RecordVideoActivity recorder = controller.get();
        recorder.findViewById(R.id.recordBtn).performClick();
        Files.write(video("test.mp4").toPath(), MEDIA);
        // Advances 900 ms of the one-second max_time and runs one queued task.
        ShadowSystemClock.advanceBy(Duration.ofMillis(900));
        shadowOf(Looper.getMainLooper()).runOneTask();
        // After pause and resume the surface callbacks are called again, as a device recreates the
        // preview surface.
        controller.pause().resume();
        preview(recorder);
        idle();

        // test.mp4 exists, so the next recording is expected in test(2).mp4.
        recorder.findViewById(R.id.recordBtn).performClick();
        Files.write(video("test(2).mp4").toPath(), MEDIA);
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        shadowOf(Looper.getMainLooper()).runOneTask();
        // 1100 ms have passed since the first start but only 200 since this one, so the screen
        // stays open only if the timer restarted with the new recording.
        assertFalse(recorder.isFinishing());
        recorder.findViewById(R.id.recordStopBtn).performClick();

        assertEquals(video("test(2).mp4").getAbsolutePath(), shadowOf(recorder).getResultIntent().getStringExtra("output"));
        assertArrayEquals(MEDIA, Files.readAllBytes(video("test.mp4").toPath()));
    }

    @Test
    public void recordingThatCannotBePreparedEndsTheScreen() throws Exception {
        // A file where the video folder belongs: the output can't be written.
        video("").getParentFile().mkdirs();
        // video("") resolves to the folder path itself, so createNewFile puts the plain file there
        // after its parent was made.
        video("").createNewFile();
        RecordVideoActivity recorder = recordScreen(new Intent(activity, RecordVideoActivity.class).putExtra(NativeBridge.PARAM_JSON_STR, "{}")).get();
        recorder.findViewById(R.id.recordBtn).performClick();

        // A failed prepare leaves no recorder, and the screen ends with RESULT_CANCELED.
        assertNull(recorder.recorder);
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
    }

    @Test
    public void stopRightAfterStartKeepsAndSendsNoVideo() {
        RecordVideoActivity recorder = recordScreen(new Intent(activity, RecordVideoActivity.class).putExtra(NativeBridge.PARAM_JSON_STR, "{}")).get();
        recorder.findViewById(R.id.recordBtn).performClick();
        // Stop comes with the output still empty, so DeviceRecorder.stop throws; the screen stays
        // open and keeps no test.mp4.
        recorder.findViewById(R.id.recordStopBtn).performClick();

        assertNull(recorder.recorder);
        assertFalse(recorder.isFinishing());
        assertFalse(video("test.mp4").exists());
    }

    @Test
    public void photoIsUploadedAndThePageTold() throws Exception {
        bridge.native_take_photo("{\"kind\":\"photo\"}");
        idle();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The authority is the package name of the app under test plus .provider, as takePhoto
        // builds it.
        assertEquals("com.norsavel.main.provider", uri.getAuthority());

        // The URI path is expected to be /external followed by the file's path under external
        // storage, so stripping that prefix finds the file.
        File photo = new File(Environment.getExternalStorageDirectory(), uri.getPath().substring("/external".length()));
        Files.write(photo.toPath(), MEDIA);
        // An empty result intent is enough: the photo branch reads the path stored by takePhoto.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());

        assertEquals("javascript:do_media_upload('{\"kind\":\"photo\"}','" + photo.getAbsolutePath() + "');",
                shadowOf(webView).getLastLoadedUrl());
        assertArrayEquals(MEDIA, uploaded(photo.getName()));
    }

    @Test
    public void fileUploadPostsTheFileInChunks() throws Exception {
        File file = folder.newFile("clip.bin");
        Files.write(file.toPath(), MEDIA);
        SSLContext tls = tls();
        // Kept to be put back in the finally block, since the default factory is process-wide.
        SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // HTTPS requests now go through the local proxy, which passes them on to the upload
        // server.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(httpsProxy(tls)));
        try {
            // get waits until the upload task has produced its result.
            new FileUpload().execute(file).get();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
        }
        idle();

        // The upload is expected under the name uploadify.php.
        assertArrayEquals(MEDIA, uploaded("uploadify.php"));
        List<String> progress = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PROGRESSO")) {
            progress.add(item.msg);
        }
        // These fit 1024-byte steps through 2500 bytes: 1024*100/2500 is 40, 2048*100/2500 is 81,
        // then 100.
        assertEquals(List.of("0", "40", "81", "100"), progress);
    }

    @Test
    public void uploadToAbsentServerFails() throws Exception {
        int port;
        // The port is taken and released, so nothing listens there when the upload connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File file = folder.newFile("clip.bin");
        // A one-element array lets the lambda write the answer; starting at true shows the
        // listener really set false.
        boolean[] answer = {true};
        // The upload runs on this thread, so the listener has been called by the time it returns.
        HttpUtils.HttpFileUpload("http://127.0.0.1:" + port + "/img_upload", file.getPath(), new HashMap<>(), null,
                (is_ok, retval) -> answer[0] = is_ok);
        assertFalse(answer[0]);
    }
}
