package ly.img.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * The main class which configures the <b>Video</b> Editor SDK.
 * For PESDK see {@link PESDK}
 * There is also a shared configuration class for {@link VESDK} and {@link PESDK} {@link IMGLY}
 */
public class VESDK {
    /**
     * Initialise the SDK with the license data stored in a resource.
     *
     * @param resId is the resource id of your licence data.
     */
    public static void initSDK(int resId) {
        // Only records the resource id. Explicit license data takes precedence over it when the
        // license is read.
        AppInfo.initVesdkResource(resId);
    }

    /**
     * Initialise the SDK with a licence file from the assets folder.
     *
     * @param path is the path to your licence file.
     */
    public static void initSDK(String path) {
        // An empty path keeps the built-in demo license for VESDK.
        AppInfo.initVesdkLicenseFile(path);
    }

    /**
     * Checks the fitting of the template bitmap against the given field.
     * @param template the bitmap to check.
     * @param field the rect field.
     */
    public static Bitmap checkFitting(Bitmap template, RectF field, float x, float y){
        // Same shared AppInfo implementation as PESDK.checkFitting.
        return AppInfo.checkFitting(template, field, x, y);
    }

    /**
     * Initialise the SDK with the plain data of a license.
     *
     * @param licenseData specify the plain data of your license
     */
    public static void initSDKWithLicenseData(String licenseData) {
        // License data given here takes precedence over a resource id or an asset path for VESDK.
        AppInfo.initVesdkLicenseData(licenseData);
    }


    /**
     * Returns the app resources.
     *
     * @return the resources
     */
    public static Resources getAppResource() {
        return AppInfo.getResources();
    }

    /**
     * Returns the app context.
     *
     * @return the Context Object
     */
    public static Context getAppContext() {
        return AppInfo.getContext();
    }

    /**
     * Throws AuthorizationException instead of returning false when the VESDK license lists no
     * features.
     */
    public static boolean hasFeature(Feature feature) {
        return AppInfo.hasFeature(Product.VESDK, feature);
    }

    /**
     * Returns whether the VESDK license requires a watermark.
     */
    public static boolean hasWatermark() {
        // Must stay consistent with LicenseManager and AppInfo, or verify throws
        // IpForwardedException.
        return AppInfo.hasWatermark(Product.VESDK);
    }

    public static Object getAppSystemService(String name) {
        return AppInfo.getSystemService(name);
    }

    /**
     * Delegates edit reporting for VESDK to AppInfo.
     */
    public static void saveEdit() {
        AppInfo.saveEdit(Product.VESDK);
    }


}
