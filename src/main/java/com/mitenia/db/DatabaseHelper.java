/*
 * Defines the local SQLite database named "XN" at schema version 1 and creates its three tables
 * the first time the database is opened through this helper. listChat has the columns that ChatDao
 * inserts into and updates, and listGroup holds the settingid and customerid pairs with a text
 * total that ChatDao reads and rewrites. listInfoIn is created alongside them, with an integer
 * total column.
 */
package com.mitenia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
	private static String databaseName = "XN";
	private static int version = 1;

	public DatabaseHelper(Context context) {
		//传递数据库名与版本号给父类
		super(context, databaseName, null, version);
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file does not exist yet, so a table
	 * change made here reaches new installs only.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建聊天消息表
		db.execSQL("create table listChat(id integer primary key autoincrement,"
				+ "siteid varchar(50),sellerid varchar(50),customerid varchar(50),csid varchar(50),"
				+ "msgtype varchar(50),settingid varchar(50),sessionid varchar(50),url varchar(200),"
				+ "sourceurl varchar(200),format varchar(120),voiceurl varchar(200),"
				+ "length varchar(20),remark varchar(30),msgid varchar(50),sendstatus varchar(10),"
				+ "csname varchar(20),csgroup varchar(50),mdate varchar(20),text varchar(200),"
				+ "isComMeg varchar(20),localfile varchar(50),total varchar(20),"
				+ "extension varchar(10), usericon varchar(200), customername varchar(40))");
		//创建分组表
		db.execSQL("create table listGroup(id integer primary key autoincrement,"
				+ "siteid varchar(50),sellerid varchar(50),customerid varchar(50),csid varchar(50),"
				+ "msgtype varchar(50),settingid varchar(50),url varchar(200),csgroup varchar(20),"
				+ "imageurl varchat(200),currency varchar(50),price varchar(50),stock varchar(20)," 
				+ "category varcahr(20),name varchar(20),csname varchat(50),total varchar(20))");
		
		//创建listInfoIn表
		db.execSQL("create table listInfoIn(id integer primary key autoincrement,"
				+ "siteid varchar(50),sellerid varchar(50),settingid varchar(50),groupname varchar(50)," 
	            + "customerid varchar(50),customername varchar(50),itemparam varchar(200)," 
				+ "erpparam varchar(200),customerconent varchar(20),targetname varchat(200),total integer,nowstatus varchar(10))");
	}

	/**
	 * Runs when version is raised above the stored one; as written it alters no table, so the
	 * existing schema stays as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
