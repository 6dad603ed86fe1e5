package com.quameto.android.solitaires;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Base of the demo tour pages adapter.
 */
public abstract class MyPagerAdapter extends PagerAdapter {
}
