/*
 * Takes a photo with the device's camera app and turns it into a chat image message. onCreate
 * prepares an output file under external storage and starts the camera with request code 200.
 * onSaveInstanceState keeps that path so a recreated activity restores it instead of opening the
 * camera again. onActivityResult shrinks the photo and adds a pending message to the shared chat
 * list, then starts one thread that stores the message locally and another that uploads the file.
 * The upload outcome reaches a main-thread Handler as what 10 (server reply) or 20 (failure),
 * which finishes or marks the message.
 */
package com.mitenia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.Toast;

import com.mitenia.adapter.MessageFunctionAdapter;
import com.mitenia.chat.ChatManager;
import com.mitenia.chatnet.ChatSessionLoader;
import com.mitenia.chatnet.ConnectionManager;
import com.mitenia.chatnet.HttpTaskRunner;
import com.mitenia.chatnet.ProgressTicker;
import com.mitenia.chatnet.ServerLoader;
import com.mitenia.model.ChatMessage;
import com.mitenia.res.R;
import com.mitenia.voice.BusyFlag;
import com.mitenia.voice.ImageUtils;
import com.mitenia.voice.SessionInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 拍照
 */
public class ShowCameraActivity extends Activity {

	/**
	 * Set to the activity itself; used for toasts and the package query, and captured by the
	 * upload handler after the activity has finished.
	 */
	Context context;

	/**
	 * Saved under the key "photoFile" so the camera result still finds the file if the activity is
	 * recreated while the camera app is open.
	 */
	private File photoFile; // 相机拍照输出的文件

	/**
	 * Built in onActivityResult and shared by the save thread and the upload handler, which reads
	 * its status as the local message id.
	 */
	ChatMessage chatMessage = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xn_activity_showcamera);
		context = this;
		// A saved path means the camera was already launched before recreation, so the method
		// returns without starting it a second time.
		if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
			photoFile = new File(savedInstanceState.getString("photoFile"));
			return;
		}
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Produces a name of the form <currentTimeMillis>c.jpg, so each capture gets its own
			// file.
			String currentTime = System.currentTimeMillis() + "c.jpg";

			String imagePath = Environment.getExternalStorageDirectory() + "/xnlocalstorage/" + currentTime;
			String storagePath = Environment.getExternalStorageDirectory() + "/xnlocalstorage/";
			File pathFile = new File(storagePath);
			// Creates the target directory before the camera app is asked to write into it.
			if (!pathFile.exists()){
				pathFile.mkdirs();
			}
			try {
				photoFile = new File(imagePath);
			} catch (Exception e) {
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			PackageManager packageManager = context.getPackageManager();
			// The camera is launched only when at least one activity resolves the capture intent;
			// otherwise only a toast is shown.
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (list != null && list.size() != 0){
				try {
					// Blocks the main thread for 200 ms before the camera starts.
					SystemClock.sleep(200);
					startActivityForResult(intent, 200); // 调用相机，并且返回当前view
				} catch (Exception e) {
				}
			} else {
				Toast.makeText(context, R.string.xn_tt_cameratip_nofindapplication, Toast.LENGTH_SHORT).show();
			}
		} else {
			// The toast is shown after finish() because the activity context is still usable for
			// it.
			finish();
			Toast.makeText(context, R.string.xn_tt_sdcardtip_nofindsdcard, Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 200:
			// resultCode is not checked: the presence of the file decides, and a file of 100 bytes
			// or less is reported as a missing photo.
			if (photoFile.exists()) {
				if (photoFile.length() > 100) {
					try {
						String outPath = ShowCameraActivity.compressImage(photoFile.getAbsolutePath());

						final Map<String, String> params = new HashMap<String, String>();
						params.put("siteid", ChatManager.settings.getMobile());

						final Map<String, File> files = new HashMap<String, File>();
						files.put("userfile", new File(outPath));

						final String url = SessionInfo.serverHost + "/imageupload.php?action=uploadimage&type=json";
						// Created on the main thread, so handleMessage runs there and can update
						// the UI and toasts.
						final Handler handler = new Handler() {

							public final void handleMessage(Message msg) {
								super.handleMessage(msg);

								switch (msg.what) {
								// The reply text in msg.obj is parsed as JSON; type 2 means
								// accepted, and the server url, sourceurl, oldfile, extension and
								// size replace the local path fields before the message is
								// dispatched through ChatActivity.
								case 10:

									try {
										JSONObject jo = new JSONObject(msg.obj.toString());
										// Concatenating with "" accepts a numeric or string type;
										// a missing key gives "null", which fails to parse and
										// lands in the catch branch.
										int type = Integer.parseInt("" + jo.opt("type"));
										if (type == 2) {
											String imgurl = (String) jo.opt("url");
											String imgurlbig = imgurl + "&sw=300&sh=300";
											String oldfile = (String) jo.opt("oldfile");
											String size = (String) jo.opt("size");
											String extension = (String) jo.opt("extension");
											String sourceurl = (String) jo.opt("sourceurl");

											chatMessage.setNickname(imgurl);
											chatMessage.setAvatar(sourceurl);
											chatMessage.setChannel(oldfile);
											chatMessage.setRemark(extension);
											chatMessage.setTitle(size);
											ChatActivity.getInstance().dispatchMessage(context, "", chatMessage, true);
										} else {
											Toast.makeText(context, R.string.xn_toast_netexception, Toast.LENGTH_SHORT).show();
										}
										MessageFunctionAdapter.cameraOpened = 0;
										finish();

									} catch (Exception e) {
										String log = "wolaile:" + e.toString();
										BusyFlag.waitWhileBusy();
										Toast.makeText(context, R.string.xn_toast_netexception, Toast.LENGTH_SHORT).show();
										MessageFunctionAdapter.cameraOpened = 0;
										finish();
									}
									break;
								case 20:
									// On failure the stored row whose id equals the message status
									// is set to send status "2" for the current district, and the
									// visible list is reloaded.
									ChatManager.chatDao.updateSendStatusByMsgId(chatMessage.getStatus(), String.valueOf(2), ChatManager.settings.getDistrict());
									ChatManager.refreshChatList(ChatManager.pageSize, true);
									Toast.makeText(context, R.string.xn_toast_netexception, Toast.LENGTH_SHORT).show();
									MessageFunctionAdapter.cameraOpened = 0;
									finish();
									break;
								}

							}

						};

						// Assigned before either thread starts, so the handler and the save thread
						// both see this object.
						chatMessage = new ChatMessage();
						try {
							String thumbnail = String.valueOf(2);
							String receiver = String.valueOf(3);
							// Takes the text after the last dot, e.g. "/dir/123c.jpg" gives "jpg".
							String extension = outPath.substring(outPath.lastIndexOf(".") + 1);
							boolean serviceReady = true;
							// A missing service handle triggers one server request and a recheck;
							// if still missing, the message is not shown locally but the upload
							// below still runs.
							if (SessionInfo.serviceHandle == null) {
								ServerLoader.getInstance().requestServers(context, ChatManager.settings.getDistrict(), ChatManager.sessionConfig);
								if (SessionInfo.serviceHandle == null) {
									Toast.makeText(context, R.string.xn_toast_getservicefail, Toast.LENGTH_SHORT).show();
									serviceReady = false;
								}
							}

							if (serviceReady && outPath.length() > 0) {
								try {
									if (ChatManager.busy) {
										chatMessage.setTimestamp(System.currentTimeMillis() + ChatManager.lastUpdateTime);
									} else {
										chatMessage.setTimestamp(System.currentTimeMillis());
									}

									// Millis plus "j" serves as the local message id later matched
									// by the failure update.
									String status = System.currentTimeMillis() + "j";
									chatMessage.setStatus(status);
									chatMessage.setReceiver(receiver);
									chatMessage.setType(ChatManager.settings.getAddress());
									chatMessage.setFileName(ChatManager.settings.getDistrict());
									chatMessage.setGroupId(ChatManager.settings.getCity());
									chatMessage.setThumbnail(thumbnail);
									chatMessage.setText(ChatManager.settings.getText());
									chatMessage.setContent(ChatManager.settings.getMobile());
									chatMessage.setNickname(outPath);
									chatMessage.setAvatar(outPath);
									chatMessage.setSource(outPath);
									chatMessage.setRemark(extension);
									// Left empty until the server's size value arrives in the
									// handler.
									chatMessage.setTitle("");   //文件大小，待赋值
									chatMessage.setFlag(String.valueOf(0));
									chatMessage.setFilePath(ChatSessionLoader.userId);
									chatMessage.setMessageId(ConnectionManager.sessionId);

									// Appends the message, redraws the adapter and scrolls the
									// list to its last row.
									ChatManager.chatMessages.add(chatMessage);
									ChatManager.adapter.notifyDataSetChanged();
									ChatActivity.chatListView.setSelection(ChatActivity.chatListView.getCount() - 1);

									SessionInfo.avatar = null;

									MessageFunctionAdapter.cameraOpened = 0;

									// 在后台保存消息到本地
									new Thread(){
										@Override
										public void run() {
											ChatManager.chatDao.insertMessage(chatMessage);
										}
									}.start();

								} catch (Exception e) {
									MessageFunctionAdapter.cameraOpened = 0;
								}
							}

							// 在后台上传图片
							new Thread() {
								@Override
								public void run() {
									// ProgressTicker receives the same handler, so progress and
									// result go to one place.
									HttpTaskRunner.getInstance().enqueueMultipart(new ProgressTicker(handler), url, handler, params, files);
								}
							}.start();
						} catch (Exception e) {
							MessageFunctionAdapter.cameraOpened = 0;
						}

						// The activity closes right after the upload is started; the handler
						// belongs to the main looper, so replies still arrive after finish().
						MessageFunctionAdapter.cameraOpened = 0;
						finish();
					} catch (Exception e) {
						Toast.makeText(context, R.string.xn_toast_sendfail, Toast.LENGTH_SHORT).show();
						MessageFunctionAdapter.cameraOpened = 0;
						finish();
					}
				} else {
					Toast.makeText(context, R.string.xn_tt_cameratip_photoismissing, Toast.LENGTH_SHORT).show();
					MessageFunctionAdapter.cameraOpened = 0;
					finish();
				}
			} else {
				Toast.makeText(context, R.string.xn_tt_cameratip_iscanceled, Toast.LENGTH_SHORT).show();
				MessageFunctionAdapter.cameraOpened = 0;
				finish();
			}
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoFile != null) {
			outState.putString("photoFile", photoFile.getAbsolutePath());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns the original path for gifs, files of at most 102400 bytes, out-of-memory or any
	 * exception; otherwise returns the path of a downsampled, EXIF-rotated copy written by
	 * ImageUtils.saveBitmap.
	 */
	private static String compressImage(String imgPath) {
		Bitmap curImg = null;
		Bitmap degreeImg = null;
		try {
			Options opt = new Options();
			if (imgPath.endsWith("gif")) {
				return imgPath;
			}

			// 不大于100KB的图片不压缩
			File file = new File(imgPath);
			if (file.length() <= 100 * 1024) {
				return imgPath;
			}

			// The first decode only fills outWidth and outHeight, which calculateInSampleSize
			// reads.
			opt.inJustDecodeBounds = true;

			try {
				curImg = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
			} catch (OutOfMemoryError e) {
				return imgPath;
			}

			opt.inSampleSize = ImageUtils.calculateInSampleSize(opt);
			// A sample size of 0 or below, or of 40 or more, is replaced by 1, so the full-size
			// image is decoded.
			if (opt.inSampleSize <= 0 || opt.inSampleSize >= 40) {
				opt.inSampleSize = 1;
			}

			opt.inJustDecodeBounds = false;

			try {
				curImg = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
			} catch (OutOfMemoryError e) {
				return imgPath;
			}
			int degree = ShowPhotoActivity.getExifRotation(file.getAbsolutePath());
			if (degree != 0) {
				// If rotateBitmap returns null, the unrotated bitmap is saved instead.
				degreeImg = ShowPhotoActivity.rotateBitmap(degree, curImg);
			}
			String curImgName = System.currentTimeMillis() + "c";
			return ImageUtils.saveBitmap(null != degreeImg ? degreeImg : curImg, curImgName);
		} catch (Exception e) {
		} finally {
			// Runs after saveBitmap has returned, so both bitmaps are released once the copy has
			// been written.
			if (null != curImg && !curImg.isRecycled()) {
				curImg.recycle();
			}
			if (null != degreeImg && !degreeImg.isRecycled()) {
				degreeImg.recycle();
			}
		}
		return imgPath;
	}

}
