/*
 * Drives the page bridge directly on a launched main screen with the camera granted, checking what
 * each jsSDK call returns, starts, stores, or sends back to the page as a javascript: URL. Answers
 * are read through jsCalls and lastJs after settle, which also lets the app's worker threads
 * finish. Activities started by the bridge are taken from the app's queue, and pages opened in
 * WebActivity are started for real to see what they load.
 */
package com.huawei.gd.smartapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.huawei.gd.smartapp.util.ConfigPreferences;
import com.huawei.gd.smartapp.web.JsBridge;
import com.huawei.gd.smartapp.web.WebActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class BridgeTest extends AppHarness {

    @Before
    public void launchWithCamera() {
        // With the camera granted the permission screen is not started, so nextStarted sees only
        // what the bridge starts.
        launch(Manifest.permission.CAMERA);
    }

    @Test
    public void loginHistoryIsStoredAlsoByTheServiceAndReadBackButNothingIsSentWhileEmpty() {
        LoginJsBridge sdk = (LoginJsBridge) jsSDK();
        // An empty stored history must produce no callback at all, not an empty one.
        ConfigPreferences.getInstance().putString("histories", "");
        sdk.readLoginHistory("cb");
        settle();
        assertTrue(jsCalls.isEmpty());

        sdk.writeLoginHistory("[\"admin\"]");
        // Writing history also starts a service that carries the JSON in the nceLogin extra.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("[\"admin\"]", started.getStringExtra("nceLogin"));
        sdk.readLoginHistory("cb");
        settle();
        assertEquals("javascript:cb('[\"admin\"]')", lastJs());

        // Running the service by hand with a different list shows that readLoginHistory returns
        // what the service wrote.
        NceLoginService service = Robolectric.buildService(NceLoginService.class).create().get();
        service.onHandleIntent(new Intent().putExtra("nceLogin", "[\"operator\"]"));
        sdk.readLoginHistory("cb");
        settle();
        assertEquals("javascript:cb('[\"operator\"]')", lastJs());
    }

    @Test
    public void ipAddressIsANonLoopbackIpv4ElseLoopback() throws Exception {
        String ip = jsSDK().getIpAddress();
        List<String> own = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
            .flatMap(nic -> Collections.list(nic.getInetAddresses()).stream())
            .filter(address -> address instanceof Inet4Address && !address.isLoopbackAddress())
            .map(InetAddress::getHostAddress).collect(Collectors.toList());
        assertTrue(ip, own.isEmpty() ? ip.equals("127.0.0.1") : own.contains(ip));
    }

    @Test
    public void macAddressIsTheWifiOne() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo info = wifi.getConnectionInfo();
        // The MAC is set on the shadowed Wi-Fi connection info, so the bridge must read it through
        // WifiManager.
        shadowOf(info).setMacAddress("a4:50:46:12:34:56");
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("a4:50:46:12:34:56", jsSDK().getMacAddress());
    }

    @Test
    public void signaturePageOpensInAWebActivity() {
        jsSDK().openSignaturePage("https://sign.example/contract");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The signature page is started for result with request code 10002.
        assertEquals(10002, started.requestCode);
        assertShowsPage(started.intent, "https://sign.example/contract");
    }

    @Test
    public void openWinShowsThePageInAWebActivity() {
        // openWin takes a JSON object whose url field names the page.
        jsSDK().openWin("{\"url\":\"https://example.org/detail\"}");
        assertShowsPage(nextStarted(), "https://example.org/detail");
    }

    @Test
    public void idCardDataGoesToTheCallback() {
        jsSDK().readIdCard("onCard");
        settle();
        // The card data arrives as a JSON object quoted inside the callback call and must contain
        // idNumber; other fields are not checked.
        assertTrue(lastJs(), lastJs().matches("javascript:onCard\\('\\{.*\"idNumber\".*}'\\)"));
    }

    @Test
    public void simDataGoesToTheCallback() {
        jsSDK().readSIMCard("onSim");
        settle();
        assertTrue(lastJs(), lastJs().matches("javascript:onSim\\('\\{.*\"iccid\".*}'\\)"));
    }

    @Test
    public void simWriteResultGoesToTheCallback() {
        jsSDK().writeSIMCard("onWritten", "{\"iccid\":\"1\"}");
        settle();
        assertTrue(lastJs(), lastJs().matches("javascript:onWritten\\('\\{.*\"result\".*}'\\)"));
    }

    @Test
    public void aListedCardReaderConnectsAndIsRemembered() {
        jsSDK().getCardReaders("onList");
        settle();
        // The list must include the reader at 00:11:22:33:44:02, which the next call connects to.
        assertTrue(lastJs(), lastJs().contains("00:11:22:33:44:02"));
        jsSDK().connectCardReader("onConnect", "00:11:22:33:44:02");
        settle();
        // Success is name "1", an empty key, and a value pairing the reader's name with its
        // address; the connection is then saved as address&&name.
        assertEquals("javascript:onConnect('{\"name\":\"1\",\"key\":\"\",\"value\":"
            + "{\"key\":\"读卡器-02\",\"value\":\"00:11:22:33:44:02\"}}')", lastJs());
        assertEquals("00:11:22:33:44:02&&读卡器-02", ConfigPreferences.getInstance().getString("lastConnected"));
    }

    @Test
    public void connectAnswersFromMemoryOrRefusesAnUnknownReaderAndSaysNothingBeforeAList() {
        // A remembered reader is stored as address&&name, the same form a successful connect
        // writes.
        ConfigPreferences.getInstance().putString("lastConnected", "AA:BB&&Remembered");
        JsBridge sdk = jsSDK();
        sdk.connectCardReader("onConnect", "00:11:22:33:44:01");
        settle();
        // Before any list, an address that is neither listed nor remembered sends nothing.
        assertTrue("nothing before a list", jsCalls.isEmpty());

        // The remembered address answers from memory even though no list was fetched.
        sdk.connectCardReader("onConnect", "AA:BB");
        settle();
        assertEquals("javascript:onConnect('{\"name\":\"1\",\"key\":\"\",\"value\":"
            + "{\"key\":\"Remembered\",\"value\":\"AA:BB\"}}')", lastJs());

        sdk.getCardReaders("onList");
        // After a list, an address neither in it nor remembered gets name "0", a refusal message
        // as key, and an empty value object.
        sdk.connectCardReader("onConnect", "FF:FF");
        settle();
        assertEquals("javascript:onConnect('{\"name\":\"0\",\"key\":\"无法连接到该设备\",\"value\":{}}')", lastJs());
    }

    @Test
    public void aDownloadsFileOpensInTheChooserAndAMissingOneIsRefused() throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "note.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "hello".getBytes());
        // Installs an activity that handles text/plain views, so the file's view intent has a
        // target.
        installViewerFor("text/plain");

        // openLocalFile returns 0 and starts nothing when the name is not in public Downloads, and
        // returns 1 once it starts a chooser.
        assertEquals(0, jsSDK().openLocalFile("missing.txt"));
        assertNull(nextStarted());
        assertEquals(1, jsSDK().openLocalFile("note.txt"));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", view.getType());
        // Reading through the content resolver shows the view Uri resolves to the file's bytes.
        assertEquals("hello", new String(app.getContentResolver().openInputStream(view.getData()).readAllBytes()));
    }

    @Test
    public void logLinesGoToHistoryLogWhichMovesToBakPastFiveMegabytes() throws Exception {
        File log = new File(app.getExternalCacheDir(), "Log/history.log");
        jsSDK().logMsgToDiskFile("first line");
        // Each line ends in "---> " plus the message and a CRLF; the prefix before the arrow is
        // not checked.
        assertTrue(new String(Files.readAllBytes(log.toPath())).endsWith("---> first line\r\n"));

        try (RandomAccessFile big = new RandomAccessFile(log, "rw")) {
            // Padding the log to exactly 5 MB makes the next write roll it: the old file becomes
            // history.log.bak unchanged, and a fresh history.log holds only the new line.
            big.setLength(5 * 1024 * 1024);
        }
        jsSDK().logMsgToDiskFile("second line");
        assertEquals(5 * 1024 * 1024, new File(log.getPath() + ".bak").length());
        String now = new String(Files.readAllBytes(log.toPath()));
        assertTrue(now.endsWith("---> second line\r\n"));
        assertFalse(now.contains("first line"));
    }

    private void assertShowsPage(Intent intent, String url) {
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // Starting the intent for real shows WebActivity loads the url extra and registers a
        // JsBridge as jsSDK.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(url, shadowOf(pageOf(web)).getLastLoadedUrl());
        assertTrue(shadowOf(pageOf(web)).getJavascriptInterface("jsSDK") instanceof JsBridge);
    }
}
