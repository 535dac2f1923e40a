/*
 * Gathers the app's shared strings, numbers and IDs as static fields of one class: file names,
 * server addresses, notification types and channels, tracking labels, stored-key names and time
 * units. Most fields are static final strings or primitives, which makes them compile-time
 * constants. Java copies those values into every class that reads them, so changing one takes
 * effect only in classes rebuilt afterwards. A few fields lack final, so any code can reassign
 * them at run time and every later reader sees the new value. Some fields are built from others,
 * such as the channel IDs from NOTIF_CHANNEL_ID_PREFIX and GAME_ID from WORD_WARS_GAME_ID. Several
 * string values repeat across groups, so code that sees only the string cannot tell which constant
 * produced it.
 */
package renlevia;

/**
 * Has only static members and no declared constructor, so an instance carries no state of its own.
 */
public class Constants {
    /**
     * TAG, APP_NAME, ALARM_RECEIVER and SHARED_PREFERENCES_TAG are not final, so they are not
     * copied into callers; readers get whatever value was last assigned, and a reassignment
     * anywhere changes what every later reader sees.
     */
    public static String TAG = "WORDWARS";
    public static String APP_NAME = "WordWars";
    /**
     * Its text begins with the same dotted prefix as IDENTIFIER, but it is a separate literal, so
     * editing IDENTIFIER leaves it unchanged.
     */
    public static String ALARM_RECEIVER = "com.fenrera.wordpal.alarm.action.trigger";

    /**
     * Holds the key text only, not a game ID.
     */
    public static final String KEY_BOT_NUDGE_GAMEID = "botNudgeGameId";

    public static final String PLAY_WORD_WARS = "Play Word Wars";

    /**
     * Its text differs from PREF ("palprefs"); if both are used as Android preference file names
     * they name two separate stores, and a value written through one cannot be read back through
     * the other.
     */
    public static String SHARED_PREFERENCES_TAG = "wp_sp";

    /**
     * Bare file names with no directory part, all distinct from one another; if two shared a name
     * in one directory, two kinds of data would land in the same file.
     */
    public static final String NATIVE_TRACK_FILE = "track.json";
    public static final String NATIVE_TRACK_FILE_2 = "trackdroid.dat";
    public static final String FIREBASE_NOTIF_INFO_FILE = "firebaseInfo.dat";
    public static final String FILE_LOCAL_DATA = "gameInfo3.dat";

    public static final String FILE_WOTD_INFO = "wotd.txt";
    public static final String PROFILE_PIC = "mypic.jpeg";
    public static final String PROFILE_PIC_TEMP = "mypic_temp.jpeg";
    /**
     * Ends with a slash, so a file name can be appended directly; for example, this base followed
     * by PROFILE_PIC gives an address whose last segment is mypic.jpeg.
     */
    public static final String WORDWARS_S3_PROFILE_PIC_PATH = "https://cdn.gameserver.example/tmp/";

    public static final String FILE_CONTACT_INFO = "contactInfo.txt";
    public static final String FILE_CONTACT_PHOTOS = "contactPhotos.txt";

    /**
     * Two token type codes, 0 and 1; any other int matches neither.
     */
    public static final int TOKEN_TYPE_HELP = 0;
    public static final int TOKEN_TYPE_CLAIM = 1;

    public static final int CLIENT = 0;

    public static final String GAME_CONTROLLER = "game";
    public static final String GAME_ACTION_HEARTBEAT = "heartbeat";
    public static final String GAME_ACTION_HEARTBEAT_NOTIF = "heartbeatNotif";

    /**
     * D0_TYPE_2 and the move types further down are numeric text held as Strings, so they must be
     * compared with equals rather than ==, and they never equal an int with the same digits.
     */
    public static final String D0_TYPE_2 = "2";
    public static final String IAB_PREFIX = "1";
    /**
     * All three consent values are four characters long and start with IAB_PREFIX; the consented
     * and denied values differ only in their third character, and the not-applicable value fills
     * the last three places with dashes.
     */
    public static final String IAB_STRING_CONSENTED = "1YNN";
    public static final String IAB_STRING_DENIED = "1YYN";
    public static final String IAB_STRING_NOT_APPLICABLE = "1---";

    /**
     * Not final, so unlike the neighbouring file names it can be reassigned at run time and is not
     * copied into callers.
     */
    public static String FILE_NOTIF_INFO = "botNotifInfo.txt";

    public static final String USER_DATA_FILE = "playerInfo2.txt";

    /**
     * Same text as TRACK_NUDGE, so a received "nudge" string does not show which of the two
     * constants it came from.
     */
    public static final String NOTIF_TYPE_NUDGE = "nudge";

    /**
     * Tracking labels; several share their text with notification types (turn, pass, swap, resign,
     * chat, word_reveal, new_game, wotd, lapser), so an equality check on the string alone cannot
     * tell the two groups apart.
     */
    public static final String TRACK_PUSH = "push";
    public static final String TRACK_CLICK = "click";
    public static final String TRACK_INSTALL = "install";
    public static final String TRACK_IMAGE = "image";
    public static final String TRACK_TEXT = "text";
    public static final String TRACK_NOTIF_0 = "notif0";
    public static final String TRACK_NOTIF_1 = "notif1";
    public static final String TRACK_LOCAL = "local";

    public static final String TRACK_MP_BOT = "mp_bot";
    public static final String TRACK_TURN = "turn";
    public static final String TRACK_WOTD = "wotd";
    public static final String TRACK_SOLO_BOT = "solo_bot";
    public static final String TRACK_AUTO_PASS = "auto_pass";
    public static final String TRACK_AUTO_FORFEIT = "auto_forfeit";
    public static final String TRACK_START = "start";
    public static final String TRACK_RESIGN = "resign";
    public static final String TRACK_LEADERBOARD = "leaderboard";
    public static final String TRACK_QUEST_REMINDER = "quest_reminder";
    public static final String TRACK_NOTIF_2 = "notif2";

    public static final String TRACK_FIRST_LAUNCH = "first_launch";
    public static final String TRACK_FIRST_LAUNCH_PII = "pii_first_launch";

    public static final String START_SMART_BOT_MATCH = "SMART_BOT_MATCH";

    public static final String BOT_NUDGE_NOTIF = "BOT_NUDGE_NOTIF";
    public static final String WORD_OF_THE_DAY_NOTIF = "WORD_OF_THE_DAY_NOTIF";
    public static final String BOT_MOVE_NOTIF = "BOT_MOVE_NOTIF";
    /**
     * The trailing underscore lets the channel IDs below add a bare digit to form each ID.
     */
    public static final String NOTIF_CHANNEL_ID_PREFIX = "wordwars_channel_";

    /*
    FIREBASE RELATED!!
     */

    public static final String REMOTE_MESSAGE_KEY_NOTIF_META = "notifMeta";
    public static final String REMOTE_MESSAGE_KEY_GAME_DATA = "gameData";
    public static final String REMOTE_MESSAGE_KEY_EXTRAS = "extras";

    /**
     * These are constant expressions, fixed at compile time: NOTIF_CHANNEL_1 is
     * NOTIF_CHANNEL_ID_PREFIX followed by "1", and so on up to "6" for NOTIF_CHANNEL_6. Changing
     * the prefix changes all six.
     */
    public static final String NOTIF_CHANNEL_1 = NOTIF_CHANNEL_ID_PREFIX + "1";
    public static final String NOTIF_CHANNEL_2 = NOTIF_CHANNEL_ID_PREFIX + "2";
    public static final String NOTIF_CHANNEL_3 = NOTIF_CHANNEL_ID_PREFIX + "3";
    public static final String NOTIF_CHANNEL_4 = NOTIF_CHANNEL_ID_PREFIX + "4";
    public static final String NOTIF_CHANNEL_5 = NOTIF_CHANNEL_ID_PREFIX + "5";
    public static final String NOTIF_CHANNEL_6 = NOTIF_CHANNEL_ID_PREFIX + "6";

    // Header keys in incoming notification payloads
    public static final String NOTIF_KEY_EXTRA_FIELDS = "ExtraFields";
    /**
     * TryGetNotificationType reads this key at the top level first and falls back to the same key
     * inside the ExtraFields object, so both payload layouts must spell it exactly this way.
     */
    public static final String NOTIF_KEY_NOTIF_TYPE = "notifType";

    /**
     * Expected values of the notifType key. They mix lower-case, camelCase and upper-case forms,
     * and String.equals is case-sensitive, so each must be matched exactly as written. All
     * notification type values are distinct and none is empty, so the empty string
     * TryGetNotificationType returns for a missing type matches none of them.
     */
    public static final String NOTIF_TYPE_TURN = "turn";
    public static final String NOTIF_TYPE_CHAT = "chat";
    public static final String NOTIF_TYPE_CHAT_V2 = "chat_v2";
    public static final String NOTIF_TYPE_NEW_GAME = "new_game";
    public static final String NOTIF_TYPE_BOT_MOVE = "bot_move";
    public static final String NOTIF_TYPE_PASS = "pass";
    public static final String NOTIF_TYPE_SWAP = "swap";
    public static final String NOTIF_TYPE_BERSERK_REMINDER = "BERSERK_REMINDER";
    public static final String NOTIF_TYPE_BQ_REMINDER = "beginner_quest";
    public static final String NOTIF_TYPE_DAILY_QUEST_REMINDER = "DAILY_QUEST_REMINDER";
    /**
     * Its text begins with the whole text of NOTIF_TYPE_DAILY_QUEST_REMINDER, so a startsWith
     * check on the shorter value would match both, while equals matches only one.
     */
    public static final String NOTIF_TYPE_DAILY_QUEST_REMINDER_OPTS = "DAILY_QUEST_REMINDER_OPTS";
    public static final String NOTIF_TYPE_DAILY_QUEST_LAPSER = "DAILY_QUEST_LAPSER";
    /**
     * Its text differs from NOTIF_TYPE_BQ_REMINDER ("beginner_quest"), so the two never match the
     * same payload value.
     */
    public static final String NOTF_TYPE_BEGINNER_QUEST_REMINDER = "beginnerQuestReminder";

    public static final String NOTIF_TYPE_ADDED_FRIEND = "FRIEND_ADDED";
    public static final String NOTIF_TYPE_GAME_ENDED = "game_ended";
    public static final String NOTIF_TYPE_RESIGN = "resign";
    public static final String NOTIF_TYPE_LAPSER = "lapser";
    public static final String NOTIF_TYPE_FORFEIT = "forfeit";
    public static final String NOTIF_TYPE_ALLIANCE = "alliance_send_receive_claim_accept";
    public static final String NOTIF_TYPE_WORD_REVEAL = "word_reveal";
    public static final String NOTIF_TYPE_WOTD = "wotd";

    public static final String MESSAGE_HELLO = "Hello!";
    public static final String MESSAGE_PLAY_FAST = "Why don't you play your move.";

    // STRINGS REGARDING TRACKING
    public static final String TRACK_CHANNEL_BLOCKED = "channel_blocked";
    public static final String TRACK_NOT_SENT = "not_sent";
    public static final String TRACK_SENT = "sent";
    public static final String TRACK_SENT_NOTIF = "sent_notif";
    public static final String TRACK_VIEW = "view";
    public static final String TRACK_MINIMIZE = "minimize";
    /**
     * Same text as TRACK_INSTALL ("install"), so once sent the two labels cannot be told apart.
     */
    public static final String TRACK_INSTALL_GROWTH = "install";
    public static final String TRACK_HELLO = "hello";
    public static final String TRACK_ALLOWED = "allowed";
    public static final String TRACK_CONTACTS_PERMISSION = "contacts_permission";
    public static final String TRACK_DENIED = "denied";
    public static final String TRACK_DIALOG = "dialog";
    public static final String TRACK_BOT_AUTO = "bot_auto";
    public static final String TRACK_DEBUG = "debug";

    public static final String TRACK_PASS = "pass";
    public static final String TRACK_NUDGE = "nudge";
    public static final String TRACK_NUDGE_BOT = "nudge_bot";
    public static final String TRACK_CHAT = "chat";
    public static final String TRACK_PLAYER = "player";
    public static final String TRACK_WORD_REVEAL = "word_reveal";
    public static final String TRACK_NEW_GAME = "new_game";
    public static final String TRACK_SWAP = "swap";
    /**
     * TRACK_SWAPP has one more letter than TRACK_SWAP, so they are two separate labels, and each
     * matches only its own text.
     */
    public static final String TRACK_SWAPP = "swapp";
    public static final String TRACK_BERSERK_REMINDER = "berserk_reminder";
    public static final String TRACK_BQ_REMINDER = "bq_reminder";
    public static final String TRACK_FB_AMM_DATA = "fb_amm";
    public static final String TRACK_DQ_REMINDER = "dq_reminder";
    public static final String TRACK_DQ_LAPSER = "dq_lapser";
    public static final String TRACK_BROADCAST_REMINDER = "bc_reminder";
    public static final String TRACK_LAPSER = "lapser";
    public static final String TRACK_LEVEL_UNLOCK = "level_unlock";

    public static final String TRACK_STORAGE_PERMISSION = "storage_permission";
    public static final String TRACK_ADD_FRIEND = "add_friend";
    public static final String TRACK_ALLIANCE_CLAIM = "alliance_claim";
    public static final String TRACK_REQUEST_ACCEPT = "request_accept";
    public static final String TRACK_REQUEST_RECEIVE = "request_receive";
    public static final String TRACK_PLAY_FAST = "play_fast";
    public static final String TRACK_LOGIN_VIEW = "login_view";
    public static final String TRACK_QUICK_USER_PLAY = "quick_user_play";
    public static final String TRACK_DUMMY_REFID = "ww_refid";
    public static final String TRACK_DAILY_REWARD_1 = "daily_reward_1";
    public static final String TRACK_DAILY_REWARD_2 = "daily_reward_2";
    public static final String TRACK_SOLO_SERIES_REMINDER_1 = "solo_reminder_1";
    public static final String TRACK_SOLO_SERIES_REMINDER_2 = "solo_reminder_2";
    public static final String TRACK_MINI_GAMES_1 = "mini_games_1";
    public static final String TRACK_MINI_GAMES_2 = "mini_games_2";
    public static final String TRACK_MINI_GAMES_3 = "mini_games_3";

    public static final String TRACK_D0_START = "d0_start";
    /**
     * Upper-case D1 and D2 differ in case from the lower-case d0_start, and label comparisons with
     * equals are case-sensitive.
     */
    public static final String TRACK_D1 = "D1";
    public static final String TRACK_D2 = "D2";

    public static final String TRACK_SOLO_BOT_NAP_OVER = "solo_bot_nap_over";

    /**
     * TRACK_ORIGIN_MAX is ten times TRACK_MOD_VAL. Both are int, so a product such as 100000 *
     * 100000 = 10,000,000,000 overflows int unless one side is cast to long first.
     */
    public static final int TRACK_MOD_VAL = 10000;
    public static final int TRACK_ORIGIN_MAX = 100000;

    /**
     * Two distinct request codes, 101 and 102. If one result callback receives both, these values
     * are the only thing that separates them, so any new code must avoid reusing them.
     */
    public static final int ACTIVITY_FOR_RESULT_PICK_IMAGE = 101;
    public static final int ACTION_RESULT_CROP = 102;

    /**
     * 24 * 60 * 60 is computed in int and then widened to long, giving 86400; the hour value is
     * 3600. Because they are long, further products stay in long arithmetic: 30 * SECONDS_IN_DAY *
     * MILLIS_IN_SECONDS = 2,592,000,000, which is beyond the int range.
     */
    public static final long SECONDS_IN_DAY = 24 * 60 * 60;
    public static final long SECONDS_IN_HOUR = 60 * 60;
    public static final long SECONDS_IN_MINUTE = 60;

    /**
     * Play is "0", pass "-1" and swap "-2"; Integer.parseInt turns them into 0, -1 and -2, and any
     * other string matches none of the three.
     */
    public static final String MOVE_TYPE_PLAY = "0";
    public static final String MOVE_TYPE_PASS = "-1";
    public static final String MOVE_TYPE_SWAP = "-2";

    /**
     * Every int LOCAL_NOTIF constant in this class is negative and distinct (-5, -6, -12, -14,
     * -16, -19, -20, -21, -22). A new ID must pick an unused value, or two notifications would
     * share an ID.
     */
    public static final int LOCAL_NOTIF_WOTD = -6;
    public static final int LOCAL_NOTIF_D1_NON_RETURNER = -16;
    public static final int LOCAL_NOTIF_HEART_BEAT_ID = -5;

    /**
     * LOCAL_NOTIF_LAPSER is an int ID, while the four lapser variants after it are String keys;
     * they are different types and never compare equal.
     */
    public static final int LOCAL_NOTIF_LAPSER = -14;
    public static final String LOCAL_NOTIF_LAPSER_FRIEND_AHEAD = "LAPSER_NOTIF_FRIEND_AHEAD";
    public static final String LOCAL_NOTIF_LAPSER_SCORE_POSSIBLE = "LAPSER_NOTIF_SCORE_POSSIBLE";
    public static final String LOCAL_NOTIF_LAPSER_POWERUP = "LAPSER_NOTIF_POWERUP";
    public static final String LOCAL_NOTIF_LAPSER_FRIEND_MATCH = "LAPSER_NOTIF_FRIEND_MATCH";

    public static final String LOCAL_NOTIF_MOVE_AUTO_PASS_REMINDER = "MOVE_AUTO_PASS";
    public static final String LOCAL_NOTIF_SOLO_BOT_REMINDER = "solo_bot_reminder";

    public static final String LOCAL_NOTIF_SOLO_CHALLENGE_ACTIVE_GAME = "SOLO_CHALLENGE_ACTIVE_GAME";
    public static final String LOCAL_NOTIF_MINI_FORFEIT_REMINDER_1 = "MINI_FORFEIT_REMINDER_1";
    public static final String LOCAL_NOTIF_SOLO_CHALLENGE_ACTIVE_GAME_3_HR = "SOLO_CHALLENGE_ACTIVE_GAME_3_HR";

    /**
     * The D1, D3 and D7 reminder IDs run consecutively from -20 to -22.
     */
    public static final int LOCAL_NOTIF_QUEST_REMINDER_D1_ID = -20;
    public static final int LOCAL_NOTIF_QUEST_REMINDER_D3_ID = -21;
    public static final int LOCAL_NOTIF_QUEST_REMINDER_D7_ID = -22;

    /**
     * The 12-hour reminder uses -12, which is outside the -20 to -22 run.
     */
    public static final int LOCAL_NOTIF_QUEST_REMINDER_12HOURS_ID = -12;
    public static final String LOCAL_NOTIF_QUEST_REMINDER_VAR1 = "QUEST_REMINDER_VAR1";

    /**
     * The int ID -19 and the two String keys that follow are separate values; the V2 key is the
     * base key plus a _V2 suffix, so a prefix match on the base key would catch both.
     */
    public static final int LOCAL_NOTIF_BOT_MSG_CENTER_REQUEST_ID = -19;
    public static final String LOCAL_NOTIF_BOT_MSG_CENTER_REQUEST = "BOT_MSG_CENTER_REQUEST";
    public static final String LOCAL_NOTIF_BOT_MSG_CENTER_REQUEST_V2 = "BOT_MSG_CENTER_REQUEST_V2";
    public static final String LOCAL_NOTIF_QUEST_REMINDER = "QUEST_REMINDER";
    public static final String LOCAL_NOTIF_SOLO_CHALLENGE = "SOLO_CHALLENGE_NOTIF";
    public static final String LOCAL_NOTIF_MSG_CENTER_BOT_HELP = "MSG_CENTER_BOT_HELP";
    public static final String LOCAL_NOTIF_LEADERBOARD_REMINDER = "LEADERBOARD_REMINDER";
    public static final String LOCAL_NOTIF_LEVEL_UNLOCK = "LEVEL_UNLOCK";
    public static final String LOCAL_NOTIF_BROADCAST_BOT_MOVE = "BROADCAST_BOT_MOVE";
    public static final String LOCAL_NOTIF_BROADCAST_COOLODOWN = "BROADCAST_COOLDOWN";
    public static final String LOCAL_NOTIF_D0_GAME_START_1 = "D0_NOTIF_GAME_START_1";
    public static final String LOCAL_NOTIF_D0_GAME_START_2 = "D0_NOTIF_GAME_START_2";
    public static final String LOCAL_NOTIF_D0_WORD_REVEAL = "D0_NOTIF_WORD_REVEAL";
    /**
     * These are key strings only; renaming one makes any value saved under the old name
     * unreachable by the new one.
     */
    public static final String KEY_QUEST_REMINDER_NOTIF_SCHEDULED = "QUEST_REMINDER_NOTIF_SCHEDULED";
    public static final String KEY_QUEST_REMINDER_NOTIF_SET_TO_SHOW = "QUEST_REMINDER_NOTIF_SET_TO_SHOW";
    public static final String KEY_MSG_CENTER_TOKEN_NOTIF_TIMESTAMP = "MSG_CENTER_TOKEN_NOTIF_TIMESTAMP";
    public static final String KEY_MSG_CENTER_TOKEN_COUNT_TO_CLAIM = "MSG_CENTER_TOKEN_COUNT_TO_CLAIM";
    public static final String KEY_MSG_CENTER_CLAIM_NOTIF_TIMESTAMP = "MSG_CENTER_CLAIM_NOTIF_TIMESTAMP";
    public static final String KEY_BOT_REQUEST_NOTIF_SCHEDULE_TIME = "BOT_REQUEST_NOTIF_SCHEDULE_TIME";
    public static final String KEY_LAST_COMPLETED_QUEST_END_TIME = "LAST_COMPLETED_QUEST_END_TIME";

    /**
     * Game ID numbers have gaps (4, 8, 9, 10, 11, 12, 14, 15, 16), so they do not map directly
     * onto consecutive array indexes.
     */
    public static final int WORD_TREK_GAME_ID = 4;
    public static final int WORD_TRIP_GAME_ID = 9;
    public static final int DTC_GAME_ID = 8;
    public static final int WORD_WARS_GAME_ID = 10;
    public static final int CROSSWORD_JAM_GAME_ID = 11;
    public static final int GUESS_UP_GAME_ID = 12;
    public static final int WORD_BLISS_GAME_ID = 14;
    public static final int WORD_PLANET_GAME_ID = 15;
    public static final int SOLITAIRE_GAME_ID = 16;

    /**
     * Bound to WORD_WARS_GAME_ID, so GAME_ID is 10; as a compile-time constant, pointing it at
     * another ID takes effect only in classes recompiled afterwards.
     */
    public static final int GAME_ID = WORD_WARS_GAME_ID;

    /**
     * Names of a receiving object and its methods, held as plain strings; the compiler cannot
     * catch a mismatch between these and the names on the receiving side.
     */
    public static final String UNITY_NATIVE_CALLBACK_MANAGER = "NativeCallbackManager";
    public static final String HANDLE_FUNCTION_CALL_FROM_NATIVE = "HandleFunctionCallFromNative";
    public static final String METHOD_SEND_DATA_TO_CCPA = "SendDataToCCPAv3";
    public static final String METHOD_UPDATE_USER_CONSENT = "UpdateUserConsent";

    /**
     * Not final, so it can be reassigned at run time, unlike FILE_NATIVE_SCHEDULE_NOTIF_INFO just
     * below.
     */
    public static String FILE_MESSAGE_CENTER_BOT_REQUEST_NOTIF = "msgCenterBotNotif.txt";

    public static final String FILE_NATIVE_SCHEDULE_NOTIF_INFO = "nativeScheduleNotifInfo.dat";

    public static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";
    public static final String FACEBOOK_MESSENGER_APP_PACKAGE = "com.facebook.orca";
    public static final String IDENTIFIER = "com.fenrera.wordpal";

    public static final String LOCAL_NOTIF_WS_START_REMINDER = "WS_START";
    public static final String LOCAL_NOTIF_WS_BEFORE_END_REMINDER = "WS_BEFORE_END";
    public static final String LOCAL_NOTIF_WS_END_REMINDER = "WS_END";
    public static final String LOCAL_NOTIF_DAILY_LOGIN_REWARD = "DAILY_LOGIN_REWARD";
    public static final String LOCAL_NOTIF_FORFEIT_REMINDER = "FORFEIT_REMINDER";



    /**
     * The two tracking addresses share one host and differ only in their last path segment.
     */
    public static final String TRACKING_SERVER = "https://track.gameserver.example/tracking/rest";
    public static final String PIPELINE_SERVER = "https://track.gameserver.example/tracking/pipeline";

    public static final String GAME_SERVER_STAGING = "https://staging.gameserver.example/wars/rest";
    public static final String GAME_SERVER_PROD = "https://prod.gameserver.example/wars/rest";

    /**
     * Same text as LOGIN_SERVER_LOGIN_STAGING but a separate literal, so it does not change when
     * either the staging or the production entry is edited.
     */
    public static final String LOGIN_SERVER_LOGIN = "https://staging.gameserver.example/id/login";
    public static final String LOGIN_SERVER_LOGIN_STAGING = "https://staging.gameserver.example/id/login";
    public static final String LOGIN_SERVER_LOGIN_PROD = "https://prod.gameserver.example/id/login";

    /**
     * Selects the staging address and is copied into callers at compile time. It is not derived
     * from ENV, and ENV is not derived from it, so changing environment means changing each of
     * these constants.
     */
    public static final String GAME_SERVER = GAME_SERVER_STAGING;
    public static final String STAGING = "staging";
    public static final String PROD = "production";
    /**
     * ENV takes the text of STAGING; nothing in this class reads ENV to choose an address.
     */
    public static final String ENV = STAGING;

    /**
     * Points at the production host no matter what ENV is set to.
     */
    public static final String LOGIN_SERVER_REST = "https://prod.gameserver.example/login/rest";

    public static final long DURATION_FOR_RESTART = 5;
    /**
     * Four hours in seconds: 4 * SECONDS_IN_HOUR = 14400.
     */
    public static final long HEARTBEAT_INTERVAL = 4 * SECONDS_IN_HOUR;
    public static final String PREF = "palprefs";
    /**
     * Same text as GAME_ACTION_HEARTBEAT ("heartbeat").
     */
    public static final String PREF_HEARTBEAT = "heartbeat";

    /**
     * Same text as TRACK_CONTACTS_PERMISSION.
     */
    public static final String PREF_CONTACTS_PERM = "contacts_permission";

    /**
     * Holds 38 names in ascending String order, so friendly_10 comes right after friendly_1, and
     * an array index is not the number in the name; for example, index 2 is friendly_10. The array
     * reference is final, but any code can still reassign its elements.
     */
    public static final String[] LOCAL_IMAGE_LIST = {"bot.png","friendly_1.jpg", "friendly_10.jpg", "friendly_11.jpg", "friendly_12.jpg", "friendly_13.jpg", "friendly_14.jpg", "friendly_15.jpg", "friendly_16.jpg", "friendly_17.jpg", "friendly_18.jpg", "friendly_19.jpg", "friendly_2.jpg", "friendly_20.jpg", "friendly_21.jpg", "friendly_22.jpg", "friendly_23.jpg", "friendly_24.jpg", "friendly_25.jpg", "friendly_26.jpg", "friendly_27.jpg", "friendly_28.jpg", "friendly_29.jpg", "friendly_3.jpg", "friendly_30.jpg", "friendly_31.jpg", "friendly_32.jpg", "friendly_33.jpg", "friendly_34.jpg", "friendly_35.jpg", "friendly_4.jpg", "friendly_5.jpg", "friendly_6.jpg", "friendly_7.jpg", "friendly_8.jpg", "friendly_9.jpg","temp.txt","trainer.png"};


    public static final String MP_BOT_REFID_STRING = "%BOT%";

    public static final String INVITE_SUCCESS = "inviteSuccess";

    /**
     * Being long, this keeps seconds-to-milliseconds products in long arithmetic; for example,
     * HEARTBEAT_INTERVAL * MILLIS_IN_SECONDS = 14,400,000.
     */
    public static final long MILLIS_IN_SECONDS = 1000;

    /**
     * FORFEIT_REMINDER_1, _2 and _D3 all begin with the text of LOCAL_NOTIF_FORFEIT_REMINDER, so a
     * prefix check on FORFEIT_REMINDER matches all four, while equals matches only one.
     */
    public static final String FORFEIT_REMINDER_1 = "FORFEIT_REMINDER_1";
    public static final String FORFEIT_REMINDER_2 = "FORFEIT_REMINDER_2";

    public static final String FORFEIT_REMINDER_D3 = "FORFEIT_REMINDER_D3";

    /**
     * Two experiment variant codes, 0 and 1; any other int matches neither.
     */
    public static final int EXP_VAR_CONTROL = 0;
    public static final int EXP_VAR_1 = 1;

    public static final String EXP_NOTIF_CHANNEL_OPTS = "notif_channel_opts";

    public static final String REFID_FOR_GAME_LAUNCH = "REFID_FOR_GAME_LAUNCH";

    /**
     * Key names that match the standard utm_ campaign parameter names, plus a separate tracking ID
     * key.
     */
    public static final String KEY_TRACKING_ID = "tracking_id";
    public static final String KEY_UTM_SOURCE = "utm_source";
    public static final String KEY_UTM_MEDIUM = "utm_medium";
    public static final String KEY_UTM_CAMPAIGN = "utm_campaign";
    public static final String KEY_UTM_TERM = "utm_term";
    public static final String KEY_UTM_CONTENT = "utm_content";

    // Quest reminder notification texts
    public static final String[] QUEST_NOTIF_D1_TITLES = {"Brand New Quest!", "It's LIVE!", "Early bird gets the badge!" };
    public static final String[] QUEST_NOTIF_D1_SUBTITLES = {"Well begun is half done! Play your best move!", "The quest for an awesome badge is ON!", "Play the new quest to win it all!" };
    public static final String[] QUEST_NOTIF_D3_TITLES = {"It's selling like hotcakes!", "It's a quest riot!", "Quest still awaits!" };
    public static final String[] QUEST_NOTIF_D3_SUBTITLES = {"Have the zest? Play the quest, grab the badge!", "x% have earned a new badge! Win yours now!", "They came, they played, they won! You're next!" };
    public static final String[] QUEST_NOTIF_D7_TITLES = {"Get before it's gone forever!", "Quest expires today", "Final announcement!" };
    public static final String[] QUEST_NOTIF_D7_SUBTITLES = { "Rush to claim your quest badge!", "Hurry now or forever hold your peace!", "Quest expires in a few hours! Hurry!" };


    /**
     * These upper-case keys differ from the lower-case "solo_bot_reminder" key, so an equals check
     * never confuses them.
     */
    public static final String LOCAL_NOTIF_SOLO_BOT_REMINDER_NOTIF = "SOLO_BOT_REMINDER_NOTIF";
    public static final String LOCAL_NOTIF_SOLO_BOT_NAP_TIME_OVER = "SOLO_BOT_NAP_TIME_OVER";

    public static final String BQ_NOTIF = "bq_notif";
    public static final String DQ_NOTIF = "dq_notif";
    public static final String DQ_LAP_NOTIF = "dq_lap_notif";

    /**
     * D1_NOTIF and D2_NOTIF are the text of TRACK_D1 and TRACK_D2 plus a _NOTIF suffix.
     */
    public static final String D1_NOTIF = "D1_NOTIF";
    public static final String D2_NOTIF = "D2_NOTIF";
}
