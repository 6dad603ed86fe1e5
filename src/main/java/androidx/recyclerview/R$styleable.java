/*
 * Holds the resource attribute id arrays used when reading styled attributes for several views and
 * drawables, filled in a static initializer. The RecyclerView_* constants are positions into the
 * RecyclerView array, not ids themselves, so each one must stay matched to the order of that
 * array. For example, RecyclerView_spanCount = 10 selects RecyclerView[10].
 */
package androidx.recyclerview;

public final class R$styleable {
    public static final int[] ColorStateListItem = { 16843173, 16843551, 2130968625 };
    public static final int[] FontFamily;
    public static final int[] FontFamilyFont;
    public static final int[] GradientColor;
    public static final int[] GradientColorItem;
    public static final int[] RecyclerView;
    /**
     * Each index constant below names one slot of the RecyclerView array. Reordering that array
     * without renumbering these constants would make readers fetch the wrong attribute.
     */
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
    
    static {
        FontFamily = new int[] { 2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130968972 };
        FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968965, 2130968973, 2130968974, 2130968975, 2130969525 };
        GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        GradientColorItem = new int[] { 16843173, 16844052 };
        // Twelve entries, matching the indexes 0 through 11 declared above.
        RecyclerView = new int[] { 16842948, 16842987, 16842993, 2130968937, 2130968938, 2130968939, 2130968940, 2130968941, 2130969066, 2130969312, 2130969361, 2130969367 };
    }
}
