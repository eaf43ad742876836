/*
 * Drives the licensing through its public static entry points as an app would, under Robolectric.
 * Each test resets the shared static license state, supplies license data as JSON text, Base64, a
 * string resource, an asset file or nothing, then calls authorize and checks features, watermarks
 * and the exact messages thrown. License JSON comes from license(), whose defaults are overlaid
 * per test. The edit-reporting test runs two local HTTP servers and polls the authorization
 * preferences until the report's answer arrives in the background.
 */
package ly.img.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.TrackingServer;

/**
 * The jobs of shared/jobs.md as an app calls them. Licenses here are expired (so watermarked and
 * not signature-checked) or unsigned: no key is made for the signature check.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IMGLY.initSDK(app);
        // LicenseManager keeps its sources and licenses in static fields, which outlive a test
        LicenseManager.pesdkLicenseData = null;
        LicenseManager.vesdkLicenseData = null;
        LicenseManager.pesdkResId = -1;
        LicenseManager.vesdkResId = -1;
        LicenseManager.pesdkLicenseFile = "";
        LicenseManager.vesdkLicenseFile = "";
        // Both fields are private statics, so reflection copies each product's Default field into
        // its License field; this puts the default license back in force, which the no-license
        // test relies on.
        for (String product : new String[]{"pesdk", "vesdk"}) {
            Field license = LicenseManager.class.getDeclaredField(product + "License");
            Field demo = LicenseManager.class.getDeclaredField(product + "Default");
            license.setAccessible(true);
            demo.setAccessible(true);
            license.set(null, demo.get(null));
        }
    }

    /**
     * An expired PESDK license for this app, with the given entries put over it (null removes one).
     */
    private static JSONObject license(Object... entries) throws Exception {
        // expires_at is in seconds, the same unit as the now computed in the refusal test, and
        // 1000000000 lies far behind it, so this license counts as expired. The domain at port 1
        // of the loopback is one where no server of these tests listens.
        JSONObject json = new JSONObject()
                .put("api_token", "token")
                .put("app_identifiers", new JSONArray().put("ly.img.android"))
                .put("domains", new JSONArray().put("http://127.0.0.1:1"))
                .put("enterprise_license", false)
                .put("expires_at", 1000000000L)
                .put("owner", "Test")
                .put("platform", "android")
                .put("signature", "")
                .put("version", "2.4");
        // Entries come as name/value pairs, so license("version", "2.3") replaces "2.4". An odd
        // count throws ArrayIndexOutOfBoundsException and a non-String name throws
        // ClassCastException; org.json's put with a null value removes the key.
        for (int i = 0; i < entries.length; i += 2) {
            json.put((String) entries[i], entries[i + 1]);
        }
        return json;
    }

    private static JSONArray list(String... values) {
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        return array;
    }

    /**
     * Calls setUp itself so each of several refusals in one test starts from clean static state.
     * Only the PESDK data is set, so the message checked is the one raised for it.
     */
    private void assertRefused(JSONObject license, String message) throws Exception {
        setUp();
        PESDK.initSDKWithLicenseData(license.toString());
        // assertThrows returns the thrown exception, so the message must match word for word.
        assertEquals(message, assertThrows(AuthorizationException.class, IMGLY::authorize).getMessage());
    }

    @Test
    public void initSdkGivesTheAppsContextResourcesAndServices() {
        // The same application object comes back from IMGLY, VESDK and PESDK, so one context set
        // in setUp serves every product.
        assertSame(app, IMGLY.getAppContext());
        assertSame(app, VESDK.getAppContext());
        assertSame(app.getResources(), PESDK.getAppResource());
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        assertTrue(IMGLY.getAppSystemService("layout_inflater") instanceof LayoutInflater);
        assertTrue(VESDK.getAppSystemService("layout_inflater") instanceof LayoutInflater);
    }

    @Test
    public void licenseDataAsJsonOverSeveralLinesOrBase64IsInForce() throws Exception {
        // toString(2) spreads the JSON over indented lines, and Base64.DEFAULT wraps its output
        // with line breaks, so both multi-line forms must be accepted.
        PESDK.initSDKWithLicenseData(license("features", list("brush")).toString(2));
        String vesdk = license("products", list("vesdk"), "features", list("trim")).toString();
        VESDK.initSDKWithLicenseData(Base64.encodeToString(vesdk.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        IMGLY.authorize();
        assertTrue(PESDK.hasFeature(Feature.BRUSH));
        assertFalse(PESDK.hasFeature(Feature.TEXT));
        // A version 2.4 license grants only the features it lists, so WHITE_LABEL stays off,
        // unlike the 2.3 case below.
        assertFalse(PESDK.hasFeature(Feature.WHITE_LABEL));
        assertTrue(VESDK.hasFeature(Feature.TRIM));
        assertFalse(VESDK.hasFeature(Feature.BRUSH));
    }

    @Test
    public void licenseInAStringResourceIsInForce() {
        PESDK.initSDK(R.string.license);
        IMGLY.authorize();
        assertTrue(PESDK.hasFeature(Feature.STICKER));
        assertFalse(PESDK.hasFeature(Feature.TEXT));
    }

    @Test
    public void licenseFileInTheAssetsIsInForceAndAMissingOneIsReported() throws Exception {
        // The asset named "LICENSE" is expected to grant PESDK the TRIM feature.
        PESDK.initSDK("LICENSE");
        VESDK.initSDK("");
        IMGLY.authorize();
        assertTrue(PESDK.hasFeature(Feature.TRIM));
        assertTrue(VESDK.hasFeature(Feature.AUDIO));

        setUp();
        PESDK.initSDK("MISSING");
        // The message names "LICENSE" although "MISSING" was asked for, and the same text must
        // also have appeared as a toast.
        String message = "Could not find \"LICENSE\" file in assets folder. Please provide one.";
        assertEquals(message, assertThrows(AuthorizationException.class, IMGLY::authorize).getMessage());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoLicenseEachProductRunsOnItsDemoLicense() {
        // With no source set, authorize still succeeds and each product keeps the default put back
        // by setUp.
        IMGLY.authorize();
        assertTrue(PESDK.hasWatermark());
        assertTrue(VESDK.hasWatermark());
        assertTrue(PESDK.hasFeature(Feature.TEXT));
        assertFalse(PESDK.hasFeature(Feature.TRIM));
        assertTrue(VESDK.hasFeature(Feature.TRIM));
    }

    @Test
    public void licenseBelowVersion24GainsFeaturesAndOneWithoutFeaturesIsTooOld() throws Exception {
        // Both versions sort below 2.4, so both gain features they do not list. Besides product,
        // the VESDK license differs only in enterprise_license true, and it alone gets
        // NO_EXPORT_TRACKING.
        PESDK.initSDKWithLicenseData(license("version", "2.3", "features", list("text")).toString());
        VESDK.initSDKWithLicenseData(license("version", "2.3.9", "enterprise_license", true,
                "products", list("vesdk"), "features", list("text")).toString());
        IMGLY.authorize();
        assertTrue(PESDK.hasFeature(Feature.TEXT));
        assertTrue(PESDK.hasFeature(Feature.ALLOW_CUSTOM_ASSET));
        assertTrue(PESDK.hasFeature(Feature.WHITE_LABEL));
        assertFalse(PESDK.hasFeature(Feature.NO_EXPORT_TRACKING));
        assertTrue(VESDK.hasFeature(Feature.NO_EXPORT_TRACKING));

        setUp();
        // A null value removes features while version stays 2.4. Authorize passes; only the
        // feature query throws.
        PESDK.initSDKWithLicenseData(license("features", null).toString());
        IMGLY.authorize();
        assertEquals("Please update your Licence version",
                assertThrows(AuthorizationException.class, () -> PESDK.hasFeature(Feature.TEXT)).getMessage());
    }

    @Test
    public void expiredLicenseHasAWatermark() throws Exception {
        PESDK.initSDKWithLicenseData(license("features", list("text")).toString());
        VESDK.initSDKWithLicenseData(license("products", list("vesdk"), "features", list("text")).toString());
        IMGLY.authorize();
        assertTrue(PESDK.hasWatermark());
        assertTrue(VESDK.hasWatermark());
    }

    @Test
    public void licenseThatFailsVerificationIsRefused() throws Exception {
        // The cases are: a JSON object lacking the expected entries, a VESDK license handed to
        // PESDK, another platform, and a minimum_sdk_version above the SDK_VERSION "1.0.0" in
        // AppInfo.
        assertRefused(new JSONObject().put("owner", "nobody"), "The license file could not be parsed.");
        assertRefused(license("products", list("vesdk")), "The license you choose for PESDK is an VESDK license");
        assertRefused(license("platform", "ios"), "The license that you specified is for another platform. "
                + "Please download your license for the Android platform from your customer dashboard at https://www.vendor-portal.example/login.");
        assertRefused(license("minimum_sdk_version", "99.0"), "This license is designed for a newer version of the SDK");
        // Not expired, so the signature is checked, and none is given
        String badSignature = "The signature of your license is not valid. "
                + "Please try to redownload your license from your customer dashboard at https://www.vendor-portal.example/login.";
        // 100 * 86400 seconds is 100 days ahead, which is not expired, so the empty signature is
        // checked and rejected.
        long now = System.currentTimeMillis() / 1000;
        assertRefused(license("expires_at", now + 100 * 86400), badSignature);
        // Running the main looper's pending tasks shows any posted toast before the check; 100
        // days ahead posts none.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        // Two days or less left: a toast tells the user
        assertRefused(license("expires_at", now + 86400), badSignature);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your PESDK license expire soon at: "));
    }

    @Test
    public void editIsCountedAndReportedToTheLicenseDomains() throws Exception {
        // The preferences file is named after the package plus "_authorization_preferences" and
        // holds edit_count and authorization_state as ints.
        SharedPreferences preferences = app.getSharedPreferences(app.getPackageName() + "_authorization_preferences", Context.MODE_PRIVATE);
        // Port 0 takes a free port; this server answers every /track call with authorized false.
        HttpServer stub = TrackingServer.start(0);
        HttpServer authorizing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> queries = new CopyOnWriteArrayList<>();
        // Records each query string and answers authorized true. The handler runs on a server
        // thread while the test reads the list, hence the copy-on-write list.
        authorizing.createContext("/track", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] answer = "{\"authorized\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        authorizing.start();
        try {
            // A license that grants noexporttracking is not counted
            VESDK.initSDKWithLicenseData(license("products", list("vesdk"),
                    "features", list("noexporttracking")).toString());
            PESDK.initSDKWithLicenseData(license("features", list("text"), "domains",
                    list("http://127.0.0.1:" + stub.getAddress().getPort())).toString());
            IMGLY.authorize();
            // The noexporttracking VESDK edit leaves edit_count absent altogether.
            VESDK.saveEdit();
            assertFalse(preferences.contains("edit_count"));
            PESDK.saveEdit();
            // The PESDK license's only domain is the refusing server, so the state must end
            // UNAUTHORIZED with the count reset.
            awaitAnswer(preferences, LicenseManager.AuthState.UNAUTHORIZED);

            // Edits left unreported are sent with the new one; the second answer is read alone
            setUp();
            // Port 1 refuses the connection, so the report moves on to the authorizing server.
            PESDK.initSDKWithLicenseData(license("features", list("text"), "domains",
                    list("http://127.0.0.1:1", "http://127.0.0.1:" + authorizing.getAddress().getPort())).toString());
            IMGLY.authorize();
            // Four unreported edits plus this one give count=5 in the query; apiKey comes from
            // api_token and version from SDK_VERSION.
            preferences.edit().putInt("edit_count", 4).commit();
            PESDK.saveEdit();
            awaitAnswer(preferences, LicenseManager.AuthState.AUTHORIZED);
            // A list of one entry shows exactly one request reached the authorizing server.
            assertEquals(List.of("apiKey=token&version=1.0.0&count=5"), queries);
        } finally {
            // Stopping with delay 0 in finally frees both ports and threads even when an assertion
            // fails.
            stub.stop(0);
            authorizing.stop(0);
        }
    }

    /**
     * Waits for the report's answer: its authorization state, and the count back to 0.
     */
    private static void awaitAnswer(SharedPreferences preferences, LicenseManager.AuthState state)
            throws InterruptedException {
        // At most 250 polls of 20 ms, about five seconds; both values must match. The -1 default
        // keeps a missing key from passing, and the state is compared by its ordinal.
        for (int i = 0; i < 250 && (preferences.getInt("authorization_state", -1) != state.ordinal()
                || preferences.getInt("edit_count", -1) != 0); i++) {
            Thread.sleep(20);
        }
        // After a timeout these assertions report which value never arrived.
        assertEquals(state.ordinal(), preferences.getInt("authorization_state", -1));
        assertEquals(0, preferences.getInt("edit_count", -1));
    }

    @Test
    public void checkFittingGivesThePartOfTheTemplateInTheField() {
        Bitmap template = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                // Columns 0 to 4 are red, columns 5 to 9 blue.
                template.setPixel(x, y, x < 5 ? Color.RED : Color.BLUE);
            }
        }
        RectF field = new RectF(0, 0, 100, 100);
        // Placed at (5, 5) the template spans 5 to 15 both ways, wholly inside the field, so the
        // same bitmap is returned.
        assertSame(template, PESDK.checkFitting(template, field, 5, 5));
        // At (-5, 2) it spans -5..5 by 2..12. Clipping to the field gives 0..5 by 2..12, and
        // shifting by (5, -2) gives 5..10 by 0..10. The crop therefore starts at column 5, blue,
        // and is 5 wide and 10 high.
        Bitmap part = VESDK.checkFitting(template, field, -5, 2);
        assertEquals(5, part.getWidth());
        assertEquals(10, part.getHeight());
        assertEquals(Color.BLUE, part.getPixel(0, 0));
        // At x = 100 the template only touches the field's right edge; RectF.intersect does not
        // count a shared edge, so the result is null.
        assertNull(PESDK.checkFitting(template, field, 100, 0));
    }
}
