/*
 * Holds process-wide settings as static fields: privacy and Google service switches, per-game
 * selection constants, animation durations, the cardset download URL table, install and update
 * dates, a shared UTF-8 charset and promoted product ids. Most mutable fields have no initializer,
 * so they start as false, 0 or null until other code sets them. The static block runs once, when
 * the class is first used, and derives the Amazon-device and transition flags from the device
 * manufacturer. DownloadFile checks cardset types against the length of the five-entry URL table.
 */
package com.quameto.android.solitaires;

import android.os.Build;

import java.nio.charset.Charset;
import java.util.Date;

public final class D {
    /**
     * Java gives these statics false or 0 until something assigns them.
     */
    static boolean FINISHING_MULTIPLAY_DEAL_IN_SINGLEPLAY;
    static long PS_AM_MOVE_DURATION;
    static boolean MULTIPLAY;
    static long FREECELL_SUPERMOVE_DURATION;
    static boolean GDPR_PERSONAL_AD_RESTRICTION;
    static boolean GDPR_IGC_RESTRICTION;
    static boolean GDPR_GPS_RESTRICTION;
    static boolean GDPR_TRIAL_PERIOD;
    /**
     * Unlike the other GDPR flags, this one starts as true, as do GOOGLE_GMS and GOOGLE_IAP below.
     */
    public static boolean GDPR_FIREBASE_RESTRICTION = true;
    public static boolean GOOGLE_GMS = true;
    public static boolean GOOGLE_IAP = true;
    //***** App setup *****
    public static final boolean klondikeGame = false;
    /**
     * Like klondikeGame above, these game switches are compile-time constants that are all false,
     * so any branch guarded by one of them can never run.
     */
    public static final boolean busyacesGame = false;
    public static final boolean cheopsGame = false;
    public static final boolean doubletsGame = false;
    public static final boolean easthavenGame = false;
    public static final boolean gladiatorGame = false;
    public static final boolean pyramidGame = false;
    public static final boolean freecellGame = false;
    public static final boolean russiancellGame = false;
    public static final boolean spiderwebGame = false;
    public static final boolean spideretteGame = false;
    public static final boolean stonewallGame = false;
    public static final boolean twowaysGame = false;
    public static final boolean yukonGame = false;

    /**
     * A single shared instance built with the no-argument constructor.
     */
    static final SolitaireCardRef EMPTY_BASE_REF = new SolitaireCardRef();

    ////////////////////////////////////////////////
    // cardsets
    ////////////////////////////////////////////////
    static final String[] cardsetURLForType = {
            "https://cardgames.example/cardset/classic/",
            "https://cardgames.example/cardset/legacy/",
            "https://cardgames.example/cardset/sharp/",
            "https://cardgames.example/cardset/thin/",
            "https://cardgames.example/cardset/xxl/"};

    /**
     * Both dates stay null until assigned, so readers must handle null.
     */
    static Date apkInstallTime = null;
    static Date apkUpdateTime = null;//last update
    /**
     * Looked up once by name; UTF-8 is a charset every Java platform must support, so the lookup
     * cannot fail.
     */
    static final Charset UTF_8 = Charset.forName("UTF-8");

    public static final String[] promotedProductsId = new String[]{
            "com.quameto.android.solitaire.klondike",
            "com.quameto.android.freecell",
            "com.quameto.android.hearts"
    };
    ////////////////////////////////////////////////
    // dances
    ////////////////////////////////////////////////
    static long MOVE_DURATION;
    static long DEMO_MOVE_DURATION;
    static long AM_MOVE_DURATION;
    public static boolean DANCE_DELAY_ENABLE;
    public static final boolean isAmazonDevice;
    public static final boolean disableActivityTransitions;
    static {
        // equals is case-sensitive, so only the exact manufacturer string "Amazon" sets the flag.
        isAmazonDevice = android.os.Build.MANUFACTURER.equals("Amazon");
        disableActivityTransitions = isAmazonDevice;
    }
}
