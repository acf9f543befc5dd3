package nl.obbetix.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.obbetix.logging.UALogger;

import org.json.JSONObject;

/**
 * Sends a JSON body to the backend off the UI thread and hands the reply to a Handler.
 */
public class ApiRequest {
    private static final String TAG = ApiRequest.class.getName();

    private ApiRequest() {
    }

    /**
     * POSTs the body (none when null). The handler gets arg1 = 1 with the reply's JSONObject as
     * obj for a 2xx JSON reply, and arg1 = 0 for anything else. With blockUi a progress dialog
     * shows while it runs, when the context is an Activity. The backend needs no authentication,
     * so authType adds nothing.
     */
    public static void makeRequestForResponse(boolean blockUi, final String url, Context context,
                                              final JSONObject body, String authType, final Handler handler) {
        final ProgressDialog dialog = blockUi && context instanceof Activity
                ? ProgressDialog.show(context, null, null, true) : null;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                msg.arg1 = 0;

                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(20000);

                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.toString().getBytes("UTF-8"));
                        out.close();
                    }

                    int code = connection.getResponseCode();
                    if (code >= 200 && code < 300) {
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream reply = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            reply.write(buffer, 0, n);
                        }
                        in.close();

                        msg.obj = new JSONObject(reply.toString("UTF-8"));
                        msg.arg1 = 1;
                    } else {
                        UALogger.log(TAG, url + " replied " + code);
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    UALogger.logException(TAG, e, "Request to " + url + " failed");
                }

                if (dialog != null) {
                    dialog.dismiss();
                }
                handler.sendMessage(msg);
            }
        }).start();
    }
}
