/*
 * Keeps one shared instance holding a support contact name and email. The pair is stored in
 * supportUserInfo.dat as "cn:<name>,ce:<email>,". setContext must run before get(), and get()
 * reloads the file on each call; updateNameEmail writes the file back. openHelpCenter prefers the
 * stored name, saves the caller's name and email when none is stored, and sends a help-center JSON
 * message through FlutterBridge. closeFlutterApp sends a "closeFlutterApp" route the same way.
 */
package library;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import in.mellavo.flutter.FlutterBridge;

import org.json.JSONObject;

import renlevia.Constants;
import renlevia.Util;

public class SupportUserInfo {
	

	private static SupportUserInfo userInfo;
	private String chosenName = "", chosenEmail = "";
	
	public static final String FILENAME = "supportUserInfo.dat";
	private static Context context;

	
	private SupportUserInfo(){
		
		
	}
	
	/**
	 * get() throws until setContext has run. Each call re-reads the file into the same instance,
	 * so a field missing from the file keeps its earlier value.
	 */
	public static SupportUserInfo get() throws Exception{
		if(context==null){
			throw new Exception("User context must be initialized before asking for userInfo object.");
		}
		if(userInfo==null){
			userInfo = new SupportUserInfo();

		}
		userInfo.load();
		return userInfo;
	}
	
	public static void setContext(Context c){
		context = c;
	}
	
	
	private void load(){
		try{
			
			String data = Util.ReadFileContents(context, FILENAME, false);
			
			if(data.isEmpty()){
				Log.e(Constants.TAG, "no data in support user info file");
				return;
			}

			String[] splitdata = data.split(",");
			if(splitdata.length<2){
				return;
			}
			for (int i = 0; i < splitdata.length; i++) {
				String[] elements = splitdata[i].split(":");
				if(elements.length!=2)
					continue;
				if(elements[0].equals("cn")){
					chosenName = elements[1];
				}else if(elements[0].equals("ce")){
					chosenEmail = elements[1];
				}
			}
			
		}catch(Exception e){
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.i(Constants.TAG, "No data for support user info yet.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the static instance, so userInfo must be non-null; updateNameEmail creates it before
	 * calling this.
	 */
	private static String getEncodedString(){
		StringBuilder sb = new StringBuilder();
		sb.append("cn:");
		sb.append(userInfo.chosenName);
		sb.append(",ce:");
		sb.append(userInfo.chosenEmail);
		sb.append(",");
		return sb.toString();
	}
	

	/**
	 * Needs no prior get(). It overwrites both fields and writes with whatever context is
	 * currently set.
	 */
	public static void updateNameEmail(String name, String email){
		if(userInfo==null){
			userInfo = new SupportUserInfo();
		}
		userInfo.chosenName = name;
		userInfo.chosenEmail = email;
		Util.WriteToFile(context, getEncodedString(), FILENAME, false);
	}

	public String getChosenName(){
		return chosenName;
	}


	public String getChosenEmail(){
		return chosenEmail;
	}

	public static void openHelpCenter(String refId,String trackId, String pid,String name, String email, boolean purchased, String userMsg, String cbb, String lang, String platform, String oS, String device,String pJson, String gameId, String authId, String authidSignature){
		String chosenName = "";
		String chosenEmail = "";
		try{
			SupportUserInfo obj = SupportUserInfo.get();
			chosenName = obj.getChosenName();
			chosenEmail = obj.getChosenEmail();
		}catch(Exception e){
			// no stored support info; fall back to the given name and email
		}

		// With no stored name, the given name and email are saved. Otherwise the stored name
		// replaces name and ce takes the stored email, while the "email" key still carries the
		// caller's argument.
		if(chosenName.isEmpty()){
			chosenName = name;
			chosenEmail = email;
			SupportUserInfo.updateNameEmail(chosenName, chosenEmail);
		}else{
			name = chosenName;
		}


		String tr = trackId;
		String r = refId;
		String pi = pid;
		String g = "10";
		String c = "0";
		String v = cbb;
		String o = platform;
		String a = oS;
		String ce = chosenEmail;
		String cn = name;
		String cc = lang;
		String pnp = purchased ? "1":"0";

		String m = device;
		String issue=userMsg;
		String t = "";
		String p = pJson;
		String gi = gameId;

		// authId is sent under the "createdAt" key and authidSignature under "gsConfig".
		String createdAt = authId;
		String gsConfig = authidSignature;

		JSONObject infoObj = new JSONObject();
		try {


				System.out.print("help bot infoObj is" + infoObj.toString());
				infoObj.put("route", "helpCenter");

				infoObj.put("theme", "purple");
				infoObj.put("r", r);
				infoObj.put("tr", tr);
				infoObj.put("pi", pi);
				infoObj.put("g", g);
				infoObj.put("c", c);
				infoObj.put("v", v);
				infoObj.put("o", o);
				infoObj.put("a", a);
				infoObj.put("cc", cc);
				infoObj.put("pnp", pnp);
				infoObj.put("m", m);
				infoObj.put("cn", cn);
				infoObj.put("ce", ce);
				infoObj.put("issue", issue);
				infoObj.put("t", t);
				infoObj.put("p", p);
				infoObj.put("gi", gi);
				infoObj.put("email", email);
				infoObj.put("createdAt", createdAt);
				infoObj.put("gsConfig", gsConfig);



		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		// Sent even after a failed put, carrying only the keys added before the failure.
		FlutterBridge.sendDataToFlutterModule(infoObj.toString(), true);

	}


    public static void closeFlutterApp() {
        Log.d("FlutterBridge", "[CMP] Calling closeFlutterApp!");

        try {
            JSONObject infoObj = new JSONObject();
            // The message holds only the route key, with false as the second argument, unlike
            // openHelpCenter.
            infoObj.put("route", "closeFlutterApp");
            FlutterBridge.sendDataToFlutterModule(infoObj.toString(), false);
        } catch (Exception e) {
            Log.e("FlutterBridge", "Close flutter app failure", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }



}
