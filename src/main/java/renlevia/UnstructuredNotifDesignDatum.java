/*
 * Plain Gson model of one unstructured notification, whose public fields RenleViaManager unpacks
 * into its loose-argument scheduling overloads.
 */
package renlevia;

import com.google.gson.annotations.SerializedName;

public class UnstructuredNotifDesignDatum {

    @SerializedName("Id")
    public int id;

    @SerializedName("DelayInMs")
    public long delayMs;

    /**
     * A negative value selects a one-shot alarm in ScheduleNotifications.
     */
    @SerializedName("RepeatIntervalInMs")
    public long repeatIntervalInMs;

    @SerializedName("Title")
    public String title;

    @SerializedName("Message")
    public String message;

    @SerializedName("Ticker")
    public String ticker;

    /**
     * Int flag; only 1 counts as on when the intent is built, as with vibrate and lights.
     */
    @SerializedName("Sound")
    public int sound;

    @SerializedName("Vibrate")
    public int vibrate;

    @SerializedName("Lights")
    public int lights;

    @SerializedName("LargeIconResource")
    public String largeIconResource;

    @SerializedName("SmallIconResource")
    public String smallIconResource;

    @SerializedName("BgColor")
    public int bgColor;

    @SerializedName("Bundle")
    public String bundle;

    @SerializedName("DataString")
    public String dataString;

    @SerializedName("ChannelId")
    public String channelId;

}
