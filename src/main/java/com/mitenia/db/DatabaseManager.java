/*
 * Shares one SQLiteDatabase handle among callers by counting references. initialize must run
 * before getInstance, which otherwise throws IllegalStateException. Each open call adds one to
 * refCount and fetches a handle from the helper only when the count goes from 0 to 1.
 * closeDatabase subtracts one and closes the handle when the count returns to 0.
 */
package com.mitenia.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

/** 数据库连接管理类	
 */
public class DatabaseManager {

	private static DatabaseManager instance;
	
	private static SQLiteOpenHelper helper;
	
	private SQLiteDatabase database;
	
	private AtomicInteger refCount = new AtomicInteger();
	
	public static synchronized DatabaseManager getInstance() {
		if (instance != null) {
			return instance;
		} else {
			throw new IllegalStateException(
					DatabaseManager.class.getSimpleName() +
						"数据库创建失败,请先实例化数据库");
		}
	}
	
	public static synchronized void initialize(SQLiteOpenHelper helper) {
		if (instance == null) {
			instance = new DatabaseManager();
			DatabaseManager.helper = helper;
		}
	}

	/**
	 * 数据库中写入时调用，首次引用时打开数据库
	 */
	public synchronized SQLiteDatabase openWritable() {
		
		// The first open after the count was zero decides whether the writable or the readable
		// handle is fetched; later calls to either method return that same object.
		if (refCount.incrementAndGet() == 1) {
			database = helper.getWritableDatabase();
		}
		
		return database;
	}
	/**
	 * 数据库中查询时调用
	 */
	public synchronized SQLiteDatabase openReadable() {

		if (refCount.incrementAndGet() == 1) {
			database = helper.getReadableDatabase();
		}
		return database;
	}
	
	/**
	 * 释放一次引用，引用数归零时关闭数据库
	 */
	public synchronized void closeDatabase() {
		if (refCount.decrementAndGet() == 0) {
			if (database != null) {
				database.close();
			}
		}
	}
}
