package ly.img.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Holds the app context that IMGLY was initialised with, and hands the SDK's calls on to
 * LicenseManager.
 */
final class AppInfo {
    /**
     * The version of this library, the same as in the pom.
     */
    private static final String SDK_VERSION = "1.0.0";

    private static Context context;

    static void init(Context context) {
        // Keeps the application context rather than the one passed in, so this static field never
        // holds an Activity past its life.
        AppInfo.context = context.getApplicationContext();
    }

    static Context getContext() {
        // Null until init has run, so every getter below throws NullPointerException when called
        // before it.
        return context;
    }

    static Resources getResources() {
        return context.getResources();
    }

    static Object getSystemService(String name) {
        return context.getSystemService(name);
    }

    static SharedPreferences getSharedPreferences(String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    static String getPackageName() {
        return context.getPackageName();
    }

    static String getBundleIdentifier() {
        // On Android the package name serves as the bundle identifier.
        return getPackageName();
    }

    static String getSdkVersion() {
        return SDK_VERSION;
    }

    static void authorize() {
        LicenseManager.getInstance().verify(context);
    }

    static boolean hasFeature(Product product, Feature feature) {
        return LicenseManager.getInstance().hasFeature(product, feature);
    }

    static boolean hasWatermark(Product product) {
        return LicenseManager.getInstance().hasWatermark(product);
    }

    static void saveEdit(Product product) {
        LicenseManager.getInstance().reportEdit(product);
    }

    static void initPesdkResource(int resId) {
        LicenseManager.pesdkResId = resId;
    }

    static void initVesdkResource(int resId) {
        LicenseManager.vesdkResId = resId;
    }

    static void initPesdkLicenseFile(String path) {
        LicenseManager.pesdkLicenseFile = path;
    }

    static void initVesdkLicenseFile(String path) {
        LicenseManager.vesdkLicenseFile = path;
    }

    static void initPesdkLicenseData(String licenseData) {
        LicenseManager.pesdkLicenseData = licenseData;
    }

    static void initVesdkLicenseData(String licenseData) {
        LicenseManager.vesdkLicenseData = licenseData;
    }

    /**
     * Places the template with its top-left corner at (x, y) and returns the part of it that lies
     * in the field: the template itself when all of it does, null when none of it does.
     */
    static Bitmap checkFitting(Bitmap template, RectF field, float x, float y) {
        RectF placed = new RectF(x, y, x + template.getWidth(), y + template.getHeight());
        // A template lying wholly inside the field comes back as the same instance, not a copy.
        if (field.contains(placed)) {
            return template;
        }
        // intersect returns false when the rectangles only touch at an edge, as at x = 100 in a
        // field ending at 100. Otherwise it shrinks placed to the overlap.
        if (!placed.intersect(field)) {
            return null;
        }
        // This moves the overlap into template coordinates. For example, a 10x10 template at (-5,
        // 2) in a field of (0, 0, 100, 100) overlaps at (0, 2, 5, 12), which becomes (5, 0, 10,
        // 10).
        placed.offset(-x, -y);
        Rect part = new Rect();
        // roundOut widens fractional edges outward, so pixels only partly in the field are kept.
        // Because the template's edges are whole numbers, the rectangle stays inside the bitmap.
        placed.roundOut(part);
        return Bitmap.createBitmap(template, part.left, part.top, part.width(), part.height());
    }
}
