/*
 * Tests DeviceId's identifiers across simulated process restarts: the local id kept in an app
 * file, a system setting and an external file, the runtime and legacy ids, and the cloud id
 * fetched from a stub server. newProcess resets the library's static caches and singletons by
 * reflection, so after each reset a test sees only what was persisted to files, settings or
 * preferences. Storage and network work runs on a separate thread through offMain, where the
 * library does it synchronously. A system property supplies the fetch URL, and tearDown clears it
 * and stops the stub server.
 */
package org.velreren.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.velreren.video.legacy.QyIdGetter;
import org.velreren.video.security.AESUtil;
import org.velreren.video.security.MD5Util;
import org.velreren.video.util.FileUtil;
import org.velreren.video.util.udid.OpenUDID_manager;
import org.velreren.video.util.udid.OpenUDID_service;
import org.velreren.video.v2.IParamProvider;
import org.velreren.video.v2.net.NetworkFetcher;
import org.velreren.video.v2.net.NetworkProcessor;
import org.velreren.video.v2.net.Request;
import org.velreren.video.v2.net.Response;
import org.velreren.video.v2.sp.SharedPreferenceImpl;
import org.velreren.video.v2.util.ParamUtil;
import org.velreren.video.v2.util.PrefUtil;

import com.sun.net.httpserver.HttpServer;

import stubserver.IqidServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceIdTest {
    /**
     * A fixed android id is written into the secure settings before each test, so the expected ids
     * can be derived from it.
     */
    private static final String ANDROID_ID = "9774d56d682e549c";
    /**
     * Granted or denied together to control whether the setting copy and the external copy can be
     * written.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_SETTINGS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;
    /**
     * Set only by tests that need a live stub; tearDown stops it when present.
     */
    private IqidServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Starting each test from reset statics keeps cached ids from earlier tests in the same
        // sandbox out of this one.
        newProcess();
    }

    @After
    public void tearDown() {
        // Clearing the property keeps one test's stub URL from reaching the next.
        System.clearProperty(NetworkProcessor.URL_PROPERTY);
        if (server != null) {
            server.stop();
        }
    }

    /** Drops all in-memory state of the library, as a fresh process would start. */
    private static void newProcess() throws Exception {
        // Clearing the cached info and instance makes the next call read storage again, and
        // autoFetchCloudId returns to true, so a test that wants no fetch must call noAutoFetch
        // after every reset.
        setStatic(DeviceId.class, "sCachedDeviceInfo", null);
        setStatic(DeviceId.class, "sDeviceIdInstance", null);
        setStatic(DeviceId.class, "autoFetchCloudId", true);
        setStatic(OpenUDID_manager.class, "sOpenUDID", null);
        // A fresh SharedPreferenceImpl replaces any custom preference that init installed, as in
        // the last test.
        setStatic(PrefUtil.class, "prefHelper", new SharedPreferenceImpl());
        ParamUtil.setParamProvider(null);
        // Class.forName with the $InnerHolder suffix reaches each nested holder class, and its
        // singleton is replaced by a new instance made through the private constructor, dropping
        // the old instance's state.
        setStatic(Class.forName(QyIdGetter.class.getName() + "$InnerHolder"), "sInstance", create(QyIdGetter.class));
        setStatic(Class.forName(NetworkProcessor.class.getName() + "$InnerHolder"), "sInstance",
                create(NetworkProcessor.class));
    }

    /**
     * f.set with a null target works only because the field is static; setAccessible lets private
     * fields be changed.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Creates an instance through the no-argument constructor, even when it is private.
     */
    private static Object create(Class<?> cls) throws Exception {
        Constructor<?> c = cls.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /** Runs off the main thread, where the library does its storage and network work synchronously. */
    private static <T> T offMain(Callable<T> job) throws Exception {
        // The lambda cannot assign locals, so the result and any exception come back through
        // atomic references.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                result.set(job.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        t.start();
        // Waits at most 20 s; a job still running then yields null rather than hanging the test.
        t.join(20000);
        // An exception thrown by the job is rethrown on the test thread, so the test fails with
        // the library's own exception.
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    private static void noAutoFetch() {
        // Turns off automatic cloud fetching so local-id tests send no request; the Config class
        // is fully qualified because Robolectric's Config annotation is imported under the same
        // simple name.
        DeviceId.init(new org.velreren.video.Config.Builder().fetchIqidAuto(false).build());
    }

    private File appFile() {
        return new File(app.getFilesDir(), ".config/ids.cfg");
    }

    private File externalFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".config/ids.cfg");
    }

    /**
     * The setting key is the package name plus .device.idv3, and it reads null when it was never
     * written.
     */
    private String settingsValue() {
        return Settings.System.getString(app.getContentResolver(), app.getPackageName() + ".device.idv3");
    }

    @Test
    public void localIdIsStoredEverywhereAndSurvivesRestart() throws Exception {
        // With these permissions all three copies of the id can be written.
        shadowOf(app).grantPermissions(STORAGE);
        noAutoFetch();
        String id = offMain(() -> DeviceId.getLocalIQID(app));
        // MD5 of imei_mac_androidId with "0" for the missing ones, then flag 1 (android id only),
        // algorithm version 0, reserved 0 and one check digit
        assertEquals(36, id.length());
        // Worked length: 32 MD5 hex characters plus "100" give 35, and the check digit makes 36.
        assertTrue(id.startsWith(MD5Util.toMd5("0_0_" + ANDROID_ID) + "100"));
        // The base id is the AES-encrypted raw string 0_0_ plus the android id, so it differs from
        // the hashed local id.
        String base = DeviceId.getBaseIQID(app);
        assertNotEquals(id, base);
        assertEquals("0_0_" + ANDROID_ID, AESUtil.decryptData(base));
        assertTrue(appFile().isFile());
        assertTrue(settingsValue() != null && !settingsValue().isEmpty());
        assertTrue(externalFile().isFile());

        // next process, with another android id: the stored id is kept
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd5678ef90");
        // The reset must come before noAutoFetch, because the reset turns automatic fetching back
        // on.
        newProcess();
        noAutoFetch();
        assertEquals(id, offMain(() -> DeviceId.getLocalIQID(app)));
        // the runtime id is built from the live values
        String rid = offMain(() -> DeviceId.getRID(app));
        // The runtime id is imei_mac_androidId plus a trailing _0 field, encrypted, and it uses
        // the new android id even though the local id keeps the old one.
        assertEquals("0_0_1234abcd5678ef90_0", AESUtil.decryptData(rid));

        // a corrupt app file falls back to the settings copy and is rewritten
        FileUtil.writeToFile(appFile(), "not encrypted");
        newProcess();
        noAutoFetch();
        assertEquals(id, offMain(() -> DeviceId.getLocalIQID(app)));
        // The rewritten app file decrypts to content that holds the id restored from the settings
        // copy.
        assertTrue(AESUtil.decryptData(FileUtil.getFileContent(appFile())).contains(id));

        // without app file and setting, the external copy still gives the same id
        assertTrue(appFile().delete());
        // Writing null removes the setting, as the next assertion checks.
        Settings.System.putString(app.getContentResolver(), app.getPackageName() + ".device.idv3", null);
        assertEquals(null, settingsValue());
        newProcess();
        noAutoFetch();
        assertEquals(id, offMain(() -> DeviceId.getLocalIQID(app)));
        // The app file is rebuilt from the external copy.
        assertTrue(appFile().isFile());
    }

    @Test
    public void withoutPermissionsOnlyTheAppFileIsWritten() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        noAutoFetch();
        String id = offMain(() -> DeviceId.getLocalIQID(app));
        assertTrue(appFile().isFile());
        // With the permissions denied, neither the setting nor the external file is written, but
        // the app's private file still is.
        assertEquals(null, settingsValue());
        assertFalse(externalFile().exists());
        // a restart still finds the id in the app file
        newProcess();
        noAutoFetch();
        assertEquals(id, offMain(() -> DeviceId.getLocalIQID(app)));
    }

    @Test
    public void cloudIdIsFetchedAutomaticallyAndOnlyOncePerInterval() throws Exception {
        // The stub replies with interval 24, which is stored and compared in hours: a last fetch
        // 25 hours back counts as past it below.
        server = new IqidServer(24);
        // URL_PROPERTY sends NetworkProcessor's requests to the stub.
        System.setProperty(NetworkProcessor.URL_PROPERTY, server.url());
        // the first access starts the fetch on a timer thread
        assertEquals("", DeviceId.getIQID(app));
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until a last fetch time is saved, which happens only on a
        // successful fetch.
        while (PrefUtil.getLastFetchTime(app) <= 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        String iqid = PrefUtil.getCloudIQID(app);
        // The cloud id is 32 lowercase hex characters.
        assertTrue(iqid.matches("[0-9a-f]{32}"));
        assertEquals(iqid, DeviceId.getIQID(app));
        assertEquals(24, PrefUtil.getFetchTimeInterval(app));
        assertEquals(1, server.requestCount());
        // the body is the encrypted device model
        JSONObject model = new JSONObject(AESUtil.decryptData(server.lastBody()));
        // The stub records the raw body, and decrypting it gives a JSON device model whose
        // android_id is the seeded value.
        assertEquals(ANDROID_ID, model.getString("android_id"));

        // within the interval nothing is sent
        offMain(() -> { DeviceId.fetchIqid(app); return null; });
        assertEquals(1, server.requestCount());
        // once the interval has passed, it is fetched again
        PrefUtil.saveLastFetchTime(app, System.currentTimeMillis() - 25 * 3600 * 1000L);
        offMain(() -> { DeviceId.fetchIqid(app); return null; });
        assertEquals(2, server.requestCount());
    }

    @Test
    public void failedFetchStoresNothingAndCanBeRetriedAtOnce() throws Exception {
        noAutoFetch();
        // Starting and then stopping a stub gives a URL where nothing listens, so the connection
        // fails.
        IqidServer down = new IqidServer(6);
        String downUrl = down.url();
        down.stop();
        System.setProperty(NetworkProcessor.URL_PROPERTY, downUrl);
        offMain(() -> { DeviceId.fetchIqid(app); return null; });
        assertEquals("", DeviceId.getIQID(app));
        // -1 means no successful fetch was recorded, so no interval blocks a retry.
        assertEquals(-1, PrefUtil.getLastFetchTime(app));
        // Port 0 picks a free port, and the handler answers 200 with no body (length -1).
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        System.setProperty(NetworkProcessor.URL_PROPERTY, "http://127.0.0.1:" + empty.getAddress().getPort() + "/?");
        offMain(() -> { DeviceId.fetchIqid(app); return null; });
        empty.stop(0);
        // An empty 200 response also counts as a failure, so nothing is stored.
        assertEquals(-1, PrefUtil.getLastFetchTime(app));

        server = new IqidServer(6);
        System.setProperty(NetworkProcessor.URL_PROPERTY, server.url());
        // The retry goes out at once because the failures left no last fetch time.
        offMain(() -> { DeviceId.fetchIqid(app); return null; });
        assertEquals(1, server.requestCount());
        assertNotEquals("", DeviceId.getIQID(app));
    }

    @Test
    public void legacyIdUsesImeiAndIsReadBackFromExternalStorage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shadow TelephonyManager returns this IMEI, and with READ_PHONE_STATE granted the
        // legacy id is the IMEI itself.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("861234567890123");
        noAutoFetch();
        assertEquals("861234567890123", DeviceId.getLegacyQyId(app));

        // next process, preferences lost and no IMEI any more: the external copy gives the id
        app.getSharedPreferences("base_core_file", Context.MODE_PRIVATE).edit().clear().commit();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(null);
        newProcess();
        assertEquals("861234567890123", DeviceId.getLegacyQyId(app));
    }

    @Test
    public void legacyIdFallsBackToOpenUdidSharedWithTheService() throws Exception {
        noAutoFetch();
        // Without an IMEI or phone permission, the legacy id falls back to the OpenUDID.
        String qyid = DeviceId.getLegacyQyId(app);
        assertTrue(qyid.matches("[0-9a-f]+"));
        assertEquals(qyid, OpenUDID_manager.getOpenUDID());

        // Bound with the GETUDID action; a transaction with code 1 echoes the request int and then
        // writes the OpenUDID string.
        IBinder binder = Robolectric.setupService(OpenUDID_service.class)
                .onBind(new Intent("org.OpenUDID.GETUDID"));
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInt(42);
        binder.transact(1, data, reply, 0);
        // Rewinds the reply so it is read from the start.
        reply.setDataPosition(0);
        assertEquals(42, reply.readInt());
        assertEquals(qyid, reply.readString());

        // a new process reads the same OpenUDID back
        newProcess();
        // sync restores the OpenUDID from what the first run persisted, since newProcess cleared
        // the static copy.
        OpenUDID_manager.sync(app);
        assertEquals(qyid, OpenUDID_manager.getOpenUDID());
    }

    @Test
    public void initInstallsFetcherPreferenceAndParamProvider() throws Exception {
        final Map<String, String> written = new HashMap<>();
        final AtomicReference<Request<?>> sent = new AtomicReference<>();
        // The fake fetcher records the request and answers through onResponse with a canned
        // success body: code A00000, iqid cloud-1, interval 3.
        NetworkFetcher fetcher = new NetworkFetcher() {
            @Override
            public Response<?> performRequest(Request<?> request, Callback<?> callback) {
                sent.set(request);
                return onResponse(new Response.Builder<String>().code(200)
                        .body("{\"code\":\"A00000\",\"data\":{\"iqid\":\"cloud-1\",\"interval\":3}}").build(), callback);
            }
        };
        // Records each key written while still storing the value through the base implementation.
        SharedPreferenceImpl preference = new SharedPreferenceImpl() {
            @Override
            public void putString(Context context, String spName, String key, String value) {
                written.put(key, value);
                super.putString(context, spName, key, value);
            }
        };
        IParamProvider provider = new IParamProvider() {
            @Override
            public Map<String, String> getCommonParams(Context context) {
                return Collections.singletonMap("uid", "42");
            }

            @Override
            public String getChannelKey() {
                return "key-1";
            }

            @Override
            public String getOpenUdid(Context context) {
                return "open-1";
            }
        };
        // One init installs all three, and fetchIqidAuto(false) means only the explicit fetch
        // below sends a request.
        DeviceId.init(new org.velreren.video.Config.Builder().networkFetcher(fetcher)
                .sharePreference(preference).paramProvider(provider).fetchIqidAuto(false).build());

        offMain(() -> { DeviceId.fetchIqid(app); return null; });
        Request<?> request = sent.get();
        assertEquals(Request.METHOD.POST, request.method);
        // The common params come first in the query, followed by app_key taken from the channel
        // key.
        assertTrue(request.url.contains("?uid=42&app_key=key-1&"));
        // The encrypted body carries the provider's openudid.
        assertEquals("open-1", new JSONObject(AESUtil.decryptData(request.body)).getString("openudid"));
        // The cloud id is saved under cloud_iqid through the installed preference.
        assertEquals("cloud-1", written.get("cloud_iqid"));
        assertEquals("cloud-1", DeviceId.getIQID(app));
        // The legacy id is taken from the provider's getOpenUdid.
        assertEquals("open-1", DeviceId.getLegacyQyId(app));
    }
}
