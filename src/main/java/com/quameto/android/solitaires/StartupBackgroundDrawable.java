/*
 * Paints a full-bounds startup background in layers: an opaque vertical gradient, a grid of
 * translucent diamond tiles sized from the longer side, a soft radial glow, and, only when
 * StartupV2.legacyStartup is set, a logo of three cards with suit symbols. customDraw passes the
 * bounds to each painter in that fixed order, so each layer covers the ones before it. Every
 * painter reuses p, and the logo and tiles also reuse one Path and one Matrix per instance, so
 * each painter resets what it uses before drawing. The logo is built in its own design coordinates
 * and scaled into place by the matrix.
 */
package com.quameto.android.solitaires;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class StartupBackgroundDrawable extends CustomDrawable {
	/**
	 * Rebuilt with rewind for every shape on every draw, so drawing creates no new Path objects.
	 */
	private final Path path = new Path();
	/**
	 * Holds only the uniform logo scale; drawCardsLogo resets and sets it before any path is
	 * transformed.
	 */
	private final Matrix matrix = new Matrix();
	
	public StartupBackgroundDrawable() {
		// Hints room for 70 points, the size of the largest shape: the clover outline is one
		// moveTo plus 23 cubics of three points each, 1 + 69 = 70.
		path.incReserve(70);
	}

	@Override
	Drawable newInstance() {
		// Each new instance gets its own Path and Matrix, so it shares no drawing state with this
		// one.
		return new StartupBackgroundDrawable();
	}

	/**
	 * Draws the logo right-aligned in the bounds, inside a box 75% of their size. The canvas is
	 * translated by dX, dY and translated back at the end rather than saved and restored, so both
	 * translations must stay paired. Shapes are painted back to front: left card and its clover,
	 * right card and its heart, then the middle card and its spade on top, each highlight after
	 * its symbol.
	 */
	private void drawCardsLogo(Canvas logoCanvas, int width, int height, int paddingLeft, int paddingTop) {
		float logoWidth = width * 0.75f;
		float logoHeight = height * 0.75f; 

		// The design space is 1414.7 by 1331.4 units, and taking the smaller ratio keeps the
		// aspect. For 1000 by 800 bounds the box is 750 by 600, the ratios are 0.530 and 0.451, so
		// scale is 0.451 and the logo is about 637.6 by 600.
		float scale = Math.min(logoWidth/1414.7f, logoHeight/1331.4f);			
		// The first term pushes the box to the right edge and the second right-aligns the logo
		// inside it: 250 + 112.4 gives dX = paddingLeft + 362.4, and 362.4 + 637.6 ends exactly at
		// the right edge of 1000.
		float dX = paddingLeft + (width - logoWidth)*1f + (logoWidth - scale*1414.7f);					
		// Vertically the box gets 40% of the slack above it and the logo sits at the bottom of the
		// box; for height 800 that is 200 * 0.4 + 0 = 80.
		float dY = paddingTop + (height - logoHeight)*0.4f + (logoHeight - scale*1331.4f);					

		p.reset();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);
		logoCanvas.translate(dX, dY);
		
		matrix.reset();
		matrix.setScale(scale, scale);

		{ // first back
			// Each colour adds an RGB value to 0xff000000, which gives it full alpha.
			p.setColor(0xff000000+9605267);
			
			path.rewind();
			path.moveTo(60.7f, 382.1f);
			path.lineTo(508.8f, 285.5f);
			path.cubicTo(550.3f, 276.6f, 591.1f, 302.9f, 600.1f, 344.3f);
			path.lineTo(772.1f, 1141.8f);  
			path.cubicTo(781.0f, 1183.2f, 754.6f, 1224.1f, 713.2f, 1233.0f);
			path.lineTo(265.0f, 1329.7f);
			path.cubicTo(223.5f, 1338.6f, 182.7f, 1312.3f, 173.7f, 1270.9f);
			path.lineTo(1.7f, 473.3f);
			path.cubicTo(-7.2f, 431.9f, 19.2f, 391.1f, 60.7f, 382.1f);
			// The coordinates above are in design units; scaling after the path is built applies
			// the logo size to every shape in the same way.
			path.transform(matrix);
			logoCanvas.drawPath(path, p);
		}
		
		{ // front cards
			p.setColor(0xff000000+10235667);
			
			path.rewind();
			path.moveTo(69.4f, 412.6f);			
			path.lineTo(515.2f, 316.5f);
			path.cubicTo(539.2f, 311.3f, 562.8f, 326.6f, 568.0f, 350.6f);
			path.lineTo(741.1f, 1153.4f);
			path.cubicTo(746.3f, 1177.4f, 731.0f, 1201.0f, 707.0f, 1206.2f);
			path.lineTo(261.2f, 1302.3f);
			path.cubicTo(237.2f, 1307.5f, 213.6f, 1292.2f, 208.4f, 1268.2f);
			path.lineTo(35.4f, 465.3f);
			path.cubicTo(30.2f, 441.4f, 45.4f, 417.7f, 69.4f, 412.6f);
			path.transform(matrix);
			logoCanvas.drawPath(path, p);
		}
		
		{ // clover		
			p.setColor(0xff000000+1642270);			
			
			path.rewind();
			path.moveTo(240.5f, 696.0f);
			path.cubicTo(247.6f, 728.8f, 266.7f, 748.9f, 286.8f, 768.2f);
			path.cubicTo(291.3f, 772.6f, 287.5f, 776.9f, 282.7f, 773.8f);
			path.cubicTo(270.3f, 765.8f, 253.4f, 755.9f, 221.8f, 762.7f);
			path.cubicTo(187.9f, 770.0f, 169.4f, 804.7f, 181.6f, 861.2f);
			path.cubicTo(194.8f, 922.2f, 241.8f, 959.4f, 283.6f, 950.4f);
			path.cubicTo(324.3f, 941.6f, 355.2f, 895.9f, 361.3f, 869.2f);
			path.cubicTo(363.4f, 859.9f, 365.6f, 853.5f, 369.6f, 852.6f);
			path.cubicTo(372.4f, 852.0f, 374.3f, 855.1f, 375.2f, 859.7f);
			path.cubicTo(386.2f, 910.6f, 375.0f, 962.8f, 353.1f, 981.6f);
			path.cubicTo(352.4f, 982.2f, 347.1f, 989.7f, 359.8f, 989.7f);
			path.cubicTo(370.3f, 989.7f, 437.4f, 980.7f, 456.0f, 962.5f);
			path.cubicTo(458.4f, 960.1f, 454.7f, 957.0f, 451.8f, 956.9f);
			path.cubicTo(415.6f, 955.9f, 392.1f, 880.9f, 385.7f, 851.5f);
			path.cubicTo(384.7f, 847.0f, 385.1f, 843.3f, 388.5f, 842.6f);
			path.cubicTo(392.5f, 841.7f, 395.6f, 845.2f, 398.8f, 849.3f);
			path.cubicTo(417.5f, 873.1f, 455.0f, 901.6f, 500.2f, 891.9f);
			path.cubicTo(545.4f, 882.2f, 568.1f, 822.9f, 557.4f, 773.2f);
			path.cubicTo(546.7f, 723.5f, 510.8f, 688.7f, 472.4f, 696.9f);
			path.cubicTo(449.8f, 701.8f, 429.2f, 721.6f, 416.5f, 733.8f);
			path.cubicTo(413.0f, 736.9f, 409.2f, 733.0f, 412.6f, 729.3f);
			path.cubicTo(433.1f, 706.6f, 436.6f, 684.5f, 430.1f, 654.0f);
			path.cubicTo(425.7f, 633.7f, 396.1f, 595.1f, 323.8f, 610.7f);
			path.cubicTo(251.5f, 626.3f, 232.7f, 659.9f, 240.5f, 696.0f);
			path.transform(matrix);
			logoCanvas.drawPath(path, p);
		}
		
		{ // clover highlight
			
			p.setColor(0xff000000+3680301);			
			
			path.rewind();
			path.moveTo(313.3f, 620.6f);
			path.cubicTo(254.7f, 638.5f, 244.6f, 660.7f, 248.6f, 689.5f);
			path.cubicTo(249.9f, 699.1f, 254.7f, 716.5f, 263.5f, 728.8f);
			path.cubicTo(281.1f, 753.3f, 308.3f, 771.0f, 294.5f, 780.7f);
			path.cubicTo(282.3f, 789.3f, 259.5f, 754.0f, 215.9f, 770.9f);
			path.cubicTo(192.2f, 780.1f, 178.5f, 827.6f, 190.3f, 868.5f);
			path.cubicTo(201.6f, 907.4f, 239.6f, 943.7f, 271.5f, 944.7f);
			path.cubicTo(284.5f, 945.1f, 302.6f, 934.9f, 308.9f, 907.0f);
			path.cubicTo(314.3f, 883.5f, 307.9f, 844.7f, 317.4f, 815.5f);
			path.cubicTo(329.2f, 779.1f, 351.8f, 760.6f, 364.2f, 727.9f);
			path.cubicTo(374.9f, 699.8f, 376.6f, 656.5f, 373.7f, 635.5f);
			path.cubicTo(369.8f, 606.4f, 327.7f, 616.2f, 313.3f, 620.6f);
			path.moveTo(456.0f, 717.6f);
			path.cubicTo(465.2f, 722.2f, 531.5f, 855.3f, 488.3f, 857.5f);
			path.cubicTo(436.8f, 860.1f, 368.6f, 800.8f, 403.2f, 761.1f);
			path.cubicTo(430.3f, 730.1f, 446.8f, 712.9f, 456.0f, 717.6f);
			
			path.transform(matrix);
			logoCanvas.drawPath(path, p);
		}
		
		{ // first back
			p.setColor(0xff000000+9605267);
			
			path.rewind();
			path.moveTo(673.4f, 115.4f);
			path.lineTo(1117.6f, 2.4f);
			path.cubicTo(1158.7f, -8.1f, 1200.5f, 16.7f, 1211.0f, 57.8f);
			path.lineTo(1412.3f, 848.4f);  
			path.cubicTo(1422.8f, 889.5f, 1397.9f, 931.2f, 1356.8f, 941.7f);
			path.lineTo(912.6f, 1054.7f);
			path.cubicTo(871.5f, 1065.2f, 829.7f, 1040.4f, 819.2f, 999.3f);
			path.lineTo(617.9f, 208.7f);
			path.cubicTo(607.4f, 167.7f, 632.3f, 125.9f, 673.4f, 115.4f);
			path.transform(matrix);
			logoCanvas.drawPath(path, p);
		}
		
		{ // front cards
			p.setColor(0xff000000+881565);
			
			path.rewind();
			path.moveTo(683.3f, 145.5f);			
			path.lineTo(1125.3f, 33.0f);
			path.cubicTo(1149.1f, 27.0f, 1173.3f, 41.3f, 1179.3f, 65.1f);
			path.lineTo(1381.9f, 861.0f);
			path.cubicTo(1388.0f, 884.8f, 1373.6f, 909.0f, 1349.8f, 915.0f);
			path.lineTo(907.8f, 1027.5f);
			path.cubicTo(884.0f, 1033.6f, 859.8f, 1019.2f, 853.8f, 995.4f);
			path.lineTo(651.2f, 199.5f);
			path.cubicTo(645.1f, 175.7f, 659.5f, 151.6f, 683.3f, 145.5f);
			path.transform(matrix);
			logoCanvas.drawPath(path, p);
		}
		
		{ // heart			
			p.setColor(0xff000000+10235667);						
			
			path.rewind();
			path.moveTo(1000.9f, 415.6f);
			path.cubicTo(1035.8f, 317.9f, 1197.3f, 298.7f, 1231.7f, 448.1f);
			path.cubicTo(1250.6f, 530.2f, 1199.5f, 584.6f, 1156.6f, 628.6f);
			path.cubicTo(1115.1f, 671.3f, 1072.8f, 715.8f, 1071.5f, 735.5f);
			path.cubicTo(1062.8f, 718.4f, 1002.5f, 691.4f, 950.3f, 669.5f);
			path.cubicTo(893.3f, 645.6f, 822.4f, 624.7f, 804.6f, 542.3f);
			path.cubicTo(772.2f, 392.1f, 926.7f, 341.3f, 1000.9f, 415.6f);
			path.transform(matrix);
			logoCanvas.drawPath(path, p);
		}
			// Although set outside the next block, this is the colour the heart highlight is
			// filled with.
			p.setColor(0xff000000+10506573);			
		
		{ // heart highlight
			path.rewind();
			path.moveTo(1058.5f, 362.4f);
			path.cubicTo(1001.6f, 395.8f, 1008.3f, 441.2f, 1040.9f, 465.1f);
			path.cubicTo(1057.6f, 477.4f, 1116.2f, 519.5f, 1137.9f, 559.2f);
			path.cubicTo(1158.5f, 596.8f, 1142.7f, 632.4f, 1142.7f, 632.4f);
			path.cubicTo(1142.7f, 632.4f, 1248.6f, 531.9f, 1227.3f, 455.1f);
			path.cubicTo(1197.4f, 347.7f, 1115.5f, 329f, 1058.5f, 362.4f);
			path.transform(matrix);
			logoCanvas.drawPath(path, p);
		}
		
		
		
		{ // back tile

			// The middle card comes after both side cards so it overlaps them.
			p.setColor(0xff000000+9605267);

			path.rewind();
			path.moveTo(402.6f, 393.9f);
			path.lineTo(819.3f, 202.8f);
			path.cubicTo(857.9f, 185.1f, 903.5f, 202.0f, 921.1f, 240.5f);
			path.lineTo(1261.4f, 982.0f);
			path.cubicTo(1279.1f, 1020.5f, 1262.1f, 1066.1f, 1223.6f, 1083.8f);
			path.lineTo(806.9f, 1274.9f);
			path.cubicTo(768.3f, 1292.6f, 722.7f, 1275.7f, 705.1f, 1237.2f);
			path.lineTo(364.8f, 495.7f);
			path.cubicTo(347.1f, 457.2f, 364.0f, 411.6f, 402.6f, 393.9f);
			path.transform(matrix);
			logoCanvas.drawPath(path, p);
		}
		
		{ // front tile			 
		    // Components are packed as red * 65536 + green * 256 + blue on top of full alpha.
		    p.setColor(0xff000000+(170*256*256)+(114*256)+15);
			
			path.rewind();
			path.moveTo(417.7f, 421.8f);
			path.lineTo(832.2f, 231.6f);
			path.cubicTo(854.5f, 221.4f, 880.9f, 231.2f, 891.1f, 253.4f);
			path.lineTo(1233.6f, 999.8f);
			path.cubicTo(1243.8f, 1022.1f, 1234.0f, 1048.5f, 1211.8f, 1058.7f);
			path.lineTo(797.3f, 1248.9f);
			path.cubicTo(775.0f, 1259.1f, 748.6f, 1249.3f, 738.4f, 1227.1f);
			path.lineTo(395.9f, 480.6f);
			path.cubicTo(385.7f, 458.3f, 395.4f, 432.0f, 417.7f, 421.8f);
			path.transform(matrix);
			logoCanvas.drawPath(path, p);
		}
	
		{ // spade			 		 
		    p.setColor(0xff000000+(3*256*256)+(3*256)+4);
		    
			path.rewind();
			path.moveTo(851.0f, 594.4f); // 1
			path.cubicTo(803.0f, 585.3f, 744.2f, 577.5f, 733.8f, 564.5f); // 2
			path.cubicTo(736.3f, 581.4f, 703.3f, 630.9f, 676.0f, 674.6f); // 3
			path.cubicTo(643.0f, 727.5f, 609.9f, 776.6f, 642.6f, 840.9f); // 4
			path.cubicTo(700.6f, 955.0f, 830.0f, 899.2f, 840.7f, 811.2f); // 5
			path.cubicTo(853.4f, 842.4f, 871.3f, 902.3f, 846.6f, 921.9f); // 6
			path.cubicTo(844.4f, 923.6f, 843.4f, 928.6f, 846.6f, 928.7f); // 7
			path.cubicTo(875.5f, 929.2f, 932.3f, 897.2f, 940.4f, 891.1f); // 8
			path.cubicTo(950.3f, 883.7f, 938.4f, 883.8f, 937.5f, 883.8f); // 9
			path.cubicTo(910.9f, 882.0f, 874.2f, 849.1f, 852.6f, 806.5f); // 10
			path.cubicTo(928.3f, 857.5f, 1052.7f, 792.6f, 1000.5f, 676.7f); // 11
			path.cubicTo(970.8f, 610.3f, 903.6f, 604.3f, 851.0f, 594.4f); // 12
			path.transform(matrix);
			logoCanvas.drawPath(path, p);
		}
		
		{ // spade highlight
	
			p.setColor(0xff000000+(0x55*256*256)+(0x4c*256)+0x57);
			
			path.rewind();			

			path.moveTo(738.6f, 576.5f);
			path.cubicTo(738.6f, 576.5f, 734.2f, 592.1f, 714.4f, 625.6f);
			path.cubicTo(687.3f, 671.6f, 648.6f, 727.5f, 639.5f, 765.3f);
			path.cubicTo(631.5f, 798.1f, 648.4f, 881.7f, 725.6f, 898.5f);
			path.cubicTo(794.0f, 913.4f, 773.3f, 819.4f, 796.7f, 767.1f);
			path.cubicTo(834.0f, 683.8f, 916.6f, 622.1f, 783.6f, 591.8f);
			path.cubicTo(755.9f, 585.4f, 738.6f, 576.5f, 738.6f, 576.5f);
			path.transform(matrix);
			logoCanvas.drawPath(path, p);
		}
		
		// Undoes the translation so later drawing on this canvas is not offset.
		logoCanvas.translate(-dX, -dY);
	}
    
    /**
     * Fills the bounds with a top-to-bottom gradient; both ends share the same x, so colour varies
     * only with y, and CLAMP repeats the end colours outside that span.
     */
    private void drawBackGradient(Canvas canvas, float left, float top, float right, float bottom){
		p.reset();

		p.setShader(new LinearGradient(left, top, left, bottom, 0xff000000+15616, 0xff000000+3369246, Shader.TileMode.CLAMP));

		canvas.drawRect(left, top, right, bottom, p);
		
		// Clears the shader so later uses of p that skip reset carry no gradient.
		p.setShader(null);
    }

	/**
	 * Covers the frame with a grid of diamonds, each inscribed in a tileWidth by tileHeight cell.
	 */
	private void drawTiles(Canvas canvas, float left, float top, float right, float bottom) {
		float frameWidth = right - left;
		float frameHeight = bottom - top;
		
		float longerSide = Math.max(frameWidth, frameHeight);
		
		// Tile sizes and offsets are in units of a 512-wide design; a 1024 by 768 frame gives rate
		// 2 and 194 by 366 cells.
		float rate = longerSide/512f;
		
		float tileWidth = 97f*rate;
		float tileHeight = 183f*rate;
		
		float halfTileWidth = tileWidth/2f;
		float halfTileHeight = tileHeight/2f;
		
		
		// The grid is laid out over a square of the longer side centred on the frame. The shorter axis
		// starts half the excess earlier: for that 768-high frame beginTop = top - 272 - 128.
		float beginLeft = left - 16f*rate - (longerSide - frameWidth)/2f;
		float beginTop = top - 136f*rate - (longerSide - frameHeight)/2f;

		float endRight = right;
		float endBottom = bottom;
		
		p.reset();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);
	
		
		// Black with partial alpha, so the tiles darken the gradient beneath them.
		p.setColor(0x2e000000);

		// With empty bounds longerSide is 0, so beginTop equals top and endBottom equals bottom, and
		// neither loop runs.
		for(float curTop = beginTop; curTop < endBottom; curTop = curTop + tileHeight){		
			// Skips rows that end above the frame; in the 1024 by 768 case the first row spans top
			// - 400 to top - 34 and is skipped, so drawing starts at top - 34.
			if(curTop + tileHeight < top) continue;			
			// Columns run until their left edge reaches right, so the last column may extend past
			// the right edge.
			for(float curLeft = beginLeft; curLeft < endRight; curLeft = curLeft + tileWidth){				
				if(curLeft + tileWidth < left) continue;

				// diamond-shaped tile inscribed in the current cell
				path.rewind();
				// Starts at the left corner and goes round through the top, right and bottom
				// corners; the fill closes the contour.
				path.moveTo(curLeft, curTop + halfTileHeight);
				path.rLineTo(halfTileWidth, -halfTileHeight);
				path.rLineTo(halfTileWidth, halfTileHeight);
				path.rLineTo(-halfTileWidth, halfTileHeight);
				path.rLineTo(-halfTileWidth, -halfTileHeight);
				
				canvas.drawPath(path, p);
			}
		}
	}


	/**
	 * Adds a glow fading from partial alpha at its centre to zero alpha at radius r, centred
	 * horizontally and 72% of the way down. For 1000 by 800 bounds the centre is (500, 576) and r
	 * is 440; CLAMP keeps everything beyond r at the transparent end colour.
	 */
	private void drawLightGradient(Canvas canvas, float left, float top, float right, float bottom) {
    	float w = right - left;
    	float h = bottom - top;
    	
    	float r = Math.min(w, h)*0.55f;
    	
		p.reset();
		

		p.setShader(new RadialGradient(left + w*0.5f, top + h*0.72f, r, 0x6e8bc34a, 0x008bc34a, Shader.TileMode.CLAMP));

		canvas.drawRect(left, top, right, bottom, p);
		
		p.setShader(null);
	}
    
	@Override
	public void customDraw(Canvas canvas, Rect bounds) {
		final int left = bounds.left;
		final int right = bounds.right;
		final int top = bounds.top;
		final int bottom = bounds.bottom;				
		
    	drawBackGradient(canvas, left, top, right, bottom);		
    	drawTiles(canvas, left, top, right, bottom);
    	drawLightGradient(canvas, left, top, right, bottom);

    	if (StartupV2.legacyStartup){
			// bounds.left and bounds.top serve as padding, so the logo is placed relative to the
			// bounds origin.
			drawCardsLogo(canvas, bounds.width(), bounds.height(), bounds.left, bounds.top);
    	}
	}

	@Override
	public int getOpacity() {
		// The back gradient fills the whole bounds with fully opaque colours.
		return PixelFormat.OPAQUE;
	}
}
