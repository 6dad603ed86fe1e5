package com.quameto.android.solitaires.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaires.MyBitmap;
import com.quameto.android.solitaires.SolitaireStubActivity;

import java.io.FileOutputStream;

/**
 * Fits a picked image to outputX x outputY: the centred part with the output's proportions
 * (aspectX:aspectY equals the output size here) is scaled to the output size and written with
 * the given quality to the app files dir under the bare file name in "output". There is no
 * interactive cropping. The result is RESULT_OK once the file is written, RESULT_CANCELED
 * otherwise.
 */
public class CropImage extends SolitaireStubActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		final Uri imageUri = intent.getParcelableExtra("imageUri");
		final int outputX = intent.getIntExtra("outputX", 0);
		final int outputY = intent.getIntExtra("outputY", 0);
		final int quality = intent.getIntExtra("quality", 90);
		final String fileName = intent.getStringExtra("output");

		// A photo may take a while to decode, so the work runs off the UI thread.
		new Thread(() -> {
			boolean saved = cropAndSave(imageUri, outputX, outputY, quality, fileName);
			runOnUiThread(() -> {
				setResult(saved ? RESULT_OK : RESULT_CANCELED);
				finish();
			});
		}, "Solitaire.CropImage").start();
	}

	private boolean cropAndSave(Uri imageUri, int outputX, int outputY, int quality, String fileName) {
		try {
			Bitmap source = MyBitmap.decodeScaledUri(this, imageUri, outputX, outputY);
			if (source == null) return false;

			// The centred part that, once scaled, covers the output exactly.
			int width = source.getWidth(), height = source.getHeight();
			float scale = Math.max((float) outputX / width, (float) outputY / height);
			int cropW = Math.min(width, Math.round(outputX / scale));
			int cropH = Math.min(height, Math.round(outputY / scale));
			Matrix matrix = new Matrix();
			matrix.setScale((float) outputX / cropW, (float) outputY / cropH);
			Bitmap result = MyBitmap.createBitmap(source, (width - cropW) / 2, (height - cropH) / 2,
					cropW, cropH, matrix, true);

			// The card back is kept as PNG, the background as JPEG.
			Bitmap.CompressFormat format = fileName.endsWith(".png")
					? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				return result.compress(format, quality, out);
			}
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport("Image crop failed", e);
			return false;
		}
	}
}
