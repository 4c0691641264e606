/*
 * Stores chat data in SQLite in four tables: contacts in users, messages, blocked user ids in
 * black_list, and user id to custom name pairs in alt_names. Static methods pass each call to one
 * lazily built instance, which shares the single writable connection opened by the nested helper.
 * Loading the helper class first runs its static block. That block may copy in a database file,
 * then opens the file once to choose the schema version. An older file therefore goes through
 * onUpgrade, which adds any missing columns or tables.
 */
package com.ralviren.brucha.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.ralviren.brucha.models.Message;
import com.ralviren.brucha.registration.CurrentApplication;
import com.ralviren.brucha.search.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalData {

	private static GlobalData instance;
	private SQLiteDatabase database;
	
	/**
	 * Synchronized so that only one instance is built. The first call loads GlobalDataBase, runs
	 * its static block and opens the writable database.
	 */
	public synchronized static GlobalData getInstance() {
		if (instance == null) {
			instance = new GlobalData();
		}
		return instance;
	}
	
	
	public static List<String> getBlockedUsers() {
		return getInstance().getBlockedUsersFromBlackList();
	}
	
	/**
	 * Loops over the original list and removes from a copy, so iteration is never disturbed. Each
	 * blocked user costs one black_list query. If a blocked user appears twice, each pass removes
	 * one copy, so both go.
	 */
	public static List<User> clearData(List<User> users) {
		List<User> clearList = new ArrayList<User>(users);
		for (User user : users) {
			if (GlobalData.isUserBlocked(user)) {
				clearList.remove(user);
			}
		}
		return clearList;
	}
	
	public static long getUserId(String userId){
		return getInstance().getIdInUsers(userId);
	}
	public static long addUser(ContentValues values)
	{
		return getInstance().addUserInUsers(values);
	}
	
	public static void addIm(ContentValues values)
	{
		getInstance().addImToDb(values);
	}
	
	public static List<Message> getMessages(long userDbId)
	{
		return getInstance().getMessagesFromMessageTable(userDbId);
	}
	
	public static void log() {
		Log.d("ChatDb", GlobalDataBase.fullDbName);
		File file = new File(GlobalDataBase.fullDbName);
		if (file.exists()) {
			Log.d("ChatDb", "exist");
		} else {
			Log.d("ChatDb", "not exist");
		}
	}
	
	public static void deleteMessages(long userId) {
		getInstance().deleteMessagesFromCurrentUser(userId);
	}
	
	public static void updateStatus(ContentValues values) {
		getInstance().updateMessageStatus(values);
	}
	
	public static void addToBlackList(String userId) {
		getInstance().addUserToBlackList(userId);
	}
	
	public static List<String> getFriends() {
		return getInstance().getFriendsFromDataBase();
	}
	
	public static boolean isFriend(String userId) {
		return getInstance().isUserFriend(userId);
	}
	
	public static void deleteUser(String userId) {
		getInstance().deleteUserFromDataBase(userId);
	}
	
	public static boolean isUserBlocked(User userId) {
		return getInstance().isBlocked(userId);
	}
	
	public static void clearMessages() {
		getInstance().clearMessagesTable();
	}
	
	public static void clearUsers() {
		getInstance().clearUsersTable();
	}
	
	private GlobalData() {
		database = GlobalDataBase.getDatabase();
	}
	
	/**
	 * Returns the _id of the first users row whose user_id matches, or -1 if none does. For
	 * example, "abc" stored at _id 7 gives 7.
	 */
	public long getIdInUsers(String id)
	{
		long userId = -1;
		String sql = "user_id = ?";
		
		Cursor c = database.query("users", new String[]{"_id"}, sql, new String[]{id}, null, null, null);
		
		
		if (c.moveToFirst())
		{
			int columnId = c.getColumnIndex("_id");
			userId = c.getLong(columnId);
		}
		
		c.close();
		
		return userId;
	}
	
	public long addUserInUsers(ContentValues values)
	{
		// Returns the new row's _id, or -1 if the insert fails. Nothing checks for duplicates, so
		// adding the same user_id twice makes two rows.
		return database.insert("users", null, values);
	}
	
	/**
	 * Upsert by user_id: a count of zero inserts a row, otherwise every row with that id is
	 * rewritten with the new name.
	 */
	public void addAltName(String id, String name) {
		String sql = "user_id = ?";
		Cursor c = database.query("alt_names", new String[]{"*"}, sql, new String[]{id}, null, null, null);
		ContentValues values = new ContentValues();
		values.put("user_id", id);
		values.put("custom_name", name);
		if (c.getCount() == 0) {
			database.insert("alt_names", null, values);
		} else {
			database.update("alt_names", values, sql, new String[]{id});
		}
		c.close();
	}
	
	public Map<String, String> getAltNames() {
		Map<String,String> names = new HashMap<String, String>();
		Cursor c = database.query("alt_names", new String[]{"*"}, null, null, null, null, null);
		if (c.getColumnCount() > 0) {
			// In the HashMap, a later row for the same user_id replaces the name from an earlier
			// one.
			while (c.moveToNext()) {
				String id = c.getString(c.getColumnIndex("user_id"));
				String name = c.getString(c.getColumnIndex("custom_name"));
				names.put(id, name);
			}
		}
		c.close();
		return names;
	}
	
	public void addImToDb(ContentValues values)
	{
		database.insert("messages", null, values);
	}
	
	public List<String> getBlockedUsersFromBlackList() {
		List<String> users = new ArrayList<String>();
		Cursor c = database.query("black_list", new String[]{"*"}, null, null, null, null, null);
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				String id = c.getString(c.getColumnIndex("user_id"));
				users.add(id);
			}
		}
		c.close();
		return users;
	}
	
	public List<Message> getMessagesFromMessageTable(long userDbId)
	{
		List<Message> messages = new ArrayList<Message>();
		// Messages are matched by the user's numeric users._id written as text, so userDbId 42
		// matches user_id "42", not the contact's user_id string.
		Cursor c = database.query("messages", new String[]{"*"}, "messages.user_id = ?", new String[]{String.valueOf(userDbId)}, null, null, null);
		
		while (c.moveToNext())
		{
			Message message = Message.fromCursor(c);
			messages.add(message);
		}
		c.close();
		
		return messages;
	}
	
	public void deleteMessagesFromCurrentUser(long userId) {
		String delsql = "user_id = ?";
		// Uses the same text form of the numeric id as getMessagesFromMessageTable, so it removes
		// exactly the messages that method returns.
		database.delete("messages", delsql, new String[]{""+userId});
	}
	
	public void updateMessageStatus(ContentValues values) {
		// Writes the same values to every message whose status is not 0, whoever the message
		// belongs to. Rows still at the default 0 are left alone.
		database.update("messages", values, "status != 0", null);
	}
	
	public void addUserToBlackList(String userId) {
		ContentValues values = new ContentValues();
		// Inserts only when no row has this id yet, so repeated calls leave one black_list row per
		// user.
		Cursor c = database.query("black_list", new String[]{"*"}, "user_id = ?", new String[]{userId}, null, null, null);
		if (c.getCount() == 0) {
			values.put("user_id", userId);
			database.insert("black_list", null, values);
		}
		c.close();
	}
	
	public List<String> getFriendsFromDataBase() {
		List<String> friendList = new ArrayList<String>();
		// Any users row counts as a friend. The list has one entry per row, so duplicate user_ids
		// appear more than once.
		Cursor c = database.query("users", new String[]{"user_id"}, null, null, null, null, null);
		while (c.moveToNext()) {
			int id = c.getColumnIndex("user_id");
			String userId = c.getString(id);
			friendList.add(userId);
		}
		c.close();
		return friendList;
	}
	
	public void clearBlackList() {
		database.execSQL("delete from black_list");
	}
	
	public boolean isUserFriend(String userId) {
		boolean isFriend = false;
		 Cursor cursor = database.rawQuery("SELECT user_id FROM users WHERE user_id = ?", new String[]{String.valueOf(userId)});
		 if (cursor.moveToFirst()) {
			 isFriend = true;
		 }
		 cursor.close();
		 return isFriend;
	}
	
	/**
	 * Removes every users row with this id. Messages stored under that user's _id stay until
	 * deleteMessages is called with it.
	 */
	public void deleteUserFromDataBase(String id)
	{
		
		database.delete("users", "user_id = ?", new String[]{String.valueOf(id)});
	}
	
	public boolean isBlocked(User user) {
		// Starts as blocked and flips to false only when black_list has no row for user.userid.
		boolean res = true;
		Cursor c = database.query("black_list", new String[]{"*"}, "user_id = ?", new String[]{user.userid}, null, null, null);
		if (c.getCount() == 0) {
			res = false;
		}
		c.close();
		return res;
	}
	
	public void clearUsersTable() {
		database.execSQL("delete from users");
	}
	
	public void clearMessagesTable() {
		database.execSQL("delete from messages");
	}
	
	private static class GlobalDataBase extends SQLiteOpenHelper {
		private static final String DB_NAME = "chatDB";
		/**
		 * Worked out when the class loads, so the application context must already be available
		 * the first time GlobalData is used.
		 */
		public static String fullDbName = CurrentApplication.getMainApplicationContext().getDatabasePath(DB_NAME).getPath();
		// Older versions kept the database on the card; it is only read, once, to copy it here for the upgrade
		private static String cardDbName = String.format("%s/%s/%s", Environment.getExternalStorageDirectory(), CurrentApplication.SDCARD_FOLDER_NAME, DB_NAME);
		/**
		 * Not final: the static block below replaces it before getDatabase builds a helper, and
		 * the constructor reads whatever value it holds.
		 */
		private static int DB_VERSION = 2;
		private static int CURRENT_DB_VERSION = 10;
		
		// Copy in a database that an older version left on the card, then read the version of an existing database file; an older schema gets bumped to CURRENT_DB_VERSION so onUpgrade runs
		static {
			File db = new File(fullDbName);
			// Copies only when there is no local file and a file exists at cardDbName, so an
			// existing local database is never overwritten.
			if (!db.exists() && new File(cardDbName).exists()) {
				db.getParentFile().mkdirs();
				try (InputStream in = new FileInputStream(cardDbName);
					 OutputStream out = new FileOutputStream(db)) {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} catch (IOException e) {
					// Deletes a partly written copy, so the open below creates a fresh schema
					// instead of reading a broken file.
					db.delete();
				}
			}
			try {
				// DB_VERSION is still 2 here. With no file, onCreate builds the full schema at 2.
				// A file at version 1 runs onUpgrade up to 2. A file above 2 makes the default
				// onDowngrade throw SQLiteException, which the catch below handles.
				SQLiteOpenHelper helper = new GlobalDataBase(CurrentApplication.getMainApplicationContext());
				SQLiteDatabase database = helper.getReadableDatabase();
				if(database != null){ 
					int DB_VERSION = database.getVersion();
					// Example: a new or version 1 file now reads 2, so 2 is kept and later opens
					// do nothing more.
					if(DB_VERSION <= GlobalDataBase.DB_VERSION){
						DB_VERSION = GlobalDataBase.DB_VERSION;
					}
					else{
						if(DB_VERSION < CURRENT_DB_VERSION){ 
							DB_VERSION = CURRENT_DB_VERSION;
						}
					}
					GlobalDataBase.DB_VERSION = DB_VERSION;
					database.close();
				}
				else{
					GlobalDataBase.DB_VERSION = CURRENT_DB_VERSION;
				}			
			} catch (SQLiteException e) {
				// Example: a version 5 file fails the open at 2 and lands here. getDatabase then
				// opens it at 10, which runs onUpgrade(5, 10).
				GlobalDataBase.DB_VERSION = CURRENT_DB_VERSION;
			}
		}
		
		private static SQLiteDatabase database;
		
		/**
		 * Opens one writable connection when first called. Every GlobalData query shares it, and
		 * nothing here closes it.
		 */
		public synchronized static SQLiteDatabase getDatabase() {
			if (database == null) {
				database = new GlobalDataBase(CurrentApplication.getMainApplicationContext()).getWritableDatabase();
			}
			
			return database;
		}
		
		public GlobalDataBase(Context context) {
			// Passing the full path as the name opens the file at that path, at the DB_VERSION set
			// by the static block.
			super(context, fullDbName, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Already holds every column and table that onUpgrade can add, so a new database never
			// needs those steps.
			db.execSQL("create table users (_id integer primary key autoincrement,"
					+ "user_name text,"
					+ "user_id text,"
					+ "device_id text,"
					+ "country text,"
					+ "city text,"
					+ "avatar text," 
					+ "language text);");
			// status defaults to 0, which updateMessageStatus treats as the value to leave alone.
			db.execSQL("create table messages (_id integer primary key autoincrement,"
					+ "im text,"
					+ "im_time INTEGER,"
					+ "user_id text,"
					+ "flag INTEGER," +
					"status INTEGER DEFAULT 0);");
			db.execSQL("create table black_list (_id integer primary key autoincrement,"
					+ "user_id text);");
			db.execSQL("create table alt_names (_id integer primary key autoincrement,"
					+ "user_id text,"
					+ "custom_name text);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each step checks what exists before it changes anything, so the result does not
			// depend on oldVersion or newVersion. Running the steps again changes nothing.
			addLanguageColumn(db);
			addStatusColumn(db);
			addCityColumn(db);
			addCountryColumn(db);
			addAvatarColumn(db);
			createBlackList(db);
			createAltNames(db);
		}
		
		void createBlackList(SQLiteDatabase db) {
			// sqlite_master has one row per table. An empty result means black_list is missing and
			// must be created.
			Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='black_list'", null);
			if (!c.moveToFirst()) {
				db.execSQL("create table black_list (_id integer primary key autoincrement,"
						+ "user_id text);");
			}
			c.close();
		}
		
		void createAltNames(SQLiteDatabase db) {
			Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='alt_names'", null);
			if (!c.moveToFirst()) {
				db.execSQL("create table alt_names (_id integer primary key autoincrement,"
						+ "user_id text,"
						+ "custom_name text);");
			}
			c.close();
		}
		
		void addStatusColumn(SQLiteDatabase db) {
			// The query is only used for its column names. getColumnIndex returns -1 for a missing
			// column, even when the table has no rows.
			Cursor c = db.rawQuery("SELECT * FROM messages", null);
			int index = c.getColumnIndex("status");
			if(index == -1) {
				// endTransaction in finally commits only if setTransactionSuccessful was reached.
				// If the ALTER throws, it rolls back and the exception still propagates.
				db.beginTransaction();
				try {
					String sql = "ALTER TABLE messages ADD COLUMN status INTEGER DEFAULT 0";
					db.execSQL(sql);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			
			c.close();
		}
		
		void addLanguageColumn(SQLiteDatabase db) {
			// Same check-then-ALTER pattern as addStatusColumn, applied to users.language.
			Cursor c = db.rawQuery("SELECT * FROM users", null);
			int index = c.getColumnIndex("language");
			if(index == -1)
			{
				db.beginTransaction();
				try {
					String sql = "ALTER TABLE users ADD COLUMN language text";
					db.execSQL(sql);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			
			c.close();
		}
		
		void addCountryColumn(SQLiteDatabase db) {
			// Adds users.country only when the column is missing.
			Cursor c = db.rawQuery("SELECT * FROM users", null);
			int index = c.getColumnIndex("country");
			if(index == -1)
			{
				db.beginTransaction();
				try {
					String sql = "ALTER TABLE users ADD COLUMN country text";
					db.execSQL(sql);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			
			c.close();
		}
		
		void addAvatarColumn(SQLiteDatabase db) {
			// Adds users.avatar only when the column is missing.
			Cursor c = db.rawQuery("SELECT * FROM users", null);
			int index = c.getColumnIndex("avatar");
			if(index == -1)
			{
				db.beginTransaction();
				try {
					String sql = "ALTER TABLE users ADD COLUMN avatar text";
					db.execSQL(sql);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			
			c.close();
		}
		
		void addCityColumn(SQLiteDatabase db) {
			// Adds users.city only when the column is missing. The cursor is closed after the
			// ALTER, whichever branch ran.
			Cursor c = db.rawQuery("SELECT * FROM users", null);
			int index = c.getColumnIndex("city");
			if(index == -1)
			{
				db.beginTransaction();
				try {
					String sql = "ALTER TABLE users ADD COLUMN city text";
					db.execSQL(sql);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			
			c.close();
		}
	}
}
