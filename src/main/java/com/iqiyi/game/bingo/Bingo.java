/*
 * Singleton entry point of a crash reporter. init records the package, process name and app
 * version in the shared CrashReportParams, loads stored configuration, resends earlier pingbacks
 * and installs the Java, native and ANR crash handlers. Crashes arrive through postCrashReport,
 * postNativeCrashReport or handleCrash; these set the bug type, read the crash file into a
 * LogUploadInfo for LogUploadControl to upload gzipped, and then send a crash pingback. The
 * policy, count limit and log size come from the crash_policy preferences and are passed to the
 * native and ANR handlers. init must run first, because postCrashReport and sendPingback use the
 * context it stores.
 */
package com.iqiyi.game.bingo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.iqiyi.game.bingo.config.StorageConfigMgr;
import com.iqiyi.game.bingo.crashreporter.AnrHandler;
import com.iqiyi.game.bingo.crashreporter.CrashReporterUtils;
import com.iqiyi.game.bingo.crashreporter.JavaThreadCrashHandler;
import com.iqiyi.game.bingo.generic.CrashReportParams;
import com.iqiyi.game.bingo.logupload.LogUploadControl;
import com.iqiyi.game.bingo.logupload.LogUploadInfo;
import com.iqiyi.game.bingo.pingback.BingoPingBack;
import com.iqiyi.game.bingo.pingback.PingBackController;
import com.iqiyi.game.bingo.utils.AppLog;
import com.iqiyi.game.bingo.utils.NetworkUtil;
import com.iqiyi.game.bingo.utils.SysUtils;
import com.iqiyi.game.bingo.utils.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

@SuppressWarnings("all")
public class Bingo
{
	public static final String SDK_VERSION = "1.5.3.1";

	/**
	 * Report policy values; NORMAL_REPORT is the default for policy and may be replaced by the
	 * stored reportType.
	 */
	public static final int NO_REPORT = 0;
	public static final int REPORT_NO_LOG = 1;
	public static final int MICRODUMP = 2;
	public static final int MINIDUMP = 3;
	public static final int NORMAL_REPORT = 4;

	protected static volatile Bingo mInstance = null;
	protected static Object mObj = new Object();

	/**
	 * The native and ANR flags gate those handlers in initCrashHandler, while the Java thread
	 * handler is installed without a check.
	 */
	private static boolean bSupportJavaThreadReport = true;
	private static boolean bSupportNativeReport = true;
	private static boolean bSupportAnrReport = true;

	protected Context mContext = null;
	/**
	 * Set true only once initCrashHandler has installed the handlers.
	 */
	protected boolean bInit = false;

	/**
	 * Defaults that getCrashPolicy overwrites from the crash_policy preferences when a stored
	 * value exists.
	 */
	public int policy = NORMAL_REPORT;
	public int max_count = 50;
	public int log_size = 200;

	protected Bingo()
	{
	}

	/**
	 * Double-checked lazy creation; mInstance is volatile, so no thread sees a partly built instance.
	 */
	public static Bingo getInstance()
	{
		if (mInstance == null)
		{
			synchronized (mObj)
			{
				if (mInstance == null)
				{
					mInstance = new Bingo();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Finds a readable ANR trace file by trying three places in turn, and returns null when none
	 * is a readable file.
	 */
	public File getTraceFile()
	{
		// 优先处理这个
		String path = "/data/anr/traces.txt";
		File file = new File(path);
		boolean bIsFile = file.isFile();
		boolean bCanRead = file.canRead();
		if (bIsFile && bCanRead)
		{
			AppLog.d("getTraceFile ok " + file.getAbsolutePath());
			return file;
		}
		else
		{
			AppLog.d("can't find /data/anr/traces.txt" + " isFile:" + bIsFile + " canRead:" + bCanRead);
		}

		// The second candidate is named after the report process name, for example
		// /data/anr/traces_com.example.app.txt.
		path = "/data/anr/traces_" + getReportParams().getProcessName() + ".txt";
		file = new File(path);
		bIsFile = file.isFile();
		bCanRead = file.canRead();
		if (bIsFile && bCanRead)
		{
			AppLog.d("getTraceFile ok " + file.getAbsolutePath());
			return file;
		}
		else
		{
			AppLog.d("can't find " + path + " isFile:" + bIsFile + " canRead:" + bCanRead);
		}

		// 再处理命令行的方式
		Process proc = null;
		BufferedReader reader = null;
		try
		{
			// Error output is merged, so an error message would be read as the path and then fail
			// the file check; empty output makes readLine return null, which the null check below
			// handles.
			proc = new ProcessBuilder().command("/system/bin/getprop", "dalvik.vm.stack-trace-file").redirectErrorStream(true).start();
			reader = new BufferedReader(new InputStreamReader(proc.getInputStream()), 100);
			path = reader.readLine();

			AppLog.i("getprop returned " + path);
		}
		catch (IOException ex)
		{
			path = "";
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException ex)
				{
					// A close failure also discards the path that was read, so the search ends
					// without a file.
					path = "";
				}
			}
			if (proc != null)
			{
				proc.destroy();
			}
		}

		if (path != null && path.length() > 0)
		{
			AppLog.d("trace file path " + path);
			file = new File(path);
			bIsFile = file.isFile();
			bCanRead = file.canRead();
			if (bIsFile && bCanRead)
			{
				AppLog.d("getTraceFile ok " + file.getAbsolutePath());
				return file;
			}
			else
			{
				AppLog.d("getTraceFile fail. isFile?" + bIsFile + " canRead?" + bCanRead);
				// A property path that is not a readable file ends the search with null, without
				// further fallbacks.
				return null;
			}
		}

		AppLog.d("getTraceFile fail");
		return null;
	}

	public CrashReportParams getReportParams()
	{
		return CrashReportParams.getInstance();
	}

	/**
	 * 初始化sdk，在app启动初调用
	 *
	 * @param context : 上下文
	 */
	public void init(Context context)
	{
		AppLog.fd("initialize" + " version: " + SDK_VERSION);
		AppLog.i("KPI bingo init start");
		// Repeated calls do nothing. bInit covers a finished init, and mContext also covers a call
		// made after an earlier one stored the context but before its handlers were installed.
		if (bInit == true)
		{
			AppLog.w("initialized already...");
			return;
		}
		if (mContext != null)
		{
			AppLog.d("bingo already initialized!");
			return;
		}

		// The application context is kept rather than the caller's, so the singleton does not hold
		// on to an activity.
		mContext = context.getApplicationContext();
		getReportParams().setPackageName(mContext.getPackageName());

		// 优先使用已设置的进程名
		String procName = getReportParams().getProcessName();
		// Process name precedence is a value already in CrashReportParams, then the application's
		// processName, then the package name.
		if(TextUtils.isEmpty(procName)) {
			// 再 ai
			procName = mContext.getApplicationInfo().processName;
			// 再package name
			if(TextUtils.isEmpty(procName)) {
				procName = mContext.getPackageName();
			}
		}
		getReportParams().setProcessName(procName);

		AppLog.d("-- package name:" + getReportParams().getPackageName());
		AppLog.d("-- process name:" + getReportParams().getProcessName());

		getReportParams().setAppVersion(Utility.getVersionName(mContext));

		/* 加载相关配置 */
		StorageConfigMgr.getInstance().init(mContext);

		/* 补发之前的PINGBACK */
		BingoPingBack.getInstance().addBasicCrashParams(mContext).resendPreviousPingback();

		/* 启动监听crash */
		initCrashHandler(mContext, getReportParams().getProcessName());
		AppLog.i("KPI bingo init end");
	}

	private void initCrashHandler(Context context, String processName)
	{
		if (context == null)
			return;

		// Must run before the native and ANR handlers start, because it updates the policy,
		// max_count and log_size values they receive.
		getCrashPolicy();
		/* java线程管理类 */
		JavaThreadCrashHandler.getInstance().init(context, processName);

		/* native crash 监听 */
		if (bSupportNativeReport == true && !getReportParams().isNativeReportDisabled())
			NativeCrashHandler.getInstance().init(context, processName, policy, max_count, log_size);

		if(bSupportAnrReport)
			AnrHandler.getInstance().init(context, processName, max_count, log_size);

		bInit = true;

		// Crash files left from earlier runs are uploaded only when Wi-Fi is on.
		if (NetworkUtil.isWifiOn(context))
		{
			LogUploadControl.postRemainedCrashFiles();
		}
	}

	/**
	 * Sends the crash pingback from the current CrashReportParams map, using the stored
	 * application context.
	 */
	protected void sendPingback(Context context, String packageName, String bugType, String crashFile)
	{
		HashMap<String, String> stPingbackMap = getReportParams().getCurParamMap();
		PingBackController.getInstance().crashPingback(mContext, stPingbackMap);
	}

	public void handleCrash(Context context, String packageName, String bugType, String crashFile)
	{
		// The bug type is recorded in the shared report parameters before the log is built and the
		// pingback is sent.
		getReportParams().setBug_type(bugType);
		constructCrashLog(context, packageName, bugType, crashFile);

		sendPingback(context, packageName, bugType, crashFile);
	}

	public void postCrashReport(String packageName, String crashFile)
	{
		handleCrash(mContext, packageName, LogUploadControl.BUG_TYPE_JAVA_CRASH, crashFile);
	}

	public void postNativeCrashReport(String packageName, String crashFile)
	{
		handleCrash(mContext, packageName, LogUploadControl.BUG_TYPE_NATIVE_CRASH, crashFile);
	}

	private long getSystemTimeMillis()
	{
		return SystemClock.uptimeMillis();
	}

	private long getSystemCurrentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Builds the log name from product type and wall-clock milliseconds, so product type "game" at
	 * time 1234 gives "game.1234". The name is stored in the report parameters, where uploadLog
	 * reads it back.
	 */
	private PackageInfo getPackageInfo(String packageName, String bugType)
	{
		String productType = getReportParams().getProduct_type();
		long currTime = getSystemCurrentTimeMillis();
		String lognameString = productType + "." + currTime;
		String uid = "uid";
		String qpid = "";

		getReportParams().setLog_name(lognameString);

		return new PackageInfo(packageName, lognameString, bugType, productType, uid, qpid, "" + currTime);
	}

	/**
	 * 构造并上传crash日志
	 *
	 * @return 始终返回 null
	 */
	protected String constructCrashLog(Context context, String packageName, String bugType, String crashFile)
	{
		PackageInfo packageInfo = getPackageInfo(packageName, bugType);
		if (LogUploadControl.BUG_TYPE_JAVA_CRASH.equals(bugType))
		{
			AppLog.d("handleCrash: " + bugType + " packgeName:" + packageInfo.getPackageName() + " uid:" + packageInfo.getUid() + " origin file:" + crashFile);
		}
		else
		{
			AppLog.d("handleCrash:" + bugType + " receiver packgeName: " + packageInfo.getPackageName() + " uid= " + packageInfo.getUid());
		}

		// Without a registered product type, nothing is uploaded.
		if (TextUtils.isEmpty(packageInfo.getProductType()))
		{
			AppLog.i("handleCrash: do not report log of [" + packageName + "], because of no ProductType registered");
			return null;
		}

		// Native and ANR crashes upload the given file directly. Java crashes first resolve an
		// upload path from the crash file, and stop if that path is empty.
		if (LogUploadControl.BUG_TYPE_NATIVE_CRASH.equals(bugType) || LogUploadControl.BUG_TYPE_ANR.equals(bugType))
		{
			uploadLog(context, packageInfo, crashFile, bugType);
		}
		else
		{
			String JCrashPath = CrashReporterUtils.getCrashUpLoadPath(crashFile);
			if (TextUtils.isEmpty(JCrashPath))
			{
				AppLog.e("handleCrash: error: JavaCrashUpLoadPath is empty, return");
				return null;
			}
			uploadLog(context, packageInfo, JCrashPath, bugType);
		}

		return null;
	}

	private void uploadLog(Context context, PackageInfo packageInfo, String crashFile, String bugType)
	{
		AppLog.d("uploadLog: crashFile:" + crashFile);
		BufferedReader reader = null;
		// The timestamp is the local time of the upload, formatted to milliseconds, and is
		// separate from the time used in the log name.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		String crashTime = formatter.format(new Date());
		try
		{
			String lineBreak = "\n";
			LogUploadInfo logUploadInfo = new LogUploadInfo().setBugType(bugType).setProductType(getReportParams().getProduct_type()).setProductVersion(getReportParams().getAppVersion())
					.setSN(SysUtils.getSerialNumber()).setSdkVersion(getReportParams().getSdk_ver()).setSdkMVersion(getReportParams().getSdk_mver()).setRomVersion(SysUtils.getOsVersion())
					.setMacAddress(SysUtils.getWifiMacAddress(context)).setTimeStamp(crashTime).setProductName(getReportParams().getPackageName()).setProductId(getReportParams().getGame_id2())
					.setLogName(getReportParams().getLog_name());
			reader = new BufferedReader(new FileReader(crashFile));
			String tempString = null;
			StringBuilder stringBuilder = new StringBuilder();
			// Each line is preceded by a newline, so the content starts with "\n" and keeps the
			// file's line order.
			while ((tempString = reader.readLine()) != null)
			{
				stringBuilder.append(lineBreak + tempString);
			}
			logUploadInfo.setLogContent(stringBuilder.toString());
			LogUploadControl.postGzipLog(logUploadInfo, crashFile, bugType);
		}
		catch (Exception e)
		{
			// Any failure while building or posting the log is printed and swallowed, so this
			// method does not throw back into the crash path.
			e.printStackTrace();
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
		}

	}

	private void getCrashPolicy()
	{
		if (mContext != null)
		{
			// MODE_MULTI_PROCESS makes the read pick up values written by another process, and a
			// missing key keeps the field's current value.
			SharedPreferences preferences = mContext.getSharedPreferences("crash_policy", Context.MODE_MULTI_PROCESS);
			policy = preferences.getInt("reportType", policy);
			max_count = preferences.getInt("reportLimit", max_count);
			log_size = preferences.getInt("logSize", log_size);

			AppLog.i("getCrashPolicy:type " + policy + " limit " + max_count + " log_size " + log_size);
		}
	}

}
