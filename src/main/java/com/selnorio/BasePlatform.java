/*
 * Prepares and launches a plugin APK for the game. Once a permission screen approves, it exports a
 * set of drawable images to files on a background thread. At the same time it makes sure the
 * plugin APK on storage is present and passes stored checks, copying it from assets when it is
 * not. Both paths meet at the handler, which re-posts itself every 100 ms until the static
 * image-finished flag is true and then calls loadPlugin with the plugin file. A denied permission,
 * low space or a failed copy is reported through the shared static listener, when one is set.
 */
package com.selnorio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.iqiyi.game.bingo.Bingo;
import com.iqiyi.game.bingo.generic.CrashReportParams;
import com.iqiyi.sdk.platform.GamePlatformCheckPermissionListener;
import com.iqiyi.sdk.platform.GamePlatformConstans;
import com.iqiyi.sdk.platform.PermissionCheckActivity;
import com.iqiyi.sdk.service.aidl.RemoteGamePlatformInitListener;
import com.selnorio.plugin.utils.CPResourceUtil;
import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.plugin.utils.GameConstants;
import com.selnorio.plugin.utils.GameLog;
import com.selnorio.plugin.utils.GamePluginManager;
import com.selnorio.plugin.utils.GameUtils;
import com.selnorio.plugin.utils.PersonalityImageResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class BasePlatform {

	//给映像图片设置是否完成标志
	protected static boolean isSetPersonalityImgFinish = false;
	/**
	 * Shared by every instance. Each failure path null-checks it and only logs a RemoteException
	 * thrown by its onFail.
	 */
	protected static RemoteGamePlatformInitListener listener;

	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Activity activity = (Activity) msg.obj;
			// Polls instead of blocking. While the flag is still false, the same activity is
			// re-posted after 100 ms, so loadPlugin runs only after the image export reports
			// finished.
			if (!isSetPersonalityImgFinish) {
				Message m = handler.obtainMessage();
				m.obj = activity;
				GameLog.log_i("BasePlatform looping........");
				handler.sendMessageDelayed(m, 100);
				return;
			}
			// Same path that handleDownload checks and copyPluginToSDCard writes.
			File file = new File(GamePluginManager.getPluginPath() + "/"
					+ GameConfigs.PLUGIN_FILE_NAME + ".apk");
			loadPlugin(activity, GameConfigs.GAMEID, file);
		}
	};

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected boolean loadPlugin(Activity activity, String gameid, File pluginFile) {
		return false;
	}

	protected void startPermissionsActivity(final Activity activity) {
		GameLog.log_i("startPermissionsActivity");
		// Entry point of the flow. The callbacks are registered on PermissionCheckActivity before
		// it starts, so the screen can report its result to them.
		GamePlatformCheckPermissionListener permissionListener = new GamePlatformCheckPermissionListener() {
			@Override
			public void onDeny() {
				Toast.makeText(activity,
						GameConfigs.getUnPermissionString(), Toast.LENGTH_SHORT).show();
				if (null != listener) {
					try {
						listener.onFail(GameConfigs.getUnPermissionString());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onAllow() {
				// Image export and the plugin check start together. The handler later waits for
				// the export flag before loading.
				setPersonalityImg(activity);
				handleDownload(activity, GameConfigs.GAMEID);
			}
		};
		PermissionCheckActivity.setPermissionListener(permissionListener);
		Intent intent = new Intent();
		intent.setClass(activity, PermissionCheckActivity.class);
		activity.startActivity(intent);
	}

	protected void setPersonalityImg(final Context mContext) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Export is skipped when a previous run saved the finished mark and the host app's
				// version code still equals the saved one. For example, saved 12 with 12 installed
				// skips the export, while 13 installed redoes it.
				int CPVersionCode = getCPVersionCode(mContext);
				int CPVersionCodeSP = GameUtils.getCPVersionCode(mContext);
				if (GameUtils.getPersonalityImageResourceFinish(mContext)
						&& (CPVersionCode == CPVersionCodeSP)) {
					isSetPersonalityImgFinish = true;
					return;
				}
				long startTime = System.currentTimeMillis();
				for (int i = 0; i < GameConstants.IQIYI_IMGS.length; i++) {
					try {
						// A missing resource gives id 0, and a null drawable is then still passed
						// on to be written.
						int resId = CPResourceUtil.getDrawableId(mContext, GameConstants.IQIYI_IMGS[i]);
						Drawable drawable = null;;
						if (resId != 0) {
							drawable = ContextCompat.getDrawable(mContext, resId);
						}
						PersonalityImageResourceUtil.drawableToFile(drawable, GameConstants.IQIYI_IMGS[i],
								Bitmap.CompressFormat.PNG);
					} catch (Resources.NotFoundException e) {
						// A missing resource is only logged, and the loop goes on to the next
						// name.
						GameLog.log_e("BasePlatform setPersonalityImg Exception = " + e.getMessage());
					}
				}
				long endTime = System.currentTimeMillis();
				GameLog.log_d("BasePlatform copy img time = " + (endTime - startTime));
				// The flag is set to true before the persisted marks are written, which releases
				// the polling handler.
				isSetPersonalityImgFinish = true;
				GameUtils.setPersonalityImageResourceFinish(mContext);
				GameUtils.setCPVersionCode(mContext, CPVersionCode);
			}
		}).start();
	}

	/**
	 * Returns the host package's versionCode, or 0 if the package lookup fails.
	 */
	private int getCPVersionCode(Context mContext) {
		int versioncode = 0;
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versioncode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versioncode;
	}

	protected void handleDownload(final Activity activity, final String gameid) {
		final File pluginFile = new File(GamePluginManager.getPluginPath()
				+ "/" + GameConfigs.PLUGIN_FILE_NAME + ".apk");
		// A missing file is copied from assets only if space allows. An existing file is checked
		// before use outside debug builds.
		if (!pluginFile.exists()) {
			if (!GamePluginManager.isAvaiableSpace()) {
				Toast.makeText(activity, GameConfigs.getSpaceErrorString(), Toast.LENGTH_SHORT).show();
				if (null != listener) {
					try {
						listener.onFail(GameConfigs.getSpaceErrorString());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				return;
			}
			copyPluginToSDCard(activity, gameid, pluginFile);
		} else {
			if (!GamePlatformConstans.DEBUG) {
				String pluginMd5 = GamePluginManager.getPluginMd5(activity);
				String pluginFileMd5 = GamePluginManager.getFileMD5(pluginFile);
				String plugin_sdk_version = GamePluginManager.getPluginSdkVersion(activity);
				String filePluginVersionCode = GamePluginManager.getPluginFileVersionCode(activity);
				String configUpdatePluginVersionCode = GamePluginManager.getPluginVersionCode(activity);
				// Any empty value or mismatch forces a re-copy. The stored MD5 must equal the
				// file's MD5 ignoring case, the stored SDK version must be "8.1.0", and the two
				// plugin version codes must match.
				if (TextUtils.isEmpty(pluginMd5) || TextUtils.isEmpty(pluginFileMd5) || TextUtils.isEmpty(plugin_sdk_version)
					|| !pluginMd5.equalsIgnoreCase(pluginFileMd5) || !"8.1.0".equalsIgnoreCase(plugin_sdk_version)
						|| TextUtils.isEmpty(filePluginVersionCode)
						|| TextUtils.isEmpty(configUpdatePluginVersionCode)
							|| !configUpdatePluginVersionCode.equalsIgnoreCase(filePluginVersionCode)) {
					GameLog.log_w("check plugin info error");
					if (GamePluginManager.isAvaiableSpace()) {
						copyPluginToSDCard(activity, gameid, pluginFile);
					} else {
						Toast.makeText(activity, GameConfigs.getSpaceErrorString(),  Toast.LENGTH_SHORT).show();
						if (null != listener) {
							try {
								listener.onFail(GameConfigs.getSpaceErrorString());
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					GameLog.log_i("check plugin info normal");
					// Only a file that passed every check is used directly. Its version name goes
					// to crash reports without a leading v and to SDKVERSION unchanged.
					String originalVersionName = GamePluginManager.getPluginFileVersionName(activity);
					CrashReportParams.getInstance().setSdk_ver(getSDKPluginVersionName(originalVersionName));
					GamePlatformConstans.SDKVERSION = originalVersionName;
					Message msg = new Message();
					msg.obj = activity;
					handler.sendMessageDelayed(msg, 100);
				}
			} else {
				// Debug builds skip every check and use the existing file as it is.
				Message msg = new Message();
				msg.obj = activity;
				handler.sendMessageDelayed(msg, 100);
			}
		}
	}

	/**
	 * Runs on its own thread, and only a successful copy posts to the handler. On an IOException,
	 * loadPlugin is never reached and the listener gets the init error instead.
	 */
	protected void copyPluginToSDCard(final Activity activity, final String gameid, final File toFile) {
		GameLog.log_i("copyPluginToSDCard");
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!toFile.getParentFile().exists()) {
					toFile.getParentFile().mkdirs();
				}
				// Any old file is removed before the fresh copy is written.
				if (toFile.exists()) {
					toFile.delete();
				}

				InputStream myInput = null;
				OutputStream myOutput = null;
				try {
					myOutput = new FileOutputStream(toFile);
					myInput = activity.getAssets().open(
							GameConfigs.PLUGIN_FILE_NAME + ".apk");
					byte[] buffer = new byte[1024];
					// Copies in 1024-byte chunks. read returns -1 at end of stream, which ends the
					// loop.
					int length = myInput.read(buffer);
					while (length > 0) {
						myOutput.write(buffer, 0, length);
						length = myInput.read(buffer);
					}
					myOutput.flush();

					// Records the new file's MD5 together with the "8.1.0" string that
					// handleDownload requires of the stored SDK version, plus the plugin version
					// code.
					String md5 = GamePluginManager.getFileMD5(toFile);
					String pluginVersion = GamePluginManager.getPluginFileVersionCode(activity);
					GamePluginManager.savePluginMd5(activity,md5, "8.1.0");
					GamePluginManager.savePluginVersionCode(activity, pluginVersion);
					GameLog.log_i("copyPluginToSDCard success");

					String originalVersionName = GamePluginManager.getPluginFileVersionName(activity);
					CrashReportParams.getInstance().setSdk_ver(getSDKPluginVersionName(originalVersionName));
					GamePlatformConstans.SDKVERSION = originalVersionName;
					Message msg = new Message();
					msg.obj = activity;
					handler.sendMessageDelayed(msg, 100);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					GameLog.log_e("copyPluginToSDCard FileNotFoundException");
					if (null != listener) {
						try {
							listener.onFail(GameConfigs.getInitErrorString());
						} catch (RemoteException re) {
							re.printStackTrace();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					GameLog.log_e("copyPluginToSDCard IOException");
					if (null != listener) {
						try {
							listener.onFail(GameConfigs.getInitErrorString());
						} catch (RemoteException re) {
							re.printStackTrace();
						}
					}
				} finally {
					try {
						if (myInput != null) {
							myInput.close();
						}
						if (myOutput != null) {
							myOutput.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	protected void initBingoSDK(Context context) {
		// Fills the shared crash-report parameters before the reporting library is initialized
		// with the context.
		CrashReportParams.getInstance().setGame_id2(GameConfigs.GAMEID)
				.setQiyi_id(GameConfigs.getQiYiID(context))
				.setQd_source(GameUtils.getSourceId(context))
				.setSdk_mver("8.1.0").setProduct_type("game");
		Bingo.getInstance().init(context);
	}

	/**
	 * Looks up the name of the process with the given pid among the running app processes. Returns
	 * null if the list is null or no entry matches.
	 */
	protected String getProcessName(Context cxt, int pid) {
		ActivityManager am = (ActivityManager) cxt
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		if (runningApps == null) {
			return null;
		}
		for (RunningAppProcessInfo procInfo : runningApps) {
			if (procInfo.pid == pid) {
				return procInfo.processName;
			}
		}
		return null;
	}

	/**
	 * Drops one leading v or V. "v8.2" gives "8.2", "8.2" is returned as is, and null or empty
	 * input comes back unchanged.
	 */
	private String getSDKPluginVersionName(String originalVersionName) {
		if (!TextUtils.isEmpty(originalVersionName)) {
			if (originalVersionName.startsWith("v") || originalVersionName.startsWith("V")) {
				return originalVersionName.substring(1);
			} else {
				return originalVersionName;
			}
		} else {
			return originalVersionName;
		}
	}
}
