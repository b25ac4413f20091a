/*
 * Defines the schema of the local message store and creates its single messages table through
 * SQLiteOpenHelper, which calls onCreate when the database is first opened and no file exists yet.
 * The table and column constants are shared with MessagesProvider and the context menus, which
 * build their selections from them.
 */
package com.normevex.softphone.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_MESSAGES = "messages";
	/**
	 * Named _id because Android's CursorAdapter requires that column; AUTOINCREMENT keeps ids from
	 * being reused after rows are deleted.
	 */
	public static final String TABLE_MESSAGES_COL_ID = "_id"; 
	public static final String TABLE_MESSAGES_COL_TIMESTAMP = "timestamp";
	public static final String TABLE_MESSAGES_COL_TYPE = "type";
	public static final String TABLE_MESSAGES_COL_RECIPIENT = "recipient";
	public static final String TABLE_MESSAGES_COL_MESSAGE = "message";

	/**
	 * Values stored in the type column; MessagesProvider.Type repeats them.
	 */
	public static final int INCOMING_MESSAGE = 1;
	public static final int OUTGOING_MESSAGE = 2;
	
	private static final String DB_NAME = "NormeVexSoftPhoneDB";
	private static final int DB_VERSION = 1;
	
	private static final String CREATE_TABLE_MESSAGES = "CREATE TABLE " + TABLE_MESSAGES 
													  + " (" + TABLE_MESSAGES_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
													  + TABLE_MESSAGES_COL_TIMESTAMP + " INT NOT NULL, "
													  + TABLE_MESSAGES_COL_TYPE + " INT NOT NULL, "
													  + TABLE_MESSAGES_COL_RECIPIENT + " TEXT NOT NULL, "
													  + TABLE_MESSAGES_COL_MESSAGE + " TEXT NOT NULL);";
	
	
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_MESSAGES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
