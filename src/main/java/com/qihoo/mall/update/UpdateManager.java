/*
 * Runs the app's self-update flow and keeps its progress in the "update_task" SharedPreferences,
 * so the state survives restarts. checkUpdate sends the request, and its listener sorts the reply
 * by type. It saves the new info and resets task_id to -1, or it offers an install when the APK
 * for that version is already on disk. onReceive starts or restarts the DownloadManager task when
 * the network connects, and it prompts an install when that task completes. DownloadObserver feeds
 * download progress to the hard-update dialog. unregister must be called to drop the receiver and
 * the observer that the constructor registers.
 */
package com.qihoo.mall.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.qihoo.mall.R;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.view.CommonDialog;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * 
 * 1、处理静默检查升级的请求，如果有新版本就会下载
 * 2、处理手动检查升级的请求，如果有新版本就提示用户升级
 * 3、每次提示升级的时候，这个版本号的升级包如果已经下载，就提示安装
 *
 */
@SuppressLint("NewApi")
public class UpdateManager extends BroadcastReceiver {

	/**
	 * Host activity used for dialogs, toasts, receiver registration and the content resolver.
	 */
	Activity activity;
	/**
	 * Persists url, type, ver, msg, status, task_id, cancel_task_id and check_complete between
	 * calls and app restarts.
	 */
	private SharedPreferences prefs;
	private DownloadManager downloadManager;
	/**
	 * Set by each checkUpdate. When true, toasts are suppressed, the request shows no progress
	 * texts, and soft-update downloads run only on Wi-Fi.
	 */
	private boolean silent = true;
	/**
	 * Kept as a field so registerDownloadReceiver can register again with the same two actions.
	 */
	private IntentFilter intentFilter = new IntentFilter();
	/**
	 * Downloads provider URI whose changes trigger DownloadObserver progress updates.
	 */
	private Uri downloadsUri = Uri.parse("content://downloads/my_downloads");
	private DownloadObserver observer;
	/**
	 * The hard-update progress dialog. It is null when none is showing; promptInstall dismisses it
	 * and the observer updates it.
	 */
	CommonDialog dialog;


	public UpdateManager(Activity activity) {
		this.activity = activity;
		this.downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		this.prefs = activity.getSharedPreferences("update_task", Context.MODE_PRIVATE);

		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registering here means connectivity changes and finished downloads reach onReceive even
		// before any check has run.
		activity.registerReceiver(this, intentFilter);

		observer = new DownloadObserver();
		// Passing true for notifyForDescendants also reports changes to each individual download's
		// row.
		activity.getContentResolver().registerContentObserver(downloadsUri, true, observer);
	}

	public final void unregister() {
		activity.unregisterReceiver(this);
		activity.getContentResolver().unregisterContentObserver(observer);
	}

	/**
	 * Returns the local APK path only when version matches the saved one and the saved task
	 * finished successfully with its file still present. In every other case it returns null, and
	 * callers take null to mean a download is still needed.
	 */
	@SuppressLint("NewApi")
	private String getDownloadedApkForVersion(int version) {
		long taskId = getTaskId();
		if (version == getSavedVersion() && taskId >= 0) {
			return getLocalFilePath(taskId);
		}
		return null;
	}

	private String getLocalFilePath(long taskId) {
		String apkFile = null;
		// Task ids of 0 or below, including the -1 default, skip the query and yield null.
		if (taskId > 0) {
			DownloadManager.Query ardQuery = new DownloadManager.Query();
			ardQuery.setFilterById(taskId);
			Cursor c = downloadManager.query(ardQuery);
			if (c.moveToFirst()) {
				int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				String path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
				// A successful status alone is not enough, because the file may have been deleted
				// since the download finished.
				if (status == DownloadManager.STATUS_SUCCESSFUL && new File(path).exists()) {
					apkFile = path;
				}
			}
			c.close();
		}
		return apkFile;
	}

	/**
	 * Stores a new update description and resets the task to -1, so the next connectivity
	 * broadcast enqueues a fresh download. Any previous task id moves to cancel_task_id and is
	 * removed before that enqueue.
	 */
	private void saveUpdateInfo(UpdateInfo info) {
		long taskId = getTaskId();
		int taskStatus = getTaskStatus();
		if (info.version == getSavedVersion()) {
			// The same version with a download already queued keeps the existing task untouched.
			// Example: saved ver 5 with status PENDING, then saving ver 5 again returns here.
			if (taskStatus == DownloadManager.STATUS_PENDING) {
				return;
			} else if (taskStatus == 2 && taskId > 0) {
				prefs.edit().putLong("cancel_task_id", taskId).commit();
			}
		} else if (taskId > 0) {
			prefs.edit().putLong("cancel_task_id", taskId).commit();
		}

		int type = Integer.valueOf(info.type);
		// A status of 0 and a task_id of -1 put onReceive on its "not yet downloaded" branch.
		prefs.edit().putString("url", info.url).putInt("type", type).putInt("ver", info.version).putString("msg", info.message).putInt("status", 0).putLong("task_id", -1).commit();
	}

	private void showToast(String msg){
		if(!silent){
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * An empty path means the finished download could not be located. For a hard update that leads
	 * to a failure dialog that exits the process; for other types it leads to a toast. With a
	 * path, it opens an install dialog that launches the package installer through ACTION_VIEW
	 * with the APK MIME type.
	 */
	private void promptInstall(final String path, String message) {
		final int type = getUpdateType();
		if (TextUtils.isEmpty(path)) {
			// A hard update cannot continue without the APK, so every way out of this dialog ends
			// the process.
			if (type == UpdateInfo.TYPE_HARD){
				if(dialog !=null){
					dialog.dismiss();
					dialog = null;
				}
				new CommonDialog.CommonDialogBuilder(activity)
						.setNotCanceledOnTouchOutside()
						.setMessage("下载失败")
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								System.exit(0);
							}
						})
						.setPositiveButton("退出", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								System.exit(0);
							}
						}).show();
			} else {
				showToast("下载失败");
			}
		} else {
			// Closes the "downloading" progress dialog before the install prompt replaces it.
			if (type == UpdateInfo.TYPE_HARD && dialog != null){
				dialog.dismiss();
				dialog = null;
			}

			CommonDialog.CommonDialogBuilder dialogBuilder = new CommonDialog.CommonDialogBuilder(activity)
				.setNotCanceledOnTouchOutside()
				.setTitle("安装更新")
				.setMessage(message)
				.setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
						activity.startActivity(intent);
						if (type == UpdateInfo.TYPE_HARD){
							System.exit(0);
						}
					}
				});

			// Only optional updates get a decline button, which just closes the dialog.
			if(type !=  UpdateInfo.TYPE_HARD){
				dialogBuilder.setNegativeButton("残忍拒绝", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
			}

			// For a hard update, cancelling the install prompt exits the app instead of leaving it
			// on the old version.
			if (type == UpdateInfo.TYPE_HARD){
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						System.exit(0);
					}
				});
			}
			dialogBuilder.show();
		}
	}

	/**
	 * Stores the silent flag before the request, so the response handler and later download
	 * broadcasts read the same value.
	 */
	public final void checkUpdate(boolean silent) {
		this.silent = silent;
		try {
			requestUpdateInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void requestUpdateInfo() {
		// check_complete is 1 while a request is in flight, 2 after a usable response and 0 after
		// a failure. On 0, onReceive sends the request again once a network connects.
		prefs.edit().putInt("check_complete", 1).commit();
		new UpdateRequest(activity, !silent).setListener(new HttpRequestTask.ResultListener() {
			@Override
			public void onResult(HttpRequestTask task, Object result) {
				if (task.resultCode == 0 && result != null) {
					prefs.edit().putInt("check_complete", 2).commit();
					final UpdateInfo info = (UpdateInfo)result;
					// The server status string becomes 0, 1 or 2 and picks the branch below.
					int type = Integer.valueOf(info.type);

					if (info.errno == 0) {
						switch(type) {
							case UpdateInfo.TYPE_NONE:
								getDownloadedApkForVersion(info.version);
								// Saving type 0 makes onReceive skip any download.
								saveUpdateInfo(info);
								showToast("已经是最新版本，快点去购物啦！");
								break;
							case UpdateInfo.TYPE_SOFT:
								String path = getDownloadedApkForVersion(info.version);
								final String msg = getUpdateMessage();
								// A silent check starts the download with no dialog, or it offers
								// an install right away when the APK for this version is already
								// downloaded.
								if (silent) {
									if (path == null) {
										saveUpdateInfo(info);
										registerDownloadReceiver();
									} else {
										promptInstall(path, msg);
									}
								} else {
									// For a manual check, the real DownloadManager state decides:
									// a running, pending or paused task only shows a toast, and a
									// failed one is removed so a new download can start.
									long taskId = getTaskId();
									boolean processed = false;
									if (info.version == getSavedVersion()) {
										DownloadManager.Query ardQuery = new DownloadManager.Query();
										ardQuery.setFilterById(taskId);
										Cursor c = downloadManager.query(ardQuery);
										if (c.moveToFirst()) {
											int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
											switch(status) {
											case DownloadManager.STATUS_PAUSED:
											case DownloadManager.STATUS_PENDING:
											case DownloadManager.STATUS_RUNNING:
												processed = true;
												showToast("检测到新版本正在下载中");
												break;
											case DownloadManager.STATUS_FAILED:
												if (taskId > 0) {
													downloadManager.remove(taskId);
												}
												break;
											case DownloadManager.STATUS_SUCCESSFUL:
											default:
												break;
											}
										}
										c.close();
									} else {
										// A saved task for another version is obsolete and is
										// removed.
										if (taskId > 0) {
											downloadManager.remove(taskId);
										}
									}
									if (!processed) {
										// Nothing is saved until the user agrees, so declining
										// leaves the earlier update state as it was.
										if (path == null) {
											new CommonDialog.CommonDialogBuilder(activity)
													.setNotCanceledOnTouchOutside()
													.setTitle("下载提示")
													.setMessage(info.message)
													.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															saveUpdateInfo(info);
															registerDownloadReceiver();
															showToast("下载进行中...");
														}
													})
													.setNegativeButton("残忍拒绝", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {

														}
													})
													.show();

										} else {
											promptInstall(path, msg);
										}
									}
								}
								break;
							case UpdateInfo.TYPE_HARD:
								String hardPath = getDownloadedApkForVersion(info.version);
								final String hardMsg = getUpdateMessage();
								// With no APK yet, confirming saves the info, starts the download
								// and shows the progress dialog that DownloadObserver updates.
								if(hardPath == null){
									new CommonDialog.CommonDialogBuilder(activity)
											.setNotCanceledOnTouchOutside()
											.setTitle("立即升级")
											.setMessage(info.message)
											.setOnCancelListener(new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialogInterface) {
													System.exit(0);
												}
											})
											.setPositiveButton("确定", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													saveUpdateInfo(info);
													registerDownloadReceiver();
													// Stored in the field so that DownloadObserver and
													// promptInstall can reach this dialog.
													UpdateManager.this.dialog = new CommonDialog.CommonDialogBuilder(activity)
															.setNotCanceledOnTouchOutside()
															.setNotCancelable()
															.setTitle("升级下载中")
															.showProgress()
															.setOnCancelListener(new DialogInterface.OnCancelListener() {
																@Override
																public void onCancel(DialogInterface dialogInterface) {
																	System.exit(0);
																}
															})
															.setPositiveButton("取消下载", new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	System.exit(0);
																}
															})
															.show();
												}
											})
											.show();
								} else {
									promptInstall(hardPath, hardMsg);
								}
								break;
						}
					} else {
						showToast("检查更新出现问题，请稍后重试");
					}
					//上报UI
					EventBus.getDefault().post(new UpdateEvent(type));
				} else {
					if(!silent)
						Toast.makeText(activity, R.string.mine_toast_update_request_fail, android.widget.Toast.LENGTH_SHORT).show();
					// Marks the check as failed, so the next connectivity broadcast with a network
					// up sends it again.
					prefs.edit().putInt("check_complete", 0).commit();
				}
			}
		}).execute();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Connectivity broadcasts drive both retrying a failed check and starting or restarting
		// the download.
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			/*
			 * 只有网络连通的时候开始下载
			 * 如果任务已经开始了并且没失败，忽略
			 */
			boolean connected =	false;
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] network = manager.getAllNetworkInfo();
			// Any network in the CONNECTED state counts, whatever its type.
			if (network!= null && network.length > 0) {
				for(int i=0; i<network.length; i++) {
					// 只要有网络连接就可以
					if (network[i].getState() == NetworkInfo.State.CONNECTED) {
						connected =	true;
						break;
					}
				}
			}
			if (connected) {
				int checkComplete = prefs.getInt("check_complete", -1);
				if (checkComplete == 0) {
					requestUpdateInfo();
				}

				long taskId = getTaskId();
				String url = prefs.getString("url", null);
				// No task and no URL means saveUpdateInfo has never stored an update.
				if (taskId < 0 && TextUtils.isEmpty(url)) {
					// 未申请检查更新
				} else {
					int status = getTaskStatus();
					int type = getUpdateType();

					if (type == UpdateInfo.TYPE_NONE) {
						// 不需要更新
					} else if (taskId < 0) {
						// 还未下载
						if(url != null){
							// Removes the task that saveUpdateInfo marked for cancellation, then
							// clears the mark so it is removed only once.
							long tid = prefs.getLong("cancel_task_id", -1);
							if (tid > 0) {
								downloadManager.remove(tid);
								prefs.edit().putLong("cancel_task_id", -1).commit();
							}

							// Enqueues the saved URL and records the new id with status PENDING. A
							// later saveUpdateInfo for the same version then leaves this task
							// alone.
							Uri uri = Uri.parse(url);
							DownloadManager.Request request = new DownloadManager.Request(uri);
							// 静默更新只在wifi环境下载
							if (UpdateInfo.TYPE_SOFT == type && silent) {
								request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
							}

							// Keeps the system download notification visible while the task runs.
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
							request.setTitle("示例商店最新版本");
							long id = downloadManager.enqueue(request);
							prefs.edit().putInt("status", DownloadManager.STATUS_PENDING).putLong("task_id", id).commit();
						}
					} else {
						// 下载任务已存在
						if (status == 2) {
						} else {
							// Any state other than the completed value 2 is checked against
							// DownloadManager itself, because the stored status is only PENDING or
							// 2.
							DownloadManager.Query ardQuery = new DownloadManager.Query();
							ardQuery.setFilterById(taskId);
							Cursor c = downloadManager.query(ardQuery);
							if (c.moveToFirst()) {
								int downloadStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
								switch (downloadStatus) {
									case DownloadManager.STATUS_FAILED:
										// 下载失败，删除之前的任务，重新下载
										long tid = prefs.getLong("cancel_task_id", -1);
										if (tid > 0) {
											downloadManager.remove(tid);
											prefs.edit().putLong("cancel_task_id", -1).commit();
										}
										// Removes the failed task and enqueues the same URL again
										// under the same network rules as the first enqueue.
										downloadManager.remove(taskId);
										Uri uri = Uri.parse(url);
										DownloadManager.Request request = new DownloadManager.Request(uri);
										// 静默更新只在wifi环境下载
										if (UpdateInfo.TYPE_SOFT == type && silent) {
											request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
										}
										request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
										long id = downloadManager.enqueue(request);
										prefs.edit().putInt("status", DownloadManager.STATUS_PENDING).putLong("task_id", id).commit();
										break;
									case DownloadManager.STATUS_PAUSED:
									case DownloadManager.STATUS_PENDING:
									case DownloadManager.STATUS_RUNNING:
									case DownloadManager.STATUS_SUCCESSFUL:
									default: break;
								}
							}
							c.close();
						}
					}
				}
			}
		}

        // The download-complete broadcast covers every app's downloads, so only the id matching
        // the saved task_id is handled.
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            long taskId = prefs.getLong("task_id", -1);
            if (taskId == id) {
                // Writes the completed status that saveUpdateInfo and onReceive test as 2.
                prefs.edit().putInt("status", 2).commit();
	            promptInstall(getLocalFilePath(taskId), getUpdateMessage());
            }
        }
	}
	
	/**
	 * The connectivity broadcast is sticky, so registering again delivers the latest one at once,
	 * and onReceive can start the download just saved.
	 */
	final void registerDownloadReceiver() {
		activity.registerReceiver(this, intentFilter);
	}
	
	/**
	 * Returns -1 when no download has been enqueued since the last saveUpdateInfo.
	 */
	private long getTaskId() {
		return prefs.getLong("task_id", -1);
	}

	private int getTaskStatus() {
		return prefs.getInt("status", -1);
	}

	private String getUpdateMessage() {
        return prefs.getString("msg", null);
    }

	private int getUpdateType() {
        return prefs.getInt("type", -1);
    }

	/**
	 * Returns 0 before any update info has been saved.
	 */
	private int getSavedVersion() {
		return prefs.getInt("ver", 0);
	}


	/**
	 * 监听下载进度
	 *
	 */
	private final class DownloadObserver extends ContentObserver {
		/**
		 * A null handler means onChange may arrive off the main thread, which is why the dialog
		 * update goes through runOnUiThread.
		 */
		public DownloadObserver() {
			super(null);
		}

		@Override
		public final void onChange(boolean selfChange) {
			long taskId = getTaskId();
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(taskId);
			Cursor cursor = downloadManager.query(query);
			if (cursor != null && cursor.moveToFirst()) {
				int totalSizeIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
				int bytesSoFarIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
				int totalSize = cursor.getInt(totalSizeIdx);
				int bytesSoFar = cursor.getInt(bytesSoFarIdx);
				// The percentage is computed in double to avoid integer truncation, for example
				// 3,000,000 of 12,000,000 bytes gives 25.
				final int percent = (int) (1d * bytesSoFar / totalSize * 100);
				int type = getUpdateType();
				// Only the hard-update flow shows a progress dialog, so other types skip the UI
				// update.
				if (type == UpdateInfo.TYPE_HARD && dialog != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again on the UI thread, because promptInstall may have
							// cleared the dialog in the meantime.
							if(dialog != null){
								dialog.updateProgress(percent);
							}
						}
					});
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
