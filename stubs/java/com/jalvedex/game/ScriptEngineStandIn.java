package com.jalvedex.game;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Stand-in for the script engine libpge (with stubs/native/pge.c, which hands GameEngine's
 * natives on to this class). A script is util.dumps of a map from function name to its list of
 * calls, each [built-in id, args...], run through GameEngine.javafunc, or [method name, args...],
 * a GameEngine method that the native engine calls back (setbuffer, gsetColor, drawstr...). In
 * the arguments, a string is passed as UTF-8 bytes (as text to a method's String parameter); "$n"
 * is the function's n-th argument, "@n" the result of its n-th call, "&name" a handle of the
 * script function name, "%key" the entry key of the resource table (putrestable). A function
 * returns the value of a ret (built-in 12) call, else null.
 */
public class ScriptEngineStandIn {
	/** A script function handle. */
	static class Function extends ObjNative {
		final String name;

		Function(String name) {
			this.name = name;
		}
	}

	private static final Map<GameEngine, Map<?, ?>> scripts = new WeakHashMap<GameEngine, Map<?, ?>>();
	private static final Map<GameEngine, Map<Object, Object>> resources = new WeakHashMap<GameEngine, Map<Object, Object>>();
	private static Method javafunc;

	static synchronized void init(GameEngine engine, byte[] data) {
		Object script = data == null ? null : util.loads(data);
		scripts.put(engine, script instanceof Map ? (Map<?, ?>) script : new HashMap<Object, Object>());
		resources.put(engine, new HashMap<Object, Object>());
	}

	static synchronized void done(GameEngine engine) {
		scripts.remove(engine);
		resources.remove(engine);
	}

	static synchronized void putrestable(GameEngine engine, Object key, Object value) {
		Map<Object, Object> r = resources.get(engine);
		if (r != null) {
			r.put(LangUtils.utf8_decode(key), value);
		}
	}

	static Object callfunc(GameEngine engine, Object function, Object[] args) {
		return function instanceof Function ? call(engine, ((Function) function).name, args) : null;
	}

	static Object call(GameEngine engine, String name, Object[] args) {
		Map<?, ?> script;
		synchronized (ScriptEngineStandIn.class) {
			script = scripts.get(engine);
		}
		List<?> calls = script == null ? null : (List<?>) script.get(name);
		if (calls == null) {
			return null;
		}
		Map<Object, Object> table;
		synchronized (ScriptEngineStandIn.class) {
			table = resources.get(engine);
		}
		Object[] results = new Object[calls.size()];
		Object ret = null;
		for (int i = 0; i < calls.size(); i++) {
			List<?> c = (List<?>) calls.get(i);
			Object[] params = new Object[c.size() - 1];
			for (int j = 1; j < c.size(); j++) {
				params[j - 1] = argument(c.get(j), args, results, table);
			}
			if (c.get(0) instanceof String) {
				results[i] = method(engine, (String) c.get(0), params);
				continue;
			}
			int builtin = LangUtils.intValue(c.get(0));
			results[i] = javafunc(engine, builtin, params);
			if (builtin == 12) {
				ret = results[i];
			}
		}
		return ret;
	}

	private static Object argument(Object a, Object[] args, Object[] results, Map<Object, Object> table) {
		if (a instanceof String) {
			String s = (String) a;
			if (s.startsWith("$")) {
				int n = LangUtils.parseInt(s.substring(1), 0);
				return args != null && n < args.length ? args[n] : null;
			} else if (s.startsWith("@")) {
				return results[LangUtils.parseInt(s.substring(1), 0)];
			} else if (s.startsWith("&")) {
				return new Function(s.substring(1));
			} else if (s.startsWith("%")) {
				synchronized (ScriptEngineStandIn.class) {
					return table == null ? null : table.get(s.substring(1));
				}
			}
			return util.utf8_encode(s);
		}
		if (a instanceof List) {
			Vector<Object> v = new Vector<Object>();
			for (Object o : (List<?>) a) {
				v.add(argument(o, args, results, table));
			}
			return v;
		}
		return a;
	}

	/**
	 * Calls GameEngine's method name with as many parameters as there are arguments, as the native
	 * engine calls it back.
	 */
	private static Object method(GameEngine engine, String name, Object[] params) {
		for (Method m : GameEngine.class.getDeclaredMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (m.getName().equals(name) && types.length == params.length) {
				Object[] args = new Object[params.length];
				for (int i = 0; i < params.length; i++) {
					args[i] = types[i] == String.class ? LangUtils.utf8_decode(params[i])
							: types[i] == boolean.class ? LangUtils.intValue(params[i]) != 0 : params[i];
				}
				try {
					m.setAccessible(true);
					return m.invoke(engine, args);
				} catch (Exception e) {
					LogUtils.e(e, "%s failed", name);
					return null;
				}
			}
		}
		LogUtils.e("no engine method %s with %d parameters", name, params.length);
		return null;
	}

	private static Object javafunc(GameEngine engine, int builtin, Object[] params) {
		try {
			if (javafunc == null) {
				javafunc = GameEngine.class.getDeclaredMethod("javafunc", int.class, int.class, Object[].class, int.class);
				javafunc.setAccessible(true);
			}
			return javafunc.invoke(engine, builtin, params.length, params, 0);
		} catch (Exception e) {
			LogUtils.e(e, "built-in %d failed", builtin);
			return null;
		}
	}
}
