/*
 * Stores one image as a BLOB in a SQLite table and reads it back, opening the database through
 * ImageDBHelper on every call. insertImage replaces the table's contents inside a transaction, and
 * getImage returns the blob from the row with the highest id.
 */
package jp.co.calrotec.evagate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 画像データ表示
 * class：ImageDB
 * 画像情報をSQLLiteDBを使用してSAVE/read表示する
 */
public class ImageDB {
	/**
	 * データテーブル作成
	 */
	private static final String TABLE_NAME = "download_image_table_wekajsfyedjo";
	private static final String COLUMN_ID = "id";						// ID用カラム
	private static final String COLUMN_BLOB = "image_blob_rnmktjymdqdw";// 画像BLOBデータ用カラム
	
	/**
	 * id is an integer primary key, so SQLite assigns it when an insert leaves it out, as
	 * insertImage does.
	 */
	public static final String CREATE_TABLE =
			String.format("create table %s(" +
							"%s integer primary key," +
							"%s blob);"
					, TABLE_NAME, COLUMN_ID, COLUMN_BLOB);
	
	/**
	 * jpegデータ書式
	 */
	public static final byte[] jfifData = {	(byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xe0, (byte)0x00,
									(byte)0x10, (byte)0x4A, (byte)0x46, (byte)0x49, (byte)0x46, (byte)0x00};
	
	/**
	 * 既存の画像データを削除し、Jpegデータ(Blob)カラムに格納する
	 * @param context ContextData
	 * @param byJpegData jpegファイルデータ
	 * @return false:insertできなかった
	 */
	
	public static boolean insertImage(Context context, byte[] byJpegData){
		// Returns false when any step throws. endTransaction without setTransactionSuccessful then
		// rolls back the delete, so the old image survives.
		boolean bReturn = true;
		
		SQLiteDatabase db = null; // DB Transaction

		try{
			// DB更新処理
			ImageDBHelper dbHelper = new ImageDBHelper(context);
			db = dbHelper.getWritableDatabase();
			
			// トランザクション開始
			db.beginTransaction();
			//Delete処理
			String sql = String.format("delete from %s "
									  , TABLE_NAME 
				);

			// Every existing row is deleted before the insert, so after a successful commit the
			// table holds only the new image.
			db.execSQL(sql);
			
			ContentValues values = new ContentValues();
			// Blobカラム更新
			values.put(COLUMN_BLOB, byJpegData);
			db.insert(TABLE_NAME, null, values);
					
			db.setTransactionSuccessful();
			
		}catch(Exception e){
			bReturn = false;
		} finally{
			if (db != null){
				db.endTransaction();
				db.close();
			}
		}
        return bReturn;
	}
	
	/**
	 * SQLLiteDBから画像データを取得する
	 * @param context ContextData
	 * @return 画像データ
	 */
	
	public static byte[] getImage(Context context){
		// Returns null when the table is empty. Exceptions are not caught; they reach the caller
		// after the cursor and database are closed.
		byte[] byImageData = null;

		SQLiteDatabase db = null; // DB Transaction
		Cursor cursor = null;

		ImageDBHelper dbHelper = new ImageDBHelper(context);

		try{
			db = dbHelper.getReadableDatabase();
			
			// Sorting by id descending makes the first row the one with the highest id.
			String sql = String.format("select %s from %s order by %s desc"
									  , COLUMN_BLOB, TABLE_NAME, COLUMN_ID 
			);

			cursor = db.rawQuery(sql, null);
			if (!cursor.moveToFirst())
				return byImageData;
			byImageData = cursor.getBlob(0);
		} finally{
			if( cursor != null) {
				cursor.close();
			}
			if (db != null){
				db.close();
			}
		}
        return byImageData;
	}
}
