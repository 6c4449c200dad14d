/*
 * Keeps one process-wide Dropbox client built from an access token. initClient must run before
 * getClient, which throws until a client exists.
 */
package polis.app.callrecorder.cloud.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientHolder {

    private static DbxClientV2 client;
    private static String clientToken;

    public static void initClient(String accessToken) {
        // A new client is built only when none exists or the token differs from the one the
        // current client was built with, so repeated calls with the same token reuse it.
        if (client == null || !accessToken.equals(clientToken)) {
            DbxRequestConfig config = DbxRequestConfig.newBuilder("call-recorder-premium")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();

            client = new DbxClientV2(config, accessToken);
            clientToken = accessToken;

        }
    }

    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }
}
