/*
 * Bridges HTTP traffic for the Unity game layer through one Volley RequestQueue per instance. Each
 * send method builds a Volley request whose listeners run on the main thread. They package the
 * outcome as a JSON string and pass it to the Unity object ConnectionController through
 * UnityPlayer.UnitySendMessage, naming a handler that depends on the kind of request. The POST
 * path also reports each parsed reply from the network thread, and it can route server replies to
 * processResponse, which hands track replies to Track. Only sendHttpRequest and the three-argument
 * sendHttpGetRequest read uri, so those need the two-argument constructor.
 */
package library;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import renlevia.Constants;
import renlevia.Util;

public class Controller
{

    private Context context=null;
    /**
     * Target URL for sendHttpRequest and the three-argument sendHttpGetRequest; it stays null when
     * the one-argument constructor is used.
     */
    private String uri=null;
    private RequestQueue queue;
    /**
     * Set when a POST or GET is sent and read in the success listeners to log the elapsed time as
     * (endTime - startTime) / Constants.MILLIS_IN_SECONDS.
     */
    private long startTime=0;
    private long endTime=0;



    /**
     * Fits downloadImage, sendFileDownloadRequest and the four-argument sendHttpGetRequest, which
     * take their URL as an argument instead of reading uri.
     */
    public Controller(Context context)
    {
        this.context= context;
        // A null stack lets Volley choose its default HTTP stack, and the queue it returns is
        // already started, so requests added later are dispatched with no further setup.
        this.queue = Volley.newRequestQueue(this.context,null);
    }


    public Controller(String uri,Context context)
    {
        this.uri = uri;
        this.context= context;
        this.queue = Volley.newRequestQueue(this.context,null);
    }


    /**
     * Posts map as a form body to uri. On success, Unity first receives
     * HandleRequestAndResultDataFromAndroid from parseNetworkResponse. Then, on the main thread,
     * it receives HandleResultFromAndroid when callback is true; when callback is false, the reply
     * goes to processResponse instead. On failure only HandleRequestAndResultDataFromAndroid is
     * sent, marked as an HTTP error. The data entry of map is echoed back as requestData.
     */
    public void sendHttpRequest(final String controller, final String action, final HashMap<String, String> map, final boolean callback, final String info)
    {
        try
        {
            Log.i(Constants.TAG, "Native call: Controller:" + controller + ";Action:" + action + " sending request");
            startTime=Util.getCurrentTimestampMs();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, uri,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            endTime=Util.getCurrentTimestampMs();
                            Log.i(Constants.TAG, "Native call: Controller:" + controller + ";Action:" + action + " success response time "+(endTime-startTime)/Constants.MILLIS_IN_SECONDS+"sec");

                            Log.i(Constants.TAG, "Native call: Controller:" + controller + ";Action:" + action + " success response " + response);
                            // With callback true the raw server text goes back to Unity inside the
                            // caller's info JSON; with false, Java parses the reply itself.
                            if(callback) {
                                JSONObject obj = null;
                                try {
                                    // For the track controller, info is ignored and the reply
                                    // object starts empty.
                                    if(controller.equals("track"))
                                        obj = new JSONObject();
                                    else
                                        obj = new JSONObject(info);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Malformed info still yields a message: the reply falls back
                                    // to an empty object that then gets response, reqUrl, c and a.
                                    obj = new JSONObject();
                                }

                                try {
                                    obj.put("response",response.replaceAll("\"","\\\""));
                                    obj.put("reqUrl",uri);
                                    obj.put("c",controller);
                                    obj.put("a",action);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Sends c, a and reqUrl next to the response, identifying which
                                // call this reply answers.
                                UnityPlayer.UnitySendMessage("ConnectionController", "HandleResultFromAndroid", obj.toString());
                            }
                            else
                            {
                                // Without a callback, the reply must itself be a JSON envelope
                                // with s, c, a and d, as processResponse expects.
                                processResponse(response);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            Log.i(Constants.TAG, "Controller:"+controller+";Action:"+action+" error response:"+error.getMessage());
                            // A failed heartbeat resets the heartbeat interval through Util before
                            // the failure is reported.
                            if(action.equals("heartbeat"))
                                Util.ResetHeartbeatInterval();
                            JSONObject obj = null;

                            try
                            {
                                // networkResponse is null when no HTTP reply arrived at all, such
                                // as on a timeout or a lost connection, so responseCode is -1
                                // then; otherwise it holds the status, for example 500.
                                int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : -1;
                                obj = new JSONObject();

                                // The response is empty on failure, and the keys match those sent
                                // from parseNetworkResponse, so both outcomes reach the same
                                // handler in the same shape.
                                obj.put("response","");
                                obj.put("c",controller);
                                obj.put("a",action);
                                obj.put("reqUrl", uri);
                                obj.put("requestData", map.get("data").replaceAll("\"","\\\""));
                                obj.put("responseCode", statusCode);
                                obj.put("isHttpError", true);
                                // True for NetworkError and its subclasses such as
                                // NoConnectionError; false for server, parse or timeout errors,
                                // which are separate VolleyError types.
                                obj.put("isNetworkError", error instanceof NetworkError);
                                obj.put("error", error.getMessage());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // If building the object fails, an empty object is still sent
                                // rather than no message.
                                obj = new JSONObject();
                            }

                            UnityPlayer.UnitySendMessage("ConnectionController", "HandleRequestAndResultDataFromAndroid", obj.toString());
                        }
                    }

            ) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    String json = null;
                    int statusCode = response.statusCode;
                    // Decoded with the platform default charset for the Unity message;
                    // super.parseNetworkResponse decodes again, using the charset from the
                    // response headers, for the listener.
                    json = new String(response.data);

                    JSONObject obj = null;
                    try
                    {
                        obj = new JSONObject();
                        obj.put("response",json.replaceAll("\"","\\\""));
                        obj.put("c",controller);
                        obj.put("a",action);
                        obj.put("reqUrl", uri);
                        obj.put("requestData", map.get("data").replaceAll("\"","\\\""));
                        obj.put("responseCode", statusCode);
                        // Both flags false and an empty error set this success report apart from
                        // the error listener's message in the same handler.
                        obj.put("isHttpError", false);
                        obj.put("isNetworkError", false);
                        obj.put("error", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                        obj = new JSONObject();
                    }

                    UnityPlayer.UnitySendMessage("ConnectionController", "HandleRequestAndResultDataFromAndroid", obj.toString());


                    // return the response here
                    return super.parseNetworkResponse(response);
                }
                @Override
                protected Map<String, String> getParams() {
                    // Volley form-encodes this map into the POST body.
                    return map;
                }

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }
            };

            // Each call goes to the network rather than being answered from Volley's cache.
            stringRequest.setShouldCache(false);
            queue.add(stringRequest);
        }
        catch(Exception e)
        {
            // Only failures while building or queuing the request land here; they are recorded in
            // Crashlytics, and Unity gets no message for that call.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Handles the JSON envelope that the server sends for non-callback POSTs. The keys s
     * (boolean), c, a and d (object) are all required. A missing or mistyped key throws
     * JSONException, which is recorded to Crashlytics, and the reply is dropped. Only track
     * replies are acted on, through Track.respHandler with the action, the payload and the status.
     */
    public void processResponse(String response)
    {
        //All net response is only applicable for game and track controllers
        try
        {
            Log.i(Constants.TAG, "Got response:" + response);
            JSONObject jsonObject = new JSONObject(response);
            boolean status = jsonObject.getBoolean("s");
            String controller=jsonObject.getString("c");
            String action=jsonObject.getString("a");
            JSONObject d=jsonObject.getJSONObject("d");

            if(controller.equals("track"))
            {
                Track.respHandler(action, d, status);
            }
            else if(controller.equals("game"))
            {
                // A game heartbeat reply needs nothing beyond a log line; other game actions fall
                // through with no effect.
                if(action.equals("heartbeat"))
                {
                    Log.i(Constants.TAG,"game, heartbeat nothing to do");
                }
            }
            else
            {
                //The response is not for game or track controller and is unhandled with status
                Log.i(Constants.TAG, "Unknown controller received from server:" + response);
            }
        }
        catch(Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Fetches an image, stores it as PNG through Util.saveFileAs and tells Unity through
     * HandleImageDownloadResult. info must be JSON with a type key, plus a badgeId key when type
     * is badge. On success the same JSON comes back with fileName and nativeDownload true added;
     * any failure sends the original info string unchanged.
     */
    public void downloadImage(final String imageUrl, final String info) {
        Log.d(Constants.TAG, "Native call: Downloading image " + imageUrl);
        // A maximum width and height of 0 keep the decoded bitmap at full size, and a null config
        // uses Volley's default decode config.
        ImageRequest imageRequest = new ImageRequest(imageUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        try {
                            Log.d(Constants.TAG, "image downloaded ");
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value 100 has no effect; the bitmap
                            // is re-encoded as PNG whatever format the server sent.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            JSONObject infoJson=new JSONObject(info);
                            String type=infoJson.getString("type");
                            // Non-badge images get a timestamped name with no extension,
                            // defaultImage_ followed by the current timestamp; badges are named
                            // after their badgeId plus .png, so one badge always maps to one file
                            // name.
                            String fileName="defaultImage_"+ Util.getCurrentTimestamp();

                            if(type.equals("badge"))
                            {
                                fileName= infoJson.getString("badgeId")+".png";
                            }

                            infoJson.put("fileName",fileName);
                            infoJson.put("nativeDownload",true);
                            // The file is written before Unity is told. If saveFileAs throws, the
                            // catch sends the unmodified info instead.
                            Util.saveFileAs(fileName,byteArray);
                            UnityPlayer.UnitySendMessage("ConnectionController", "HandleImageDownloadResult", infoJson.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            UnityPlayer.UnitySendMessage("ConnectionController", "HandleImageDownloadResult", info);
                        }
                    }
                }, 0, 0, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(error.getMessage()!=null) {
                            Log.d(Constants.TAG, error.getMessage());
                        }
                        // Network failures are reported the same way as local ones, with the
                        // untouched info string.
                        UnityPlayer.UnitySendMessage("ConnectionController", "HandleImageDownloadResult", info);
                    }
                });

        imageRequest.setShouldCache(false);
        queue.add(imageRequest);
    }

    /**
     * Sends a GET to the given url and, on success, passes controller, action, info and the
     * response text to HandleGetResultFromAndroid. Failures are only logged, so Unity receives no
     * message for a failed GET.
     */
    public void sendHttpGetRequest(final String url,final String controller, final String action, final String info)
    {
        try
        {
            Log.i(Constants.TAG, "Native call: Controller:" + controller + ";Action:" + action + " sending get request");
            startTime=Util.getCurrentTimestampMs();
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            endTime=Util.getCurrentTimestampMs();
                            Log.i(Constants.TAG, "Native call: Controller:" + controller + ";Action:" + action + " success response time "+(endTime-startTime)/Constants.MILLIS_IN_SECONDS+"sec");

                            Log.i(Constants.TAG, "Native call: Controller:" + controller + ";Action:" + action + " success response " + response);
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("controller",controller);
                                obj.put("action",action);
                                // Here info is embedded as a single string value rather than
                                // merged into the reply as in sendHttpRequest.
                                obj.put("info",info);
                                obj.put("response",response.replaceAll("\"","\\\""));
                                UnityPlayer.UnitySendMessage("ConnectionController", "HandleGetResultFromAndroid", obj.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            Log.i(Constants.TAG, "Controller:"+controller+";Action:"+action+" error response:"+error.getMessage());

                        }
                    }

            ) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    // return the response here
                    return super.parseNetworkResponse(response);
                }
            };

            stringRequest.setShouldCache(false);
            queue.add(stringRequest);
        }
        catch(Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sends a GET to the constructor's uri and passes the body to Unity untouched as
     * encryptedString through HandleEncryptedResultFromAndroid, tagged with currentTs, listType
     * (as lt) and objectListIndex. Failures go to HandleEncryptedResultErrorFromAndroid with url,
     * currentTs and the status details; listType and objectListIndex are not in that message.
     */
    public void sendHttpGetRequest(final String currentTs,final String listType, final String objectListIndex)
    {
        try
        {
            startTime=Util.getCurrentTimestampMs();
            // Captured once, so both listeners report the URL this request was sent to.
            final String url=uri;
            StringRequest stringRequest = new StringRequest(Request.Method.GET,uri,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            endTime=Util.getCurrentTimestampMs();
                            Log.i(Constants.TAG, "success response time "+(endTime-startTime)/Constants.MILLIS_IN_SECONDS+"sec");
                            try {
                                JSONObject obj = new JSONObject();
                                // The body is stored as it is, without the quote replacement the
                                // other paths apply.
                                obj.put("encryptedString",response);
                                obj.put("currentTs",currentTs);
                                obj.put("lt",listType);
                                obj.put("objectListIndex",objectListIndex);
                                obj.put("url",url);
                                UnityPlayer.UnitySendMessage("ConnectionController", "HandleEncryptedResultFromAndroid", obj.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            JSONObject obj = null;
                            try
                            {
                                // -1 when no HTTP reply arrived, as in the POST error path.
                                int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : -1;
                                obj = new JSONObject();
                                obj.put("url",url);
                                obj.put("currentTs", currentTs);
                                obj.put("responseCode", statusCode);
                                obj.put("isHttpError", true);
                                obj.put("isNetworkError", error instanceof NetworkError);
                                obj.put("error", error.getMessage());
                            } catch (Exception e) {
                                e.printStackTrace();
                                obj = new JSONObject();
                            }

                            UnityPlayer.UnitySendMessage("ConnectionController", "HandleEncryptedResultErrorFromAndroid", obj.toString());
                            Log.e(Constants.TAG, "error response: For url : "+url+" Error : "+error.getMessage());
                        }
                    }

            ) {};

            stringRequest.setShouldCache(false);
            queue.add(stringRequest);
        }
        catch(Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }



    /**
     * Downloads url as raw bytes and saves them under the fileName key of info, which must be a
     * JSON object. Unity then receives info plus controller and action through
     * HandleFileDownloadResult. A null body, a bad info string or a failed save sends nothing, and
     * network errors are only printed, so Unity gets no message on any failure.
     */
    public void sendFileDownloadRequest(final String url,final String controller, final String action, final String info)
    {
        try {
            Log.d(Constants.TAG, "Native call: File download " + url);
            // Null params, since this GET carries no body fields.
            InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url,
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] responseByteArray) {
                            // The downloaded file as a byte array; saved under the name given in info
                            if (responseByteArray != null) {
                                try {
                                    JSONObject jsonObj = new JSONObject(info);
                                    jsonObj.put("controller", controller);
                                    jsonObj.put("action", action);
                                    Util.saveFileAs(jsonObj.getString("fileName"), responseByteArray);
                                    UnityPlayer.UnitySendMessage("ConnectionController", "HandleFileDownloadResult", jsonObj.toString());
                                } catch (Exception e) {
                                    Log.d(Constants.TAG, "UNABLE TO DOWNLOAD FILE");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }, null);
            request.setShouldCache(false);
            queue.add(request);
        }
        catch(Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * A Volley request that delivers the body as a raw byte array instead of text. Volley calls
     * parseNetworkResponse on a network thread and then deliverResponse on the main thread, which
     * forwards to the listener given at construction. As an inner class, each instance keeps a
     * reference to its Controller.
     */
    class InputStreamVolleyRequest extends Request<byte[]> {
        private final Response.Listener<byte[]> mListener;
        // headers of the last received response
        public Map<String, String> responseHeaders ;
        /**
         * Form fields Volley would encode into a body; may be null, as sendFileDownloadRequest
         * passes.
         */
        private Map<String,String>mParams;

        public InputStreamVolleyRequest(int method, String url ,
                                        Response.Listener<byte[]> listener, Response.ErrorListener errorListener,
                                        HashMap<String,String> params) {
            super(method, url, errorListener);
            // this request would never use cache.
            setShouldCache(false);
            mListener = listener;
            mParams=params;

        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            return mParams;
        }

        @Override
        protected void deliverResponse(byte[] response) {
            mListener.onResponse(response);
        }

        /**
         * Keeps the headers on the instance and passes the bytes through unchanged; a cache entry
         * parsed from the headers is attached even though caching is off for this request.
         */
        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {

            //Initialise local responseHeaders map with response headers received
            responseHeaders = response.headers;

            //Pass the response data here
            return Response.success( response.data, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

}
