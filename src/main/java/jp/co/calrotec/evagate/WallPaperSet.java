/*
 * Handles the app's entry intents: a launcher start opens the site's top page in an external
 * browser, while a view link is routed by its type query parameter. Links of type pic may first
 * register device and SIM identifiers with the server by form POST, then ask the user to confirm
 * before an AsyncDownloadTask fetches the wallpaper; other types are forwarded as extras to
 * Evagate_decActivity. Protocol, host and paths are read from string resources in onStart into
 * static fields that registerSimNo and DownloadWallPaper read later, so onStart must run first.
 * Any exception in onStart is shown in a non-cancelable error dialog that finishes the activity.
 */
package jp.co.calrotec.evagate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class WallPaperSet extends Activity {
    
	/**
	 * Return codes of getCarrier; any operator name that matches neither of the first two falls
	 * back to 3.
	 */
	private static final int CARRIER_DOCOMO = 1;
	private static final int CARRIER_KDDI = 2;
	private static final int CARRIER_SB = 3;
    /**
     * Static fields let the dialog callback and the download task see values that onStart and
     * DownloadWallPaper stored earlier; being static, they are shared by every instance of this
     * activity.
     */
    private static String sitecheck;
    private static String obj_type;
    private static String obj_id;
    private static String mmsesid;
    /**
     * site_mmmsid is set only for pic links and is sent both in the account POST and to the
     * download task.
     */
    private static String site_mmmsid;
    private static String protocol_name;
    private static String host_name;
    private static String acc_path;
	private static String down_path;
	private static String site_path;
	/**
	 * Screen size in pixels as strings, filled only on view intents and passed on to the download
	 * task.
	 */
	private static String disp_width;
	private static String disp_height;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*
		 * 画面回転対応コード
		 */
		Configuration config = getResources().getConfiguration();
		// Locks the requested orientation to the one in effect at creation; any other orientation
		// value leaves it unlocked.
		if( config.orientation == Configuration.ORIENTATION_PORTRAIT ){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}else if( config.orientation == Configuration.ORIENTATION_LANDSCAPE ){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		}
	}
	
	public void onStart() {
		
	  try{
			super.onStart();
			
			// Intentを取得する
			Intent intent = getIntent();
			
			// Intentの持つアクション
			String action = intent.getAction();
			
		    // Resource values are reloaded on every start, before either branch needs them.
		    protocol_name = getString(R.string.protocol_name);           
		    host_name = getString(R.string.host_name);
		    acc_path = getString(R.string.acc_path);
		    down_path = getString(R.string.down_path);
		    site_path = getString(R.string.site_path);
		    
			//Intentに含まれているデータを取得
			intent.getExtras();
	        if ( Intent.ACTION_VIEW.equals(action)){
	        	//画面サイズの取得
				WindowManager wm = getWindowManager();
				Display disp = wm.getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				disp.getMetrics(metrics);
				disp_width = String.valueOf(metrics.widthPixels);
				disp_height = String.valueOf(metrics.heightPixels);
	            Uri uri = intent.getData();
	            Log.d("test",uri.toString());
	            String scheme = uri.getScheme();
	            Log.d("test",scheme);
	            // getQueryParameter returns null when type is absent, so matches throws and the
	            // catch shows the error dialog; matches needs the whole value to be pic, not just
	            // contain it.
	            String objType = uri.getQueryParameter("type");
	            if(objType.matches("pic")){
		            site_mmmsid = uri.getQueryParameter("mmmsid");
	            	//AccountPost
	            	String acc = uri.getQueryParameter("acc");
	            	// Registration runs before the dialog is built; if it throws, for example
	            	// no_sim_err when no ready SIM serial is readable, no dialog appears and the
	            	// exception message is shown instead.
	            	if(acc!=null){
	            		registerSimNo(acc);
	            	}
	            	//DL確認ダイアログ表示
	            	// AlertDialog.Builder を作成
	            	// 引数：コンテキストを指定
	            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
	            	alertDialogBuilder.setTitle("確認");
	            	alertDialogBuilder.setMessage("壁紙をダウンロードします。\nよろしいですか。");
	            	
	            	// Download starts only from the positive button, and unlike the cancel path
	            	// the activity is not finished here.
	            	alertDialogBuilder.setPositiveButton("ダウンロード", new DialogInterface.OnClickListener() {
	            		@Override
	            		public void onClick(DialogInterface dialog, int which) {
	   	            		//ダウンロード実行
	            			DownloadWallPaper(uri);
	            		}
	            	});
	            	
	            	alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
	            		@Override
	            		public void onClick(DialogInterface dialog, int which) {
	            	        finish();
	            		}
	            	});
	            	
	            	// 戻るボタンでもダイアログを消せない
	            	alertDialogBuilder.setCancelable(false);
	            	
	            	AlertDialog alertDialog = alertDialogBuilder.create();
	            	alertDialog.show();
                	
	            }else{
		            String actype = uri.getQueryParameter("actype");
		            // These locals shadow the static obj_id and sitecheck, so the statics keep
		            // whatever values they held before.
		            String obj_id = uri.getQueryParameter("obj_id");
		            String dldata = uri.getQueryParameter("dldata");
		            String uid = uri.getQueryParameter("uidNo");
		            String sitecheck = uri.getQueryParameter("sitecheck");
		            
		            // 明示的Intentオブジェクトを生成
		            Intent dec_i = new Intent(this, Evagate_decActivity.class);
		            dec_i.putExtra("actype",actype);
		            // actype must be present: a null value throws before startActivity is reached.
		            // Only binary links carry an id extra.
		            if(actype.equals("binary")){
			            String id = uri.getQueryParameter("id");
			            dec_i.putExtra("id",id);
		            }
	            	dec_i.putExtra("obj_type",objType);
	            	dec_i.putExtra("obj_id",obj_id);
	            	dec_i.putExtra("dldata",dldata);
	            	dec_i.putExtra("uid",uid);
	            	// The sitecheck extra is added only when the link has one, so the receiving
	            	// activity sees it absent otherwise.
	            	if(sitecheck!=null){
	                	Log.d("test","タイムマシン使用中");
	                	dec_i.putExtra("sitecheck",sitecheck);
	            	}
	            	// Intentを発行する
	            	startActivity(dec_i);
		    	 	finish();
	            }
	        }else if(Intent.ACTION_MAIN.equals(action)){
	    		//起動
	        	Uri.Builder uriBuilder = new Uri.Builder();
	        	// Builds the top-page URL from resources: scheme, authority and site_path, then
	        	// uid, mmmsid, actype=page and page_id=sys_top in that order.
	        	uriBuilder.scheme(protocol_name);
	        	uriBuilder.encodedAuthority(host_name);
	        	uriBuilder.path(site_path);
	        	String mmmsid = getString(R.string.mmmsid);
	        	uriBuilder.appendQueryParameter("uid", "NULLGWDOCOMO");
	        	uriBuilder.appendQueryParameter("mmmsid", mmmsid);
	        	uriBuilder.appendQueryParameter("actype","page");
	        	uriBuilder.appendQueryParameter("page_id","sys_top");
	        	Uri uri = uriBuilder.build();
                Log.d("test", uri.toString());
	            InvokeIntent(uri);
    	 	    // The activity closes right after handing the URL to the browser.
    	 	    finish();
	        }
        }catch(Exception e){
        	String msg = e.getMessage();
        	showAlert(msg);
        }
    }
	/**
	 * 外部ブラウザを起動する
	 * @param url
	 */
	protected void InvokeIntent(String url) {
		//外部ブラウザ起動
        Uri uri = Uri.parse(url);
        this.InvokeIntent(uri);
	}
	/**
	 * 外部ブラウザを起動する
	 * @param uri
	 */
	protected void InvokeIntent(Uri uri) {
		//外部ブラウザ起動
        Log.d("test", "ブラウザ起動:"+uri.toString());
		// Any app that handles ACTION_VIEW for this URI may receive it; if none does,
		// startActivity throws ActivityNotFoundException.
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}
	//キャリア取得
	protected int getCarrier(){
		//キャリア判別
		TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);		
		// Matching is a case-sensitive substring search on the network operator name; an empty
		// name falls through to the last case.
		String ch_carrier = telephonyMgr.getNetworkOperatorName();
		if (ch_carrier.contains("DOCOMO")){
			return WallPaperSet.CARRIER_DOCOMO;
		}else if(ch_carrier.contains("KDDI")){
			return WallPaperSet.CARRIER_KDDI;
		}else{
			return WallPaperSet.CARRIER_SB;
		}
	}
	
	protected void registerSimNo(String acc)throws Exception {
		String simno = "";
		String devid = "";
		String subid = "";
		String osver = "";
		String aid = "";
	// シムシリアルの取得
	TelephonyManager telMamager =(TelephonyManager)
	getSystemService(Context.TELEPHONY_SERVICE);
	devid = telMamager.getDeviceId();
	subid = telMamager.getSubscriberId();
	osver = Build.VERSION.RELEASE;
	aid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	int simStat = telMamager.getSimState();
	// The SIM serial is read only when the SIM is ready; any other state leaves simno empty, which
	// leads to no_sim_err.
	if (simStat == TelephonyManager.SIM_STATE_READY){
		simno = telMamager.getSimSerialNumber();
	}
	if( simno == null || simno.length() == 0 ){
		throw new Exception("no_sim_err");
	}else{
		//送信先URI生成
    	Uri.Builder uriBuilder = new Uri.Builder();
    	uriBuilder.scheme(protocol_name);
    	uriBuilder.encodedAuthority(host_name);
    	uriBuilder.path(acc_path);
    	// The builder has no query, so the string is just scheme, authority and acc_path.
    	String uri = uriBuilder.toString();
        Log.d("test", "uri :"+uri);
    	
    	//HTTPクライアント、ポスト作成
    	HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(uri);
        
        //ｈｔｔｐヘッダ追加
        httppost.setHeader("User-Agent", this.getUserAgentString());
        
        //パラメータ設定
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        // Fields are sent in the order added; site_mmmsid comes from the link handled in onStart.
        nameValuePair.add(new BasicNameValuePair("proc", "acc"));
        nameValuePair.add(new BasicNameValuePair("smn", simno));
        nameValuePair.add(new BasicNameValuePair("ssi", subid));
        nameValuePair.add(new BasicNameValuePair("dvi", devid));
        nameValuePair.add(new BasicNameValuePair("osv", osver));
        nameValuePair.add(new BasicNameValuePair("aid", aid));
        nameValuePair.add(new BasicNameValuePair("acc", acc));
        nameValuePair.add(new BasicNameValuePair("mmmsid", site_mmmsid));
        
        //送信エンコーディング、暗号化をセットする場合はここで実装する
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));
        //送信
        HttpResponse httpresponse = httpclient.execute(httppost);
        int status = httpresponse.getStatusLine().getStatusCode();
        // The connection manager is shut down once the status has been read, before the status is
        // checked.
        httpclient.getConnectionManager().shutdown();
        // Any status other than 200 raises an exception with no message, which onStart shows in
        // the error dialog.
        if (status!= HttpStatus.SC_OK){
        	//エラー処理
        	throw new Exception();
        }
        
	}
	}
	
	
	/**
	 * 壁紙をダウンロード
	 * @param uri
	 */
	protected void DownloadWallPaper(Uri uri){

		/**
		 * 必要なパラメータの取得
		 */
		obj_type = uri.getQueryParameter("obj_type");
	    obj_id = uri.getQueryParameter("obj_id");
	    sitecheck = uri.getQueryParameter("sitecheck");
	    //AsyncTaskでダウンロード実行
	      AsyncDownloadTask downloadTask = new AsyncDownloadTask(this);
	      // Arguments are positional: protocol, host, download path, object type, object id, site
	      // id, width, height, then sitecheck, which may be null.
	      downloadTask.execute(new String[]{protocol_name,host_name, down_path,obj_type,obj_id,site_mmmsid,disp_width,disp_height,sitecheck});
	    
	}
	
	/**
	 * ユーザーエージェントの取得
	 * @return
	 */
	private String getUserAgentString(){
    	//ｈｔｔｐヘッダ用のユーザーエージェントを取得
    	WebView webV = new WebView(this.getApplicationContext());
    	WebSettings wset = webV.getSettings();
    	String userAgentString = wset.getUserAgentString();
    	webV.destroy();
    	Log.d("test", "userAgentString :"+userAgentString);

    	return userAgentString;		
	}
	public void showAlert(String message){
		
		// AlertDialog.Builder を作成
		// 引数：コンテキストを指定
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		//キャンセル不可
		ab.setCancelable(false);
		//AlertDialogを作成
		AlertDialog ald = ab.create();
		
		ald.setTitle("エラー");
		ald.setMessage(message);
		// Since the dialog is not cancelable, OK is the only way to dismiss it, and it also
		// finishes the activity.
		ald.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
            	finish();
            }
		});
		ald.show();
	}

}
