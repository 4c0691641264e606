/*
 * Builds an old version-1 chat database on the card by hand, without the columns the app later
 * writes, such as city and status. Then it checks that each GlobalData call works on it: friends,
 * messages, status updates, the block list, alternative names and deleting a user.
 */
package com.selrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.ralviren.brucha.database.GlobalData;
import com.ralviren.brucha.models.Message;
import com.ralviren.brucha.search.User;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class DatabaseTest extends AppTest {
	@Test
	public void olderDatabaseIsUpgradedAndKeepsFriendsMessagesBlackListAndOwnNames() {
		// The file sits where the app keeps its database, in the brucha folder that setUpDevice
		// creates on the card.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory(), "brucha/chatDB"), null);
		old.execSQL("create table users (_id integer primary key autoincrement, user_name text, user_id text, device_id text)");
		old.execSQL("create table messages (_id integer primary key autoincrement, im text, im_time INTEGER, user_id text, flag INTEGER)");
		old.execSQL("insert into users (user_name, user_id) values ('Anna', '1001')");
		old.setVersion(1);
		old.close();

		// The first GlobalData call opens the old file, so the upgrade must keep the existing row
		// for 1001.
		assertTrue(GlobalData.isFriend("1001"));
		ContentValues user = new ContentValues();
		user.put("user_id", "1002");
		user.put("city", "Berlin");
		// addUser returns the new row id, the same id getUserId then finds for 1002; friends come
		// back in insertion order.
		long dbId = GlobalData.addUser(user);
		assertEquals(dbId, GlobalData.getUserId("1002"));
		assertEquals(Arrays.asList("1001", "1002"), GlobalData.getFriends());

		ContentValues im = new ContentValues();
		im.put("im", "hi");
		im.put("im_time", 1500000000L);
		im.put("user_id", dbId);
		im.put("flag", 1);
		im.put("status", 1);
		GlobalData.addIm(im);
		ContentValues seen = new ContentValues();
		seen.put("status", 0);
		// Given no user or message, the status update still reaches this message, turning status 1
		// into 0.
		GlobalData.updateStatus(seen);
		List<Message> messages = GlobalData.getMessages(dbId);
		assertEquals("hi", messages.get(0).getIm());
		assertEquals(1500000000L, messages.get(0).getImTime());
		assertEquals(1, messages.get(0).getFlag());
		assertEquals(0, messages.get(0).getStatus());
		// Opening the file read-only shows the version stored on the card stays 1 after the app
		// has used it.
		SQLiteDatabase card = SQLiteDatabase.openDatabase(old.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(1, card.getVersion());
		card.close();
		GlobalData.deleteMessages(dbId);
		assertTrue(GlobalData.getMessages(dbId).isEmpty());

		User blocked = new User();
		blocked.userid = "1002";
		User other = new User();
		other.userid = "1003";
		// Adding the same id twice leaves one entry in the block list.
		GlobalData.addToBlackList("1002");
		GlobalData.addToBlackList("1002");
		assertEquals(Arrays.asList("1002"), GlobalData.getBlockedUsers());
		// clearData drops the blocked user from the given list and keeps the rest.
		assertEquals(Arrays.asList(other), GlobalData.clearData(Arrays.asList(blocked, other)));

		GlobalData.getInstance().addAltName("1001", "Ann");
		GlobalData.getInstance().addAltName("1001", "Annie");
		// A second alternative name for the same user replaces the first.
		assertEquals("Annie", GlobalData.getInstance().getAltNames().get("1001"));

		GlobalData.deleteUser("1001");
		assertFalse(GlobalData.isFriend("1001"));
	}
}
