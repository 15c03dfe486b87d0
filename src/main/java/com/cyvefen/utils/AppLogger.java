package com.cyvefen.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.cyvefen.aTelloPilot.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Log to logcat and file.
 */
public class AppLogger {
	/**
	 * Every log method returns at once while this is false.
	 */
	private static boolean debugEnabled;
	private static String tag;
	private static String logDir = "";
	private static String logFileName;
    private static boolean fileLogEnabled;
	private static boolean initialized;

    /**
     * Return current timestamp as formated string YYYY-MM-DD HH:MM:SS
     * @return current time stamp
     */
	public static String currentTimestamp() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so the first month prints as 01.
		int month = 1 + cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		// %4d pads the year with spaces. The other fields get zeros to two digits.
		return String.format("%4d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, min, sec);
	}

    /**
     * Return string formated date from the given time in the pattern.
     * @param pattern pattern to format string (see SimpleDateFormat)
     * @param time time as long
     * @return formated date
     */
    public static String formatDate(String pattern, long time) {
        Date date = new Date(time);
        Locale aLocale = Locale.getDefault();
        // A null pattern falls back to the same layout as fileNameTimestamp.
        pattern = (pattern == null) ?  "yyyy-MM-dd_HHmmss" : pattern;
        // Uses the default locale, so month or day names follow the device language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, aLocale);
        return simpleDateFormat.format(date);
    }

	/**
	 * Sets up the tag and the log directory; does nothing once initialized.
	 * @param context Android context
	 */
	public static void init(Context context) {
		// Repeated calls keep the first tag and log file name, so all lines of a run share one
		// file.
		if (initialized) {
			return;
		}

		// A package without a dot, or with its only dot at index 0, gets the tag "TAG". Example:
		// "a.b.app" gives "app".
		int startIndex = context.getPackageName().lastIndexOf('.');
		if (startIndex > 0) {
			tag = context.getPackageName().substring(startIndex + 1);
		} else {
			tag = "TAG";
		}

        if ("release".equals("release")) {
            AppLogger.debugEnabled = false;
        } else {
            AppLogger.debugEnabled = true;
        }

        // With debugging off, no directory or file name is set up and initialized stays false, so
        // a later call runs the tag setup again.
        if (!AppLogger.debugEnabled) {
            return;
        }

		logDir = Environment.getExternalStorageDirectory() + "/" + context.getResources().getString(R.string.app_name) + "/Logs";
		File file = new File(logDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		// One log file per initialization, named by its start time.
		logFileName = fileNameTimestamp() + ".log";
		initialized = true;
	}

    /**
     * Logs the fomated message to logcat and to file.
     * The format specification accept objects in the variable arg list.
     * @param format format specification of log message
     * @param args parameters to format
     */
	public static void logDebug(String format, Object ... args) {
        if (!debugEnabled)
            return;
		if (format == null || format.length() == 0) {
			return;
		}
		String message = format;
		// Without args the text is not run through String.format, so a literal '%' is logged as
		// is. With args, a bad format spec throws.
		if (args.length != 0) {
			message = String.format(format, args);
		}

		// Frame 3 is taken as the method that called logDebug. A wrapper between them would be
		// reported instead.
		int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
		String classWithPackageName = Thread.currentThread().getStackTrace()[3].getClassName();
		String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
		String className = classWithPackageName.substring(classWithPackageName.lastIndexOf(".") + 1);
		String toPrint = String.format("[%5d] %-50s %s", lineNumber, className + ":" + methodName, message);

		Log.d(tag, toPrint);
		// toPrint is passed as the format with no args, so a '%' from the message is not formatted
		// a second time.
		writeToFile(fileLogEnabled, "[D]", tag, toPrint);
	}

    /**
     * Concatenates the log message as level of log, timestamp, tag and the message
     * and appends it to the log file
     * @param logEnabled bit activates the file logging
     * @param logLevel log level prefix string
     * @param tag name to identify messages during development
     * @param format format specification of log message
     * @param args to format in the format string
     */
	private static void writeToFile(boolean logEnabled, String logLevel, String tag, String format, Object ... args) {
		if (!logEnabled) {
			return;
		}
		if (format == null || format.length() == 0) {
			return;
		}
		String message = format;
		if (args.length != 0) {
			message = String.format(format, args);
		}

		String line = logLevel + " " + currentTimestamp() + "\t" + tag + "\t" + message + "\n";
		File logFile = new File(logDir + "/" + logFileName);
		FileOutputStream out = null;
		try {
			// The file is opened in append mode and closed again for every line, so nothing stays
			// open between calls.
			out = new FileOutputStream(logFile, true);
			// getBytes uses the platform default charset.
			out.write(line.getBytes());
		} catch (Exception e) {
			// Write failures are only printed, so a logging call never throws an I/O error to its
			// caller.
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * Generates filename timestamp as string in pattern YYYY-MM-DD_HHMMSS
     * @return current dateTime in file form YYYY-MM-DD_HHMMSS
     */
	public static String fileNameTimestamp() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = 1 + cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		return String.format("%4d-%02d-%02d_%02d%02d%02d", year, month, day, hour, min, sec);
	}

    /**
     * Scan current log file with the media scanner
     */
	public static void scanLogFile(Context context) {

		// A null MIME type lets the scanner infer the type from the file name.
		MediaScannerConnection.scanFile(
            context,
            new String[]{logDir + "/" + logFileName}, null,
            new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // Runs when scanning finishes. Since it goes through logInfo, it is dropped
                    // while debugging is off.
                    logInfo("file " + path + " was scanned seccessfully: " + uri);
                }
            }
        );
	}

    /**
     * Logs the fomated message to logcat and to file.
     * The format specification accept objects in the variable arg list.
     * @param format format specification of log message
     * @param args parameters to format
     */
    public static void logInfo(String format, Object ... args) {
        if (!debugEnabled)
            return;
		if (format == null || format.length() == 0) {
			return;
		}
		String message = format;
		if (args.length != 0) {
			message = String.format(format, args);
		}

		// As in logDebug, frame 3 is taken as the caller.
		int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
		String classWithPackageName = Thread.currentThread().getStackTrace()[3].getClassName();
		String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
		String className = classWithPackageName.substring(classWithPackageName.lastIndexOf(".") + 1);
		String toPrint = String.format("[%5d] %-50s %s", lineNumber, className + ":" + methodName, message);
		Log.i(tag, toPrint);
		writeToFile(fileLogEnabled, "[I]", tag, toPrint);
	}

    /**
     * Logs the fomated message to logcat and to file.
     * The format specification accept objects in the variable arg list.
     * @param format format specification of log message
     * @param args parameters to format
     */
    public static void logWarn(String format, Object ... args) {
        if (!debugEnabled)
            return;
		if (format == null || format.length() == 0) {
			return;
		}
		String message = format;
		if (args.length != 0) {
			message = String.format(format, args);
		}

		int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
		String classWithPackageName = Thread.currentThread().getStackTrace()[3].getClassName();
		String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
		String className = classWithPackageName.substring(classWithPackageName.lastIndexOf(".") + 1);
		String toPrint = String.format("[%5d] %-50s %s", lineNumber, className + ":" + methodName, message);
		Log.w(tag, toPrint);
		writeToFile(fileLogEnabled, "[W]", tag, toPrint);
	}

    /**
     * Logs the fomated message to logcat and to file.
     * The format specification accept objects in the variable arg list.
     * @param format format specification of log message
     * @param args parameters to format
     */
    public static void logError(String format, Object ... args) {
        if (!debugEnabled)
            return;
		if (format == null || format.length() == 0) {
			return;
		}
		String message = format;
		if (args.length != 0) {
			message = String.format(format, args);
		}

		int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
		String classWithPackageName = Thread.currentThread().getStackTrace()[3].getClassName();
		String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
		String className = classWithPackageName.substring(classWithPackageName.lastIndexOf(".") + 1);
		String toPrint = String.format("[%5d] %-50s %s", lineNumber, className + ":" + methodName, message);

		Log.e(tag, toPrint);
		writeToFile(fileLogEnabled, "[E]", tag, toPrint);
	}

    /**
     * Logs the fomated message to logcat and always to file.
     * The format specification accept objects in the variable arg list.
     * @param format format specification of log message
     * @param args parameters to format
     */
	public static void logFatal(String format, Object ... args) {
        if (!debugEnabled)
            return;
		if (format == null || format.length() == 0) {
			return;
		}
		String message = format;
		if (args.length != 0) {
			message = String.format(format, args);
		}

		// Fatal messages go to logcat at debug level and without the caller prefix.
		Log.d(tag, message);
		// The file write is forced regardless of fileLogEnabled, but nothing reaches it while
		// debugEnabled is false.
		writeToFile(true, "[F]", tag, message);
	}

}
