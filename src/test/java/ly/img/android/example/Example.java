/*
 * Plays one app session through the public calls and prints what it sees. It initialises with the
 * Robolectric application and may load one license text for both products from the file named by
 * the license property. It then authorizes, prints each product's watermark and granted features,
 * records one PESDK edit and polls the preferences until the edit count falls to zero. An
 * AuthorizationException is printed and ends the run early.
 */
package ly.img.android.example;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import ly.img.android.AuthorizationException;
import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.PESDK;
import ly.img.android.VESDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays an app through the library's public calls:
 * {@code mvn -q test -Dtest=Example -Dlicense=FILE} (without a license file: the demo license).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        IMGLY.initSDK(application);
        // The empty default means no file, so both products keep their default licenses.
        String file = System.getProperty("license", "");
        if (!file.isEmpty()) {
            // This read is outside the try, so an unreadable file fails the test with an
            // IOException rather than printing.
            String licenseData = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            PESDK.initSDKWithLicenseData(licenseData);
            VESDK.initSDKWithLicenseData(licenseData);
        }
        try {
            IMGLY.authorize();
            System.out.println("PESDK watermark: " + PESDK.hasWatermark() + ", features: " + granted(PESDK::hasFeature));
            System.out.println("VESDK watermark: " + VESDK.hasWatermark() + ", features: " + granted(VESDK::hasFeature));
            PESDK.saveEdit();
        } catch (AuthorizationException e) {
            System.out.println("AuthorizationException: " + e.getMessage());
            // Returning skips the wait, since no edit was recorded.
            return;
        }
        SharedPreferences preferences = application.getSharedPreferences(
                application.getPackageName() + "_authorization_preferences", Context.MODE_PRIVATE);
        // At most 50 polls of 100 ms, about five seconds; a missing key reads as 0 and ends the
        // loop at once.
        for (int i = 0; i < 50 && preferences.getInt("edit_count", 0) > 0; i++) {
            Thread.sleep(100);
        }
        System.out.println("edit count left: " + preferences.getInt("edit_count", 0));
    }

    /**
     * Each Feature constant is tested in declaration order. An AuthorizationException from
     * hasFeature reaches the catch in run, because granted is called inside the try.
     */
    private static List<Feature> granted(Predicate<Feature> hasFeature) {
        List<Feature> features = new ArrayList<>();
        for (Feature feature : Feature.values()) {
            if (hasFeature.test(feature)) {
                features.add(feature);
            }
        }
        return features;
    }
}
