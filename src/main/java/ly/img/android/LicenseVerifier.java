/*
 * Decides whether a License may be used in this app and reports the outcome as a
 * VerificationResult instead of throwing. verify runs the version and signature checks first, then
 * the platform and bundle checks; the first failing check stops the rest, and its exception
 * message becomes the result message. Signatures are checked with SHA256withRSA over the license
 * content, using an RSA public key embedded as Base64. Licenses with a watermark skip the
 * signature step but still go through the version, platform and bundle checks.
 */
package ly.img.android;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;

public final class LicenseVerifier {

    /**
     * Outcome of verify: valid is true with a null message on success, or false with text
     * describing the first check that failed.
     */
    public class VerificationResult {

        Boolean valid;
        String message;

        VerificationResult(Boolean isValid, String message, String apiToken) {
            valid = isValid;
            this.message = message;
        }

        public boolean isValid() {
            return valid;
        }

        public String getMessage() {
            return message;
        }
    }

    private void verifySignature(License license) throws LicenseInvalidException, SignatureException {
        try {
            // Rejects the license when the running SDK version sorts below its minimumSdkVersion,
            // and a null minimum skips this test. If either version string fails to parse, the
            // ParseException is only printed and the license passes this check.
            if (license.minimumSdkVersion != null && License.LicenseVersion.parse(AppInfo.getSdkVersion()).compareTo(License.LicenseVersion.parse(license.minimumSdkVersion)) < 0) {
                throw new LicenseInvalidException("This license is designed for a newer version of the SDK");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Watermarked licenses are accepted without a signature; only licenses without a watermark
        // must carry a matching one.
        if (!license.hasWatermark()) {
            // Verify signature
            PublicKey publicKey = loadPublicKey();
            byte[] signatureBytes = Base64.decode(license.getSignature(), Base64.DEFAULT);
            byte[] contentBytes = license.getContent().getBytes();

            // Stays false if algorithm lookup or key setup throws, so those failures produce the
            // same invalid-signature error as a signature that does not match.
            boolean isVerified = false;

            try {
                Signature sign = Signature.getInstance("SHA256withRSA");
                sign.initVerify(publicKey);
                sign.update(contentBytes);
                isVerified = sign.verify(signatureBytes);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }

            if (!isVerified) {
                throw new LicenseInvalidException("The signature of your license is not valid. Please try to redownload your license from your customer dashboard at https://www.vendor-portal.example/login.");
            }
        }
    }

    private void verifyPlatformAndBundle(License license) throws LicenseInvalidException {
        // verify if platform (android) is set correctly
        if (!license.getPlatform().equalsIgnoreCase("android")) {
            throw new LicenseInvalidException("The license that you specified is for another platform. Please download your license for the Android platform from your customer dashboard at https://www.vendor-portal.example/login.");
        }

        if (!license.matchesAppIdentifier(AppInfo.getBundleIdentifier())) {
            // Bundle identifier did not match
            throw new LicenseInvalidException("The bundle identifiers that you specified in your license file do not match the app's bundle identifier. Please update and redownload your license from your customer dashboard at https://www.vendor-portal.example/login.");
        }
    }

    /**
     * Decodes the embedded X.509-encoded key bytes into an RSA public key. Returns null if the RSA
     * algorithm is unavailable or the key bytes cannot be parsed.
     */
    private PublicKey loadPublicKey() {
        try {
            final byte[] decodedKey = Base64.decode("MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEApyrjkkhdA7Si3lEBqQLD\n8akWnd7jMCy7PQ5oKky4VDjHMFDR9cISLloI+X1bh/MJp71mdMWpYUfGl3A/Y3Og\n03iKJMlrtcchDaSBI7oB7Dmr9sFfRdCKL4CbVPFQuGy4qj37dpESg61TCr7Poj50\nFf7b2idrnqB6uq5K4OrPYJyxa2QgI6VmSBJmp34xOC6YvTNK4iu2OsWsMtW2GkaR\n0qD9Ge74ya4O354peaZGdaVvh01wJ7lT0eL0a6I8G5JzsfGRIZuavmzWb+fArGTW\n0rONuD8jnXRwfsgmWAKIQgQgAeiIF9Y09H/zSSf5eb/NMKctOXcQ6qTUTBqW111x\nBrhl5Ztmxs0SMNgMqxVP+9+tzsdomx4HucvF6GEwhtbmAB8hboWs/OjmmpvHnTUs\nLkMcu37eCXidh0A+zEVIotmuO/LQS2rUz/1FbvWj5BFdn2Bp2QU2gCmoV+rak/sx\nDFmc1jZTLsyD1foBAZ6uI7KIvaZ1NRx2cYYzzpUxH1fvk2bb4mnrZWcU0fALRJYP\n1OLkVMMmsb0SOkNHUkwUzWMzhGpnkX8E4qvSMnqQCuluqQ3e5+f+xp4gf58EhvV0\n2nqyQ+aSzxZsWDGlkUZG9GxRBAYPDkqQ7JGU/vWdjXu+FzsK3GbgjZTgKWSKvU3g\nOIpYWB/GJLdzcHYyuOGxGF8CAwEAAQ==", Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The order of checks decides which message is reported: an unwatermarked license with a bad
     * signature for the wrong platform gets the signature error. A SignatureException from the
     * verifier is reported with a fixed message rather than its own.
     */
    public VerificationResult verify(License license) {
        try {
            verifySignature(license);
            verifyPlatformAndBundle(license);
            return new VerificationResult(true, null, license.getApiToken());
        } catch (LicenseInvalidException e) {
            return new VerificationResult(false, e.getMessage(), null);
        } catch (SignatureException ex) {
            return new VerificationResult(false, "Signature of given license was invalid.", null);
        }
    }

}
