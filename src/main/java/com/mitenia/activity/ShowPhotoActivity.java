/*
 * Lets the user pick a gallery image and sends it as a chat image message. onCreate opens the
 * picker with request code 1000; onActivityResult turns the returned content URI into a file path
 * via the MediaStore DATA column, compresses large files, adds a pending message to the shared
 * chat list and enqueues the multipart upload. Replies arrive at a main-thread Handler as what 10
 * or 20, as in the camera flow. The static getExifRotation and rotateBitmap helpers are also
 * called by ShowCameraActivity's compression, while this class's own compression does not rotate.
 */
package com.mitenia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.Toast;

import com.mitenia.chat.ChatManager;
import com.mitenia.chatnet.ChatSessionLoader;
import com.mitenia.chatnet.ConnectionManager;
import com.mitenia.chatnet.HttpTaskRunner;
import com.mitenia.chatnet.ProgressTicker;
import com.mitenia.chatnet.ServerLoader;
import com.mitenia.model.ChatMessage;
import com.mitenia.res.R;
import com.mitenia.voice.ImageUtils;
import com.mitenia.voice.SessionInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 照片
 */
public class ShowPhotoActivity extends Activity {
	Context context;
	/**
	 * Only read in onRestart; no code in this class assigns it, so returning to the activity
	 * closes it.
	 */
	String pendingPath;
	/**
	 * Shared between onActivityResult, the save thread and the upload handler.
	 */
	ChatMessage chatMessage = null;

	/**
	 * Maps EXIF orientation to clockwise degrees: ROTATE_90 gives 90, ROTATE_180 gives 180,
	 * ROTATE_270 gives 270; normal, flipped or unreadable files give 0.
	 */
	public static int getExifRotation(String imgPath) {
		int rotation = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(imgPath);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270;
				break;
			}
		} catch (IOException e) {

			e.printStackTrace();
		}

		return rotation;
	}

	/**
	 * Returns a new filtered bitmap turned by the given degrees, or null on out-of-memory; the
	 * source bitmap is left for the caller to recycle.
	 */
	public static Bitmap rotateBitmap(int rotation, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);

		Bitmap rotatedBitmap = null;
		try {
			rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
		}
		return rotatedBitmap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xn_activity_showphoto);
		context = this;
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 1000);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1000:
			try {
				// data is null when the picker is dismissed, and the method goes straight to
				// finish().
				if (data != null) {
					// 图片的uri
					Uri uri = data.getData();
					// Resolves the picked URI to a file path; the cursor is closed in finally even
					// if reading the column throws.
					Cursor cursor = this.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
					String images;
					try {
						cursor.moveToFirst();
						// 相片的完整路径
						images = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					} finally {
						cursor.close();
					}
					// 压缩图片
					String finalImgPath = compressImage(images);
					finalImgPath = finalImgPath.trim();

					// An empty path breaks out of the switch before finish(), leaving the activity
					// open.
					if (finalImgPath != null && finalImgPath.length() > 0) {

						final Map<String, String> params = new HashMap<String, String>();
						params.put("siteid", ChatManager.settings.getMobile());

						File pictureFile = new File(finalImgPath);
						if (pictureFile.exists()) {

							final Map<String, File> files = new HashMap<String, File>();
							files.put("userfile", pictureFile);

							final String url = SessionInfo.serverHost + "/imageupload.php?action=uploadimage&type=json";

							// Keeps the original gallery path so the handler sets it as the source
							// instead of the compressed copy's path.
							final String fileName = images;
							final Handler handler = new Handler() {
								public final void handleMessage(Message msg) {
									super.handleMessage(msg);

									switch (msg.what) {
									case 10:
										try {

											JSONObject jo = new JSONObject(msg.obj.toString());
											// getString throws when a key is missing, which leads
											// to the send-failure toast.
											int type = Integer.parseInt(jo.getString("type"));
											if (type == 2) {

												String imgurl = jo.getString("url");
												String imgurlbig = imgurl + "&sw=300&sh=300";
												String oldfile = jo.getString("oldfile");
												String size = jo.getString("size");
												String extension = jo.getString("extension");
												String sourceurl = jo.getString("sourceurl");

												chatMessage.setNickname(imgurl);
												chatMessage.setAvatar(sourceurl);
												chatMessage.setSource(fileName);
												chatMessage.setChannel(oldfile);
												chatMessage.setRemark(extension);
												chatMessage.setTitle(size);
												ChatActivity.getInstance().dispatchMessage(context, "", chatMessage, true);
												finish();
											}
											else {
												Toast.makeText(context, R.string.xn_toast_sendfail, Toast.LENGTH_SHORT).show();
												finish();
											}
										} catch (Exception e) {
											Toast.makeText(context, R.string.xn_toast_sendfail, Toast.LENGTH_SHORT).show();
											finish();
										}
										break;
									case 20:
										// Marks the row whose id equals the message status as send
										// status "2" and reloads the list.
										ChatManager.chatDao.updateSendStatusByMsgId(chatMessage.getStatus(), String.valueOf(2), ChatManager.settings.getDistrict());
										ChatManager.refreshChatList(ChatManager.pageSize, true);
										Toast.makeText(context, R.string.xn_toast_sendfail, Toast.LENGTH_SHORT).show();
										finish();
										break;
									}

								}

							};

							chatMessage = new ChatMessage();
							String thumbnail = String.valueOf(2);
							String receiver = String.valueOf(3);
							// The extension comes from the picked file's path, not from the
							// compressed copy.
							String extension = images.substring(images.lastIndexOf(".") + 1);
							// Read from the freshly created message, so it carries whatever title
							// the constructor leaves.
							String title = chatMessage.getTitle();
							boolean serviceReady = true;
							if (SessionInfo.serviceHandle == null) {
								ServerLoader.getInstance().requestServers(context, ChatManager.settings.getDistrict(), ChatManager.sessionConfig);
								if (SessionInfo.serviceHandle == null) {
									Toast.makeText(context, R.string.xn_toast_getservicefail, Toast.LENGTH_SHORT).show();
									serviceReady = false;
								}
							}

							if (serviceReady && images.length() > 0) {
								try {
									if (ChatManager.busy) {
										chatMessage.setTimestamp(System.currentTimeMillis() + ChatManager.lastUpdateTime);
									} else {
										chatMessage.setTimestamp(System.currentTimeMillis());
									}

									chatMessage.setReceiver(receiver);
									chatMessage.setStatus(System.currentTimeMillis() + "j");
									chatMessage.setType(ChatManager.settings.getAddress());
									chatMessage.setFileName(ChatManager.settings.getDistrict());
									chatMessage.setGroupId(ChatManager.settings.getCity());
									chatMessage.setThumbnail(thumbnail);
									chatMessage.setText(ChatManager.settings.getText());
									chatMessage.setContent(ChatManager.settings.getMobile());
									// The local preview fields point at the original gallery file
									// until the server reply replaces them.
									chatMessage.setNickname(images);
									chatMessage.setAvatar(images);
									chatMessage.setSource(images);
									chatMessage.setRemark(extension);
									chatMessage.setTitle(title);
									chatMessage.setFlag(String.valueOf(0));
									chatMessage.setFilePath(ChatSessionLoader.userId);
									chatMessage.setMessageId(ConnectionManager.sessionId);

									ChatManager.chatMessages.add(chatMessage);
									ChatManager.adapter.notifyDataSetChanged();
									ChatActivity.chatListView.setSelection(ChatActivity.chatListView.getCount() - 1);

									// 在后台保存消息到本地
									new Thread(){
										@Override
										public void run() {
											ChatManager.chatDao.insertMessage(chatMessage);
										}
									}.start();

								} catch (Exception e) {

								}
							}

							// Enqueued directly on the main thread; ProgressTicker and the result
							// share the same handler.
							HttpTaskRunner.getInstance().enqueueMultipart(new ProgressTicker(handler), url, handler, params, files);

						} else {
							Toast.makeText(context, R.string.xn_toast_sendfail, Toast.LENGTH_SHORT).show();
						}

					} else {
						break;
					}

				}
			} catch (Exception e) {
				Toast.makeText(context, R.string.xn_toast_sendfail, Toast.LENGTH_SHORT).show();
			}

			// Reached after sending or after any caught failure; the handler stays on the main
			// looper and still processes the reply.
			finish();

			break;

		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (pendingPath == null) {
			finish();
		}
	}

	/**
	 * Same size and sampling rules as the camera version: gifs, files of at most 102400 bytes,
	 * out-of-memory and exceptions return the original path, and no EXIF rotation is applied.
	 */
	private static String compressImage(String imgPath) {
		Bitmap curImg = null;
		try {
			Options opt = new Options();
			opt.inJustDecodeBounds = true;
			if (imgPath.endsWith("gif")) {
				return imgPath;
			}

			// 不大于100KB的图片不压缩
			File file = new File(imgPath);
			if (file.length() <= 100 * 1024) {
				return imgPath;
			}

			try {
				curImg = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
			} catch (OutOfMemoryError e) {
				return imgPath;
			}

			opt.inSampleSize = ImageUtils.calculateInSampleSize(opt);
			if (opt.inSampleSize <= 0 || opt.inSampleSize >= 40) {
				opt.inSampleSize = 1;
			}

			opt.inJustDecodeBounds = false;

			try {
				curImg = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
			} catch (OutOfMemoryError e) {
				return imgPath;
			}
			
			String curImgName = System.currentTimeMillis() + "c";
			return ImageUtils.saveBitmap(curImg, curImgName);
		} catch (Exception e) {
		} finally {
			if (null != curImg && !curImg.isRecycled()) {
				curImg.recycle();
			}
		}
		return imgPath;
	}

}
