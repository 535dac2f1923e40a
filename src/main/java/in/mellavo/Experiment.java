/*
 * Maps experiment names to chosen variants read from the app file "expinfoV2.dat" into a static
 * map. setContext must run first; Get then reloads the file on every call, and GetChosenVariant
 * retries a load until one succeeds.
 */
package in.mellavo;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import renlevia.Util;

public class Experiment {
    private static Context context;
    private static boolean areExperimentsLoaded;
    private static Experiment experiment;
    /**
     * Never cleared, so keys from earlier loads stay, and later loads overwrite matching keys.
     */
    private static HashMap<String, String> map = new HashMap();
    private Experiment() {

    }

    public static Experiment Get() throws Exception
    {
        if(context == null)
        {
            throw new Exception("Experiment context must be initialized before asking for Experiment object.");
        }

        if(experiment == null)
        {
            experiment =  new Experiment();
        }
        experiment.Load();
        return experiment;
    }

    public static void setContext(Context cont) {
        context = cont;
        try {
            Get();
        } catch (Exception ex) {
        }
    }

    private boolean Load() {
        try {
            String jsonstring = Util.ReadFileContents(context, "expinfoV2.dat", false);
            if (jsonstring.isEmpty()) {
                return false;
            }

            JSONObject jObject = new JSONObject(jsonstring);
            String msg= jObject.getString("arr");

            HashMap<String,String> updateMap=Util.ConvertStringToStringDictionary(msg,"[:]","[*]");
            for (Map.Entry<String, String> entry : updateMap.entrySet()) {

                String[] fields = entry.getValue().split(";");
                // Keeps the fourth ';'-separated field; a value with fewer fields throws, is
                // recorded by the catch, and ends the load with earlier entries already stored.
                map.put(entry.getKey(),fields[3]);
            }
            areExperimentsLoaded = true;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return false;
        }
        return true;
    }


    public static String GetChosenVariant(String name)
    {
        if(areExperimentsLoaded==false)
        {
            try {
                // Get throws before setContext, so this catch leaves the map empty and falls
                // through to the default.
                Get();
            } catch (Exception ex) {  }

        }
        if (map.containsKey(name)) {
            return map.get(name);
        }
        // Default when the name is unknown or loading failed.
        return "0";


    }
}
