package com.google.ads.mediation.admob;

/** Stand-in for AdMob's AdMobAdapter: only named as the key of an ad request's network extras. */
public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
