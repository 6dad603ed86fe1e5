/*
 * Chooses a cardset index, either the pending request or the selected cardset, and obtains its
 * card images. Indices 0 and 5 are rendered locally and every other index is handed to
 * DownloadFile. Rendering runs on a worker thread: it decodes a built-in 4-by-13 card image scaled
 * to the current card size and redraws each card with a rounded border onto one or more sheet
 * bitmaps. Back on the main loop the sheets are installed, or a built-in cardset is applied on
 * failure, and the listener gets the result code. Sheets are saved as PNGs from another thread,
 * which CardsetLoader later decodes in the background and passes to its listener.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Pair;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.quameto.android.solitaire.queenie.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CardsetProvider {

	/**
	 * A value of -1 means no cardset request is pending, and the adapter reads this value to
	 * decide which row shows progress.
	 */
	private static int requestedCardsetIndex = -1;
	
	@FunctionalInterface
	interface OnCompleteListener {
		void onComplete(int resultCode);
	}
	
	public static void updateCurrentCardset(Activity activity, OnCompleteListener onCompleteListener) {
		CardGameApplication.setModifiedState(2);
		
		// A pending request takes priority over the stored selection.
		int index = getRequestedCardsetIndex();
		if (index < 0)
			index = CardsParameters.cardsParameters.getSelectedCardset();

		// Index 5 selects the large source image in the generator and index 0 the regular one.
		if (index != 0 && index != 5) {
    		DownloadFile.startForResult(activity, index);
		} else {
			new CardsetGenerator(activity, index, onCompleteListener);
		}
	}
    
	static int getRequestedCardsetIndex() {
		return requestedCardsetIndex;
	}

	static void setRequestedCardsetIndex(int index) {
		requestedCardsetIndex = index;
	}
	
	static final class CardsetGenerator {
	    
		final int cardW;
	    final int cardH;
	    final float roundingRadius;

	    private int type;

	    private final OnCompleteListener onCompleteListener;
	    
		private Pair<Bitmap, Integer> builtIn;
	    
	    private Bitmap srcSheet;
	    private Rect destSheetRect;
	    
	    private Bitmap destSheetBitmap;
	    private Canvas destSheetCanvas;
	    private Bitmap[] sheets;

	    private int borderWidth;
	    private int rank = 0, suit = 0;
	    
	    private static boolean generateInProgress; // prevents a second generation from starting while one is running
	    CardsetGenerator(Activity activity, int index, OnCompleteListener onCompleteListener) {
	        this.onCompleteListener = onCompleteListener;
	        
	        CardsParameters cardsParameters = CardsParameters.cardsParameters;
	        cardW = cardsParameters.getCardWidth();
	        cardH = cardsParameters.getCardHeight();
	        roundingRadius = cardsParameters.getRoundingRadius();
	        
	    	type = index;
	    	
	    	// While a generation is running, the call is reported and returns without starting a
	    	// thread, so this listener is not called.
	    	if (AdWhirlUtil.NonFatalError.checkAndReportIf(generateInProgress))
	    		return;
	    	
	    	generateInProgress = true;
	        new Thread(() -> {
        		// The source image is decoded at 4 card widths by 13 card heights, one cell per
        		// suit and rank, matching the 4 and 13 passed when drawing.
        		int builtInCardsetResource = type == 5 ? R.drawable.largecardset300x450 : R.drawable.sourcecardset300x450;
        		srcSheet = MyBitmap.decodeScaledResource(builtInCardsetResource, cardW * 4, cardH * 13);
                
                destSheetRect = new Rect();
                sheets = new Bitmap[CardsParameters.getSheetsCountForWidth(cardW)];

        		int resultCode = doGeneration(builtInCardsetResource);
    			if (srcSheet != null)
            		srcSheet.recycle();
                
            	// The fallback is loaded here on the worker thread, so the main thread only has to
            	// apply it.
            	if (resultCode != Activity.RESULT_OK)
            		builtIn = CardsParameters.loadBuiltInCardset(cardW);

                // Results are delivered on the main loop because onPostExecute touches shared
                // cardset state and the listener.
                DeviceInfoUtils.executeOnMainLoop(() -> onPostExecute(resultCode));
	        }).start();
	    }
	    
	    private int doGeneration(int builtInCardsetResource) {
	    	if (srcSheet == null) {
    			AdWhirlUtil.NonFatalError.collectReport("failed to decode built-in cardset resource: " + builtInCardsetResource);
	    		return Activity.RESULT_CANCELED;
	    	}

            // The border width is derived from the card height, so it scales with the card size.
            borderWidth = RoundedBitmap.roundedBitmap.getBorderWidth(cardH);

            // number of ranks placed on each sheet
            int[] rowSpans;
            if (sheets.length == 1) {
                rowSpans = new int[] { 13 };
            } else {
                // The four sheets hold 4, 3, 4 and 2 ranks, which adds up to all 13.
                rowSpans = new int[] { 4, 3, 4, 2 };
            }

            int columns = CardsParameters.getSheetColumnsCountForWidth(cardW);
            // With cardW 100 and 2 columns, a sheet is 4 suits × 100 × 2 = 800 pixels wide.
            int sheetWidth = 4 * cardW * columns;

            suit = 0;
            rank = 0;

            for (int sheet = 0; sheet < rowSpans.length; sheet++) {
                // For example, 3 ranks in 2 columns give (3 + 1) / 2 = 2 rows.
                int rows = (rowSpans[sheet] + columns - 1) / columns; // rounded up
                if (!createSheetAndCanvas(sheetWidth, cardH * rows))
                    return Activity.RESULT_CANCELED;

                int ranksDrawnCount;
                // The counter advances only when a full rank is finished, so each rank takes four
                // calls, one per suit.
                for (int drawnRanks = 0; drawnRanks < rowSpans[sheet]; drawnRanks += ranksDrawnCount) {
                    ranksDrawnCount = doCardRoundingIteration();
                    if (ranksDrawnCount < 0)
                        return Activity.RESULT_CANCELED;
                }

                // A sheet is stored only after all of its ranks are drawn, so an early cancel
                // leaves later slots null.
                sheets[sheet] = destSheetBitmap;
            }
            
            return Activity.RESULT_OK;
	    }
	    
	    private void onPostExecute(int resultCode) {
    		if (resultCode != Activity.RESULT_OK)
    	        CardsParameters.recycleSheets(sheets);
    		
            CardsParameters cardsParameters = CardsParameters.cardsParameters;
			// The result can be used only if the card size has not changed since the generator
			// read it.
			boolean cardSizeRelevant = cardsParameters.getCardWidth() == cardW && cardsParameters.getCardHeight() == cardH;
			
			if (resultCode == Activity.RESULT_OK) {
	            // Saving runs off the main thread and stops at the first sheet that fails. With a
	            // stale card size, the sheets are still saved under their own size and then
	            // recycled once saving ends.
	            new Thread(() -> {
	            	int i;
	            	for (i = 0; i < sheets.length; i++)
	                    if (!saveCurrentSheet(i))
	                    	break;
            	
		            if (!cardSizeRelevant)
		            	CardsParameters.recycleSheets(sheets);
	            }).start();
			}

			if (cardSizeRelevant) {
				if (resultCode == Activity.RESULT_OK) {
            		// The sheets are passed on to CardsParameters and are not recycled here.
            		cardsParameters.setCardsDesign(cardW, cardH, sheets);
				} else {
	            	if (AdWhirlUtil.NonFatalError.checkAndReportIfNot(builtIn != null))
	            		resultCode = useBuiltInCardset(builtIn);
				}
			}

			// The flag is cleared before the listener runs, so the listener may start a new
			// generation.
			generateInProgress = false;
            if (onCompleteListener != null)
            	onCompleteListener.onComplete(resultCode);
	    }
	    
	    private boolean createSheetAndCanvas(int width, int height) {
            destSheetBitmap = MyBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // MyBitmap signals an allocation failure with its shared empty bitmap rather than with
            // null.
            if (destSheetBitmap == MyBitmap.emptyBitmap) {
            	AdWhirlUtil.NonFatalError.collectReport("failed to create generated card sheet: " + width +"x" + height);
            	return false;
            }
            destSheetCanvas = new Canvas( destSheetBitmap );
            return true;
	    }
	    
	    /**
	     * This draws the card at the current suit and rank, then advances the suit. It returns 1
	     * when the fourth suit wraps to the next rank and 0 otherwise.
	     */
	    int doCardRoundingIteration() {
            CardsParameters.getSheetIndexAndRect(destSheetRect, suit, rank, cardW, cardH);
            RoundedBitmap.roundedBitmap.drawRoundBorderedBitmap(destSheetCanvas, destSheetRect, srcSheet,  4, 13, suit, rank,
                                                                borderWidth, roundingRadius, 0xffc8c8c8, false);
            int ret = 0;
            if (++suit == 4) {
    			ret = 1;
    			++rank;
    			suit = 0;
            }
            return ret;
	    }

		private boolean saveCurrentSheet(int i) {
	        // The file name includes the sheet index and card size, and the loader rebuilds it the
	        // same way.
	        String fileName = CardsParameters.getSavedSheetFileName(i, cardW, cardH);
	        try (FileOutputStream fos = CardGameApplication.getAppContext().openFileOutput(fileName, Activity.MODE_PRIVATE)) {
	        	if (sheets[i] == null)
	        		return false;
	            sheets[i].compress(Bitmap.CompressFormat.PNG, 100, fos);
	            return true;
	        } catch (Throwable e) {
    			AdWhirlUtil.NonFatalError.collectReport("failed to save generated cardset, index " + i, e);
	        }
	        return false;
	    }
		
		private int useBuiltInCardset(Pair<Bitmap, Integer> builtInCardset) {
        	if (builtInCardset.first != null) {
				CardsParameters.cardsParameters.applyBuiltInCardset(builtInCardset.first, builtInCardset.second);
				return Activity.RESULT_OK;
        	}
        	return Activity.RESULT_CANCELED; 
		}
	}

	@FunctionalInterface
	interface OnCardsReadyListener {
		boolean onCardsReady(int cardW, int cardH, Bitmap[] sheets);
	}
	
	static final class CardsetLoader {
		final int cardW;
	    final int cardH;
	    Bitmap[] sheets;
	    
	    CardsetLoader(int cardW, int cardH, OnCardsReadyListener onCardsReadyListener, Runnable onFailure) {
	    	this.cardW = cardW;
	    	this.cardH = cardH;
	        new Thread(() -> {
	        	// A single sheet is decoded on this thread. Several sheets are decoded in
	        	// parallel, one thread each.
	        	boolean result = (sheets = new Bitmap[CardsParameters.getSheetsCountForWidth(cardW)]).length == 1 ? loadSingleSheet(0) : loadMultipleSheets();
	        	DeviceInfoUtils.executeOnMainLoop(() -> {
	            	// Sheets are recycled when loading failed or when the listener returns false
	            	// and does not keep them.
	            	if (!result || (onCardsReadyListener != null && !onCardsReadyListener.onCardsReady(cardW, cardH, sheets)))
	        	    	CardsParameters.recycleSheets(sheets);

	            	if (!result) {
		                if (onFailure != null)
		                	onFailure.run();
	            	}
        		});
	        }, "Solitaire.CardsetLoader").start();
	    }
		
		private boolean loadSingleSheet(int i) {
            Context context = CardGameApplication.getAppContext();
            String fileName = CardsParameters.getSavedSheetFileName(i, cardW, cardH);
            if (context.getFileStreamPath(fileName).exists()) {
            	// For a single two-column sheet, only the top region is decoded.
            	if (CardsParameters.getSheetColumnsCountForWidth(cardW) == 2) {
                	// decode the dual column sheet through a region decoder
                    try (FileInputStream fis = context.openFileInput(fileName)) {
                        BitmapRegionDecoder d = BitmapRegionDecoder.newInstance(fis, false);
                        // The region is 7 card heights tall: for example, 13 ranks in 2 columns
                        // round up to 7 rows, and (cardH × 14) / 2 gives that same height.
                        Rect r = new Rect(0, 0, d.getWidth(), (cardH * 14) / 2);
                        sheets[i] = d.decodeRegion(r, null);
                    } catch (Throwable e) {
                        AdWhirlUtil.NonFatalError.collectReport("regionDecoder failed", e);
                    }
                    if (sheets[i] != null)
                    	return true;
                }

            	// This runs when region decoding did not produce a bitmap, or when the sheet has
            	// only one column.
            	sheets[i] = MyBitmap.decodeFile(context, fileName);
            }
            return sheets[i] != null;
		}
		
	    private boolean loadMultipleSheets() {
	        Thread[] threads = new Thread[sheets.length];

	        for (int i = 0; i < sheets.length; i++) {
	        	int index = i;
	            threads[i] = new Thread(() -> loadSingleSheet(index), "Solitaire.LoadMultipleSheets." + i);
	            threads[i].start();
	        }

	        // Every thread is joined before results are checked, because each one writes its own
	        // slot of sheets.
	        for (int i = 0; i < sheets.length; i++) {
	        	try {
	                threads[i].join();
	            } catch (InterruptedException ignored) {
	            }
		    }

	        // Loading succeeds only if every sheet was decoded.
	        for (Bitmap sheet : sheets) {
	            if (sheet == null)
	            	return false;
	        }

	        return true;
	    }
	}
}
