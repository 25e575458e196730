/*
 * Opens the image database file named by DB_NAME through SQLiteOpenHelper, which calls onCreate to
 * run ImageDB.CREATE_TABLE only when that file is first created.
 */
package jp.co.calrotec.evagate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 画像データ保存用DBのオープンヘルパー
 * class：ImageDBHelper
 * ImageDBのテーブルを作成する
 */
public class ImageDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "image.db";
	private static final int DB_VERSION = 1;

	public ImageDBHelper(Context context) {
		// The null argument selects SQLite's default cursor factory.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ImageDB.CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
