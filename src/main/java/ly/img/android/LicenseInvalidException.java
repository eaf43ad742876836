/*
 * Checked exception for a license that cannot be parsed or accepted, plus the message texts other
 * classes use.
 */
package ly.img.android;

class LicenseInvalidException extends Exception {
    /**
     * Passed to AuthorizationException by License.hasFeature when a license lists no features.
     */
    final static String LICENCE_TOO_OLD = "Please update your Licence version";
    /**
     * Logged ten times on each hasFeature call for an expired license.
     */
    final static String EXPIRED_MESSAGE = "Your trial license has expired. Please contact our sales staff at sales@vendor.example.";
    final static String NOT_COVER_APP_ID = "The bundle identifiers that you specified in your license file do not match the app's bundle identifier. Please update and redownload your license from your customer dashboard at https://www.vendor.example/login.";
    /**
     * Same text as the prefix the License constructor writes out in its expiring-soon toast.
     */
    final static String EXPIRED_EXPIRE_SOON = "Your PESDK license expire soon at: ";
    /**
     * Same text as the literal message the License constructor uses when JSON parsing fails.
     */
    final static String JSON_PARSE_ERROR_MESSAGE = "The license file could not be parsed.";
    final static String NOT_MATCH_CONTENT_MESSAGE = "The signature of your license is not valid. Please try to redownload your license from your customer dashboard at https://www.vendor.example/login.";
    final static String NOT_COVER_ANDROID_PLATFORM = "The license that you specified is for another platform. Please download your license for the Android platform from your customer dashboard at https://www.vendor.example/login.";
    final static String NOT_A_COMPATIBLE_VERSION_MESSAGE = "This license is designed for a newer version of the SDK";


    LicenseInvalidException(String message) {
        super(message);
    }

    LicenseInvalidException(String message, Exception e) {
        super(message, e);
    }
}
