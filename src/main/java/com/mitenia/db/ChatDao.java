/*
 * Reads and writes chat rows in the listChat table and per-customer counters in the listGroup
 * table through the shared DatabaseManager connection. Every method is static and gets its
 * database from DatabaseManager.getInstance(). A ChatDao must therefore be constructed, or
 * DatabaseManager.initialize called, before any of them runs, or getInstance throws
 * IllegalStateException. Writes use openWritable and the two queries use openReadable, and each of
 * those calls raises the manager's reference count by one.
 */
package com.mitenia.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mitenia.model.ChatMessage;

/**
 * 数据库操作类，用来对数据库进行插入、更新和查询的操作
 * 
 */
public final class ChatDao {
	/**
	 * 类的构造方法，初始化数据库管理类
	 */
	public ChatDao(DatabaseHelper helper) {
		// Only the first helper passed in is kept, so later constructions leave the existing
		// manager and helper unchanged.
		DatabaseManager.initialize(helper);
	}
	
	/**
	 * 以参数值单独插入一条消息
	 * 
	 * @param msg 需要插入的该条消息体
	 */
	public static void insertMessage(ChatMessage msg) {
		SQLiteDatabase db = DatabaseManager.getInstance().openWritable();
		// The 25 getter results are bound by position to the 25 placeholders, so the first lands
		// in siteid and the last in usericon; adding a column needs a placeholder and a value at
		// the same position.
		db.execSQL("insert into listChat(siteid,sellerid,customerid,csid,msgtype,settingid,sessionid,url,sourceurl,format,voiceurl,length,remark,msgid,sendstatus,csname,csgroup,mdate,text,isComMeg,localfile,total,extension,customername, usericon)" +
				"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", 
				new Object[]{msg.getContent(), msg.getType(), msg.getFileName(), msg.getFilePath(), msg.getThumbnail(),
						msg.getGroupId(), msg.getBody(), msg.getNickname(), msg.getAvatar(), msg.getLocation(), msg.getMediaUrl(), 
						msg.getDuration(), msg.getSequence(), msg.getStatus(), msg.getFlag(), msg.getLevel(),
						msg.getTag(), msg.getTimestamp(), msg.getSender(), msg.getReceiver(),msg.getSource(),
						msg.getChannel(), msg.getRemark(), msg.getExt(), msg.getCategory()
						});
	}
	
	/**
	 * 将该客户发送状态为0的消息更新为指定的发送状态
	 * 
	 * @param customerid 客户id
	 * @param sendstatus 更新的发送状态
	 */
	public static void updateSendStatusByCustomer(String customerid, String sendstatus) {
		SQLiteDatabase db = DatabaseManager.getInstance().openWritable();
		ContentValues values = new ContentValues();
		values.put("sendstatus", sendstatus);
		// Only rows whose stored sendstatus is the text '0' change, so a second call finds nothing
		// to update unless the first call set the status back to '0'.
		db.update("listChat", values, "customerid=? and sendstatus=\'0\'", new String[] {customerid});
	}
	
	/**
	 * 根据csid和用户类型更新对应用户的头像
	 * 
	 * @param customerid 对应csid字段
	 * @param isComMeg 用户类型
	 * @param usericon 头像地址
	 */
	public static void updateUserIcon(String customerid, String isComMeg, String usericon) {
		SQLiteDatabase db = DatabaseManager.getInstance().openWritable();
		ContentValues values = new ContentValues();
		values.put("usericon", usericon);
		// The customerid argument is matched against the csid column, together with the exact
		// isComMeg value, and every matching row gets the new icon.
		db.update("listChat", values, "csid=? and isComMeg=?", new String[] {customerid, isComMeg});
	}
		
    /**
     * Each matching listGroup row overwrites total, so the result comes from the last row read; no
     * row, a null total or unparsable text gives 0, e.g. rows "3" then "x" return 0.
     */
    public static int getGroupTotal(String settingid, String customerid) {
    	int total = 0;
    	SQLiteDatabase db = DatabaseManager.getInstance().openReadable();
    	Cursor cursor = db.rawQuery("select * from listGroup where settingid=? and customerid=?", 
		          new String[]{settingid, customerid});
        while (cursor.moveToNext()) {
		      try {
			     total = Integer.parseInt(cursor.getString(cursor.getColumnIndex("total")));
				} catch (Exception e) {
					total = 0;
				}
		}
		cursor.close();
		return total;
	}
	/**
     * 根据消息id和客户id更新消息的发送状态
     * 
     * @param msgId  消息id
     * @param sendStatus 消息的发送状态
     * @param customerId 客户id
     */
	public static void updateSendStatusByMsgId(String msgId, String sendStatus, String customerId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openWritable();
		ContentValues values = new ContentValues();
		values.put("sendstatus", sendStatus);
		// Both ids must match, so the same msgid stored under another customer is left alone.
		db.update("listChat", values, "msgid=? and customerid=?", new String[] {msgId, customerId});
	}
    
	/**
	 * 更新分组表中该客户的total值
	 * 
	 * @param settingid 咨询配置id
	 * @param customerid 客户id
	 * @param total 更新后的值
	 */
	public static void updateGroupTotal(String settingid, String customerid, String total) {
		SQLiteDatabase db = DatabaseManager.getInstance().openWritable();
		ContentValues values = new ContentValues();
		values.put("total", total);
		// The total is stored as text, and update adds no row when the pair has no listGroup
		// entry.
		db.update("listGroup", values, "settingid=? and customerid=?", new String[] {settingid, customerid});
	}
	
	/**
	 * 根据用户标识和类型判断本地用户头像是否更改
	 * 
	 * @param isComMeg  用户类型（客服或用户）
	 * @param customerid  用户标识
	 * @param usericon  用户头像链接地址
	 * @return boolean 若更改返回TRUE，未更改则返回FALSE
	 */
	public static boolean isIconChanged(String isComMeg, String customerid, String usericon){
		SQLiteDatabase db = DatabaseManager.getInstance().openReadable();
		boolean value = true;
		//根据用户信息查询本地用户信息
		Cursor cursor = db.rawQuery("select * from listChat where isComMeg=? and csid=?", 
				new String[] { isComMeg, customerid });
		//根据用户信息和图标地址查询数据库中信息
		Cursor cursor2 = db.rawQuery("select * from listChat where isComMeg=? and csid=? and usericon=?",
				new String[] { isComMeg, customerid, usericon });
		//所有记录的头像都与给定地址相同时视为未更改
		if (cursor2.getCount() == cursor.getCount()) {
			// The counts are also equal when no row exists, so an unknown user yields false; with
			// 3 rows of which 2 carry the given icon, the counts differ and true is returned.
			value = false;
		}
		cursor.close();
		cursor2.close();
		return value;
	}
}
