package ly.img.android;

import android.content.Context;
import android.content.res.Resources;

/**
 * Shared configuration class for the Video and Photo Editor SDK.
 */
public class IMGLY {

    /**
     * Initialises the SDK with the given context.
     *
     * @param context a context to the sdk
     */
    public static void initSDK(Context context) {
        // Must run before any other IMGLY, PESDK or VESDK call, because the context and resource
        // getters below all go through AppInfo.
        AppInfo.init(context);
    }

    /**
     * Triggers license authorization through AppInfo for whatever license sources have been
     * configured so far.
     */
    public static void authorize() {
        AppInfo.authorize();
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
     * Return the App or SDK system service from a system service name.
     *
     * @param name Name of system service.
     * @return Returns the system service Object.
     */
    public static Object getAppSystemService(String name) {
        return AppInfo.getSystemService(name);
    }
}
