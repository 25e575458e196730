/*
 * Live wallpaper whose engine repaints the whole surface whenever the surface changes or asks for
 * a redraw. Each draw reads the newest stored bytes from ImageDB and decodes them. It falls back
 * to the no_image drawable when nothing is stored or the bytes do not decode. It then stretches
 * the bitmap to the canvas's full width and height without keeping its aspect ratio.
 */
package jp.co.calrotec.evagate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * ライブ壁紙
 * class：LiveWallPaperService
 * ダウンロードした画像(ImageDB)を画面いっぱいに表示する。画像がない場合はno_imageを表示する
 */
public class LiveWallPaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new WallPaperEngine();
	}

	class WallPaperEngine extends Engine {

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			draw(holder);
		}

		@Override
		public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
			super.onSurfaceRedrawNeeded(holder);
			draw(holder);
		}

		/**
		 * 保存された画像を毎回DBから読み、画面に合わせて描画する
		 */
		private void draw(SurfaceHolder holder) {
			byte[] image = ImageDB.getImage(LiveWallPaperService.this);
			Bitmap bitmap = null;
			if (image != null) {
				bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
			}
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
			}
			// lockCanvas can give null when the surface is not ready; then nothing is drawn and
			// there is nothing to unlock.
			Canvas canvas = holder.lockCanvas();
			if (canvas == null) {
				return;
			}
			try {
				canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			} finally {
				// Posting in finally releases the lock even if drawing throws.
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}
}
