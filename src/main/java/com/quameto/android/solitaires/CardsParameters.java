package com.quameto.android.solitaires;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.queenie.R;

/**
 * Contains card views size on screen, card backs and images sizes and other.
 */
public enum CardsParameters {
  cardsParameters;
  /** The size shift from which cards are treated as XXL. */
  private final int XXL_SIZE = 2;
  /** Card width for different decks sizes. */
  private static final int[] cardWidthForResolution = {
    37,
    40,
    56,
    60, 
    90, 
    90, 
    120, 
    120, 
    150,
    150,
    180,
    180,
    195,
    195,
    250,
    250,
    300,
    300
   };
  /** Card height for different decks sizes. */
  private static final int[] cardHeightForResolution = {
    57,
    60, 
    86, 
    90, 
    135, 
    135, 
    180, 
    180, 
    225,
    225, 
    270,
    270 ,
    292,
    292,
	375,
	375,
	450,
	450
  };
  
  /**
   * Like the size tables, this is indexed by the corrected size index, and entries come in pairs.
   */
  private static final float[] roundingForResolution = {
    3.080f
    , 3.080f
    , 4.800f
    , 4.800f
    , 6.790f
    , 6.790f
    , 9.720f
    , 9.720f
    , 13.155f
    , 13.155f
    , 15f
    , 15f
    , 16.51f
    , 16.51f
    , 18.55f
    , 18.55f
    , 25.125f
    , 25.125f
  };
  
  /** Y cell index for cards split into several sheets. */
  private static final int[] rankToYCellIndexed = {0, 1, 2, 3, 0, 1, 2, 
    0, 1, 2, 3, 0, 1};
  /** Sheet index for cards split into several sheets. */
  private static final int[] rankToSheetIndexed = {0, 0, 0, 0, 1, 1, 1,
    2, 2, 2, 2, 3, 3};
  
  private static final int[] rankToYCell2Column = {0, 1, 2, 3, 4, 5, 6,
    0, 1, 2, 3, 4, 5};
  private static final int[] rankToXCell2Column = {0, 0, 0, 0, 0, 0, 0,
    4, 4, 4, 4, 4, 4};
  
  private static final int[] cardResIdForResolution = {
    R.drawable.cards5,
    R.drawable.cards4,
    R.drawable.cards3,
    R.drawable.cards2,
    R.drawable.cards0,
    R.drawable.cards0,
  };
  
  private int screenWidth;
  private int screenHeight;
  
  /** Cards size correction loaded for the current orientation. */
  private int sizeShift;
  /** Cards size index calculated from the screen resolution. */
  private int sizeIndexByResolution;
  /**  Card width and height for views. */
  private int viewableCardWidth;
  private int viewableCardHeight;
  /** Rounding radius for views corners. */
  private float roundingRadius;
  /** The border color for decks. */
  private int borderColor;
  /** The border color filter for decks. */
  private PorterDuffColorFilter deckBorderColorFilter;
  /** The area screen width used for calculation width of all card decks area on screen.  */
  private int decksAreaScreenWidth;
  /** Designed card dimensions. */
  private int designedCardWidth;
  private int designedCardHeight;
  
  private Bitmap[] sheetBitmaps;
  
  /** Bitmap for back of card. */
  private Bitmap backBitmap;
  
  
  public int getScreenWidth() {
    return screenWidth;
  }

  public int getScreenHeight() {
    return screenHeight;
  }

  /**
   * Detect display portrait or landscape orientation if screen is not square.
   * @return <code>true</code> for portrait orientation, otherwise for landscape
   */
  boolean isPortrait() {
    // A square screen counts as landscape.
    return screenWidth < screenHeight;
  }
  
  /**
   * @return the decksAreaScreenWidth
   */
  public int getDecksAreaScreenWidth() {
    return decksAreaScreenWidth;
  }

  /**
   * @return the viewable card width
   */
  public int getCardWidth() {
    return viewableCardWidth;
  }
  
  /**
   * @return the viewable card height
   */
  public int getCardHeight() {
    return viewableCardHeight;
  }

  /**
   * @return the sizeIndexByResolution
   */
  public int getSizeIndexByResolution() {
    return sizeIndexByResolution;
  }
  
  /**
   * @return the borderColor
   */
  public int getBorderColor() {
    return borderColor;
  }

  /**
   * @return the roundingRadius
   */
  public float getRoundingRadius() {
    return roundingRadius;
  }
  
  /**
   * @return the backBitmap
   */
  public Bitmap getBackBitmap() {
    return backBitmap;
  }

  /**
   * @param backBitmap the backBitmap to set
   */
  public void setBackBitmap(Bitmap backBitmap) {
    this.backBitmap = backBitmap;
  }

  /**
   * @return the deckBorderColorFilter
   */
  public PorterDuffColorFilter getDeckBorderColorFilter() {
    return deckBorderColorFilter;
  }


  /**
   * @return count of cardset size. 
   */
  public int getCardsetSizes() {
    return cardWidthForResolution.length;
  }
  
  
  static {
    // This runs on first use of the class, so the application context and preferences must already
    // be available.
    cardsParameters.updateAll();
  }
  
  /**
   * Update all values for screen metrics, cards sizes, decorations etc.
   */
  private void updateAll(){
    DisplayMetrics dm = CardGameApplication.getAppContext().getResources().getDisplayMetrics();
    screenWidth = dm.widthPixels;
    screenHeight = dm.heightPixels;
    updateCardsMetrics();
    updateCardsDecorations();
    // Until sheets are supplied, the designed size equals the viewable size and the sheets are
    // null. Both sizes must be positive or this throws.
    setCardsDesign(viewableCardWidth, viewableCardHeight, null);
  }
  
  /**
   * Update resolution, size, card parameters.
   * @param screenWidth
   * @param screenHeight
   */
  public void updateScreenMetrics(int screenWidth, int screenHeight){
    this.screenWidth = checkCorrectDimension(screenWidth);
    this.screenHeight = checkCorrectDimension(screenHeight);
    updateScreenMetrics();
  }

  /**
   * Determines if screen is wider than 32:18. 
   * @return <code>true</code> if screen if wide, <code>false</code> otherwise
   */
  public boolean isWideScreen() {
    // Exactly 16:9 (32:18) does not count as wide.
    return (float)screenWidth/screenHeight > (32.0f/18.0f);
  }

  /**
   * Update resolution, size, card parameters.
   */
  public void updateScreenMetrics(){
    int width;
    // Screens wider than 32:18 are limited to that ratio unless the XXL shift is set. For example,
    // 2400x1080 gives 1920.
    if (sizeShift >= XXL_SIZE || !isWideScreen()) { 
      // Normal screens are used as is
      width = screenWidth;
    } else {
      // Limit wide screens
      width = (int)((32.0f/18.0f)*screenHeight); // 32x18
    }
    decksAreaScreenWidth = width;
    sizeIndexByResolution = calculateSizeIndexByResolution(width, screenHeight);
  }
  
  /**
   * Update decks sizes.
   */
  public void updateCardsMetrics(){
    // The shift must be loaded before updateScreenMetrics, which reads it to decide on the
    // wide-screen limit.
    sizeShift = loadSizeShiftForOrientation();

    updateScreenMetrics();
    
    // Get default corrected sizes index
    int zeroShiftIndex = getCorrectedIndex(sizeShift >= XXL_SIZE ? 0 : sizeShift);
    viewableCardWidth = cardWidthForResolution[zeroShiftIndex];
    viewableCardHeight = cardHeightForResolution[zeroShiftIndex];
    roundingRadius = roundingForResolution[zeroShiftIndex];
  }
  
  
  /**
   * Update decks border color from preferences. 
   */
  public void updateCardsDecorations(){
    borderColor = CardGameApplication.getAppPrefs().getInt(
      "queenieborderColor", 0xFFA0E00B);
    // MULTIPLY tints the deck border with the stored color.
    deckBorderColorFilter = new PorterDuffColorFilter(borderColor, PorterDuff.Mode.MULTIPLY);
  }

  
  // Cards sheets
  /**
   * Sets card default dimensions and cards sheets.  
   * @param cardWidth
   * @param cardHeight
   * @param sheets 
   */
  public void setCardsDesign(int cardWidth, int cardHeight, Bitmap[] sheets) {
    this.designedCardWidth = checkCorrectDimension(cardWidth);
    this.designedCardHeight = checkCorrectDimension(cardHeight);
    setSheets(sheets);
  }
  
  /**
   * Sets card sheets and recycle old bitmaps.
   * @param sheets
   */
  private void setSheets(Bitmap[] sheets) {
    // The old array is taken before the swap so it can be passed to recycleSheets after the new
    // sheets are in place.
    Bitmap[] sheetsForDelete = sheetBitmaps;
    sheetBitmaps = sheets;
    recycleSheets(sheetsForDelete);
  }

  public Bitmap getSheetByIndex(int index) {
    // Returns null while no sheets are set, which is the case right after class initialization.
    return sheetBitmaps == null ? null : sheetBitmaps[index];
  }

  /**
   * Rank must be 0..12. Over 195 wide, cards sit on four sheets: the suit stays the column and the
   * rank maps to a row inside its sheet. For example, rank 9 at 250x375 is sheet 2, row 2, so top
   * is 750. From 91 to 195 wide, one sheet has two column groups: ranks 7..12 move right by four
   * columns and restart at row 0.
   */
  public static int getSheetIndexAndRect(Rect rect, int suit, int rank, int cardWidth, int cardHeight) {
    int sheetIndex = 0;
    // These thresholds must match getSheetsCountForWidth and getSheetColumnsCountForWidth.
    if (cardWidth > 195) {
      int yCell = rankToYCellIndexed[rank];
      sheetIndex = rankToSheetIndexed[rank];
      rank = yCell;
    }
    else if (cardWidth > 90) {
      suit += rankToXCell2Column[rank];
      rank = rankToYCell2Column[rank];
    }
    rect.left = suit*cardWidth;
    rect.top = rank*cardHeight;
    rect.right = rect.left+cardWidth;
    rect.bottom = rect.top+cardHeight;
    return sheetIndex;
  }
  
  /**
   * Get sheet index and correspondent source rectangle for card bitmap of designed size.
   * @param rect
   * @param suit
   * @param rank rank of card
   * @return sheet index
   * @see #getSheetIndexAndRect(Rect, int, int, int, int)
   */
  public int getSheetIndexAndRect(Rect rect, int suit, int rank) {
    return getSheetIndexAndRect(rect, suit, rank, designedCardWidth, designedCardHeight);
  }
  
  /**
   * Get correction preferences key depended of orientation. 
   * @return
   */
  public String getCorrectionPrefKey() {
      return isPortrait() ? "cardsVCorrection" : "cardsCorrection";
  }

  /**
   * Any missing or non-numeric value gives shift 0.
   */
  private int loadSizeShiftForOrientation() {
    try {
      return Integer.parseInt(CardGameApplication.getAppPrefs().getString(getCorrectionPrefKey(), "0"));
    } catch(Throwable x) {
      return 0;
    }
  }

  /**
   * Zero or negative sizes throw instead of being stored.
   */
  private int checkCorrectDimension(int dimension) {
    if (dimension <= 0) {
      throw new IllegalArgumentException("dimension is invalid");
    }
    return dimension;
  }

  /**
   * Gets cards size index depended of display resolution.
   * @param width 
   * @param height 
   * @return cards size index
   */
  private int calculateSizeIndexByResolution(int width, int height) {
    // Freecell decks have a higher width limit
    int widthLimit = (BuildConfig.IsFreecellDeck ? 1455 : 1439);
    
    // Results are 0..4 or even indexes up to 16. The two middle steps also need a minimum height.
    int responseIndex = 0;
    if (width > 2699) {
        responseIndex = 16;
    }
    else if (width > 2300) {
        responseIndex = 14;
    }
    else if (width > 1559) {
        responseIndex = 12;
    }
    else if (width > widthLimit) {
        responseIndex = 10;
    }
    else if (width > 1279 && height >= 721) {
        responseIndex = 8;
    }
    else if (width > 1023 && height >= 601) {
        responseIndex = 6;
    }
    else if (width > 730) {
        responseIndex = 4;
    }
    else if (width > 490) {
        responseIndex = 3;
    }
    else if (width > 457) {
        responseIndex = 2;
    }
    else if (width > 330) {
        responseIndex = 1;
    }
    else if (width > 305) {
      responseIndex = 0;
    }
    else {
      // No smaller layout is supported
      AdWhirlUtil.NonFatalError.collectReport("Invalid layout size: "+width+"x"+height);
      // Widths up to 305 are reported but still fall back to the smallest size.
      responseIndex = 0;
    }
    return responseIndex;
  }
  
  /**
   * Get cardset for this orientation key.
   * @return cardset value
   */
  public String  getCardsetTypePrefKey() {
    return isPortrait() ? "cardset_portrait" : "cardset";
  }
  
  public int getSelectedCardset() {
    // The default set is 5 in portrait and 0 in landscape.
    return CardGameApplication.getAppPrefs().getInt(
      getCardsetTypePrefKey(),
      isPortrait() ? 5 : 0);
  }
  
  public void setSelectedCardset(int cardset) {
    CardGameApplication.getAppPrefsEditor().putInt(
      cardsParameters.getCardsetTypePrefKey(),
      cardset).apply();
  }
  
  /**
   * Get cardset suffix. 
   * @return cardset file name suffix, like "37x57.png"
   */
  public String getCardsetSuffix(int width, int height) {
    StringBuilder sb = new StringBuilder(16);
    sb.append(width);
    sb.append('x');
    sb.append(height);
    // Widths over 90 add 'n', and multi-sheet sets use a zip. For example, 250x375 gives
    // "250x375n.zip" and 37x57 gives "37x57.png".
    if (width > 90) {
      sb.append('n');
    }
    sb.append(getSheetsCountForWidth(width) > 1 ? ".zip" : ".png");
    return sb.toString();
  }
  
  /**
   * Get file name for sheet saving into device storage.
   * @param sheetIndex
   * @param width
   * @param height
   * @return file name without directory
   */
  public static String getSavedSheetFileName(int sheetIndex, int width, int height) {
    // For example, sheet 2 at 250x375 gives "cards250x375n-2.png", and 120x180 gives
    // "cardset120x180n.png". The sheet index is dropped for single-sheet sets.
    StringBuilder sb = new StringBuilder(24);
    int count = getSheetsCountForWidth(width);
    sb.append(count > 1 ? "cards" : "cardset");
    sb.append(width);
    sb.append("x");
    sb.append(height);
    if (width > 90) {
      sb.append('n');
    }
    if (count > 1) {
      sb.append('-');
      sb.append(sheetIndex);
    }
    sb.append(".png");
    return sb.toString();
  }
  
  /**
   * Get URL prefix of card set for the given type. 
   * @param type
   * @return
   */
  public String getCardsetFileURLPrefix(int type) {
    return D.cardsetURLForType[type] + "cards";
  }
  
  public int getCardsWidth(int sizeShift) {
    return cardWidthForResolution[getCorrectedIndex(sizeShift)];
  }
  
  public int getCardsHeight(int sizeShift) {
    return cardHeightForResolution[getCorrectedIndex(sizeShift)];
  }
  
  /**
   * Each size step moves two entries in the tables, so the shift is doubled. For example,
   * resolution index 8 with shift 1 gives 10. Sums below 0 clamp to 0, and sums past the end clamp
   * to length - 2 (16). So index 12 with shift 3 gives 18, which clamps to 16.
   */
  private int getCorrectedIndex(int sizeShift) {
    int responseIndex = sizeIndexByResolution + 2 * sizeShift;
    if (responseIndex < 0) {
      responseIndex = 0;
    }
    else if (responseIndex >= cardWidthForResolution.length) {
      responseIndex = cardWidthForResolution.length - 2;
    }
    // With no shift at resolution index 3, an area at least 640 wide bumps the result to 5 even
    // after clamping.
    if (sizeShift == 0 && sizeIndexByResolution == 3 && decksAreaScreenWidth >= 640) {
      // Wide enough area at index 3 uses the next size by default
      responseIndex = 5;
    }
    return responseIndex;
  }
  
  /**
   * Sets bitmap sheet as sheet for cards set type.
   * @param backBmp
   */
  public void applyBuiltInCardset(Bitmap backBmp, int cardsetType) {
		// cardsetType indexes the size tables and must be within 0..17. The single bitmap becomes
		// sheet 0.
		Bitmap[] sheets = new Bitmap[]{backBmp};
		setCardsDesign(cardWidthForResolution[cardsetType], cardHeightForResolution[cardsetType], sheets);
  }

  /** Load decks bitmap by width.
   * @param width wanted card width
   * @return pair with decks bitmap and index of its resId
   */
  public static Pair<Bitmap, Integer> loadBuiltInCardset(int width){
    // The search stops at the last resource entry (5), so the result is the first of the six
    // smallest widths that is at least the wanted one. For example, 60 gives 3, and 200 gives 5
    // (90 wide).
    int index = 0;
    while(cardWidthForResolution[index] < width && index < cardResIdForResolution.length - 1) index++;
  
    Resources resources = CardGameApplication.getAppContext().getResources();
    Bitmap cardsetBmp = MyBitmap.decodeResource(resources, cardResIdForResolution[index]);
    return new Pair<Bitmap, Integer>(cardsetBmp, index);
  }

  private final CharSequence backsFileSuffix = "customBack.png";

  public final String customCardsBackFileName = "queenie" + backsFileSuffix;

  /**
   * Deletes cached backs.
   */
  public void groupDeleteCachedBacks(){
    // Digits are required between the prefix and the suffix, so customCardsBackFileName
    // ("queeniecustomBack.png") is not matched.
    Utils.deleteFilesByMatch("^queenie[0-9]+x[0-9]+"+backsFileSuffix+"$");
  }

  public String getCustomBackgroundFileName() {
    StringBuilder sb = new StringBuilder(24);
    if (isPortrait()) {
      sb.append('V');
    }
    sb.append("customBackground.jpg");
    return sb.toString();
  }
  
  /**
   * Does nothing: sheets are released by the garbage collector. */
  public static void recycleSheets(Bitmap[] bmpSheets) {
  }

  /**
   * Fill card size for maximum built-in deck suited for device resolution.
   * @param cardSize
   */
  public void getMaxCardDimensionForDevice(Point cardSize) {
    DisplayMetrics dm = CardGameApplication.getAppContext().getResources().getDisplayMetrics();
    int width = dm.widthPixels;
    int height =dm.heightPixels;
    int sizeIndex;
    // The larger side is always passed as the width, so the result does not depend on orientation.
    if (width > height) {
      sizeIndex = calculateSizeIndexByResolution(width, height);
    } else {
      sizeIndex = calculateSizeIndexByResolution(height, width);
    }
    // Allow one size step above the resolution index
    sizeIndex += 2;
    // Unlike getCorrectedIndex, this clamps to the last entry (17).
    if (sizeIndex >= cardWidthForResolution.length) sizeIndex = cardWidthForResolution.length - 1;
    cardSize.x = cardWidthForResolution[sizeIndex];
    cardSize.y = cardHeightForResolution[sizeIndex];
  }
  
  public int getCardBackIndex() {
    int index = CardGameApplication.getAppPrefs().getInt("queeniebackIndex", 10);
    // A stored -1 is treated like a missing value and gives the default 10.
    if (index == -1) index = 10;
    return index;
  }
  
  public void setCardBackIndex(int index) {
    CardGameApplication.getAppPrefsEditor().putInt("queeniebackIndex", index).apply();
  }
  
  public static int getSheetsCountForWidth(int width) {
    return width > 195 ? 4 : 1;
  }
  
  /**
   * Gets count of columns in sheet. */
  public static int getSheetColumnsCountForWidth(int width) {
    return width <= 195 && width > 90 ? 2 : 1;
  }

}
