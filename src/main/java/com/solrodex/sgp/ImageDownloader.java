/*
 * Downloads an image from a URL on a background AsyncTask, decodes it to a Bitmap, and writes it
 * as PNG to the given file path, creating parent folders first. The saved path, or null on any
 * failure, goes to the callback through onPostExecute on the main thread. Each task copies the
 * callback when it is created, so a later downloadImage call that replaces the field does not
 * redirect results of tasks already started.
 */
package com.solrodex.sgp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import com.solrodex.sgp.log.SgpLogger;

/**
 * URLで指定されたイメージをダウンロードしてパスで指定したファイルに
 * PNGで保存するクラス
 */
public class ImageDownloader {

	/** ログ用のタグ */
	private static final String logTag = ImageDownloader.class.getSimpleName();

	/** アプリケーションインスタンス */
	private SgpApplication app = null;
	
	/** ユーザーインターフェースコンテキスト */
	private Context context = null;
	/**
	 * ダウンロードが終了した時に呼び出されるコールバックインターフェイス
	 */
	public interface ImageCallback {
		/**
		 * ダウンロード処理が終了した時に呼ばれる
		 * @param imageFile 保存された画像のファイル（失敗時はnull）
		 */
		public void onImageSaved(String imageFile);
	}
	/** イメージダウンロードのコールバック */
	private ImageCallback callback = null;

	/**
	 * コンストラクタ
	 * @param context ユーザーインターフェースコンテキスト
	 */
	public ImageDownloader(Context context) {
		// コンテキストの保存
		this.context = context;
		this.app = SgpApplication.getInstance(this.context);
	}

	/**
	 * タスクハンドラ
	 */
	class ImageDownloadTask extends AsyncTask<String, Void, String> {
		/** このダウンロードを依頼したコールバック */
		private final ImageCallback callback = ImageDownloader.this.callback;

		@SuppressLint("DefaultLocale")
		@Override
		protected String doInBackground(String... params) {
			Bitmap bitmap = null;
			try {
				// params[0] is the URL and params[1] is the target path, matching the argument
				// order passed to execute in downloadImage.
				URL url = new URL(params[0]);
				String imageFile = params[1];
				// get image data
				InputStream in = url.openStream();

				// image to bitmap
				bitmap = BitmapFactory.decodeStream(in);
				in.close();

				if( bitmap != null ){
					// create folder
					// 親フォルダを取得
					String parentPath = new File(imageFile).getParent();
					// 保存用フォルダを作成
					File parentDir = new File(parentPath);	
					// mkdirs creates every missing level of the path. Its result is not checked,
					// so a failure shows up as an IOException when the file is opened below.
					if( !parentDir.exists() ){
						parentDir.mkdirs();
					}
					// save bitmap
					// 指定したパスで画像保存用ストリームを開く
					OutputStream out = new FileOutputStream(imageFile, false);

					try {
						// 画像を保存
						bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
						out.flush();
					} finally {
						// 画像保存用ストリームを閉じる
						out.close();
					}
					bitmap.recycle();
					return imageFile;
				}

			} catch (MalformedURLException e) {
				SgpLogger.error(logTag, e.getMessage());
			} catch (IOException e) {
				SgpLogger.error(logTag, e.getMessage());
			} finally {
				if( bitmap != null ){
					bitmap.recycle();
				}
			}
			// Reached after a caught exception or a failed decode, so the callback receives null.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// With no callback set, the result is dropped.
			if (callback != null) {
				callback.onImageSaved(result);
			}
		}
	}

	/**
	 * 画像のダウンロード依頼
	 * @param callback ダウンロード終了後に呼び出されるコールバック
	 * @param imageUrl 画像のURL
	 * @param imageFile 保存するローカルファイルのパス
	 */
	public void downloadImage(ImageCallback callback, String imageUrl,
			String imageFile) {
		// Must be assigned before the task is created, because the task's field initializer reads
		// this.callback during construction.
		this.callback = callback;
		new ImageDownloadTask().execute(imageUrl, imageFile);
	}

}
