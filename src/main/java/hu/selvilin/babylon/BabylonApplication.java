/*
 * Holds app-wide state: the MessageHandler that other components set and read, the base URL that
 * content paths are joined to, and a helper that builds an HTTP Basic Authorization header from
 * the fixed user and password.
 */
package hu.selvilin.babylon;

import android.app.Application;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

public class BabylonApplication extends Application {

    private static final String LOG_TAG = "BabylonApplication";

    public static final String BASE_URL = "https://babel.atlas.example/babel/";

    private static final String auth_user = "YOUR_USER";
    private static String auth_pass = "YOUR_PASSWORD";

    private MessageHandler messageHandler;

    /**
     * Each call returns a new map with one "Authorization" entry. Its value is "Basic " followed
     * by the Base64 of "user:pass". NO_WRAP keeps the encoded value on one line, as a header value
     * needs.
     */
    public static Map<String, String> getBasicAuth(){

        Map<String, String> requestParams = new HashMap<String, String>();
        String credentials = auth_user+":"+auth_pass;
        String auth = "Basic "
                + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        requestParams.put("Authorization", auth);
        return requestParams;
    }

    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }
}
