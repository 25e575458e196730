/*
 * Compresses a Bitmap to JPEG bytes at quality 100 and hands them to ImageDB.insertImage, from
 * which LiveWallPaperService later reads the picture back.
 */
package jp.co.calrotec.evagate;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 画像データ入出力
 * class：ImageDataIo
 * ダウンロードした画像をJpegデータにしてImageDBに保存する
 */
public class ImageDataIo {
	/** Jpeg圧縮品質 */
	private static final int JPEG_QUALITY = 100;

	Context context = null;

	public ImageDataIo(Context context) {
		this.context = context;
	}

	/**
	 * 画像をJpegデータに変換し、ImageDBに保存する
	 * @param bitmap 保存する画像
	 * @throws IOException 変換または保存できなかった
	 */
	public void saveImage(Bitmap bitmap) throws IOException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Short-circuit order: if compress returns false, nothing is inserted, and either failure
		// ends in the same IOException.
		if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg)
				|| !ImageDB.insertImage(this.context, jpeg.toByteArray())) {
			throw new IOException("saveImage failed");
		}
	}
}
