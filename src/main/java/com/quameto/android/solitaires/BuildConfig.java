package com.quameto.android.solitaires;

public final class BuildConfig {
    public static final boolean IsAdware;
    public static final boolean IsCardBackPresent;
    public static final boolean IsFreecellDeck;
    public static final boolean IsSqueezingPiles;

    static {
        IsAdware = true;
        IsCardBackPresent = true;
        IsFreecellDeck = false;
        IsSqueezingPiles = true;
    }
}
