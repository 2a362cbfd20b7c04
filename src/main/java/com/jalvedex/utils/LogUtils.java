package com.jalvedex.utils;

import android.util.Log;

import com.jalvedex.base.PapayaConfig;

/**
 * Logging under PapayaConfig.TAG. A message is formatted only when args are given, so a message
 * built by concatenation may hold '%'.
 */
public class LogUtils {

	public static void v(String format, Object... args) {
		log(Log.VERBOSE, null, format, args);
	}

	public static void d(String format, Object... args) {
		log(Log.DEBUG, null, format, args);
	}

	public static void d(Throwable t, String format, Object... args) {
		log(Log.DEBUG, t, format, args);
	}

	public static void i(String format, Object... args) {
		log(Log.INFO, null, format, args);
	}

	public static void i(Throwable t, String format, Object... args) {
		log(Log.INFO, t, format, args);
	}

	public static void w(String format, Object... args) {
		log(Log.WARN, null, format, args);
	}

	public static void w(Throwable t, String format, Object... args) {
		log(Log.WARN, t, format, args);
	}

	public static void e(String format, Object... args) {
		log(Log.ERROR, null, format, args);
	}

	public static void e(Throwable t, String format, Object... args) {
		log(Log.ERROR, t, format, args);
	}

	/**
	 * A warning logged in development builds only.
	 */
	public static void dw(String format, Object... args) {
		if (PapayaConfig.DEV_BUILD) {
			log(Log.WARN, null, format, args);
		}
	}

	public static void dw(Throwable t, String format, Object... args) {
		if (PapayaConfig.DEV_BUILD) {
			log(Log.WARN, t, format, args);
		}
	}

	/**
	 * Logs that the calling method is not implemented.
	 */
	public static void warnIncomplete() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// stack[1] is the method that called warnIncomplete, since stack[0] is warnIncomplete
		// itself.
		log(Log.WARN, null, "not implemented: %s", stack.length > 1 ? stack[1].toString() : "?");
	}

	private static void log(int level, Throwable t, String format, Object... args) {
		// Messages below the level return before any formatting or stack walk, so a disabled level
		// costs only the call.
		if (level < PapayaConfig.MIN_LOG_LEVEL) {
			return;
		}
		// A null format is logged as "null".
		String msg = String.valueOf(format);
		if (args != null && args.length > 0) {
			try {
				// A bad pattern or argument mismatch does not throw; the raw format and the args
				// are logged instead.
				msg = String.format(format, args);
			} catch (RuntimeException e) {
				msg = format + " " + LangUtils.toString(args);
			}
		}
		if (PapayaConfig.LOG_LINE_NUMBER) {
			StackTraceElement[] stack = new Throwable().getStackTrace();
			// stack[0] is log and stack[1] the public wrapper, so stack[2] is the caller. Adding
			// another wrapper level would shift this.
			if (stack.length > 2) {
				msg = stack[2].getFileName() + ":" + stack[2].getLineNumber() + " " + msg;
			}
		}
		if (t != null) {
			msg = msg + '\n' + Log.getStackTraceString(t);
		}
		Log.println(level, PapayaConfig.TAG, msg);
	}
}
