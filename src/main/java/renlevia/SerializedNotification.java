/*
 * Holds one structured notification as Gson fills it from JSON, with each field tied to a key by
 * @SerializedName. The Texts, Images and Colors strings are split on first access and cached, and
 * GetText, GetImage and GetColor return an empty string for any index out of range instead of
 * throwing. Time values are converted on the way out: the final timestamp from seconds to
 * milliseconds, the repeat interval from minutes to milliseconds.
 */
package renlevia;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Gson model of one structured notification. Texts, Images and Colors each pack several values
 * into one string, separated by '^'. The INDEX_ constants in RenleViaManager pick
 * positions within them.
 */
public class SerializedNotification {
    /**
     * Escaped because String.split takes a regex, in which a bare '^' is an anchor.
     */
    private static final String SEPARATOR = "\\^"; // Escaped separator
    @SerializedName("Id")
    private int id;

    @SerializedName("Name")
    private String name;

    /**
     * Boxed, so it stays null when the JSON has no VariantId.
     */
    @SerializedName("VariantId")
    private Integer variantId;

    @SerializedName("Slot24Hrs")
    private String slot24Hrs;

    @SerializedName("DelayInMinutes")
    private long delayInMinutes;

    @SerializedName("RepeatIntervalInMinutes")
    private long repeatIntervalInMinutes;

    @SerializedName("FinalTimestamp")
    private long finalTimestamp;

    @SerializedName("Priority")
    private int priority;

    @SerializedName("Channel")
    private String channel;

    @SerializedName("SmallTemplateID")
    private int smallTemplateID;

    @SerializedName("LargeTemplateID")
    private int largeTemplateID;

    @SerializedName("Sound")
    private boolean sound;

    @SerializedName("Vibration")
    private boolean vibration;

    @SerializedName("Lights")
    private boolean lights;

    @SerializedName("Texts")
    private String texts;

    @SerializedName("Images")
    private String images;

    @SerializedName("Colors")
    private String colors;

    @SerializedName("ExtraFields")
    private HashMap<String, String> extraFields;


    // Cached split values
    String[] textSplit;
    String[] imageSplit;
    String[] colorSplit;

    // Getter methods for split values
    String[] getTextSplit() {
        // A null Texts field throws NullPointerException on first use. split drops trailing empty
        // strings, so "Hi^" gives one element, and index 1 then falls to the empty-string return
        // in GetText.
        if (textSplit == null) {
            textSplit = texts.split(SEPARATOR);
        }
        return textSplit;
    }

    String[] getImageSplit() {
        if (imageSplit == null) {
            imageSplit = images.split(SEPARATOR);
        }
        return imageSplit;
    }

    String[] getColorSplit() {
        if (colorSplit == null) {
            colorSplit = colors.split(SEPARATOR);
        }
        return colorSplit;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getVariant() {
        return variantId;
    }

    public String getSlot24Hrs() {
        return slot24Hrs;
    }

    public long getRepeatIntervalInMinutes() {
        return repeatIntervalInMinutes;
    }

    /**
     * Only -1 is passed through unscaled. Any other negative value is multiplied and stays
     * negative, which RenleViaManager also treats as one-shot.
     */
    public long getRepeatIntervalInMills() {
        if (repeatIntervalInMinutes == -1) {
            return -1;
        }
        return repeatIntervalInMinutes * Constants.SECONDS_IN_MINUTE * Constants.MILLIS_IN_SECONDS;
    }

    public long getDelayInMinutes() {
        return delayInMinutes;
    }

    public int getPriority() {
        return priority;
    }

    public String getChannel() {
        return channel;
    }

    public int getSmallTemplateID() {
        return smallTemplateID;
    }

    public int getLargeTemplateID() {
        return largeTemplateID;
    }

    public boolean isSound() {
        return sound;
    }

    public boolean isVibration() {
        return vibration;
    }

    public boolean isLights() {
        return lights;
    }

    public long getFinalTimestamp() {
        return finalTimestamp;
    }
    /**
     * Multiplies by MILLIS_IN_SECONDS, so FinalTimestamp is read as seconds.
     */
    public long getFinalTimestampInMills() {
        return finalTimestamp * Constants.MILLIS_IN_SECONDS;
    }

    public String getTexts() {
        return texts;
    }

    public String getImages() {
        return images;
    }

    public String getColors() {
        return colors;
    }
    public HashMap<String, String> getExtraFields() {
        return extraFields;
    }
    /**
     * A negative index or an index past the end gives "" rather than an exception.
     */
    public String GetText(int index) {
        if (index < 0) {
            return "";
        }
        String[] split = getTextSplit();
        if (index >= split.length) {
            return "";
        }
        return split[index];
    }
    public String GetImage(int index) {
        if (index < 0) {
            return "";
        }
        String[] split = getImageSplit();
        if (index >= split.length) {
            return "";
        }
        return split[index];
    }
    public String GetColor(int index) {
        if (index < 0) {
            return "";
        }
        String[] split = getColorSplit();
        if (index >= split.length) {
            return "";
        }
        return split[index];
    }
}
