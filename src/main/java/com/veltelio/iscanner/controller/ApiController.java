/*
 * Sends scan results to a remote HTTP API through a single Volley queue: a POST that matches a
 * label to one or two products, and a DELETE that dissociates a label. URL templates come from
 * string resources, and each request fills their "#domain#" placeholder from config.properties in
 * the app's files directory, throwing ConfigException when that file is absent or unreadable. The
 * ids are stored in fields by the send methods and read back when the request body or URL is
 * built. Every response, good or bad, clears the activity's fields, shows a toast and plays a
 * sound.
 */
package com.veltelio.iscanner.controller;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.veltelio.iscanner.AbsctractSannerAppCompatActivity;
import com.veltelio.iscanner.R;
import com.veltelio.iscanner.exception.ConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiController {

    /**
     * URL templates holding a "#domain#" placeholder that getCompleteUrl replaces before each
     * request.
     */
    private String urlMatchings;
    private String urlDissociate;
    /**
     * The callbacks use this activity for its context, its strings and clearFields.
     */
    private AbsctractSannerAppCompatActivity activity;
    private RequestQueue queue;
    private String mediaId;
    private String prod1Id;
    private String prod2Id;

    public ApiController(AbsctractSannerAppCompatActivity activity) {
        this.activity = activity;
        queue = Volley.newRequestQueue(activity.getApplicationContext());
        urlMatchings = activity.getString(R.string.urlMatchings);
        urlDissociate = activity.getString(R.string.urlDissociate);
    }

    /**
     * Returns the template with "#domain#" replaced by the property whose key is the
     * R.string.domain resource. It returns null when the file does not exist or reading it fails,
     * and callers turn that null into a ConfigException.
     */
    private String getCompleteUrl(String url, Context applicationContext) {
        try {
            File configFile = new File(applicationContext.getFilesDir(), "config.properties");
            if (configFile.exists()) {
                FileInputStream inputStream = new FileInputStream(configFile);
                Properties prop = new Properties();
                prop.load(inputStream);
                inputStream.close();
                return url.replaceAll("#domain#", prop.getProperty(applicationContext.getString(R.string.domain)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void sendDataMatchings(String mediaId, String prod1Id, String prod2Id) throws ConfigException {
        // The label is always replaced, even with an empty string.
        this.mediaId = mediaId;
        // A null or empty product 1 keeps the id stored by an earlier call, so that earlier id is
        // sent again; a null or empty product 2 means a single product.
        if (prod1Id != null && !prod1Id.isEmpty())
            this.prod1Id = prod1Id;
        if (prod2Id != null && !prod2Id.isEmpty())
            this.prod2Id = prod2Id;
        else
            this.prod2Id = null;
        // The request is built before queuing, so a ConfigException reaches the caller and nothing
        // is added to the queue.
        queue.add(initRequestMatchings());
    }

    public void sendDataDissociate(String mediaId) throws ConfigException {
        this.mediaId = mediaId;
        queue.add(initRequestDissociate());
    }

    private StringRequest initRequestDissociate() throws ConfigException {
        String url = getCompleteUrl(this.urlDissociate, activity.getApplicationContext());
        if (url == null) {
            throw new ConfigException();
        } else {
            // The media id is appended straight after the resolved URL, so the template must end
            // where the id belongs.
            return new StringRequest(Request.Method.DELETE, url + this.mediaId,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            activity.clearFields();
                            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.dissociation_reussie), Toast.LENGTH_LONG).show();
                            MediaPlayer.create(activity.getApplicationContext(), R.raw.plucky).start();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.dissociation_error), Toast.LENGTH_LONG).show();
                    activity.clearFields();
                    MediaPlayer.create(activity.getApplicationContext(), R.raw.ko).start();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("action", "KEEP_REGISTERED");
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    // Every request carries the subscription key taken from the apiKey string
                    // resource.
                    headers.put("Ocp-Apim-Subscription-Key", activity.getString(R.string.apiKey));

                    return headers;
                }
            };
        }
    }

    private StringRequest initRequestMatchings() throws ConfigException {
        String url = getCompleteUrl(this.urlMatchings, activity.getApplicationContext());
        if (url == null) {
            throw new ConfigException();
        } else {

            return new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Success and failure both clear the activity's fields and differ only
                            // in the toast text and the sound played.
                            activity.clearFields();
                            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.association_reussie), Toast.LENGTH_LONG).show();
                            MediaPlayer.create(activity.getApplicationContext(), R.raw.plucky).start();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.association_error), Toast.LENGTH_LONG).show();
                    activity.clearFields();
                    MediaPlayer.create(activity.getApplicationContext(), R.raw.ko).start();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Ocp-Apim-Subscription-Key", activity.getString(R.string.apiKey));

                    return headers;
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    String etiquette = "";
                    try {
                        etiquette = getBodyJsonAssociate();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return etiquette.getBytes();
                }
            };
        }
    }

    /**
     * Builds {"values":[{…}]} with one entry that holds mediaId, matchingMediaDisplayId and an
     * items array. With mediaId "M", prod1Id "A" and prod2Id null, the count is 1 and items is
     * [{"position":1,"itemId":"A"}]. With prod2Id "B", the count is 2 and a second item,
     * {"position":2,"itemId":"B"}, follows.
     */
    private String getBodyJsonAssociate() throws JSONException {
        JSONObject main = new JSONObject();
        JSONArray values = new JSONArray();
        main.put("values", values);
        JSONObject obj1 = new JSONObject();
        values.put(obj1);
        obj1.put("mediaId", this.mediaId);
        JSONObject name = new JSONObject();
        int count = 2;
        if (this.prod2Id == null) {
            count = 1;
        }
        name.put("itemCount", count);
        name.put("matchingItemCount", count);
        name.put("animatedDisplaysType", "STANDARD");
        // The display descriptor is put in as a string, not a nested object, so it appears with
        // escaped quotes inside the outer JSON.
        obj1.put("matchingMediaDisplayId", "{\"itemCount\":" + count + ",\"matchingItemCount\":" + count + ", \"animatedDisplaysType\":\"STANDARD\"}");
        JSONArray items = new JSONArray();
        obj1.put("items", items);
        JSONObject prod1 = new JSONObject();
        items.put(prod1);
        prod1.put("position", 1);
        prod1.put("itemId", this.prod1Id);
        // Position 2 is added only when a second product id is stored.
        if (count == 2) {
            JSONObject prod2 = new JSONObject();
            items.put(prod2);
            prod2.put("position", 2);
            prod2.put("itemId", this.prod2Id);
        }
        return main.toString();
    }
}
