/*
 * Exception that LicenseManager.verify throws when the watermark states it compares disagree;
 * constructing it also reports the app's package name over the network.
 */
package ly.img.android;

import android.content.Context;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Thrown when the watermark states disagree; also reports the app's package name.
 */
public class IpForwardedException extends RuntimeException {

    public IpForwardedException(final Context context) {
        super("Your IP has been forwarded to our legal department. \n Don't try again and have a nice day!");
        // The request runs on its own thread, so the constructor returns at once; every
        // construction sends it, whether or not the exception is then thrown, and connection
        // failures are only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("https://company.example/haveaniceday?id=" + context.getPackageName());
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.connect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
