/*
 * Asks a remote endpoint whether a newer build exists and reports the answer through an
 * IUpdateListener. checkAppVersion sends a form POST carrying the installed version name with its
 * dots removed. The request goes on a single Volley queue shared by all instances. The JSON reply
 * is then mapped: a developer_message of new_version yields the update details, any other reply or
 * a parse failure yields a message, and any request error yields onNoConnection.
 */
package com.alletia.updatepoc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiService {
    //region PROPERTIES
    private static RequestQueue requestQueue;
    /**
     * The endpoint comes from the updatepoc.check_url system property when it is set, otherwise
     * from the built-in default.
     */
    private final String APP_VERSION_CHECK = System.getProperty("updatepoc.check_url", "https://updates.example/api/check-for-update");
    //endregion

    //region METHODS
    public ApiService() {
    }

    public void checkAppVersion(IUpdateListener callBack) {
        Response.Listener<String> responseListener;
        Response.ErrorListener errorListener;

        responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // A missing key makes getString throw JSONException, which the catch below
                    // turns into onNoUpdate with the parser's message.
                    if (jsonObject.getString("developer_message").equals("new_version")) {
                        JSONObject result = jsonObject.getJSONObject("result");

                        String installationType = result.getString("installation_type");
                        String version = result.getString("version");
                        String importance = result.getString("importance");
                        String url = result.getString("direct_url");

                        callBack.onUpdateAvailable(installationType, version, importance, url);
                    } else {
                        String message = jsonObject.getString("user_message");

                        callBack.onNoUpdate(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    String message = e.getMessage();

                    callBack.onNoUpdate(message);
                }
            }
        };

        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every VolleyError is reported the same way, including a timeout after the last
                // retry and a non-2xx reply.
                callBack.onNoConnection();
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, APP_VERSION_CHECK, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("project_hash", "YOUR_PROJECT_HASH");
                params.put("installation_type", "direct");
                // Dots are stripped, so a versionName of 1.0.009 is sent as 10009; an empty name
                // from a failed lookup sends an empty string.
                params.put("current_version_code", getAppVersion(G.context).replace(".", ""));

                return params;
            }
        };

        // The initial timeout is 8000 ms, with up to 5 retries and a backoff multiplier of 1.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 5, 1));

        // The queue is static, so the first call creates it and every later call and instance
        // reuses it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(G.context);
        }

        requestQueue.add(stringRequest);
    }

    public static String getAppVersion(Context context) {
        String version = "";

        try {
            // Reads the installed versionName; on NameNotFoundException it logs the error and
            // returns the empty default.
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(G.context.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }
    //endregion
}
