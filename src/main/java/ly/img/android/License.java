/*
 * Parses a license given as JSON or as Base64-encoded JSON into fields that never change
 * afterwards, and answers the queries LicenseManager makes: which features and products it grants,
 * whether output is watermarked, and which app identifiers it covers. A second constructor builds
 * a watermarked demo license with a fixed feature set per product. Expiry is judged once, against
 * the clock at construction time, and licenses below version 2.4.0 are granted extra features.
 * LicenseVersion compares dotted version strings numerically, part by part.
 */
package ly.img.android;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class License {
    /**
     * Base URLs that LicenseManager's usage reporter tries in order.
     */
    private final String[] domains;
    private final String owner;
    private final String signature;
    private final String[] appIdentifiers;
    private final String platform;
    private final boolean enterpriseLicense;
    /**
     * License JSON with the signature entry cut out by stripSignature; null for the demo license.
     */
    private final String content;
    private final String apiToken;
    /**
     * Set together from expires_at: an expired license is watermarked, while expiring-soon and
     * valid licenses are not.
     */
    private final boolean expired;
    private final boolean watermark;
    private final boolean expiringSoon;
    /**
     * May hold null entries for names Feature.parse does not know; an empty array makes hasFeature
     * throw.
     */
    private final Feature[] features;
    private final String version;
    /**
     * Null when the license has no minimum_sdk_version key.
     */
    final String minimumSdkVersion;

    /**
     * Not final because the parsing constructor assigns it inside an inner try and again in its
     * catch, which a final field would not allow.
     */
    private Product[] products;


    /**
     * PESDK demo set of 13 features; it lacks NO_EXPORT_TRACKING, so reportEdit tracks edits made
     * under the demo license.
     */
    private static final Feature[] pesdkFeatures = {
            Feature.TEXT,
            Feature.BRUSH,
            Feature.FOCUS,
            Feature.FRAME,
            Feature.MAGIC,
            Feature.CAMERA,
            Feature.FILTER,
            Feature.STICKER,
            Feature.OVERLAY,
            Feature.TRANSFORM,
            Feature.ADJUSTMENTS,
            Feature.TEXT_DESIGN,
            Feature.ALLOW_CUSTOM_ASSET
    };

    /**
     * VESDK demo set: the PESDK set plus TRIM, AUDIO, VIDEO_LIBRARY and COMPOSITION, 17 features
     * in all.
     */
    private static final Feature[] vesdkFeatures = {
            Feature.TRIM,
            Feature.TEXT,
            Feature.BRUSH,
            Feature.FOCUS,
            Feature.FRAME,
            Feature.MAGIC,
            Feature.CAMERA,
            Feature.FILTER,
            Feature.STICKER,
            Feature.OVERLAY,
            Feature.TRANSFORM,
            Feature.ADJUSTMENTS,
            Feature.TEXT_DESIGN,
            Feature.AUDIO,
            Feature.VIDEO_LIBRARY,
            Feature.COMPOSITION,
            Feature.ALLOW_CUSTOM_ASSET
    };

    /**
     * Reads the license text from a string resource through the app context PESDK exposes.
     */
    static String getStringResource(int resId) {
        return PESDK.getAppContext().getString(resId);
    }

    /**
     * Used by LicenseManager.readLicense for licenses in the assets folder; a missing file
     * surfaces there as IOException. The buffer is sized from available() and the bytes are
     * decoded as UTF-8.
     */
    static String readAsset(String path) throws IOException {
        AssetManager assets = AppInfo.getResources().getAssets();

        InputStream in = assets.open(path);
        byte[] content = new byte[in.available()];
        in.read(content);
        in.close();
        return new String(content, "UTF-8");
    }

    /**
     * Demo license used until a real one is read: watermark on, never expiring, apiToken set to
     * the app's package name. appIdentifiers stays null, which matchesAppIdentifier never reaches
     * because watermark is true.
     */
    License(Product defaultProduct) {
        domains = new String[] { "https://api.vendor.example" };
        owner = "DEMO";
        signature = null;

        appIdentifiers = null;
        platform = "android";
        apiToken = AppInfo.getPackageName();
        content = null;
        enterpriseLicense = false;
        expiringSoon = false;
        expired = false;
        watermark = true;
        version = "2.4";
        minimumSdkVersion = null;
        // Any product other than PESDK gets the VESDK feature set.
        features = defaultProduct == Product.PESDK ? pesdkFeatures : vesdkFeatures;

        products = new Product[]{ defaultProduct };

    }

    /**
     * Loads the text with getStringResource and parses it like a string license.
     */
    License(int resId) throws LicenseInvalidException {
        this(getStringResource(resId), true);
    }

    License(String content) throws LicenseInvalidException {
        this(content, false);
    }

    /**
     * Accepts raw JSON (text starting with "{") or Base64 of the JSON. A missing or mistyped
     * required key (signature, domains, owner, platform, api_token, enterprise_license,
     * app_identifiers) becomes LicenseInvalidException.
     */
    private License(String content, boolean fromResource) throws LicenseInvalidException {
        String decodedContent;
        content = content.trim();
        if (content.startsWith("{")) {
            decodedContent = content;
            // Multi-line JSON is compacted by removing line breaks and spaces.
            if (decodedContent.indexOf("\n") >= 0) {
                decodedContent = decodedContent.replace("\n", "").replace("\r", "").replace(" ", "");
            }
        } else {
            // Base64.decode throws IllegalArgumentException on malformed input, which is not
            // caught here; the decoded bytes use the platform default charset.
            decodedContent = new String(Base64.decode(content, Base64.DEFAULT)).trim();
        }
        try {
            // Computed before parsing; if the text has no "signature" key this yields an empty
            // string and the getString call on the next line throws, ending in
            // LicenseInvalidException.
            this.content = stripSignature(decodedContent);
            JSONObject json = new JSONObject(decodedContent);
            this.signature = normalizeSignature(json.getString("signature"));
            JSONArray domainsJsonArray = json.getJSONArray("domains");
            this.domains = new String[domainsJsonArray.length()];
            for (int i = 0; i < this.domains.length; i++) {
                this.domains[i] = domainsJsonArray.getString(i);
            }
            owner = json.getString("owner");
            // A license without a version key counts as "2.0", so it receives the extra features
            // below.
            this.version = json.has("version")
                    ? json.getString("version")
                    : "2.0";
            platform = json.getString("platform");
            apiToken = json.getString("api_token");
            enterpriseLicense = json.getBoolean("enterprise_license");
            minimumSdkVersion = json.has("minimum_sdk_version")
                    ? json.getString("minimum_sdk_version")
                    : null;

            JSONArray appIdentifiersJsonArray = json.getJSONArray("app_identifiers");
            this.appIdentifiers = new String[appIdentifiersJsonArray.length()];
            for (int i = 0; i < appIdentifiersJsonArray.length(); i++) {
                this.appIdentifiers[i] = appIdentifiersJsonArray.getString(i);
            }

            long expires_at;

            if (json.has("expires_at") && !json.isNull("expires_at")) {
                expires_at = json.getLong("expires_at");
            } else {
                // A missing or null expiry never expires; Long.MAX_VALUE minus the 172800-second
                // window below cannot overflow.
                expires_at = Long.MAX_VALUE;
            }

            // Times are in seconds since the epoch. Example: expires_at = now + 100000 lies inside
            // the 172800-second (48-hour) window, so the license is expiring soon; now + 200000 is
            // plainly valid, and now - 1 is expired.
            long time = new Date().getTime() / 1000;
            if (expires_at < time) {
                expired = true;
                expiringSoon = false;
                watermark = true;
            } else if (expires_at - 172800L < time) {
                expired = false;
                expiringSoon = true;
                watermark = false;

                // Posting to the main looper lets the toast show even when the license is parsed
                // off the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // expires_at is multiplied by 1000 because Date takes milliseconds.
                        Toast.makeText(
                                PESDK.getAppContext(),
                                "Your PESDK license expire soon at: " +
                                        new Date(expires_at * 1000L).toString(),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
            } else {
                expired = false;
                expiringSoon = false;
                watermark = false;
            }

            // Licenses older than 2.4.0 get these features granted in addition
            Feature[] to_append;

            try {
                LicenseVersion licenseVersion = LicenseVersion.parse(version);
                // Example: version "2.3.9" compares below 2.4.0, so an enterprise license gains
                // NO_EXPORT_TRACKING, ALLOW_CUSTOM_ASSET and WHITE_LABEL and any other license the
                // last two; "2.4" parses to 2.4.0, compares equal, and gains nothing.
                to_append = licenseVersion.compareWith(new LicenseVersion(2, 4, 0)) < 0
                        ? enterpriseLicense
                        ? new Feature[]{
                                Feature.NO_EXPORT_TRACKING,
                                Feature.ALLOW_CUSTOM_ASSET,
                                Feature.WHITE_LABEL
                        }
                        : new Feature[]{ Feature.ALLOW_CUSTOM_ASSET,
                                Feature.WHITE_LABEL
                        }
                        : new Feature[0];

            } catch (ParseException e) {
                // An unparseable version string grants no extra features.
                to_append = new Feature[0];
            }

            if (json.has("features")) {
                JSONArray jsonFeatures =
                        json.getJSONArray("features");
                // Parsed names come first, then the appended features; duplicates are kept, and
                // hasFeature returns at the first match.
                this.features = new Feature[jsonFeatures.length() + to_append.length];
                for (int i = 0; i < jsonFeatures.length(); i++) {
                    this.features[i] = Feature.parse(jsonFeatures.getString(i));
                }
                System.arraycopy(to_append, 0, this.features, jsonFeatures.length(), to_append.length);
            } else {
                // Without a features key nothing is appended either, even for old versions, so
                // hasFeature on such a license always throws.
                this.features = new Feature[0];
            }
            // Failures here, including a JSONException or an exception from Product.fromValue,
            // fall back to PESDK only instead of reaching the outer catch, so the products list
            // never invalidates the license.
            try {
                if (json.has("products")) {
                    JSONArray jsonProducts = json.getJSONArray("products");
                    this.products = new Product[jsonProducts.length()];
                    for (int i = 0; i < jsonProducts.length(); i++) {
                        this.products[i] = Product.fromValue(jsonProducts.getString(i));
                    }
                } else {
                    this.products = new Product[]{ Product.PESDK };
                }
            } catch (Exception e) {
                this.products = new Product[]{ Product.PESDK };
            }

        } catch (JSONException ex) {
            throw new LicenseInvalidException("The license file could not be parsed.", ex);
        }

    }

    /**
     * Only line breaks are removed; other whitespace in the signature is kept.
     */
    private String normalizeSignature(String signature) {
        return signature.replace("\n", "").replace("\r", "");
    }

    /**
     * Returns the JSON without the signature entry, or an empty string if it has none.
     */
    private String stripSignature(String json) {
        // Example: {"a":1,"signature":"x"} — start moves back to the comma before the key, end is
        // the index of the final "}", and deleting that range leaves {"a":1}. Everything from that
        // comma up to the last character is removed, including any keys after the signature.
        int start = json.indexOf("\"signature\"");
        if (start >= 0) {
            start--;
            int end = json.length() - 1;
            StringBuilder jsonBuilder = new StringBuilder(json);
            jsonBuilder.delete(start, end);
            return jsonBuilder.toString();
        }
        return "";
    }

    /**
     * Linear search over features. An expired license still answers but first logs the expired
     * message ten times; an empty features array throws AuthorizationException instead of
     * returning false.
     */
    final boolean hasFeature(Feature feature) {
        if (expired) {
            for (int i = 0; i < 10; i++) {
                Log.e("IMGLY", LicenseInvalidException.EXPIRED_MESSAGE);
            }
        }
        if (this.features.length != 0) {
            for (Feature feat : this.features) {
                if (feat == feature) {
                    return true;
                }
            }
            return false;
        } else {
            throw new AuthorizationException(LicenseInvalidException.LICENCE_TOO_OLD);
        }
    }

    /**
     * Identity match against the parsed or default products; a license with an empty products list
     * matches no product.
     */
    final boolean hasProduct(Product product) {
        for (Product prod : this.products) {
            if (product == prod) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        System.exit(0);
    }


    /**
     * Three non-negative integers ordered by major, then minor, then patch.
     */
    static class LicenseVersion implements Comparable {
        int major;
        int minor;
        int patch;

        /**
         * Matches the first run of digits anywhere in the string, optionally followed by up to two
         * dot-separated parts that may be empty.
         */
        private static Pattern VERSION_PATTERN = Pattern.compile("([0-9]+)[.]?([0-9]*)[.]?([0-9]*)");

        LicenseVersion(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        /**
         * Example: "2.4" gives groups "2", "4" and "", and the "0" prefix turns the empty patch
         * into 0, so the result is 2.4.0; "v3.1.7-beta" yields 3.1.7 because find() skips the
         * leading text. No digits at all, or a part too large for int, ends in ParseException.
         */
        static LicenseVersion parse(String version) throws ParseException {
            Matcher matcher = VERSION_PATTERN.matcher(version);
            try {
                if (matcher.find()) {
                    MatchResult match = matcher.toMatchResult();
                    String major = match.groupCount() >= 1 ? match.group(1) : "1";
                    String minor = match.groupCount() >= 2 ? match.group(2) : "0";
                    String patch = match.groupCount() >= 3 ? match.group(3) : "0";
                    return new LicenseVersion(
                            Integer.parseInt("0" + major),
                            Integer.parseInt("0" + minor),
                            Integer.parseInt("0" + patch));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            throw new ParseException("Version string \"" + version + "\" is not in SemVersion Format", 0);
        }

        /**
         * Returns only -1, 0 or 1; for example 2.10.0 against 2.4.0 returns 1 because parts
         * compare as numbers, not text.
         */
        public int compareWith(LicenseVersion other) {
            if (major < other.major) {
                return -1;
            } else if (major > other.major) {
                return 1;
            }
            if (minor < other.minor) {
                return -1;
            } else if (minor > other.minor) {
                return 1;
            }
            if (patch < other.patch) {
                return -1;
            } else if (patch > other.patch) {
                return 1;
            }
            return 0;
        }

        @Override
        public int compareTo(Object o) {
            return compareWith((LicenseVersion) o);
        }
    }

    final boolean hasWatermark() {
        return watermark;
    }

    final String[] getDomains() {
        return domains;
    }

    final String getContent() {
        return content;
    }

    final String getSignature() {
        return signature;
    }

    /**
     * Watermarked licenses, expired and demo ones included, match any identifier. Otherwise
     * matching ignores case and also accepts the identifier with ".test" appended, so the entry
     * "com.app" covers "COM.APP.TEST".
     */
    final boolean matchesAppIdentifier(String appIdentifier) {

        if (this.watermark) {
            return true;
        }
        for (int i = 0; i < this.appIdentifiers.length; i++) {
            if (appIdentifiers[i].equalsIgnoreCase(appIdentifier) || (appIdentifiers[i] + ".test").equalsIgnoreCase(appIdentifier)) {
                return true;
            }
        }
        return false;
    }

    final String getPlatform() {
        return platform;
    }

    final String getApiToken() {
        return apiToken;
    }
}
