/*
 * Displays one image full screen from the url, extension and locationurl intent extras. GIFs go in
 * a WebView, picked when the extension is gif or the url ends in gif; everything else goes in an
 * ImageView. The save button reads the drawing cache of whichever view is showing and writes it as
 * a JPEG on external storage, with a toast only after a successful compress. A bottom bar appears
 * on a long press or the menu key and hides on a short tap; a short tap while the bar is hidden
 * closes the screen. For non-GIF images, tap and long-press handling come from a PhotoViewAttacher
 * that is created only when the static messageHandler receives message 100.
 */
package com.mitenia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.chat.ChatManager;
import com.mitenia.voice.BitmapDecoder;
import com.mitenia.voice.BusyFlag;
import com.mitenia.res.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

public class XNDialogImageActivity extends Activity {

	private RelativeLayout bigPictureLayout;
	private ImageView imageView;
	LinearLayout bottomLayout;
	private WebView gifWebView;
	private TextView backButton, saveButton;
	private String url, extension;
	/**
	 * Public and static, so it is reachable without an instance. It is set only in the non-GIF
	 * branch of onCreate and cleared in onDestroy, so any sender has to null-check it, as the
	 * local-file path below does.
	 */
	public static Handler messageHandler;
	private PhotoViewAttacher imageAttacher;
	/**
	 * Times of the last touch down and up on the GIF view; their difference decides whether a
	 * touch counts as a tap.
	 */
	long touchDownTime = 0, touchUpTime = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xn_activity_myimage_dialog);
		bigPictureLayout = (RelativeLayout) this
				.findViewById(R.id.rl_bigpicture);
		bottomLayout = (LinearLayout) this
				.findViewById(R.id.ll_pic_bottom);
		gifWebView = (WebView) this.findViewById(R.id.wv_biggif);
		imageView = (ImageView) this
				.findViewById(R.id.show_image_item);
		// Enabled up front so the save handler can later read the rendered bitmap through
		// imageView.getDrawingCache.
		imageView.setDrawingCacheEnabled(true);
		backButton = (TextView) this.findViewById(R.id.tv_pic_back);
		saveButton = (TextView) this.findViewById(R.id.tv_stolocal);
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		extension = intent.getStringExtra("extension");
		// A url ending in gif overrides whatever extension the intent passed, so both display and
		// saving take the WebView path.
		if (url.endsWith("gif")) {
			extension = "gif";
		}
		String locationurl = intent.getStringExtra("locationurl");
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Becomes true only after compress returns true and flush completes; any exception
				// leaves it false, so no toast appears.
				boolean saved = false;
				try {
					// 判断是否为GIF
					if (extension.equals("gif")) {
						String logMessage = "url:" + url;
						BusyFlag.waitWhileBusy();
						// Relies on setDrawingCacheEnabled(true) from the GIF branch below; when
						// the cache is null, nothing is written and no toast appears.
						Bitmap bm = gifWebView.getDrawingCache();
						if (bm != null) {
							// Saved files go under xnuserstorage on external storage. The
							// millisecond timestamp in the name keeps repeated saves apart, as in
							// "<millis>user.jpg".
							String path = Environment.getExternalStorageDirectory()
									.getAbsolutePath()
									+ "/"
									+ "xnuserstorage"
									+ "/";
							String fileName = Environment.getExternalStorageDirectory()
									.getAbsolutePath()
									+ "/"
									+ "xnuserstorage"
									+ "/"
									+ System.currentTimeMillis() + "user" + ".jpg";
							File pathfile = new File(path);
							// mkdir creates only the last directory level, so this works only when
							// the external storage root already exists.
							if (!pathfile.exists()) {
								pathfile.mkdir();
							}
							File file = new File(fileName);
							if (!file.exists()) {
								file.createNewFile();
							}

							BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(file));
							try {
								// Quality 100 is the top JPEG setting; whatever the source format,
								// the file is always written as JPEG.
								boolean bo = bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
								if (bo) {
									bos.flush();
									saved = true;
								}
							} catch (Exception e) {
								String errorMessage = "---" + e.toString();
								BusyFlag.waitWhileBusy();
								e.printStackTrace();
							} finally {
								// The finally block closes the stream even when compress throws,
								// and an IOException from close itself reaches the outer catch.
								bos.close();
							}
						}
					} else {
						// Same steps as the GIF path, but the bitmap comes from the ImageView's
						// drawing cache.
						Bitmap bm = imageView.getDrawingCache();
						String path = Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/"
								+ "xnuserstorage"
								+ "/";
						String fileName = Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/"
								+ "xnuserstorage"
								+ "/"
								+ System.currentTimeMillis() + "user" + ".jpg";
						File pathfile = new File(path);
						if (!pathfile.exists()) {
							pathfile.mkdir();
						}
						File file = new File(fileName);
						if (!file.exists()) {
							file.createNewFile();
						}

						BufferedOutputStream bos = new BufferedOutputStream(
								new FileOutputStream(file));
						try {
							boolean bo = bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
							if (bo) {
								bos.flush();
								saved = true;
							}
						} catch (Exception e) {
							String errorMessage = "---" + e.toString();
							BusyFlag.waitWhileBusy();
							e.printStackTrace();
						} finally {
							bos.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (saved) {
					Toast.makeText(getApplicationContext(),
							R.string.xn_tt_savepicture_success,
							Toast.LENGTH_SHORT).show();
				}
				BusyFlag.waitWhileBusy();
			}
		});

		if (extension.equals("gif")) {
			imageView.setVisibility(View.GONE);
			gifWebView.setVisibility(View.VISIBLE);
			String imagUrl = url;
			// Uses a cached copy when one exists and goes to the network only otherwise.
			gifWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			gifWebView.setDrawingCacheEnabled(true);
			// Returning true after loadUrl keeps followed links inside this same WebView.
			gifWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(final WebView view,
						final String url) {
					view.loadUrl(url);
					return true;
				}
			});

			String data = "<HTML><body bgcolor='#FFFFFF'>"
					+ "<div align=center>"
					+ // 居中
					"<IMG style='width:100%;'"
					+ "src='"
					+ TextUtils.htmlEncode(imagUrl.startsWith("/") ? ("file://" + imagUrl) : imagUrl)
					+ "'/>"
					+ "</div>"
					+ "</body>"
					+ "</html>";
			gifWebView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);

			// Shows the bar only when it is hidden, and returns true to consume the long press.
			gifWebView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (bottomLayout.getVisibility() == View.GONE) {
						bottomLayout.setVisibility(View.VISIBLE);

						Animation mLoadAnimation = AnimationUtils.loadAnimation(
								XNDialogImageActivity.this,
								android.R.anim.slide_in_left);
						bottomLayout.setAnimation(mLoadAnimation);
					}
					return true;
				}
			});
			// Returns false so the WebView still gets every event for its own handling, including
			// the long-press listener above. A press under 500 ms counts as a tap: for example,
			// down at 1000 and up at 1300 gives 300, so the tap hides a visible bar or else
			// finishes.
			gifWebView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						touchDownTime = System.currentTimeMillis();
						break;
					case MotionEvent.ACTION_UP:
						touchUpTime = System.currentTimeMillis();
						if (touchUpTime - touchDownTime < 500) // 判断为单击
						{
							if (bottomLayout.getVisibility() == View.VISIBLE) {
								bottomLayout.setVisibility(View.GONE);
								Animation mLoadAnimation = AnimationUtils.loadAnimation(
										XNDialogImageActivity.this,
										android.R.anim.slide_out_right);
								bottomLayout.setAnimation(mLoadAnimation);

							} else {
								finish();
							}
						}
						break;

					default:
						break;
					}
					return false;
				}
			});
		} else {
			gifWebView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			// Created on the main thread inside onCreate. In this file only the local-file branch
			// sends message 100, right after setImageBitmap; the ChatManager.loadImage paths do
			// not send it here.
			messageHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 100:
						// The attacher's tap listener follows the same rule as a GIF short tap:
						// hide a visible bar, otherwise close the screen.
						imageAttacher = new PhotoViewAttacher(imageView);
						imageAttacher
								.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
									@Override
									public void onViewTap(View view, float x, float y) {
										BusyFlag.waitWhileBusy();
										if (bottomLayout.getVisibility() == View.VISIBLE) {
											bottomLayout
													.setVisibility(View.GONE);

											Animation mLoadAnimation = AnimationUtils
													.loadAnimation(
															XNDialogImageActivity.this,
															android.R.anim.slide_out_right);
											bottomLayout
													.setAnimation(mLoadAnimation);

										} else {
											finish();
										}
									}
								});
						// Unlike the GIF long press, this one shows the bar without checking
						// whether it is already visible.
						imageAttacher.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								BusyFlag.waitWhileBusy();
								bottomLayout.setVisibility(View.VISIBLE);

								Animation mLoadAnimation = AnimationUtils
										.loadAnimation(
												XNDialogImageActivity.this,
												android.R.anim.slide_in_left);
								bottomLayout.setAnimation(mLoadAnimation);
								return false;
							}
						});
						break;
					default:
						break;
					}
				}
			};
			// Any click that reaches the ImageView closes the screen.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					XNDialogImageActivity.this.finish();

				}
			});
			// An empty or missing locationurl and the value "22" both load from url through
			// ChatManager; any other value is treated as a local file path.
			if (!TextUtils.isEmpty(locationurl)) {
				if ("22".equals(locationurl)) {
					ChatManager.loadImage(this, url, imageView);
				} else {
					// If decoding throws FileNotFoundException, the image stays empty and message
					// 100 is never sent, so no attacher is set up.
					try {
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// With inJustDecodeBounds set, decodeFile fills only the size fields of
						// opt and builds no pixels; opt then goes to BitmapDecoder.decode carrying
						// those dimensions.
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(locationurl, opt);
						Bitmap bitmap = BitmapDecoder.decode(locationurl, opt);
						imageView.setImageBitmap(bitmap);
						if (messageHandler != null) {
							messageHandler.sendEmptyMessage(100);
						}
					} catch (FileNotFoundException e) {

					}
				}
			} else {
				ChatManager.loadImage(this, url, imageView);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference, so the handler, which holds this activity, no longer stays
		// reachable after the screen is destroyed.
		messageHandler = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean key = false;
		// Menu shows the bar and still defers to super for the return value. Back always finishes
		// and reports the key as handled. Other keys go to super unchanged.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			bottomLayout.setVisibility(View.VISIBLE);

			Animation mLoadAnimation = AnimationUtils.loadAnimation(
					XNDialogImageActivity.this, android.R.anim.slide_in_left);
			bottomLayout.setAnimation(mLoadAnimation);
			key = super.onKeyDown(keyCode, event);
			break;

		case KeyEvent.KEYCODE_BACK:
			key = true;
			finish();
			break;
		default:
			key = super.onKeyDown(keyCode, event);

		}
		return key;
	}
}
