/*
 * Handles the install broadcast. It first forwards the intent to the Adjust receiver, then sets
 * the context on the helpers and loads the user and tracker. It parses the "referrer" extra into
 * UTM fields, saves them to the "palprefs" preferences and records one install counter. When the
 * term is "ref" and the content is non-empty, it starts a timer. The timer later reads the shared
 * user field and calls tryRefCode.
 */
package library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

import renlevia.Constants;
import renlevia.Util;

public class ReferrerReceiver extends BroadcastReceiver {

  private User user = null;
  @Override
  public void onReceive(Context context, Intent intent) {


    Log.i(Constants.TAG, "New install triggered.");

    // send to adjust
    try {
      // Adjust forwarding has its own try block, so a failure there is recorded and the tracking
      // below still runs.
      AdjustReferrerReceiver receiver = new AdjustReferrerReceiver();
      receiver.onReceive(context, intent);
    } catch (Exception e) {
      Log.i(Constants.TAG, "Failed to send install tracking to Adjust");
      FirebaseCrashlytics.getInstance().recordException(e);
    }




    String installKind = "install";
    try {
      Util.setContext(context);
      User.setContext(context);
      Game.setContext(context);
      Track.setContext(context);

      user = User.get();
      Track.get();
      // A non-empty PsId means this device already has a user id, so the event counts as "react".
      // Any exception in this block leaves the kind at "install".
      if (!user.getPsId().equals("")) {
        installKind = "react";
      }
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }

    Bundle extras = intent.getExtras();
    if (extras != null) {
      String data = extras.getString("referrer");
      Log.i(Constants.TAG, "referrer data " + data);
      if (data == null) {
        Track.trackCounterImmediate(installKind, "unknown", "", "", "", "", "", "0", "");
      } else {
        // In a wholly encoded referrer only these two escapes are decoded, so
        // "utm_term%3Dref%26utm_content%3Dab12" becomes "utm_term=ref&utm_content=ab12". Other
        // escapes, and every escape in a referrer with a plain =, stay inside their values.
        if (!data.contains("=")) {
          data = data.replace("%3D", "=");
          data = data.replace("%26", "&");
        }
        // Only pairs that split into exactly two parts are kept. "a=b=c" gives three parts and
        // "flag" gives one, so neither enters the map. A repeated key keeps its last value.
        String[] splitdata = data.split("&");
        Map<String, String> dataMap = new HashMap<>();
        for (int i = 0; i < splitdata.length; i++) {
          String[] elements = splitdata[i].split("=");
          if (elements.length == 2) {
            try {
              Log.i(Constants.TAG, "referrer data contains " + elements[0] + " : " + elements[1]);
              dataMap.put(elements[0], elements[1]);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
          }
        }


        // A key missing from the referrer gives null, which is stored and tracked as is.
        String source = dataMap.get("utm_source");
        String medium = dataMap.get("utm_medium");
        String term = dataMap.get("utm_term");
        String utm_content = dataMap.get("utm_content");
        String campaignid = dataMap.get("utm_campaign");


        // A null value passed to putString removes that key. apply writes the preferences
        // asynchronously.
        SharedPreferences prefs = context.getSharedPreferences("palprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("utm_source", source);
        edit.putString("utm_medium", medium);
        edit.putString("utm_term", term);
        edit.putString("utm_content", utm_content);
        edit.putString("utm_campaign", campaignid);
        edit.apply();


        Track.trackCounterImmediate(installKind, source, medium, term, utm_content, campaignid, "", "0", "");
        Log.i(Constants.TAG, "Install info:" + source + ";" + medium + ";" + term + ";" + utm_content + ";" + campaignid);


        // The delay is 10 ms when a PsId already exists and 60000 ms otherwise. onFinish reads
        // user.getPsId() again, so a PsId that appears within that minute is used. The tick
        // interval equals the duration, so onTick has nothing to do.
        if (term != null && term.equals("ref") && utm_content != null && !utm_content.equals("")) {
          int time = 10;
          if (user.getPsId().equals("")) {
            time = 60000;
          }

          CountDownTimer delayTimer = new CountDownTimer(time, time) {
            @Override
            public void onTick(long millisUntilFinished) {


            }

            @Override
            public void onFinish() {
              tryRefCode(user.getPsId(), utm_content);
            }
          };
          delayTimer.start();
        }
      }
    } else {
      Track.trackCounterImmediate(installKind, "unknown", "", "", "", "", "", "0", "");
    }
  }

  /**
   * With an empty uid it records a "missing" counter and stops. Otherwise it records a
   * "validating" counter carrying the refId.
   */
  private void tryRefCode(String uid, String refId) {
    if (uid.equals("")) {
      Track.trackCounterImmediate("install", "code", "missing", "refid", refId, "", "", "0", "");
      return;
    }
    Track.trackCounterImmediate("install", "code", "validating", "server", refId, "auto", "", "0", "");
    Log.i(Constants.TAG, "Trying refcode:" + refId);
  }


}
