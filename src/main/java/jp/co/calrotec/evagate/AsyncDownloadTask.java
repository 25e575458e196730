/*
 * Downloads one image from a server in three HTTP steps, saves it and opens the live wallpaper
 * chooser. onPreExecute runs on the UI thread, where it shows a spinner that cannot be cancelled
 * and reads the WebView user agent. doInBackground copies its nine string parameters into static
 * fields, which all three request methods read. It then calls httpDownloadStart (POST proc=begin,
 * which returns a session string), httpDownloadBitmap (GET proc=dl, passing that session as acc)
 * and httpDownloadEnd (POST proc=end), in that order, before calling setWallPaper. The result
 * string is empty on success, and onPostExecute then finishes the activity; any other text is
 * shown in an alert whose OK button finishes it.
 */
package jp.co.calrotec.evagate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * ファイルダウンロードタスク<br>
 * 壁紙のダウンロードを行う
 */
public class AsyncDownloadTask extends AsyncTask<String, String, String>{

	/** アクティビティのコンテキスト */
	Context context = null;

	/** WallPaperSetのインスタンス */
	WallPaperSet app = null;

	/** プログレスダイアログ */
	ProgressDialog progressDialog = null;

	/** プロトコル名(http or https) */
	private static String protocol_name;

	/** ホスト名 */
	private static String host_name;

	/** ダウンロードパス */
	private static String down_path;

	/** ファイルタイプ */
	private static String obj_type;

	/** ファイルID */
	private static String obj_id;

	/** site_mmmsid */
	private static String site_mmmsid;

	/** 横幅 */
	private static String disp_width;

	/** 縦幅 */
	private static String disp_height;

	/** サイトチェック用文字列 */
	private static String sitecheck = null;

	/** ダウンロードエラーメッセージ */
	private static String download_error_msg = "";
	
	/** 端末のUserAgent文字列 */
	static private String userAgentString = "";


	/**
	 * コンストラクタ
	 * @param c アクティビティのコンテキスト
	 */
	public AsyncDownloadTask(WallPaperSet c) {
		super();
		// context and app hold the same WallPaperSet: context is used for dialogs and system
		// services, app only for finish().
		this.context = c;
		this.app = c;
	}

	@Override
	protected void onPreExecute() {
		// プログレスダイアログを作成
		this.progressDialog = new ProgressDialog(this.context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("ダウンロード中...");
		progressDialog.setCancelable(false);
		progressDialog.show();

		// The WebView needed to read the user agent is built here on the UI thread, and the result
		// is kept in a static field so the background requests can send it.
		userAgentString = getUserAgentString();
	}



	@Override
	protected String doInBackground(String... params) {

		// 各種、変数の値設定
		AsyncDownloadTask.protocol_name = params[0];
		// params must hold at least nine entries in this order: protocol, host, path, obj type,
		// obj id, mmmsid, width, height, sitecheck. These assignments sit outside the try below,
		// so a shorter array throws instead of producing an error message.
		AsyncDownloadTask.host_name		= params[1];
		AsyncDownloadTask.down_path		= params[2];
		AsyncDownloadTask.obj_type		= params[3];
		AsyncDownloadTask.obj_id		= params[4];
		AsyncDownloadTask.site_mmmsid	= params[5];
		AsyncDownloadTask.disp_width	= params[6];
		AsyncDownloadTask.disp_height	= params[7];
		AsyncDownloadTask.sitecheck	= params[8];

		Log.d("test", "protocol_name :" + AsyncDownloadTask.protocol_name);
		Log.d("test", "host_name :" + AsyncDownloadTask.host_name);
		Log.d("test", "down_path :" + AsyncDownloadTask.down_path);
		Log.d("test", "obj_type :" + AsyncDownloadTask.obj_type);
		Log.d("test", "obj_id :" + AsyncDownloadTask.obj_id);
		Log.d("test", "mmmsid :" + AsyncDownloadTask.site_mmmsid);
		Log.d("test", "width :" + AsyncDownloadTask.disp_width);
		Log.d("test", "height :" + AsyncDownloadTask.disp_height);
		Log.d("test", "sitecheck :" + AsyncDownloadTask.sitecheck);

		// The static message persists from earlier tasks, so it is cleared here. Success is
		// signalled only by it still being empty when returned.
		AsyncDownloadTask.download_error_msg = "";
		String session = null;
		try {
			session = httpDownloadStart();
			Bitmap bitmap = httpDownloadBitmap(session);
			
			Log.d("test", "bitmap width :" + bitmap.getWidth());
			Log.d("test", "bitmap height :" + bitmap.getHeight());
			
			// Runs only after the bitmap download returned, so a failure in either earlier step
			// skips the end notification.
			httpDownloadEnd(session);
			Log.d("test", "山田bitmap:" + bitmap);
			// An IOException from saving falls to the generic branch below. A null bitmap does
			// too, because getWidth above throws, and the user sees the wallpaper-setting failure
			// text.
			setWallPaper(bitmap);
		} catch (HttpException eh) {
			String tmp_msg = eh.getMessage();
			// Transport and parse failures throw HttpException with no message and get the generic
			// download-failure text. Non-200 responses carry the server's body, which is shown
			// verbatim.
			if(tmp_msg == null) {
				AsyncDownloadTask.download_error_msg = "ダウンロードに失敗しました";
			} else {
				AsyncDownloadTask.download_error_msg = tmp_msg;
			}
		} catch (Exception e) {
			String tmp_msg = e.getMessage();
			// "no_sim_err" is the sentinel thrown by httpDownloadStart when no SIM serial is
			// available.
			if((tmp_msg != null) && (tmp_msg.equals("no_sim_err") == true)) {
				AsyncDownloadTask.download_error_msg = "SIMカードを挿入してください";
			} else {
				AsyncDownloadTask.download_error_msg = "壁紙の設定に失敗しました";
			}
		}
		return AsyncDownloadTask.download_error_msg;
	}

	@Override
	protected void onPostExecute(String result) {
		if(this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
		// result is never null, because every path in doInBackground assigns a non-null string.
		if(result.equals("") == true) {
			this.app.finish();
		} else {
			showAlert(result);
		}
	}

	/***
	 * Http通信でダウンロード開始要求<br>
	 * Httpメソッド：POST
	 * @return セッションID
	 * @throws Exception
	 */
	private String httpDownloadStart() throws Exception {

		Uri.Builder ub1 = new Uri.Builder();
		ub1.scheme(AsyncDownloadTask.protocol_name);
		ub1.encodedAuthority(AsyncDownloadTask.host_name);
		ub1.path(AsyncDownloadTask.down_path);
		String uri = ub1.toString();
		// Decoding reverses the percent-encoding that Uri.Builder applied, so the POST uses the
		// path text as given.
		uri = URLDecoder.decode(uri);
		Log.d("test", "httpDownloadStart_uri :" + uri);

		HttpPost hp = new HttpPost(uri);

		// User-Agent設定
		hp.setHeader("User-Agent", userAgentString);

		// 各種、情報取得
		TelephonyManager mTelMgr = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
		String devid = mTelMgr.getDeviceId();				// 固体識別情報
		String subid = mTelMgr.getSubscriberId();			// 契約者識別子
		String osver = Build.VERSION.RELEASE;				// OS バージョン
		String aid	 = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String simno = "";									// SIMカードのシリアル番号

		int simStat = mTelMgr.getSimState();
		// The SIM serial is read only when the SIM is ready. Otherwise simno stays empty and the
		// check below throws "no_sim_err".
		if (simStat == TelephonyManager.SIM_STATE_READY) {
			simno = mTelMgr.getSimSerialNumber();
		}

		// A null serial and an empty serial are both treated as a missing SIM.
		if(simno == null || simno.length() == 0) {
			throw new Exception("no_sim_err");
		}

		// パラメータ設定
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("proc"		, "begin"));
		nameValuePair.add(new BasicNameValuePair("obj_type"	, AsyncDownloadTask.obj_type));
		nameValuePair.add(new BasicNameValuePair("obj_id"	, AsyncDownloadTask.obj_id));
		nameValuePair.add(new BasicNameValuePair("smn"		, simno));
		nameValuePair.add(new BasicNameValuePair("dvi"		, devid));
		nameValuePair.add(new BasicNameValuePair("ssi"		, subid));
		nameValuePair.add(new BasicNameValuePair("osv"		, osver));
		nameValuePair.add(new BasicNameValuePair("aid"		, aid));
		nameValuePair.add(new BasicNameValuePair("mmmsid"	, AsyncDownloadTask.site_mmmsid));
		// sitecheck is optional and omitted when null; the other two requests follow the same
		// rule.
		if(AsyncDownloadTask.sitecheck != null) {
			nameValuePair.add(new BasicNameValuePair("sitecheck", AsyncDownloadTask.sitecheck));
		}

		try {
			hp.setEntity(new UrlEncodedFormEntity(nameValuePair));
		} catch (Exception e) {
			Log.d("test", e.toString());
			// A message-less HttpException maps to the generic download-failure text in
			// doInBackground.
			throw new HttpException();
		}

		DefaultHttpClient dhc = new DefaultHttpClient();
		HttpResponse response = null;
		try {
			response = dhc.execute(hp);
		} catch (Exception e) {
			Log.d("test", e.toString());
			throw new HttpException();
		}

		// Only status 200 counts as success. The whole response body becomes the session string
		// and is sent unchanged as acc in the later two requests.
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			try {
				String session = EntityUtils.toString(response.getEntity(), "UTF-8");
				dhc.getConnectionManager().shutdown();
				return session;

			} catch (Exception e) {
				Log.d("test", e.toString());
				throw new HttpException();
			}
		}

		// For any other status the body is read as the error message and thrown, so the server's
		// text reaches the alert.
		int status = response.getStatusLine().getStatusCode();
		Log.d("test", "status code :" + status);
		String error_msg;
		try {
			error_msg = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			Log.d("test", e.toString());
			throw new HttpException();
		}

		dhc.getConnectionManager().shutdown();
		throw new HttpException(error_msg);
	}


	/***
	 * バイナリデータダウンロード（Bitmap）<br>
	 * Httpメソッド：GET
	 * @param [session] セッション
	 * @return Bitmap図形情報
	 * @throws HttpException
	 */
	private Bitmap httpDownloadBitmap(String session) throws HttpException {

		Uri.Builder ub2 = new Uri.Builder();
		ub2.scheme(AsyncDownloadTask.protocol_name);
		ub2.encodedAuthority(AsyncDownloadTask.host_name);
		ub2.path(AsyncDownloadTask.down_path);
		ub2.appendQueryParameter("obj_type",AsyncDownloadTask.obj_type);
		ub2.appendQueryParameter("obj_id", AsyncDownloadTask.obj_id);
		ub2.appendQueryParameter("proc", "dl");
		// appendQueryParameter percent-encodes the session, so any characters in the server's
		// reply survive in the query.
		ub2.appendQueryParameter("acc", session);
		ub2.appendQueryParameter("mmmsid", AsyncDownloadTask.site_mmmsid);
		if(AsyncDownloadTask.sitecheck != null) {
			ub2.appendQueryParameter("sitecheck", AsyncDownloadTask.sitecheck);
		}
		String uri = ub2.toString();
		// セッションを含むクエリはログに出さない
		Log.d("test", "httpDownloadBitmap_uri :" + Uri.parse(uri).buildUpon().clearQuery().build());

		HttpGet hg = new HttpGet(uri);

		// User-Agent設定
		hg.setHeader("User-Agent", userAgentString);

		DefaultHttpClient dhc = new DefaultHttpClient();
		HttpResponse response = null;
		try {
			response = dhc.execute(hg);
		} catch (Exception e) {
			Log.d("test", e.toString());
			throw new HttpException();
		}

		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			InputStream is = null;
			Bitmap bitmap;
			try {
				// A length of 0 is rejected. An unknown length (negative) still passes and is
				// decoded.
				if(response.getEntity().getContentLength() == 0) {
					Log.d("test", "getContentLength == 0");
					throw new HttpException();
				}
				// Buffering reads the whole body into memory before the decoder sees it.
				HttpEntity bufHttpEntity = new BufferedHttpEntity(response.getEntity());
				is = bufHttpEntity.getContent();
				// decodeStream returns null for data it cannot decode. That null reaches
				// doInBackground, where bitmap.getWidth throws.
				bitmap = BitmapFactory.decodeStream(is);

			} catch (Exception e) {
				Log.d("test", e.toString());
				throw new HttpException();
			} finally {
				// A failure while closing also throws HttpException, which replaces any exception
				// from the try block.
				if(is != null) {
					try {
						is.close();
					} catch (Exception e) {
						Log.d("test", e.toString());
						throw new HttpException();
					}
				}
			}
			Log.d("test", "-------------------- yamada_4 --------------------");
			dhc.getConnectionManager().shutdown();
			return bitmap;
		}

		int status = response.getStatusLine().getStatusCode();
		Log.d("test", "status code :" + status);
		String error_msg = null;
		try {
			error_msg = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			Log.d("test", e.toString());
			throw new HttpException();
		}

		dhc.getConnectionManager().shutdown();
		throw new HttpException(error_msg);
	}


	/**
	 * Http通信でダウンロードの終了を通知<br>
	 * Httpメソッド：POST
	 * @param [session] セッション
	 * @throws HttpException
	 */
	private void httpDownloadEnd(String session) throws HttpException{

		Uri.Builder ub3 = new Uri.Builder();
		ub3.scheme(AsyncDownloadTask.protocol_name);
		ub3.encodedAuthority(AsyncDownloadTask.host_name);
		ub3.path(AsyncDownloadTask.down_path);
		String uri = ub3.toString();
		
		Log.d("test", "httpDownloadEnd_uri :" + uri);

		HttpPost hp = new HttpPost(uri);

		// User-Agent設定
		hp.setHeader("User-Agent", userAgentString);

		// パラメータ設定
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("obj_type"	, AsyncDownloadTask.obj_type));
		nameValuePair.add(new BasicNameValuePair("obj_id"	, AsyncDownloadTask.obj_id));
		nameValuePair.add(new BasicNameValuePair("acc"		, session));
		nameValuePair.add(new BasicNameValuePair("proc"		, "end"));

		nameValuePair.add(new BasicNameValuePair("mmmsid"	, AsyncDownloadTask.site_mmmsid));
		if(AsyncDownloadTask.sitecheck != null) {
			nameValuePair.add(new BasicNameValuePair("sitecheck", AsyncDownloadTask.sitecheck));
		}
		
		try {
			hp.setEntity(new UrlEncodedFormEntity(nameValuePair));
		} catch (Exception e) {
			Log.d("test", e.toString());
			throw new HttpException();
		}

		DefaultHttpClient dhc = new DefaultHttpClient();
		HttpResponse response = null;
		try {
			response = dhc.execute(hp);
		} catch (Exception e) {
			Log.d("test", e.toString());
			throw new HttpException();
		}

		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			// On 200 the response body is ignored; only the status matters.
			dhc.getConnectionManager().shutdown();
			return;
		}

		int status = response.getStatusLine().getStatusCode();
		Log.d("test", "status code :" + status);
		String error_msg;
		try {
			error_msg = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			Log.d("test", e.toString());
			throw new HttpException();
		}

		dhc.getConnectionManager().shutdown();
		throw new HttpException(error_msg);
	}

	/**
	 * Android端末のバージョンをチェックする。
	 * @return 1:2.2.1以上　0:それ未満
	 */
	private int checkAndroidVer() {

		Log.d("test", "VERSION.RELEASE:" + Build.VERSION.RELEASE);

		String ver = Build.VERSION.RELEASE;
		String normalized_ver = "";
		// 数値とドットのみ取り出す
		for(int i = 0; i < ver.length(); i++) {
			// Keeps leading digits and dots and stops at the first other character, so "2.3.4-xyz"
			// becomes "2.3.4".
			if(Character.isDigit(ver.charAt(i)) == false) {
				if(ver.charAt(i) != '.') {
					break;
				}
			}
		    normalized_ver += String.valueOf(ver.charAt(i));
		}
		Log.d("test", "normalized_ver : " + normalized_ver);

		// 数値の領域を分割
		String[] splited_ver = normalized_ver.split("\\.");

		// バージョンを算出
		int ver_total = 0;
		// Each part is weighted by position: "2.2.1" gives 20000+200+1 = 20201. Parts after the
		// third are ignored. An empty piece, for example from a release string that starts with a
		// letter, makes parseInt throw NumberFormatException.
		for(int i = 0; i < splited_ver.length; i++) {
			if(i == 0) {
				ver_total += Integer.parseInt(splited_ver[i]) * 10000;
			} else if(i == 1) {
				ver_total += Integer.parseInt(splited_ver[i]) * 100;
			} else if(i == 2) {
				ver_total += Integer.parseInt(splited_ver[i]) * 1;
			} else {
				break;
			}
		}
		Log.d("test", "total : " + ver_total);

		// バージョンに応じて、flagを設定
		int os_ver = 0;		
		// "2.2" gives 20200 and yields 0; "2.2.1" gives 20201 and "4.0" gives 40000, and both
		// yield 1.
		if(ver_total >= 20201) {
		// 20201=2.2.1 20200=2.2.0 20100=2.1.0 10000=1.0.0
			os_ver = 1;
		}
		Log.d("test", "os_ver : " + os_ver);
		return os_ver;
	}


	/**
	 * Bitmap画像を横に2つ並べた、幅が倍の画像を生成する。
	 * @param src_bmp ダウンロードしたBitmap画像
	 * @return 元画像を横に2つ並べた画像
	 */
	private Bitmap joinWallPaperBitmap(Bitmap src_bmp) {
		Bitmap work_bmp = src_bmp.copy(Bitmap.Config.ARGB_8888, true);
		int bmp_w = work_bmp.getWidth();
		int bmp_h = work_bmp.getHeight();

		// ピクセルデータを取得
		int[] pixels = new int[bmp_w * 2 * bmp_h];
		// The row stride is twice the source width. This first call fills the left half of each
		// row starting at offset 0, and the second call, starting at offset bmp_w, fills the right
		// half. A 480x800 source becomes 960x800.
		work_bmp.getPixels(pixels, 0, bmp_w * 2, 0, 0, bmp_w, bmp_h);
		work_bmp.getPixels(pixels, bmp_w, bmp_w * 2, 0, 0, bmp_w, bmp_h);

		// ベースとなるBitmap（画像Aと画像B）を用意
		Bitmap bmp = Bitmap.createBitmap(pixels, bmp_w * 2, bmp_h, Bitmap.Config.ARGB_8888);

		return bmp;
	}

	/**
	 * 画像を保存し、ライブ壁紙の選択画面を起動する。
	 * @param bitmap ダウンロードしたBitmap画像
	 * @throws IOException
	 */
	private void setWallPaper(Bitmap bitmap) throws IOException{
		// The image is handed to ImageDataIo before the chooser starts. An IOException from saving
		// propagates to doInBackground's generic branch.
		ImageDataIo sn = new ImageDataIo(this.context);
		sn.saveImage(bitmap);
		
		Intent intent = new Intent();
		// This action opens the system live wallpaper picker.
		intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
		
		//インテントの実行
		this.context.startActivity(intent);

	}

	/**
	 * ブラウザのエンジン部分のUserAgentを取得する。
	 * @return UserAgent文字列
	 */
	private String getUserAgentString() {
		Log.d("test", "1");
		// The WebView exists only to read its default user agent and is destroyed right after.
		WebView wv = new WebView(this.context);
		Log.d("test", "2");
		WebSettings webSettings = wv.getSettings();
		String userAgentString = webSettings.getUserAgentString();
		wv.destroy();
		
		Log.d("test", "userAgentString :" + userAgentString);
		return userAgentString;
	}


	/**
	 * アラートメッセージを表示する。<br>
	 * ＯＫボタン時に、アクティビティを終了する。<br>
	 * @param message エラーメッセージ
	 */
	public void showAlert(String message){
		AlertDialog.Builder ab = new AlertDialog.Builder(this.context);
		// The dialog cannot be dismissed with Back, so OK is the only way out and always finishes
		// the activity.
		ab.setCancelable(false);
		AlertDialog ald = ab.create();
		ald.setTitle("エラー");
		ald.setMessage(message);
		ald.setButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				app.finish();
			}
		});
		ald.show();
	}



}
