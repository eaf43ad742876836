/*
 * Keeps the current PESDK and VESDK licenses in static state, starting from watermarked demo
 * licenses, and replaces each with one read from license data, a resource or an asset when verify
 * runs. Feature and watermark queries go to the license of the given product. reportEdit counts
 * edits in shared preferences and starts a UsageReporter thread that sends the count to the
 * license domains, stores the authorization answer and resets the count. The static source fields
 * must be set before verify, since verify reads a source only while that product's license is
 * still the demo one.
 */
package ly.img.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public final class LicenseManager {
    /**
     * AppInfo must already provide the package name when this class is first loaded, since this
     * field and the demo licenses read it during static initialisation.
     */
    private final static String preferencesName = AppInfo.getPackageName() + "_authorization_preferences";

    private static LicenseManager instance;
    private final static LicenseVerifier verifier = new LicenseVerifier();

    /**
     * verify compares these by identity to tell whether a real license has been installed yet.
     */
    private static final License pesdkDefault = new License(Product.PESDK);
    private static final License vesdkDefault = new License(Product.VESDK);
    private static License pesdkLicense = pesdkDefault;
    private static License vesdkLicense = vesdkDefault;

    /**
     * -1 means no resource; readLicense tries license data first, then the resource, then the
     * asset path.
     */
    static int pesdkResId = -1;
    static int vesdkResId = -1;

    static String pesdkLicenseData = null;
    static String vesdkLicenseData = null;
    /**
     * An empty path means no asset; with these defaults and no data or resource, readLicense keeps
     * the demo license.
     */
    static String pesdkLicenseFile = "";
    static String vesdkLicenseFile = "";

    /**
     * The instance has no fields of its own; all license state is static, so every caller sees the
     * same licenses.
     */
    static LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    /**
     * Saved by ordinal, so reordering the constants changes the meaning of stored values: UNKNOWN
     * 0, AUTHORIZED 1, UNAUTHORIZED 2.
     */
    public enum AuthState {
        UNKNOWN, AUTHORIZED, UNAUTHORIZED
    }


    /**
     * The first configured source wins. A null path, or an empty one, returns the given default. A
     * missing asset shows a toast and then throws AuthorizationException; parse failures are
     * wrapped in AuthorizationException keeping the original message.
     */
    private static License readLicense(String data, int resId, String path, License defaultLicense) {
        try {
            if (data != null) {
                defaultLicense = new License(data);
            } else if (resId != -1) {
                defaultLicense = new License(resId);
            } else if (path != null) {
                if (path.length() > 0) {
                    defaultLicense = new License(License.readAsset(path));
                }
            } else {
                return defaultLicense;
            }
        } catch (IOException e) {
            Toast.makeText(PESDK.getAppContext(), "Could not find \"LICENSE\" file in assets folder. Please provide one.", Toast.LENGTH_LONG).show();
            throw new AuthorizationException("Could not find \"LICENSE\" file in assets folder. Please provide one.");
        } catch (LicenseInvalidException e) {
            throw new AuthorizationException(e.getMessage(), e);
        }
        return defaultLicense;
    }

    /**
     * The license is stored before LicenseVerifier runs, so if verification throws, that license
     * stays installed and later calls do not read it again. When no source is configured, the demo
     * license remains and the next call tries the sources again.
     */
    final void verify(Context context) {
        if (pesdkLicense == pesdkDefault) {
            License license = readLicense(pesdkLicenseData, pesdkResId, pesdkLicenseFile, pesdkDefault);

            // A license without the PESDK product is rejected before it is stored; the PESDK demo
            // license passes this check.
            if (!license.hasProduct(Product.PESDK)) {
                throw new AuthorizationException("The license you choose for PESDK is an VESDK license");
            }
            pesdkLicense = license;
            LicenseVerifier.VerificationResult result = verifier.verify(license);
            Log.v("IMGLY", "Read PhotoEditor SDK license file");
            if (!result.isValid()) {
                throw new AuthorizationException(result.getMessage());
            }
        }
        if (vesdkLicense == vesdkDefault) {
            License license = readLicense(vesdkLicenseData, vesdkResId, vesdkLicenseFile, vesdkDefault);

            if (!license.hasProduct(Product.VESDK)) {
                throw new AuthorizationException("The license you choose for VESDK is an PESDK license");
            }
            vesdkLicense = license;

            LicenseVerifier.VerificationResult result = verifier.verify(license);
            Log.v("IMGLY", "Read VideoEditor SDK license file");
            if (!result.isValid()) {
                throw new AuthorizationException(result.getMessage());
            }
        }


        // Every watermark source has to agree, otherwise the state was tampered with
        if (VESDK.hasWatermark() != LicenseManager.getInstance().hasWatermark(Product.VESDK)) {
            // Any mismatch throws IpForwardedException, whose constructor also starts its network
            // report.
            throw new IpForwardedException(context);
        } else if (PESDK.hasWatermark() != LicenseManager.getInstance().hasWatermark(Product.PESDK)) {
            throw new IpForwardedException(context);
        } else if (PESDK.hasWatermark() != AppInfo.hasWatermark(Product.PESDK)) {
            throw new IpForwardedException(context);
        } else if (VESDK.hasWatermark() != AppInfo.hasWatermark(Product.VESDK)) {
            throw new IpForwardedException(context);
        } else if (PESDK.hasWatermark() != getLicense(Product.PESDK).hasWatermark()) {
            throw new IpForwardedException(context);
        } else if (VESDK.hasWatermark() != getLicense(Product.VESDK).hasWatermark()) {
            throw new IpForwardedException(context);
        }

    }

    /**
     * Any product other than PESDK maps to the VESDK license.
     */
    private final License getLicense(Product product) {
        return product == Product.PESDK ? pesdkLicense : vesdkLicense;
    }

    final boolean hasFeature(Product product, Feature feature) {
        return getLicense(product).hasFeature(feature);
    }

    final boolean hasWatermark(Product product) {
        return getLicense(product).hasWatermark();
    }

    /**
     * apply() writes in the background; any exception is swallowed, so the state may simply not be
     * saved.
     */
    private void updateAuthState(AuthState state) {
        try {
            SharedPreferences preferences = AppInfo.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            preferences.edit().putInt("authorization_state", state.ordinal()).apply();
        } catch (Exception ignored) {

        }
    }

    /**
     * Its only caller is the reporter after a domain answered, so unanswered reports leave the
     * count to accumulate.
     */
    private void clearEditCount() {
        try {
            SharedPreferences preferences = AppInfo.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            preferences.edit().putInt("edit_count", 0).apply();
        } catch (Exception ignored) {

        }
    }

    /**
     * Skipped when the license grants NO_EXPORT_TRACKING; hasFeature is called outside the try, so
     * a license with no features throws AuthorizationException here. Example: counts 1 and 2 are
     * sent but no domain answers; the next edit sends count=3, and once a domain answers the count
     * is reset to 0.
     */
    final void reportEdit(Product product) {
        License license = getLicense(product);
        if (license != null && !license.hasFeature(Feature.NO_EXPORT_TRACKING)) {
            try {
                SharedPreferences preferences = AppInfo.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
                int editCount = preferences.getInt("edit_count", 0);

                // A negative stored count is reset so the increment below starts again from 1.
                if (editCount < 0) {
                    Log.i("IMGLY", "Please, do not hack the license check vendor.example");
                    editCount = 0;
                }
                editCount++;
                preferences.edit().putInt("edit_count", editCount).apply();

                String[] domains = license.getDomains();
                String apiKey = license.getApiToken();

                // The report runs on its own thread; reportEdit returns without waiting for an
                // answer.
                new UsageReporter(domains, apiKey, editCount).start();
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        System.exit(0);
    }

    /**
     * Fills the placeholders by plain text replacement, then appends the extra parameters.
     * Example: base "D", key "K", SDK version "V" and "&count=3" give
     * "D/track?apiKey=K&version=V&count=3".
     */
    private static URL buildTrackingUrl(String baseUrl, String apiKey, String additionalParams) throws MalformedURLException {
        String urlPattern = "$DOMAIN$/track?apiKey=$API_TOKEN$&version=$VERSION$";
        urlPattern = urlPattern.replace("$DOMAIN$", baseUrl);
        urlPattern = urlPattern.replace("$API_TOKEN$", apiKey);
        urlPattern = urlPattern.replace("$VERSION$", AppInfo.getSdkVersion());
        urlPattern = urlPattern.concat(additionalParams);
        return new URL(urlPattern);
    }

    /**
     * Background thread that sends one edit count to the license domains, one after another.
     */
    private static class UsageReporter extends Thread {

        private static class ResponseReader extends BufferedReader {

            private static class UrlStreamReader extends InputStreamReader {

                /**
                 * The cast holds for http and https URLs; a URL with another scheme throws
                 * ClassCastException here.
                 */
                private static HttpURLConnection openConnection(URL url) throws IOException {
                    return (HttpURLConnection) url.openConnection();
                }

                /**
                 * Getting the input stream sends the request; HttpURLConnection throws IOException
                 * for error status codes, which run treats like an unreachable domain.
                 */
                private UrlStreamReader(URL url) throws IOException {
                    super(openConnection(url).getInputStream());
                }

            }

            /**
             * Joins all lines without separators before the caller parses them as JSON.
             */
            private static String readContent(URL url) throws IOException {

                // Each read starts from empty text, so only this answer is parsed
                String content = "";
                BufferedReader reader = new ResponseReader(url);
                String line;
                while ((line = reader.readLine()) != null) {
                    content += line;
                }
                return content;
            }

            private ResponseReader(URL url) throws IOException {
                super(new UrlStreamReader(url));
            }

        }

        private String[] urls;
        private String apiKey;
        private int editCount;

        @Override
        public final void run() {
            // The first domain that answers decides the authorization state
            for (String url : urls) {
                try {
                    // A network error, a body that is not JSON, or a missing "authorized" key
                    // throws and moves on to the next domain without touching the stored state or
                    // count.
                    JSONObject response = new JSONObject(ResponseReader.readContent(buildTrackingUrl(url, apiKey, "&count=" + editCount)));
                    if (!response.getBoolean("authorized")) {
                        getInstance().updateAuthState(AuthState.UNAUTHORIZED);
                    } else {
                        getInstance().updateAuthState(AuthState.AUTHORIZED);
                    }
                    getInstance().clearEditCount();
                    // Stopping at the first answer means the count is stored and cleared only
                    // once.
                    break;
                } catch (Exception ignored) {

                }
            }
        }

        /**
         * Keeps the license's domains array itself, not a copy.
         */
        UsageReporter(String[] urls, String apiKey, int editCount) {
            this.urls = urls;
            this.apiKey = apiKey;
            this.editCount = editCount;
        }
    }
}
