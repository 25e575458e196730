/*
 * Builds a download URL from the launching Intent's extras and string resources, then saves the
 * response into a download folder on external storage. onStart assembles the query and passes it
 * to downLoad, which makes sure the folder exists and takes the last path segment as the file
 * name. downloadDecome checks that name with checkFileName. If the name is rejected, it asks the
 * user for a new one through a dialog and calls itself again; once the name is valid, it runs
 * doDownload on an AsyncTask and finishes the activity afterwards. doDownload sends the uid as a
 * cookie and streams the body to the file, reporting progress through toasts posted to the UI
 * thread.
 */
package jp.co.calrotec.evagate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evagate処理のActivityクラス
 * onStartからIntent作成、ダウンロードを開始する
 */
public class Evagate_decActivity extends Activity{
	/**
	 * Result codes of checkFileName. downloadDecome starts the download only on FILENAME_OK and
	 * uses the other codes to choose the dialog message.
	 */
	private static final int FILENAME_OK = 0;
	private static final int FILENAME_LENGTH_0 = 1;
	private static final int FILENAME_SAME_NAME = 2;
	private static final int FILENAME_ILLEGAL_NAME = 3;
	/**
	 * testモードフラグ
	 */
	protected boolean mbTest = false;
	/**
	 * テスト用文字列
	 */
	protected String mTest;
	/**
	 * onCreate
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * URLデータをBase64でのデコードを行う
     * @param base64Str デコード対象String
     * @return デコード済みデータ
     */
    public byte[] decodeBase64(String base64Str) {

        // Maps each character to its 6-bit value; characters outside A-Z, a-z, 0-9, '+' and '/'
        // (such as '=' padding) leave 0 in iArray. The output is sized length*3/4+1, so a
        // 4-character input gets 4 bytes, of which 3 are written and the last stays 0. The array
        // is returned at that full size.
        int base64StrCnt = base64Str.length();
        int[] iArray = new int[base64StrCnt];
        byte[] byteData = new byte[base64StrCnt * 3 / 4 + 1];

        for (int i = 0; i < base64StrCnt; i++) {
            char code = base64Str.charAt(i);
            if ('A' <= code && code <= 'Z') {
                iArray[i] = code - 'A';
            } else if ('a' <= code && code <= 'z') {
                iArray[i] = code - 'a' + 26;
            } else if ('0' <= code && code <= '9') {
                iArray[i] = code - '0' + 52;
            } else if (code == '+') {
                iArray[i] = 62;
            } else if (code == '/') {
                iArray[i] = 63;
            }
        }

        int cnt = 0;
        int i = 0;
        // Decodes every full group of four except the last, so i stops at the start of the final
        // group or partial group. Each group of four 6-bit values packs into three bytes: the
        // first value plus the top 2 bits of the second, the low 4 bits of the second plus the top
        // 4 of the third, and the low 2 bits of the third plus all of the fourth.
        for (i = 0; i < base64StrCnt - 4; i = i + 4) {
            byteData[cnt++] = (byte) ((iArray[i] & 0x3f) << 2
                    | (iArray[i + 1] & 0x30) >>> 4);
            byteData[cnt++] = (byte) ((iArray[i + 1] & 0x0f) << 4
                    | (iArray[i + 2] & 0x3c) >>> 2);
            byteData[cnt++] = (byte) ((iArray[i + 2] & 0x03) << 6
                    | iArray[i + 3] & 0x3f);

        }

        // The tail is chosen by length mod 4. With 8 characters the loop ends at i=4 and this
        // branch decodes the second group. With 6 characters i is also 4, and one byte comes from
        // the remaining two; with 7, two bytes come from the remaining three. A remainder of 1
        // decodes nothing more.
        if ((base64StrCnt % 4) == 0) {
            byteData[cnt++] = (byte) ((iArray[i] & 0x3f) << 2
                    | (iArray[i + 1] & 0x30) >>> 4);
            byteData[cnt++] = (byte) ((iArray[i + 1] & 0x0f) << 4
                    | (iArray[i + 2] & 0x3c) >>> 2);
            byteData[cnt++] = (byte) ((iArray[i + 2] & 0x03) << 6
                    | iArray[i + 3] & 0x3f);
        } else if ((base64StrCnt % 4) == 2) {
            byteData[cnt++] = (byte) ((iArray[i] & 0x3f) << 2
                    | (iArray[i + 1] & 0x30) >>> 4);
        } else if ((base64StrCnt % 4) == 3) {
            byteData[cnt++] = (byte) ((iArray[i] & 0x3f) << 2
                    | (iArray[i + 1] & 0x30) >>> 4);
            byteData[cnt++] = (byte) ((iArray[i + 1] & 0x0f) << 4
                    | (iArray[i + 2] & 0x3c) >>> 2);
        }

        return byteData;
    }
    
    /**
     * onStart アプリ起動時処理
     */
    @Override
    public void onStart(){
    	super.onStart();
    	
    	//パラメータ取得
    	Intent intent = getIntent();
        // All parameters come from the launching Intent's Bundle. actype must be non-null because
        // indexOf is called on it below.
        Bundle extras = intent.getExtras();
        String pProtocol = getString(R.string.protocol_name);
        String pHost = getString(R.string.host_name);
        String pMmmsid = getString(R.string.mmmsid);
    	String pActype = extras.getString("actype");	//actype
    	String pOobj_type = extras.getString("obj_type");//obj_type
    	String pObj_id = extras.getString("obj_id");	//obj_id
    	String pDldata = extras.getString("dldata");	//dldata

    	String pUid = extras.getString("uid");			//uid(エンドユーザ情報)
    	String pSiteCheck = extras.getString("sitecheck");
    	Uri.Builder builder = new Uri.Builder();

    	//Intentからダウンロード用のHTTPリクエストを作成
    	//For variable parameters
    	builder.scheme(pProtocol);
    	// Scheme and host come from string resources, and dldata becomes the path segment after
    	// /index.php/. downLoad later uses the last segment of this path as the local file name.
    	builder.encodedAuthority(pHost);
    	builder.path("/index.php/" + pDldata);
    	builder.appendQueryParameter("mmmsid", pMmmsid);
    	builder.appendQueryParameter("actype", pActype);
    	// The id parameter is added only when actype contains "binary"; it takes the id extra if
    	// present and "signature" otherwise.
    	if( (pActype.indexOf("binary")!=-1) ){
    		if(extras.getString("id")!=null){
    			builder.appendQueryParameter("id", extras.getString("id"));
    		}else{
    			builder.appendQueryParameter("id", "signature");
    		}
    	}
    	builder.appendQueryParameter("type", "dec");
    	builder.appendQueryParameter("obj_type", pOobj_type);
    	builder.appendQueryParameter("obj_id", pObj_id);
    	// date is always sent empty. When sitecheck is present, a second date entry carrying its
    	// value is appended below, so the query then holds both.
    	builder.appendQueryParameter("date", "");

    	builder.appendQueryParameter("dummy", ".");	//ダミー値を設定
    	builder.appendQueryParameter("uid", pUid);
    	// A present sitecheck also shows a long toast before the Uri is built.
    	if(pSiteCheck!=null){
    		Toast.makeText(Evagate_decActivity.this, "タイムマシン使用中です。",Toast.LENGTH_LONG).show();
    		builder.appendQueryParameter("date", pSiteCheck);
    	}
    	mTest = getString(R.string.test_mode);
    	// mbTest is true only when the test_mode resource equals "test" exactly.
    	mbTest = (mTest.compareTo("test") == 0);

    	Uri uri = builder.build();
    	
    	// The raw uid travels on to doDownload, where it becomes the suid cookie.
    	downLoad(uri, pUid);
    }
    
    /**
     * 起動処理
     * @param strUrl 起動URL
     */
    protected void InvokeIntent(String strUrl){
    	// Parses the string and delegates to the Uri overload, which starts an ACTION_VIEW Intent.
    	Uri uri = Uri.parse(strUrl);
    	InvokeIntent(uri);
    }
    
    /**
     * 起動処理
     * @param uri 起動URL
     */
    protected void InvokeIntent(Uri uri){
    	Intent i = new Intent(Intent.ACTION_VIEW, uri);
    	startActivity(i);
    }
    
    /**
     * エラーダイアログ表示
     * @param aStr
     */
    protected void showAlert(String aStr){
    	// The dialog's OK button finishes the activity, so dismissing an error shown here ends the
    	// screen.
    	AlertDialog.Builder ab = new AlertDialog.Builder(this);
    	AlertDialog ald = ab.create();
    	ald.setTitle("エラー");
    	ald.setMessage(aStr);
    	ald.setButton("OK", new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dlg, int w){
    			finish();
    		}
    	});
    	ald.show();    	
    }
    
    //-------------------------------------------------------------
    // ダウンロード関連
    //-------------------------------------------------------------
    protected void downLoad(Uri uri, String decodedUid) {
        
        // The base path comes from getExternalStoragePath, which checks environment variables
        // before the platform default.
        String OutPath = getExternalStoragePath() + "/download"; // 出力パス
        
        Log.d("test", "----- out path= -----" + OutPath);

        // 出力パスディレクトリの確認
        File downloadPath = new File(OutPath);

        try {
            // A missing directory is created together with its parents. If creation fails or
            // throws, the method returns without downloading and without finishing the activity.
            if( ! downloadPath.exists()) {
                // サブディレクトリを含めて作成するにはmkdirs
                if(! downloadPath.mkdirs()) {
                    // 作成失敗
                    return;
                }
            }
        } catch (Exception e) {
            return;
        }

        // The file name is the last segment of the encoded path, so /index.php/abc.dmt gives
        // abc.dmt. With an empty dldata the path ends in a slash; split drops the trailing empty
        // string, and the name becomes index.php.
        String[] tempString = uri.getEncodedPath().split("/");
        String outputFileName = tempString[tempString.length - 1];
        
        // ダウンロードの開始からの流れ
        downloadDecome(downloadPath, outputFileName, uri, decodedUid, true);
    }

    /**
     * An empty name gives FILENAME_LENGTH_0. Otherwise the state starts as FILENAME_ILLEGAL_NAME,
     * so any exception while building the File or resolving canonical paths leaves it illegal.
     */
    int checkFileName(File downloadPath, String outputFileName, boolean checkSameFile) {
        int fileNameState = FILENAME_OK;
        
        // ファイル名の判定は4通り
        if(outputFileName.length() <= 0){ // [ファイル名・チェック] 0文字
            fileNameState = FILENAME_LENGTH_0;
        } else { 
            fileNameState = FILENAME_ILLEGAL_NAME;
            try{
                File outputFile = new File(downloadPath, outputFileName);
                long fileSize = outputFile.length();
                // A name such as ../x resolves outside downloadPath and is rejected. A same-name
                // match counts only when checkSameFile is set and the existing file has a non-zero
                // length.
                if(!isInsideDirectory(downloadPath, outputFile)){ // [ファイル名・チェック] 出力パスの外を指すファイル名
                    fileNameState = FILENAME_ILLEGAL_NAME;
                } else if(checkSameFile && outputFile.exists() && 0 < fileSize){ // [ファイル名・チェック] 同じ名前のファイルあり
                    fileNameState = FILENAME_SAME_NAME;
                } else{ // ファイル名は正常
                    fileNameState = FILENAME_OK;
                }
            } catch(Exception e) { // [ファイル名・チェック] ファイル作成でエラー（不正なファイル名）
                fileNameState = FILENAME_ILLEGAL_NAME;
            }
        }
        
        return fileNameState;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The separator is
     * added to the base so that a sibling such as /sdcard/download2/x does not count as inside
     * /sdcard/download.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
    
    protected void downloadDecome(final File downloadPath, final String outputFileName, final Uri uri, final String decodedUid, boolean checkSameFile) {
        // Parameters are final because the dialog listeners and the AsyncTask capture them. The
        // dialog path calls this method again with the user's name and checkSameFile false, so a
        // renamed file that already exists is accepted and later overwritten by doDownload.
        final String fileUrl = uri.toString();
        // ファイル名の判定は4通り
        int fileNameState = checkFileName(downloadPath, outputFileName, checkSameFile);
        
        if (fileNameState != FILENAME_OK) { // ファイル名に異常がある
            // 名前変更ダイアログ表示
            final EditText editView = new EditText(this);
            // The edit box is prefilled with the rejected name minus the template extension for
            // the current carrier code.
            editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

            // ファイル名として表示 - 拡張子を抜く
            // replace removes every occurrence of the extension, not only a trailing one. OK
            // appends the extension again.
            String inputFileName = outputFileName.replace(UtilityMisc.getTemplateFileExtension(this), "");
            editView.setText(inputFileName);

            // 各ケースごとのダイアログメッセージを設定
            String message = "";
            switch(fileNameState) {
                case FILENAME_LENGTH_0: // [ファイル名・チェック] 0文字
                    message = "ファイル名が指定されていません。\n名前を変えて保存しますか？";
                    break;
                case FILENAME_SAME_NAME: // [ファイル名・チェック] 同じ名前のファイルあり
                    message = "既に同じ名前のファイルがダウンロードされています。\n名前を変えて保存しますか？";
                    break;
                case FILENAME_ILLEGAL_NAME: // [ファイル名・チェック] ファイル作成でエラー（不正なファイル名）
                    message = "ファイル名に使えない文字列が指定されています。";
                    break;
            }

            new AlertDialog.Builder(this)
                .setMessage(message) // メッセージを生成
                .setTitle("名前入力") // タイトル
                .setView(editView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){

                        // The typed text plus the extension is checked again by the recursive
                        // call, so a name that escapes the folder reopens the dialog. Because the
                        // extension is always added, an empty entry still yields a non-empty name
                        // such as .dmt.
                        String newOutputFileName = editView.getText().toString();
                        
                        String ext = UtilityMisc.getTemplateFileExtension(Evagate_decActivity.this);
                        // [ファイル名・チェック] テンプレートファイルの拡張子を自動で付加する
                        newOutputFileName = newOutputFileName + ext;
                        downloadDecome(downloadPath, newOutputFileName, uri, decodedUid, false);
                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){
                        // ダウンロードを終了する
                        Toast.makeText(Evagate_decActivity.this,"ダウンロードを中止しました。",Toast.LENGTH_LONG).show();
                        // Cancelling ends the activity without downloading.
                        finish();
                        return;
                    }
                }
                )
                .show();
        } else { // ファイル名に異常がない
            // ダウンロード開始
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // doDownload handles its own errors, so doInBackground always returns null.
                    doDownload(fileUrl, downloadPath, outputFileName, decodedUid);
                    return null;
                }

                // doDownload runs off the UI thread. finish() follows whether or not the download
                // succeeded.
                @Override
                protected void onPostExecute(Void result) {
                    finish();
                }
            }.execute();
        }
    }

    /**
     * Streams the response to outputFileDir/outputFileName in 16 KiB chunks. Any exception shows a
     * failure toast and deletes the partly written file. Streams are closed in finally, and errors
     * while closing are ignored.
     */
    protected void doDownload(String fileUrl, File outputFileDir, String outputFileName, String decodedUid) {
        InputStream     inputStream        = null;
        BufferedOutputStream bufferedOutpuStream = null;
        BufferedInputStream bufferedInputStream = null;
        File            outputFile         = null;

        final int BUFFER_SIZE = 16*1024;

        try {
            // ダウンロード開始
            showToast("ダウンロード開始");
            URL         url                = new URL(fileUrl);
            URLConnection cn               = url.openConnection();

            TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            manager.getSimOperatorName();

            // The uid is sent as the suid cookie on the request.
            cn.setRequestProperty("Cookie", "suid=" + decodedUid);

            cn.connect();

            int fileSize = cn.getContentLength();
            Integer contentsize, allsize;
            allsize = 0;
            inputStream         = cn.getInputStream();

            // InputStremが開けない場合
            if( inputStream == null ) {
                // エラー
                Log.e(getClass().getName(), "Unable to create InputStream for Url:" +  fileUrl );

            }

            outputFile = new File( outputFileDir + "/" + outputFileName );
            Log.d("DownloadAsyncTask", "file open");
            
            // An existing file is deleted first and the stream is then opened in overwrite mode,
            // so the download replaces any file of that name.
            if(outputFile.exists()){
                outputFile.delete();
                outputFile = new File(outputFileDir, outputFileName);
                
            } 
            bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
            bufferedOutpuStream = new BufferedOutputStream(new FileOutputStream(outputFile, false), BUFFER_SIZE);

                
                byte[] buffer = new byte[BUFFER_SIZE];
                // read returns the number of bytes actually filled, and exactly that many are
                // written; -1 marks the end of the body.
                while ((contentsize = bufferedInputStream.read(buffer)) != -1) {
                    // ファイル読み込み
                    Log.d("read","[size]"+contentsize.toString());
                    allsize += contentsize;

                    bufferedOutpuStream.write(buffer, 0, contentsize);
                }

                bufferedOutpuStream.flush();
                showToast("ダウンロード完了しました。");
            
        } catch (Exception e) {
            System.out.println(e);
            showToast("ダウンロードに失敗しました。");
            // outputFile is set only after connecting, so a failure while connecting deletes
            // nothing.
            if( outputFile != null ) {
                outputFile.delete();
            }
        } finally {
            // ファイルを閉じる、Streamを閉じる
            try {
                if( bufferedOutpuStream != null ) {
                    bufferedOutpuStream.flush();
                    bufferedOutpuStream.close();
                }
                if( bufferedInputStream != null ) {
                    bufferedInputStream.close();
                }
                if( inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                // うまくいけば、ここは呼ばれない
            }
        }
    }

    /**
     * doDownload runs off the UI thread, so its toasts are posted to it.
     */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(Evagate_decActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private String getExternalStoragePath() {
        // The WebView is created only to read the default user-agent string and is destroyed right
        // away. It needs the UI thread, which holds here because onStart reaches this method.
        WebView appWebView = new WebView(this);

        WebSettings appSettings = appWebView.getSettings();

        String appUserAgent = appSettings.getUserAgentString();
        appWebView.destroy();

        Pattern p = Pattern.compile("SC-02B");
        Matcher m = p.matcher(appUserAgent);


        // The first environment variable wins when set. Otherwise the second is used, unless the
        // user agent matches the pattern above; in that case, as when neither variable is set, the
        // platform external storage directory is returned.
        String path = System.getenv("EXTERNAL_STORAGE_DOCOMO");
        if (path == null) {
            path = System.getenv("EXTERNAL_STORAGE2");
            if (path != null) {
                if (m.find()) {
                    path = Environment.getExternalStorageDirectory().getPath();
                }
            } else {
                path = Environment.getExternalStorageDirectory().getPath();
            }
        }
        return path;
    }
}
