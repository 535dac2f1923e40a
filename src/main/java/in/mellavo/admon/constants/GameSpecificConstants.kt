/*
 * Holds per-game ad settings for two platforms as static lookup tables, where an Int game ID maps
 * to a map from a setting name to a String value. Each ID is a const val, and the init block after
 * it builds a fresh map and stores it in the Android table; a second run of blocks further down
 * fills the iOS table using the same constants. Both tables are complete once the object's
 * initializer has finished, which happens on first use of a non-const member. Lookups have three
 * outcomes: an ID with no entry gives null, an ID mapped to an empty map gives null for every key,
 * and a key stored as an empty string gives "" rather than null.
 */
package `in`.mellavo.admon.constants

/**
 * A Kotlin object is set up by the JVM class initializer the first time a non-const member is
 * used. That single run executes the property initializers and every init block once, top to
 * bottom, under the class-initialization lock, so readers on other threads never see a half-filled
 * table. Reading only a const val such as AD_GID_10 does not start it, because const values are
 * inlined where they are used.
 */
object GameSpecificConstants {
    /**
     * Android table keyed by game ID. It must stay above every init block, because initializers
     * and init blocks run in source order and the blocks write into this map. It is a plain
     * HashMap exposed as MutableMap, so its iteration order follows hashing rather than block
     * order. Any caller can add, replace or remove entries after startup, and every other reader
     * then sees that change.
     */
    val AD_GAME_CONFIG_ANDROID: MutableMap<Int, MutableMap<String, String>> = HashMap()

    /**
     * iOS table with the same key scheme, filled only by the second group of init blocks below.
     * That group registers 18 IDs against 21 in the Android group, so 45, 47 and 49 have Android
     * entries but return null from this map.
     */
    val AD_GAME_CONFIG_IOS: MutableMap<Int, MutableMap<String, String>> = HashMap()


    /**
     * Game IDs are const val, so their values are copied into calling code at compile time, and
     * changing one means recompiling every caller. If two constants shared a value, the later init
     * block would overwrite the earlier entry in the same table.
     */
    const val AD_GID_8: Int = 8
    init {
        // Each block builds its own mutableMapOf, which is a LinkedHashMap. Inner maps therefore
        // iterate in insertion order, and no two IDs share a map instance, so editing one game's
        // settings cannot leak into another's.
        val config = mutableMapOf<String, String>()
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        // Games 8, 9, 17 and 27 receive only the app key on Android, so a lookup of any other key,
        // such as CONFIG_NAME, returns null for them.
        AD_GAME_CONFIG_ANDROID[AD_GID_8] = config
    }


    const val AD_GID_9: Int = 9
    init {
        val config = mutableMapOf<String, String>()
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"

        // The iOS block for this ID stores an empty map, so the same game gives the app key on
        // Android but null on iOS.
        AD_GAME_CONFIG_ANDROID[AD_GID_9] = config
    }



    const val AD_GID_10: Int = 10
    /** Ad Config for wp */
    init {
        // This block shows the full key set the populated blocks use: CONFIG_NAME, the
        // APPLOVIN_MAX_* unit keys, the APS_* slot keys, EVTAVIO_API_KEY, the ODEEO_* keys, the
        // AD_INFRA_VIDEO_* pair and AUDIO_AD_UI. Keys are string literals repeated in every block,
        // so a misspelling in one block creates a different key and leaves the intended one
        // absent.
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "wp"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "141536c2276f8456"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "f8a197481f1c9125"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "8ebc0dcb4a7c79c0"
        config["APPLOVIN_MAX_VIDEO_1"] = "6670f7af5aa54da0"
        config["APPLOVIN_MAX_VIDEO_2"] = "44ad2010b29fa957"
        // An empty string is stored here instead of leaving the key out, so get returns "". A
        // reader that checks only for null will treat the key as present and must also test
        // isEmpty to skip it.
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "e96da6be-8623-4431-8074-8ec2e1411ceb"
        config["APS_BANNER_TABLET_SLOT_ID"] = "254044ae-47c7-4460-b5e0-15dda3ec3f47"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "072c7e1d-c0fe-42d8-bfd6-1a2041b546ee"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "c19cdd72-c1f9-4a24-a763-85676d407231"

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = "YOUR_ODEEO_APP_KEY"
        // Production and staging placements hold the same value for this game, so either choice
        // resolves to one ID.
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = "332851489"
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = "332851489"

        // Both AD_INFRA_VIDEO_* keys are empty for this game, whereas games 11 and 15 on both
        // platforms, and 22 on Android, set the cohort to "1" and give a colon-separated runtime
        // key.
        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        // joinToString(":") turns the list into one string in list order, so 7 and 9 become "7:9".
        // Readers must split on ':' and parse each part back to Int.
        config["AUDIO_AD_UI"] = mutableListOf<Int>(7, 9).joinToString(":")

        // The map is stored by reference, so code that later fetches it from the table and mutates
        // it changes the shared entry for game 10.
        AD_GAME_CONFIG_ANDROID[AD_GID_10] = config
    }



    const val AD_GID_11: Int = 11
    /** Ad Config for jam */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "jam"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "6c9c91803d6d33b5"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "1366f512148c7b37"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "7b2e440294cadaad"
        config["APPLOVIN_MAX_VIDEO_1"] = "ad7cce20d1d38995"
        config["APPLOVIN_MAX_VIDEO_2"] = "dd5f0277e6379c49"
        // Jam, planet, ws, tm and xg are the only Android games with a non-empty
        // APPLOVIN_MAX_APP_OPEN; every other populated Android block stores "" for it.
        config["APPLOVIN_MAX_APP_OPEN"] = "79492ce87b5788c0"

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "fb0387d8-3429-4e9d-9fef-afb2dc021d49"
        config["APS_BANNER_TABLET_SLOT_ID"] = "65782aa1-c072-4e5c-beb8-d81d6a08ee6f"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "7d38a038-c60e-4246-a557-d7966b6ff7ae"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "67752e93-f9ce-4dc3-b1a8-a0ae590616ce"

        // Unlike wp, jam has EVTAVIO_API_KEY set to a non-empty value on Android.
        config["EVTAVIO_API_KEY"] = "YOUR_EVTAVIO_API_KEY"

        config["ODEEO_APP_KEY"] = "YOUR_ODEEO_APP_KEY"
        // Production and staging placement IDs differ for this game, so the reader's choice
        // between the two keys changes the result.
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = "333188070"
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = "357311096"

        // The cohort is the string "1", not a number, so readers must parse it or compare it as
        // text.
        config["AD_INFRA_VIDEO_COHORT"] = "1"
        // Twelve colon-separated tokens, stored verbatim; splitting is left entirely to the
        // reader.
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = "pCohortBucket:npCohortBucket:plv:nplv:pcd:npcd:ppr:nppr:por:npor:ptc:nptc"

        // (1, 2, 10) joins to "1:2:10". The 10 stays a two-digit part, so readers must split on
        // ':' rather than read characters one at a time.
        config["AUDIO_AD_UI"] = mutableListOf<Int>(1, 2, 10).joinToString(":")

        // The iOS block for ID 11 stores an empty map, so jam has a full configuration on Android,
        // but every key is null on iOS.
        AD_GAME_CONFIG_ANDROID[AD_GID_11] = config
    }



    const val AD_GID_14: Int = 14
    init {
        val config = mutableMapOf<String, String>()
        // ID 14 is registered with an empty map on both platforms. containsKey(14) is true while
        // every get on the inner map returns null, unlike ID 31, which is never registered at all.
        AD_GAME_CONFIG_ANDROID[AD_GID_14] = config
    }



    const val AD_GID_15: Int = 15
    /** Ad Config for planet */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "planet"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "020a315011770b9e"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "e429fc991d345db4"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "5a110ba16f403186"
        config["APPLOVIN_MAX_VIDEO_1"] = "bb9e81dc23a27db9"
        config["APPLOVIN_MAX_VIDEO_2"] = "7b6e8de8e77cc6aa"
        config["APPLOVIN_MAX_APP_OPEN"] = "68a475cc2414fccc"

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "2b946fcb-06ce-4ab3-9523-9465eab6db00"
        config["APS_BANNER_TABLET_SLOT_ID"] = "7c59cc5e-7a9f-4f3c-ae1d-0098c73f209b"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "002d1fe9-82b0-45c6-ab4e-8559de1da14b"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "28927e05-d76b-4f4b-a85c-82bfad3b261f"

        config["EVTAVIO_API_KEY"] = "YOUR_EVTAVIO_API_KEY"

        config["ODEEO_APP_KEY"] = "YOUR_ODEEO_APP_KEY"
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = "365218422"
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = "345984649"

        config["AD_INFRA_VIDEO_COHORT"] = "1"
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = "pCohortBucket:npCohortBucket:plv:nplv:pcd:npcd:ppr:nppr:por:npor:ptc:nptc"

        // This is the same "1:2:10" value as jam, but each block builds its own list and string,
        // so neither depends on the other.
        config["AUDIO_AD_UI"] = mutableListOf<Int>(1, 2, 10).joinToString(":")

        // The iOS planet entry has ODEEO_APP_KEY but no ODEEO_ICON_AD_PLACEMENT_ID_* keys, so
        // those lookups return null on iOS where they return IDs here.
        AD_GAME_CONFIG_ANDROID[AD_GID_15] = config
    }



    const val AD_GID_17: Int = 17
    init {
        val config = mutableMapOf<String, String>()
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        // The iOS block for 17 stores an empty map, so even the app key is null there.
        AD_GAME_CONFIG_ANDROID[AD_GID_17] = config
    }



    const val AD_GID_20: Int = 20
    /** Ad Config for wobi */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "wobi"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "b2bbe9bf71e0ca9f"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "74bf9c5191253cab"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "35c1a87d27fa7e25"
        config["APPLOVIN_MAX_VIDEO_1"] = "11b1093471a36ddf"
        config["APPLOVIN_MAX_VIDEO_2"] = "2957d0855c9edf64"
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "c668f9ab-e308-4a25-8336-252289cb94af"
        config["APS_BANNER_TABLET_SLOT_ID"] = "3e56c6df-f224-4fb1-b460-28f04d74afd0"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "106321da-9b28-44fd-ad9b-e1b91424a23e"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "8aac24f6-b49c-43b0-94a6-a11ba4d86bb5"

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = "YOUR_ODEEO_APP_KEY"
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = "380475844"
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = "307742956"

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        // (11, 12) joins to "11:12" here, while the iOS wobi entry uses (7, 9). The same game
        // therefore gives a different AUDIO_AD_UI string on each platform.
        config["AUDIO_AD_UI"] = mutableListOf<Int>(11, 12).joinToString(":")

        AD_GAME_CONFIG_ANDROID[AD_GID_20] = config
    }



    const val AD_GID_22: Int = 22
    /** Ad Config for ws */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "ws"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "0d71ed1d42f28522"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "21e87104024d9327"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "ebf999dd0c44985c"
        config["APPLOVIN_MAX_VIDEO_1"] = "3118fad7c8607ee9"
        config["APPLOVIN_MAX_VIDEO_2"] = "5961079962086e1a"
        config["APPLOVIN_MAX_APP_OPEN"] = "7374ff4e3bfa7047"

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "6863dcfc-8eee-4cfb-996c-d6d9725c9268"
        config["APS_BANNER_TABLET_SLOT_ID"] = "2ea0e234-8f29-424a-ac3d-4e4d4b374164"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "fbffd7c7-e4a7-4e68-8175-6c7b7639e392"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "76fd1763-5617-4a46-9b16-24ee441cda97"

        config["EVTAVIO_API_KEY"] = "YOUR_EVTAVIO_API_KEY"

        config["ODEEO_APP_KEY"] = "YOUR_ODEEO_APP_KEY"
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = "374700180"
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = "374700180"

        config["AD_INFRA_VIDEO_COHORT"] = "1"
        // This value has the same twelve-token length as jam and planet, but its tokens and their
        // order differ from the third token on, so readers must not assume one fixed token list
        // across games.
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = "pCohortBucket:npCohortBucket:pup:npup:pwbt:npwbt:pcd:npcd:plv:nplv:ppr:nppr"

        // (3, 7, 10) joins to "3:7:10".
        config["AUDIO_AD_UI"] = mutableListOf<Int>(3, 7, 10).joinToString(":")

        // The iOS block for ws stores an empty map, so this is the only source of ws settings.
        AD_GAME_CONFIG_ANDROID[AD_GID_22] = config
    }



    const val AD_GID_24: Int = 24
    /** Ad Config for jp */
    init {
        val config = mutableMapOf<String, String>()
        // Here the app key is put before CONFIG_NAME. Because inner maps are LinkedHashMap,
        // iterating jp's map yields keys in this order, unlike the other blocks; get-based lookups
        // are unaffected.
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["CONFIG_NAME"] = "jp"
        config["APPLOVIN_MAX_BANNER"] = "b7b9528e18b34b0c"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "55e0be09e54982c9"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "ba9228afdf1f8a17"
        config["APPLOVIN_MAX_VIDEO_1"] = "1ef74773a5269b9d"
        config["APPLOVIN_MAX_VIDEO_2"] = "de635b4a980b6358"
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "283fd8ba-ce46-4393-ab5d-1ce77931aa11"
        config["APS_BANNER_TABLET_SLOT_ID"] = "a2575f83-3d4c-4643-99fe-752beb32bb2d"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "4d52b3d9-345f-4d91-b2fc-7ec650f1baa9"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "6f7ee3f0-0848-4071-b996-cec77e53d141"

        config["EVTAVIO_API_KEY"] = ""

        // jp stores "" for all ODEEO_* keys and EVTAVIO_API_KEY, the same pattern as tm, xs, wsl,
        // cg, wz, ta, xg, sg and me on Android.
        config["ODEEO_APP_KEY"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = ""

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""
        // AUDIO_AD_UI is "" here, so splitting it on ':' gives one empty part rather than an empty
        // list, and parsing that part as Int would throw.
        config["AUDIO_AD_UI"] = ""

        AD_GAME_CONFIG_ANDROID[AD_GID_24] = config
    }



    const val AD_GID_26: Int = 26
    /** Ad Config for ts */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "ts"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "13f9f3fea69751a4"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "0e64ced1e01a1f15"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "47ae44ddf7f95dab"
        config["APPLOVIN_MAX_VIDEO_1"] = "83f9d921ba24b3f5"
        config["APPLOVIN_MAX_VIDEO_2"] = "b1b6dda7c4f31a41"
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "3257b341-ef48-4358-962b-94b2e58c11f3"
        config["APS_BANNER_TABLET_SLOT_ID"] = "6d85aecc-dbd1-4e17-a9b1-50bac5bb88ff"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "32ca2ae3-933d-4612-94ee-4fbc916dc5b0"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "a7a116d0-01fe-4b7f-80a7-93e90f8cda63"

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = "YOUR_ODEEO_APP_KEY"
        // ts keeps ODEEO placements on Android with distinct production and staging values, while
        // its iOS entry stores empty strings for all ODEEO keys.
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = "325030631"
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = "330906544"

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        config["AUDIO_AD_UI"] = ""

        AD_GAME_CONFIG_ANDROID[AD_GID_26] = config
    }



    const val AD_GID_27: Int = 27
    init {
        val config = mutableMapOf<String, String>()
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        // The iOS block for 27 stores an empty map, so the app key exists for this game only on
        // Android.
        AD_GAME_CONFIG_ANDROID[AD_GID_27] = config
    }



    /**
     * No init block in either group stores an entry for 31, so both
     * AD_GAME_CONFIG_ANDROID[AD_GID_31] and the iOS lookup return null, not an empty map.
     */
    const val AD_GID_31: Int = 31



    const val AD_GID_33: Int = 33
    /** Ad Config for tm */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "tm"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "46b1a066ec61ca68"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "b460fecd97e8eb3b"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "5a9923a82f020597"
        config["APPLOVIN_MAX_VIDEO_1"] = "bb154048ea35c483"
        config["APPLOVIN_MAX_VIDEO_2"] = "6f4495f018ce1b59"
        config["APPLOVIN_MAX_APP_OPEN"] = "4a128f33435a42eb"

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "6749b1a8-9f31-48ea-89a5-8038f486c945"
        config["APS_BANNER_TABLET_SLOT_ID"] = "2df95a92-81fb-4f7a-b993-e23eacd5a3f7"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "76b2441f-1bbd-4730-abff-666929d0f563"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "3866c356-ce22-426a-b23a-e9171492f965"

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = ""

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        config["AUDIO_AD_UI"] = ""

        // The iOS tm entry keeps every key but leaves all values empty except CONFIG_NAME and the
        // app key, so there the keys exist yet give "".
        AD_GAME_CONFIG_ANDROID[AD_GID_33] = config
    }



    const val AD_GID_35: Int = 35
    /** Ad Config for xs */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "xs"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "af2f39fe01f84c6a"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "df8e595d72d34f72"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "56707874ee08a578"
        config["APPLOVIN_MAX_VIDEO_1"] = "422bd2724f4f9005"
        config["APPLOVIN_MAX_VIDEO_2"] = "070cfa1d7570dc38"
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "4f7715cd-47e1-4d7d-8c6a-a23e4b39b545"
        config["APS_BANNER_TABLET_SLOT_ID"] = "d72d49ca-4037-4535-94e7-86c3ab189e4d"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "dafa7a9b-96cd-41f4-938f-9ff1142d4d4d"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "0dd65210-1dab-41c7-a0fb-3b23afef6ee3"

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = ""

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        config["AUDIO_AD_UI"] = ""

        // The iOS entry for xs is an empty map, so xs settings resolve only on Android.
        AD_GAME_CONFIG_ANDROID[AD_GID_35] = config
    }



    const val AD_GID_36: Int = 36
    /** Ad Config for wsl */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "wsl"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "a6b1fae5a06633b4"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "b9eec2de922c3b23"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "098187b9c07ce210"
        config["APPLOVIN_MAX_VIDEO_1"] = "363fde90a3eff8ac"
        config["APPLOVIN_MAX_VIDEO_2"] = "77f23540bc6f2221"
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "fab9fc30-be29-4ec1-ac53-9aa24e6ed981"
        config["APS_BANNER_TABLET_SLOT_ID"] = "8e784f50-d731-43d8-89a3-8cee08c9961b"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "5ca2ace6-7cb9-494e-90ff-9972ca11ce67"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "e4395a02-ac01-426e-bbb9-5e593cd14d40"

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = ""

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        config["AUDIO_AD_UI"] = ""

        // wsl is populated on both platforms, with different unit and slot values on each, so
        // callers must pick the table that matches the running platform.
        AD_GAME_CONFIG_ANDROID[AD_GID_36] = config
    }



    const val AD_GID_39: Int = 39
    /** Ad Config for cg */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "cg"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "a86b6455c2b5be3e"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "6160dc08b4b7d355"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "f4d8f2c7811579c0"
        config["APPLOVIN_MAX_VIDEO_1"] = "0a9d3d40615b16af"
        config["APPLOVIN_MAX_VIDEO_2"] = "15bfa62dff37a879"
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "af9b0ff6-02c0-4ce0-ade6-0e933ce616e9"
        config["APS_BANNER_TABLET_SLOT_ID"] = "b16223d9-7014-4396-aeca-c5222be680bd"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "1016f279-714c-4dc5-8853-942af5130704"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "960e365b-1c9c-4181-a346-32dc63aced50"

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = ""

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        config["AUDIO_AD_UI"] = ""

        // The iOS entry for cg is an empty map.
        AD_GAME_CONFIG_ANDROID[AD_GID_39] = config
    }



    const val AD_GID_40: Int = 40
    /** Ad Config for wz */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "wz"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "0c49dfc0da7469ae"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "38b7ad18852397b5"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "158b95d79bd688c6"
        config["APPLOVIN_MAX_VIDEO_1"] = "8b5bf6a5ddece2a1"
        config["APPLOVIN_MAX_VIDEO_2"] = "ace384f9c8a2a4b8"
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "51d3570c-fb55-4b0c-8bbe-c4e93d65b6af"
        config["APS_BANNER_TABLET_SLOT_ID"] = "f1506d52-a973-4dc7-ae80-cfc91eea9e06"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "36b77495-b112-402f-ae7c-5a1b4c17da9c"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "9d34e433-e251-4330-a9bf-55d6a385720a"

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = ""

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        config["AUDIO_AD_UI"] = ""

        // The iOS entry for wz is an empty map.
        AD_GAME_CONFIG_ANDROID[AD_GID_40] = config
    }



    const val AD_GID_42: Int = 42
    /** Ad Config for ta */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "ta"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "02c695d71e4660ef"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "4ff102412a1ff6fc"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "71cea27aaa0c401f"
        config["APPLOVIN_MAX_VIDEO_1"] = "b19ba7ae9276d04f"
        config["APPLOVIN_MAX_VIDEO_2"] = "eb5b1e3b5cf6bbbf"
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "c6adf757-44f2-4197-be18-fc172b0acacc"
        config["APS_BANNER_TABLET_SLOT_ID"] = "68808558-f237-4a16-b01b-37b4293c61f8"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "59747466-6bef-4285-85eb-bef4bb4dc217"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "64171b48-819d-4980-a77e-cb2d7bf8b672"

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = ""

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        config["AUDIO_AD_UI"] = ""

        // ta is populated on both platforms, and 42 is the highest ID the iOS group registers.
        AD_GAME_CONFIG_ANDROID[AD_GID_42] = config
    }



    const val AD_GID_45: Int = 45
    /** Ad Config for xg */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "xg"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "37fcee9103044a3f"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "b752c5dee7019e7e"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "7503fae45ab2ff1a"
        config["APPLOVIN_MAX_VIDEO_1"] = "bf6bf09b4df06bf8"
        config["APPLOVIN_MAX_VIDEO_2"] = "4d445fe0ce50abac"
        // A non-empty APPLOVIN_MAX_APP_OPEN, as for jam, planet, ws and tm.
        config["APPLOVIN_MAX_APP_OPEN"] = "d712991fa992eb2a"

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "4ee1deed-8f8b-4641-a755-2dd09573f7fc"
        config["APS_BANNER_TABLET_SLOT_ID"] = "2b77de05-c348-4474-bf0f-21c7733efeb5"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "162e38d0-f59d-4ddc-8de9-140a4f2b395d"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "8ebc77be-3261-4790-9781-f993d18df68c"

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = ""

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        config["AUDIO_AD_UI"] = ""

        // No iOS block uses 45, so the iOS table returns null for this ID rather than an empty
        // map.
        AD_GAME_CONFIG_ANDROID[AD_GID_45] = config
    }



    const val AD_GID_47: Int = 47
    /** Ad Config for sg */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "sg"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "e3e059d3661eee5d"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "8cc330c7a2786357"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "883d2b0cc86891b0"
        config["APPLOVIN_MAX_VIDEO_1"] = "7d59fdcabb0404cf"
        config["APPLOVIN_MAX_VIDEO_2"] = "4fd41f55092458c9"
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "d9738523-c0e0-460d-a440-c8504b1b6b0a"
        config["APS_BANNER_TABLET_SLOT_ID"] = "e1ea4840-77ba-4124-a68d-5a6ad388b043"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "75521c0e-f817-4ff9-8c6e-8d9b1bf586a0"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "91119f57-1c4c-40ee-b85a-658705f16944"

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = ""

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        config["AUDIO_AD_UI"] = ""

        // Like 45, ID 47 has an Android entry only.
        AD_GAME_CONFIG_ANDROID[AD_GID_47] = config
    }



    const val AD_GID_49: Int = 49
    /** Ad Config for me */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "me"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "94bf0278c09348b9"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "8857250df7ee40cd"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "be5fb9c5b6a168e1"
        config["APPLOVIN_MAX_VIDEO_1"] = "765a30de6feab554"
        config["APPLOVIN_MAX_VIDEO_2"] = "84df77acad81c876"
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "fa84d777-6f7c-4b8c-8675-1fb50971d441"
        config["APS_BANNER_TABLET_SLOT_ID"] = "fa0f1317-fe5f-4461-b242-de120c3122f4"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "1169f6b2-8886-4477-a453-5281fef993eb"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "81c0b6d6-81ee-4707-977c-020cb7ebf8f0"

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = ""

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        config["AUDIO_AD_UI"] = ""

        // This is the last Android registration; the Android table holds 21 IDs from here on.
        AD_GAME_CONFIG_ANDROID[AD_GID_49] = config
    }


    init {
        val config = mutableMapOf<String, String>()
        // The iOS group starts here. It runs after every Android block in the same initializer
        // pass, and it stores an empty map for 8, so unlike Android even the app key lookup
        // returns null.
        AD_GAME_CONFIG_IOS[AD_GID_8] = config
    }

    init {
        val config = mutableMapOf<String, String>()
        // ID 9 also gets an empty map on iOS.
        AD_GAME_CONFIG_IOS[AD_GID_9] = config
    }

    /** Ad Config for wp */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "wp"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "acdadaf920968379"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "7c053c0e88edfb60"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "510ab6494af42d39"
        config["APPLOVIN_MAX_VIDEO_1"] = "9de50ca8c9cb2aad"
        config["APPLOVIN_MAX_VIDEO_2"] = "361f012cffa15f76"
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "78de50c9-b773-4d2a-8358-5930db0abd8a"
        config["APS_BANNER_TABLET_SLOT_ID"] = "d7487616-1e5d-4802-be9b-bd472171f777"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "43fc179a-1bda-4407-9baa-68a1fdafdc3c"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "24427989-baa9-4fdd-a016-0ea7a583111c"

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = "YOUR_ODEEO_APP_KEY"
        // Both placement keys share one value here, just as they do for Android wp, though the
        // value differs from Android's.
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = "315412155"
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = "315412155"

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        // This gives the same "7:9" string as Android wp.
        config["AUDIO_AD_UI"] = mutableListOf<Int>(7, 9).joinToString(":")

        AD_GAME_CONFIG_IOS[AD_GID_10] = config
    }

    /** Ad Config for jam */
    init {
        val config = mutableMapOf<String, String>()
        // ID 11 is registered with an empty map, so every key lookup for jam on iOS returns null
        // while containsKey(AD_GID_11) is true.
        AD_GAME_CONFIG_IOS[AD_GID_11] = config
    }

    init {
        val config = mutableMapOf<String, String>()
        // ID 14 is empty here as well as on Android.
        AD_GAME_CONFIG_IOS[AD_GID_14] = config
    }

    /** Ad Config for planet */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "planet"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "15e9535fe9acee8e"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "8c6805acdf13b4be"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "eb3120c36220f72a"
        config["APPLOVIN_MAX_VIDEO_1"] = "0f7a6ffdc3bc94d9"
        config["APPLOVIN_MAX_VIDEO_2"] = "6ecc0e5e553e4743"
        config["APPLOVIN_MAX_APP_OPEN"] = "6ca55df6931794ab"

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "8abc489d-d6e7-4e8e-b2b5-5907fa52a9fa"
        config["APS_BANNER_TABLET_SLOT_ID"] = "c33de967-095f-4110-801e-4db63099a1ec"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "e8666050-84b5-44a2-9634-e9a92ebac5aa"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "bebdff5e-f075-401e-b452-c2b780f3febd"

        config["EVTAVIO_API_KEY"] = "YOUR_EVTAVIO_API_KEY"

        // Only ODEEO_APP_KEY is stored from the ODEEO group. The two placement keys are absent, so
        // get returns null for them rather than "".
        config["ODEEO_APP_KEY"] = "YOUR_ODEEO_APP_KEY"


        config["AD_INFRA_VIDEO_COHORT"] = "1"
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = "pCohortBucket:npCohortBucket:plv:nplv:pcd:npcd:ppr:nppr:por:npor:ptc:nptc"

        config["AUDIO_AD_UI"] = mutableListOf<Int>(1, 2, 10).joinToString(":")

        AD_GAME_CONFIG_IOS[AD_GID_15] = config
    }

    init {
        val config = mutableMapOf<String, String>()
        // ID 17 gets an empty map on iOS.
        AD_GAME_CONFIG_IOS[AD_GID_17] = config
    }

    /** Ad Config for wobi */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "wobi"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "0c2728a6b6e1ed83"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "6e216e1ed9b17903"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "652e9a99b33a3555"
        config["APPLOVIN_MAX_VIDEO_1"] = "c19bb16c255fb773"
        config["APPLOVIN_MAX_VIDEO_2"] = "5dbd4ee7612dca36"
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "624b57bb-2e37-43aa-bf9c-3385c0c82f52"
        config["APS_BANNER_TABLET_SLOT_ID"] = "fffa8087-347b-4e8a-8393-76f2fa8bd0fa"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "554dc653-eb37-4a00-b720-19fe593830a1"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "249fe301-1493-47a2-a8b7-7d56cc31678b"

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = "YOUR_ODEEO_APP_KEY"
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = "353442533"
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = "399834518"

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        // (7, 9) joins to "7:9", the same string as wp, while Android wobi uses "11:12".
        config["AUDIO_AD_UI"] = mutableListOf<Int>(7, 9).joinToString(":")

        AD_GAME_CONFIG_IOS[AD_GID_20] = config
    }

    /** Ad Config for ws */
    init {
        val config = mutableMapOf<String, String>()
        // ws is registered with an empty map on iOS.
        AD_GAME_CONFIG_IOS[AD_GID_22] = config
    }

    /** Ad Config for jp */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "jp"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "45035884dbb6451a"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "9209d231c142c7b4"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "ea5dbd409e151cd1"
        config["APPLOVIN_MAX_VIDEO_1"] = "c763007973abbf72"
        config["APPLOVIN_MAX_VIDEO_2"] = "0218ddd7d8c0aefe"
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "852075ed-1f01-4e09-9a2a-b9567724f709"
        config["APS_BANNER_TABLET_SLOT_ID"] = "7a65b824-c720-4559-be48-c74b104fa78e"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "f1e32e5b-8927-4392-bfa6-c9c568560f95"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "a9aa138e-e83e-4561-9922-7cacadda44f1"

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = ""

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""
        config["AUDIO_AD_UI"] = ""

        AD_GAME_CONFIG_IOS[AD_GID_24] = config
    }

    /** Ad Config for ts */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "ts"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "f7e80eea6666daf2"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "14e0120721bba0f6"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "a5000b66751139ec"
        config["APPLOVIN_MAX_VIDEO_1"] = "bb85f154cd0198f4"
        config["APPLOVIN_MAX_VIDEO_2"] = "91f78aacaa06388a"
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "b324135c-b69b-4763-b203-56604e3ae908"
        config["APS_BANNER_TABLET_SLOT_ID"] = "7d42f86b-8b8f-48af-8570-c513284e3d21"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "577dcfb3-0101-4675-9ff0-99de8958a0d4"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "dc5f5d56-2327-4520-8fcf-040718378bff"

        config["EVTAVIO_API_KEY"] = ""

        // ts stores "" for every ODEEO key on iOS, unlike its Android entry.
        config["ODEEO_APP_KEY"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = ""

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        config["AUDIO_AD_UI"] = ""

        AD_GAME_CONFIG_IOS[AD_GID_26] = config
    }

    init {
        val config = mutableMapOf<String, String>()
        // ID 27 gets an empty map on iOS.
        AD_GAME_CONFIG_IOS[AD_GID_27] = config
    }

    /** Ad Config for tm */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "tm"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        // Every unit and slot value is "", including APS_APP_ID, so a reader that checks only for
        // presence will find each key and get an empty ID.
        config["APPLOVIN_MAX_BANNER"] = ""
        config["APPLOVIN_MAX_INTERSTITIAL"] = ""
        config["APPLOVIN_MAX_RV_BACKFILL"] = ""
        config["APPLOVIN_MAX_VIDEO_1"] = ""
        config["APPLOVIN_MAX_VIDEO_2"] = ""
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = ""
        config["APS_BANNER_PHONE_SLOT_ID"] = ""
        config["APS_BANNER_TABLET_SLOT_ID"] = ""
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = ""
        config["APS_REWARDED_VIDEO_SLOT_ID"] = ""

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = ""

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        config["AUDIO_AD_UI"] = ""

        AD_GAME_CONFIG_IOS[AD_GID_33] = config
    }

    /** Ad Config for xs */
    init {
        val config = mutableMapOf<String, String>()
        // xs is registered with an empty map on iOS.
        AD_GAME_CONFIG_IOS[AD_GID_35] = config
    }

    /** Ad Config for wsl */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "wsl"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "fe5c140a49749136"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "51bccc91b56b2b12"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "b286e37f86ed6996"
        config["APPLOVIN_MAX_VIDEO_1"] = "f41816add7163b01"
        config["APPLOVIN_MAX_VIDEO_2"] = "f319c4792325941e"
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "501a3d98-5768-48d4-92fd-20a9a5b77f78"
        config["APS_BANNER_TABLET_SLOT_ID"] = "59863f48-0ed1-4920-b3a6-52032fe0e65c"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "440b4dd2-7317-4231-b72e-77ee042a84c9"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "fee07a11-3a87-443a-a644-6fe1d6480acd"

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = ""

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        config["AUDIO_AD_UI"] = ""

        AD_GAME_CONFIG_IOS[AD_GID_36] = config
    }

    /** Ad Config for cg */
    init {
        val config = mutableMapOf<String, String>()
        // cg is registered with an empty map on iOS.
        AD_GAME_CONFIG_IOS[AD_GID_39] = config
    }

    /** Ad Config for wz */
    init {
        val config = mutableMapOf<String, String>()
        // wz is registered with an empty map on iOS.
        AD_GAME_CONFIG_IOS[AD_GID_40] = config
    }

    /** Ad Config for ta */
    init {
        val config = mutableMapOf<String, String>()
        config["CONFIG_NAME"] = "ta"
        config["APPLOVIN_MAX_APP_KEY"] = "YOUR_APPLOVIN_MAX_APP_KEY"
        config["APPLOVIN_MAX_BANNER"] = "d1c83ebf8d793eb3"
        config["APPLOVIN_MAX_INTERSTITIAL"] = "7469efb33df4e420"
        config["APPLOVIN_MAX_RV_BACKFILL"] = "7a7655867835574e"
        config["APPLOVIN_MAX_VIDEO_1"] = "e5fa1cbd769579d6"
        config["APPLOVIN_MAX_VIDEO_2"] = "4e246b2558804418"
        config["APPLOVIN_MAX_APP_OPEN"] = ""

        config["APS_APP_ID"] = "YOUR_APS_APP_ID"
        config["APS_BANNER_PHONE_SLOT_ID"] = "b923f2d7-7c33-400e-80f0-faef81e96b66"
        config["APS_BANNER_TABLET_SLOT_ID"] = "86217128-ff36-47be-8937-1dd84ba3d8b9"
        config["APS_VIDEO_INTERSTITIAL_SLOT_ID"] = "c81e320a-5500-4032-9137-88f67f92f32b"
        config["APS_REWARDED_VIDEO_SLOT_ID"] = "07a1368a-c93c-42a8-b9bf-3fdd025cfbfb"

        config["EVTAVIO_API_KEY"] = ""

        config["ODEEO_APP_KEY"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_PROD"] = ""
        config["ODEEO_ICON_AD_PLACEMENT_ID_STAGING"] = ""

        config["AD_INFRA_VIDEO_COHORT"] = ""
        config["AD_INFRA_VIDEO_RUNTIME_KEY"] = ""

        config["AUDIO_AD_UI"] = ""

        // This is the last iOS registration; once it has run, the iOS table holds 18 IDs, none
        // above 42.
        AD_GAME_CONFIG_IOS[AD_GID_42] = config
    }
}
