package ly.img.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * The main class which configures the <b>Photo</b> Editor SDK.
 * For VESDK see {@link VESDK}
 * There is also a shared configuration class for {@link VESDK} and {@link PESDK} {@link IMGLY}
 */
public class PESDK {

    /**
     * Initialise the SDK with the license data stored in a resource.
     *
     * @param resId is the resource id of your licence data.
     */
    public static void initSDK(int resId) {
        // Only records the resource id. LicenseManager prefers explicit license data over this id,
        // and the id over an asset path.
        AppInfo.initPesdkResource(resId);
    }

    /**
     * Initialise the SDK with a licence file from the assets folder.
     *
     * @param path is the path to your licence file.
     */
    public static void initSDK(String path) {
        // An empty path is treated as no asset file, so the built-in demo license for PESDK stays
        // in effect.
        AppInfo.initPesdkLicenseFile(path);
    }

    /**
     * Initialise the SDK with the plain data of a license.
     *
     * @param licenseData specify the plain data of your license
     */
    public static void initSDKWithLicenseData(String licenseData) {
        AppInfo.initPesdkLicenseData(licenseData);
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
     * Looks the feature up in the current PESDK license. If that license lists no features, this
     * throws AuthorizationException rather than returning false.
     */
    public static boolean hasFeature(Feature feature) {
        return AppInfo.hasFeature(Product.PESDK, feature);
    }

    /**
     * Returns whether the PESDK license requires a watermark.
     */
    public static boolean hasWatermark() {
        // Returns the PESDK license's watermark flag. LicenseManager.verify compares this value
        // against several other sources and throws if any of them disagree.
        return AppInfo.hasWatermark(Product.PESDK);
    }

    public static Object getAppSystemService(String name) {
        return AppInfo.getSystemService(name);
    }

    /**
     * Delegates edit reporting for PESDK to AppInfo. Nothing happens if the license grants
     * NO_EXPORT_TRACKING.
     */
    public static void saveEdit() {
        AppInfo.saveEdit(Product.PESDK);
    }

    /**
     * Checks the fitting of the template bitmap against the given field.
     * @param template the bitmap to check.
     * @param field the rect field.
     */
    public static Bitmap checkFitting(Bitmap template, RectF field, float x, float y){
        // PESDK and VESDK share this same AppInfo implementation, so both products get identical
        // results.
        return AppInfo.checkFitting(template, field, x, y);
    }

}
