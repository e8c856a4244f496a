/*
 * Holds the chat session as static state and moves it between caller arguments, a key-value cache
 * and a local SQLite store. startChat checks and defaults its arguments and derives a customer id.
 * It fills the shared settings and sessionConfig objects and writes the same values to the "XNSP"
 * cache. On a background thread it then inserts a default listGroup row when none exists for that
 * setting and customer. initConfig rebuilds settings from the cache, and refreshChatList loads
 * listChat rows into the shared chatMessages list shown by the adapter, once settings are filled
 * and chatReady is set.
 */
package com.mitenia.chat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import com.mitenia.activity.ChatActivity;
import com.mitenia.adapter.ChatMessageAdapter;
import com.mitenia.db.ChatDao;
import com.mitenia.db.DatabaseHelper;
import com.mitenia.db.DatabaseManager;
import com.mitenia.res.R;
import com.mitenia.imagecache.ImageLoader;
import com.mitenia.model.ChatMessage;
import com.mitenia.model.ContactInfo;
import com.mitenia.model.ProductInfo;
import com.mitenia.model.ResultInfo;
import com.mitenia.voice.BusyFlag;
import com.mitenia.voice.LocalCache;
import com.mitenia.voice.SessionInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class ChatManager {

	private static ChatManager instance = null;

	public static boolean enabled = true; 
	public static Long lastUpdateTime= 0l;
	public static Boolean busy=false;
	/**
	 * Backing list of the adapter; refreshChatList refills this same object, so the adapter built
	 * on it sees each update.
	 */
	public static List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();	
	public static JSONObject configJson;	
	public static ChatMessageAdapter adapter;
	/**
	 * refreshChatList loads nothing while this is false.
	 */
	public static boolean chatReady = false;
	public static int unreadCount = 0;
	public static int pageIndex = 0;
	public static int retryCount = 0;
	public static boolean autoScroll = true;
	public static int pageSize = 1;	
	/**
	 * Session values stored in reused fields: city holds the setting id and district the customer
	 * id, and refreshChatList and initConfig read them through those getters.
	 */
	public static ContactInfo settings = new ContactInfo(); 
	/**
	 * Holds the device id in data, the setting id in both extra and code, the customer id in
	 * message and the user name in version.
	 */
	public static ResultInfo sessionConfig;
	static DatabaseHelper dbHelper;
	public static ChatDao chatDao;
	
		
	/**
	 * Returns "success:", or "false:" when settingids is null or groups is null or empty, followed
	 * by the per-argument error texts; each null one adds the text "null", so a call with every
	 * argument set returns "success:" followed by "null" ten times. The session and storage steps
	 * run whatever the result.
	 */
	public static String startChat(Context context,String appkey,String userids,String usernames,String sellerids
			,String settingids,String groups,String itemparam,String erpparams,String customerConents,String targetnames)
	{

		String result="success:";	
        String siteid = SessionInfo.loadSiteId(context);
        String deviceid = SessionInfo.getDeviceId(context); 
        String customerid = "";
        String targetname = context.getPackageName();
		String packagename = context.getPackageName();
	
		// A new helper, DAO and adapter are built on every call; the adapter wraps the shared
		// chatMessages list.
		dbHelper = new DatabaseHelper(context);
    	chatDao = new ChatDao(dbHelper);
	    adapter = new ChatMessageAdapter(context, chatMessages);
		  
		String sellerid=null;
		String userid="";
		String useridError=null;
		String usernameError=null;
		String settingidError=null;
		String selleridError=null;
		String groupError=null;
		String itemparamError=null;
		String erpparamError=null;
		String contentError=null;
		String targetError=null;
		//检查参数连贯性
		if(appkey==null||appkey.trim().isEmpty())
		{
			// A missing or blank app key only disables chat and shows a toast; the method goes on
			// and the result prefix is unchanged.
			ChatManager.enabled = false;
			Toast.makeText(context, R.string.xn_toast_paramserror,
						Toast.LENGTH_SHORT).show();
		}
	    // Null optional arguments become empty strings and are noted in an error text; a null
	    // userids leaves userid empty, which later selects the guest customer id.
	    if(sellerids!=null)
		{
			sellerid = sellerids;
		}
		else
			{
				sellerid="";
				selleridError="sellerids = null;";		
			}
		if(userids!=null)
		{
			userid = userids;
		}
		else
			{
				useridError="userids = null;";	
			}
		if(usernames==null)
		{
			usernames="";
			usernameError="usernames = null;";
		}
		// A null settingids or an empty groups marks the result "false:", but processing still
		// continues with empty strings.
		if(settingids==null)
		{
			result="false:";
			settingids="";
			settingidError="settingids 不能为空;";
		}
		if(groups==null||"".equals(groups))
		{
			groups="";
			result="false:";
			groupError="groups 不能为空;";
		}
		if(itemparam==null)
		{
			itemparam="";
			itemparamError="itemparam = null;";
		}
		if(erpparams==null)
		{
			erpparams="";
			erpparamError="erpparams = null;";
		}
		if(customerConents==null)
		{
			customerConents="";
			contentError="customerConents = null;";
		}
		// targetname defaults to the package name; a given targetnames is appended after a dot,
		// e.g. package a.b and target Chat give a.b.Chat.
		if(targetnames!=null)
		{
			targetname=targetnames;
			targetname = packagename + "." + targetname;
		}
		else
		{
			targetError="targetnames = null";
		}
						
		try
		{
			// settingids is non-null here after the default above, so this catches an empty
			// setting id, which disables chat just as a missing app key does.
			if(settingids.equals("")||settingids.equals(null))
			{
				ChatManager.enabled = false;
				Toast.makeText(context, R.string.xn_toast_paramserror,Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception exception)
		{
				Toast.makeText(context, R.string.xn_toast_paramserror,Toast.LENGTH_SHORT).show();			
		}
			  
		String userid0 = "userid0="+userids;
		BusyFlag.waitWhileBusy();
		// 获取当前用户id
		try {
			// The customer id joins the site id, a fixed marker and either the user id or "guest"
			// plus the device id: site s1 with user u7 gives s1_ISME9754_u7, and device d9 with no
			// user gives s1_ISME9754_guestd9.
			if (userid != null && !"".equals(userid)) {
				customerid = siteid + "_ISME9754_" + userid;
			} else {
				customerid = siteid + "_ISME9754_guest" + deviceid;
			}
		} catch (Exception e) {
			customerid = siteid + "_ISME9754_guest" + deviceid;
		}
		  
		//设置基本信息
		sessionConfig = new ResultInfo();
		sessionConfig.setData(deviceid);
		sessionConfig.setExtra(settingids);
		sessionConfig.setCode(settingids);
		sessionConfig.setMessage(customerid);
		sessionConfig.setVersion(usernames);
			
		// The same values go into settings and, below, into the cache under matching keys;
		// initConfig reads those keys back into the same setters, so the two lists must stay in
		// step.
		settings.setId(appkey);
		settings.setName(deviceid);
		settings.setMobile(siteid);
		settings.setAddress(sellerid);
		settings.setCity(settingids);
		settings.setProvince(groups);
		settings.setDistrict(customerid);
		settings.setZipCode(usernames);
		settings.setStreet(itemparam);
		settings.setCompany(erpparams);
		settings.setDepartment(customerConents);
		settings.setNote(targetname);
		settings.setPosition(packagename);
		
		//存储配置信息
		LocalCache cache = LocalCache.getInstance(context, "XNSP");
		cache.put("appkey", appkey);
		cache.put("deviceid", deviceid);
		cache.put("siteid", siteid);
		cache.put("sellerid", sellerid);
		cache.put("settingid", settingids);
		cache.put("groupname", groups);
		cache.put("customerid", customerid);
		cache.put("customername", usernames);
		cache.put("itemparam", itemparam);
		cache.put("erpparam", erpparams);
		cache.put("customercontent", customerConents);
		cache.put("targetname", targetname);
		cache.put("packagename", packagename);
		result=result+useridError+usernameError+settingidError+selleridError+groupError+itemparamError+erpparamError+contentError+targetError+(String)null;
		
		// Final copies let the background runnable read these values.
		final String settingid=settingids;
		final String group=groups;
		final String customerids=customerid;

	    new Thread(new Runnable()
	    {
		      @Override
		      public void run()
		      {
		    	  // Only three item fields are set; they carry the setting id, group and customer
		    	  // id into the settingid, csgroup and customerid columns of the insert below.
		    	  ProductInfo item = new ProductInfo();
		    	  item.setPrice(settingid);
		    	  item.setImageUrl(group);
		    	  item.setBrand(customerids);
		    	  		
						boolean empty=true;
						SQLiteDatabase  db = DatabaseManager.getInstance().openReadable();
					
						// Looks for a listGroup row for this setting and customer; the first row
						// with a non-null settingid clears the empty flag and ends the scan.
						Cursor cursor=db.rawQuery("select * from listGroup where settingid=? and customerid=? ",
								new String[]{settingid,customerids});
						//判断访客是否已经存在
						 while (cursor.moveToNext()) {
							 String visitors = cursor.getString(cursor.getColumnIndex("settingid")); 
							 if(visitors!=null&&visitors!="")
							 {
								 empty=false;
								 break;
							 }
						 }						 
						 cursor.close();
						 
						 // Inserts one row only when no existing row was found; the other columns
						 // take whatever the item's unset getters return.
						 if(empty)
						 {							 
							// 插入登录访客信息为默认值
								SQLiteDatabase sd = DatabaseManager.getInstance().openWritable();
								String sql = "insert into listGroup(siteid,sellerid,csid,msgtype,settingid,url,csgroup,customerid,imageurl,currency,price,stock,category,name,csname,total)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
								Object[] param=new Object[]{ item.getProductId()//siteid
									, item.getProductName()//sellerid
									, item.getShopName()//csid
									, item.getSize()//msgtype
									, item.getPrice()//settingid
									, item.getStock()//url
									, item.getImageUrl()//csgroup
									, item.getBrand()//customerid
									, item.getOrigin()//imageurl
									, item.getDescription()//currency
									, item.getDetailUrl()//price
									, item.getStatus()//stock
									, item.getCreateTime()//category
									, item.getColor()//name
									, item.getCategory()//csname
									, item.getWeight()};//total
								sd.execSQL(sql, param);
						 }
		      }
		    }).start();
		
		// Returns before the background insert has finished.
		return result;
	}

	/**
	 * Replaces chatMessages with the full stored history for the current setting and customer ids;
	 * when isLast is true the list view then scrolls to its final row.
	 */
	public static void refreshChatList(final int pagenum, final boolean isLast) {
	     try {       	  
			  // The handler is bound to the calling thread's looper, so the posted query and the
			  // adapter update run on the caller's thread, not on the new thread.
			  final Handler handler = new Handler();
			    Thread thread = new Thread() {
				    @Override
				    public void run() {
				      // Does nothing when the setting or customer id is null or empty, or while
				      // chatReady is false.
				      if(settings.getCity()==null||settings.getDistrict()==null||"".equals(settings.getCity())||"".equals(settings.getDistrict())||!chatReady)
				      {  
				    	  
				      }
				      else
				      {  	  
				    	  handler.post(new Runnable() {
					        @Override
					        public void run() {
						   	   String settingids = settings.getCity();
					    	   String cusids = settings.getDistrict();
					    	   String count = "customerids+settingids:"+cusids+":"+settingids;
							   BusyFlag.waitWhileBusy();
							   SQLiteDatabase db = DatabaseManager.getInstance().openReadable();
							   List<ChatMessage> result = new ArrayList<ChatMessage>();
							   // Rows are ordered by mdate and then msgid, ascending, so the
							   // oldest message comes first.
							   Cursor cursor = db.rawQuery("select * from listChat where settingid=? and customerid=? order by mdate,msgid asc",
									   new String[]{settingids,cusids});
							       if (cursor != null) {
							        while (cursor.moveToNext()) {
						              String siteid = cursor.getString(cursor.getColumnIndex("siteid"));
								      String sellerid = cursor.getString(cursor.getColumnIndex("sellerid"));
								      String customerid = cursor.getString(cursor.getColumnIndex("customerid"));
								      String csid = cursor.getString(cursor.getColumnIndex("csid"));
								      String msgtype = cursor.getString(cursor.getColumnIndex("msgtype"));
								      String sessionid = cursor.getString(cursor.getColumnIndex("sessionid"));
								     
								      String settingid = cursor.getString(cursor.getColumnIndex("settingid"));
								      String url = cursor.getString(cursor.getColumnIndex("url"));
								      String sourceurl = cursor.getString(cursor.getColumnIndex("sourceurl"));
								      String format = cursor.getString(cursor.getColumnIndex("format"));
								      String voiceurl = cursor.getString(cursor.getColumnIndex("voiceurl"));
								      String length = cursor.getString(cursor.getColumnIndex("length"));
								      String remark = cursor.getString(cursor.getColumnIndex("remark"));
								      String msgid = cursor.getString(cursor.getColumnIndex("msgid"));
								      String sendstatus = cursor.getString(cursor.getColumnIndex("sendstatus"));
								      String csname = cursor.getString(cursor.getColumnIndex("csname"));
								      String csgroup = cursor.getString(cursor.getColumnIndex("csgroup"));
								      
								      String mdate = cursor.getString(cursor.getColumnIndex("mdate"));							      
								      String text = cursor.getString(cursor.getColumnIndex("text"));
								      String ismeg = cursor.getString(cursor.getColumnIndex("isComMeg"));
								      String rightLocalUriPath = cursor.getString(cursor.getColumnIndex("localfile"));
								      
								      String total = cursor.getString(cursor.getColumnIndex("total"));
								      String extension = cursor.getString(cursor.getColumnIndex("extension"));
								      String usericon = cursor.getString(cursor.getColumnIndex("usericon"));
								      String customername = cursor.getString(cursor.getColumnIndex("customername"));
								    							      								      
								      // mdate must hold a whole number, because Long.parseLong
								      // throws for any other text.
								      long createdtimes = Long.parseLong(mdate);
								      ChatMessage message = new ChatMessage(
								    		  createdtimes,
								    		  text,
								    		  ismeg,
								    		  siteid,
								    		  sellerid,
								    		  customerid,
								    		  csid,
								    		  msgtype,
								    		  sessionid,
								    		  settingid,
								    		  url,
								    		  sourceurl,
								    		  format,
								    		  length,
								    		  remark,
								    		  msgid,
								    		  sendstatus,
								    		  csname,
								    		  csgroup,
								    		  total,
								    		  extension
									);
								    // The local file path, user icon and customer name are carried
								    // in source, category and ext instead of constructor
								    // arguments.
								    message.setSource(rightLocalUriPath);
								    message.setCategory(usericon);
								    message.setExt(customername);
								    result.add(message);
							      }
							      cursor.close();
							    }
							    count = "取出条数："+String.valueOf(result.size());
							    BusyFlag.waitWhileBusy();
							    // Clearing and refilling the shared list, rather than assigning a
							    // new one, keeps the adapter bound to the same object.
							    chatMessages.clear();
							    chatMessages.addAll(result);
								adapter.notifyDataSetChanged();
								if(isLast){
									// Selecting count minus one moves the list view to the newest
									// message.
									ChatActivity.chatListView.setSelection(ChatActivity.chatListView.getCount()-1);
								}
				         }
				       });
				      }
				    }
			    };
			    thread.start();
		    } catch (Exception e) {
			   String error = "Addchatinfo()=" + e.toString();
			   BusyFlag.waitWhileBusy();
		    }    	 
	}
	
	/**
	 * Restores settings and sessionConfig from the XNSP cache only when settings or its customer
	 * id is missing, using the keys startChat writes; sessionConfig is derived from the restored
	 * settings.
	 */
	public static void initConfig(Context context)	
	{
		if(settings==null||settings.getDistrict()==null)
		{
			LocalCache cache = LocalCache.getInstance(context, "XNSP");
			settings = new ContactInfo();
			settings.setId(cache.get("appkey"));
			settings.setName(cache.get("deviceid"));
			settings.setMobile(cache.get("siteid"));
			settings.setAddress(cache.get("sellerid"));
			settings.setCity(cache.get("settingid"));
			settings.setProvince(cache.get("groupname"));
			settings.setDistrict(cache.get("customerid"));
			settings.setZipCode(cache.get("customername"));
			settings.setStreet(cache.get("itemparam"));
			settings.setCompany(cache.get("erpparam"));
			settings.setDepartment(cache.get("customercontent"));
			settings.setNote(cache.get("targetname"));
			settings.setPosition(cache.get("packagename"));
			//设置基本信息
			sessionConfig = new ResultInfo();
			sessionConfig.setData(settings.getName());
			sessionConfig.setExtra(settings.getCity());
			sessionConfig.setCode(settings.getCity());
			sessionConfig.setMessage(settings.getDistrict());
			sessionConfig.setVersion(settings.getZipCode());
			
			// Builds a fresh DAO; unlike startChat, it leaves the static dbHelper and adapter
			// unchanged.
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			chatDao = new ChatDao(dbHelper);
		}
	}
	
	/**
	 * A null URL shows pic_icon directly; otherwise the image loader displays the URL, with
	 * pic_icon passed for both of its remaining image arguments.
	 */
	public static void loadImage(Context context,String content,ImageView view)
	{
		if(content!=null)
		{
			ImageLoader.getInstance(context).display(content, view, R.drawable.pic_icon,
					R.drawable.pic_icon);
		}
		else
		{
			view.setImageResource(R.drawable.pic_icon);
		}
	}
	
}
