/*
 * Reads the Google Play install referrer and reports it through Track. After
 * setInstallConnectionContext, sendInstallTimeStampTracking connects a new instance to the
 * referrer service. On a successful setup, handleReferrer records the click and install-begin
 * timestamps and loads the User. It then splits the referrer into utm fields, saves them to the
 * palprefs preferences and schedules the tracking events. The utm values and timestamps are
 * static, so they are shared by all instances and the last referrer read wins.
 */
package library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import renlevia.Constants;

public class InstallReferrer implements InstallReferrerStateListener {
    public static Context context;
    InstallReferrerClient referrerClient;

    private static String utm_source = "";
    private static String utm_medium = "";
    private static String utm_term = "";
    private static String utm_content = "";
    private static String utm_campaign = "";

    private static User user=null;
    static private long referrerClickTimestampSeconds=0;
    static private long installBeginTimestampSeconds=0;

    private static String INSTALL_TIMESTAMP_SEND_CALLBACK="utilObj.disableGoogleInstallTimestampTracking";

    public static void setInstallConnectionContext(Context ctx){
        context = ctx;
    }

    public static void sendInstallTimeStampTracking(){
        InstallReferrer installReferrer = new InstallReferrer();
        installReferrer.startConnection(context);
    }

    public void startConnection(Context ctx) {
        referrerClient = InstallReferrerClient.newBuilder(ctx).build();
        referrerClient.startConnection(this);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    // If getInstallReferrer throws RemoteException, the error is printed and
                    // nothing is tracked.
                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    handleReferrer(response);
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // API not available on the current Play Store app.
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                // Connection couldn't be established.
                break;
            default:
                // Nothing needs to be done here.
                break;
        }
        referrerClient.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    /**
     * User.get must succeed before decoding; if it throws, the referrer is neither saved nor
     * tracked.
     */
    public void handleReferrer(ReferrerDetails response) {
        String referrerUrl = response.getInstallReferrer();
        referrerClickTimestampSeconds = response.getReferrerClickTimestampSeconds();
        installBeginTimestampSeconds = response.getInstallBeginTimestampSeconds();

        try {
            User.setContext(context);
            Track.setContext(context);
            user = User.get();
            decodeReferrerResponse(referrerUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A null referrer sets utm_source to unknown, skips the preferences write and still sends
     * tracking; the other utm fields keep their earlier values.
     */
    public void decodeReferrerResponse(String referrerUrl)
    {
        try
        {
            if(referrerUrl==null)
                utm_source = "unknown";
            else {
                // A referrer with a plain = is split first and each key and value is decoded
                // afterwards, so an encoded & or = stays inside its value. For example,
                // "utm_source=google&utm_medium=cpc" gives source google and medium cpc. A wholly
                // encoded referrer ("utm_source%3Dgoogle%26...") is decoded before splitting.
                String referrer = referrerUrl.contains("=") ? referrerUrl : URLDecoder.decode(referrerUrl, "UTF-8");
                String[] params = referrer.split("&");
                HashMap<String, String> data = new HashMap<>();
                for (int i = 0; i < params.length; i++) {
                    // A pair without = has no p[1], so the index error is caught and that pair is
                    // skipped; with a second =, as in a=b=c, only b is kept as the value.
                    String[] p = params[i].split("=");
                    try {
                        data.put(URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // utm_source always gets a value, unknown when it is absent; the other fields keep
                // their previous values, initially empty, when absent.
                if (data.containsKey("utm_source"))
                    utm_source = data.get("utm_source");
                else
                    utm_source = "unknown";

                if (data.containsKey("utm_medium"))
                    utm_medium = data.get("utm_medium");


                if (data.containsKey("utm_term"))
                    utm_term = data.get("utm_term");


                if (data.containsKey("utm_content"))
                    utm_content = data.get("utm_content");


                if (data.containsKey("utm_campaign"))
                    utm_campaign = data.get("utm_campaign");


                // apply writes asynchronously, so the tracking below does not wait for the write.
                SharedPreferences settings = context.getSharedPreferences("palprefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("utm_source", utm_source);
                editor.putString("utm_medium", utm_medium);
                editor.putString("utm_term", utm_term);
                editor.putString("utm_content", utm_content);
                editor.putString("utm_campaign", utm_campaign);
                editor.apply();
            }
            sendInstallReferrerTracking();
        }
        catch(UnsupportedEncodingException e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * utm_content is expected to be a JSON object. app and t are read from it, and source is
     * parsed again as JSON for data and nonce. If utm_content is not JSON, such as a plain
     * campaign label or an empty string, all four values stay empty and tracking still goes ahead.
     */
    public void sendInstallReferrerTracking()
    {
        // get corresponding params to send
        String fb_amm_data ="", fb_amm_nonce = "", time_str = "", app_key_str = "";
        try {
            JSONObject json_obj=new JSONObject(utm_content);

            if(json_obj.has("app"))
                app_key_str = json_obj.optString("app");

            if(json_obj.has("t"))
                time_str = json_obj.optString("t");

            if(json_obj.has("source")) {
                String source_part = json_obj.optString("source");
                try {
                    JSONObject json_source_part = new JSONObject(source_part);

                    if(json_source_part.has("data"))
                        fb_amm_data = json_source_part.optString("data");

                    if(json_source_part.has("nonce"))
                        fb_amm_nonce = json_source_part.optString("nonce");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        catch(Exception e) {
            e.printStackTrace();
        }

        Log.i(Constants.TAG,"Install info:install;"+utm_source+";"+utm_medium+";"+utm_term+";"+utm_content+";"+utm_campaign);
        // The events are sent from the Timer's own thread 30000 ms later, and cancel after the
        // single run ends that thread.
        final Timer timer = new Timer();
        // The extracted values are fixed now, while utm_source, utm_medium and the two timestamps
        // are read from the static fields when the task runs.
        final String utm_campaign_final = utm_campaign;
        final String fb_amm_data_final = fb_amm_data;
        final String fb_amm_nonce_final = fb_amm_nonce;
        final String time_str_final = time_str;
        final String app_key_str_final = app_key_str;

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try
                {
                    // User.get is called again at run time; if it throws, the exception is
                    // recorded and both events are skipped.
                    user = User.get();
                    Track.setContext(context);
                    if(user.getPsId().equals("")) {
                        // Two events are sent. install carries the source, the medium and the two
                        // timestamps in seconds; fb_amm carries the source, the campaign and the
                        // values taken from utm_content.
                        Track.trackCounterImmediate("install", utm_source, utm_medium, referrerClickTimestampSeconds + "", installBeginTimestampSeconds + "", "", "", "0", "");
                        Track.trackCounterImmediate("fb_amm", utm_source, utm_campaign_final, fb_amm_data_final, fb_amm_nonce_final, time_str_final, app_key_str_final, "0", "");
                    }
                    else {
                        Track.trackCounterImmediate("install", utm_source, utm_medium, referrerClickTimestampSeconds + "", installBeginTimestampSeconds + "", "", "", "0", "");
                        Track.trackCounterImmediate("fb_amm", utm_source, utm_campaign_final, fb_amm_data_final, fb_amm_nonce_final, time_str_final, app_key_str_final, "0", "");
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                timer.cancel();
            }
        }, 30000);
    }

}
