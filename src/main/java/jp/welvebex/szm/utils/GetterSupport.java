/*
 * Reads typed values from a key lookup that a subclass supplies through get, or from a Map through
 * forMap. Each type has a boxed getter that takes the value itself or its String form. The
 * primitive getter also fails on a missing key. The D variant turns any exception into the
 * caller's default.
 */
package jp.welvebex.szm.utils;

import java.util.Map;

public abstract class GetterSupport {

	/**
	 * 値の検証を行う。
	 */
	public interface Validator {

		/**
		 * 与えられた値が正しいなら真を返す。
		 * @param value 検証対象の値。
		 * @return 正しいければtrue。
		 */
		public boolean isValid(Object value);
	}
	public interface Validator2<T> {

		/**
		 * @param value 検証対象の値。
		 */
		public T validate(Object value);
	}

	public static final Validator NO_ERROR = new Validator() {
		@Override
		public boolean isValid(Object ob) {
			return true;
		}

	};
	public static final Validator TYPE_MISMATCH_ERROR = new Validator() {
		@Override
		public boolean isValid(Object ob) {
			return true;
		}

	};
	public static final Validator NULL_ERROR = new Validator() {
		@Override
		public boolean isValid(Object ob) {
			return true;
		}

	};
	public static GetterSupport forMap(final Map map){
		return new GetterSupport(){
			protected Object get(String key) {
				return map.get(key);
			}};
	}
	protected abstract Object get(String key);
	class InvalidValueException extends RuntimeException {
		public InvalidValueException(Object key, Object value) {
			super(String.format("key:%s  ->  value:%s", key, value));
		}

		private static final long serialVersionUID = 1L;

	}


	/**
	 * A String is parsed and any other value is cast. A parse or cast failure becomes
	 * InvalidValueException, which carries the key and the value. A missing key (null) comes back
	 * as null.
	 */
	public Integer getINTEGER(String key){
		Object result = get(key);
		try {
			if (result instanceof String) {
				return Integer.valueOf((String)result);
			}
			return (Integer)result;
		} catch (RuntimeException e) {
			throw new InvalidValueException(key, result);
		}
	}

	public int getInt(String key) {
		Integer result = getINTEGER(key);
		if (result != null) {
			return result;
		} else {
			throw new InvalidValueException(key, null);
		}
	}

	public int getIntD(String key, int dv) {
		try {
			return getInt(key);
		} catch (Exception e) {
			return dv;
		}
	}

	/**
	 * A non-String value fails the cast and, like null, yields dv.
	 */
	public String getStringWD(String key, String dv) {
		try {
			String vString = (String) get(key);
			return vString == null ? dv : vString;
		} catch (Exception e) {
			return dv;
		}
	}


	/** LONG GETTERS */
	public Long getLONG(String key){
		// Unlike getINTEGER, parse and cast failures are not wrapped. For example, "12x" throws
		// NumberFormatException.
		Object result = get(key);
		if (result instanceof String) {
			return Long.parseLong((String)result);
		}
		return (Long)result;
	}

	/**
	 * A null value makes the unboxing throw NullPointerException, which getLongD turns into its
	 * default.
	 */
	public long getLong(String key) {
		return getLONG(key);
	}

	public long getLongD(String key, long d){
		try {
			return getLong(key);
		} catch (Exception e) {
			return d;
		}
	}


	/***boolean getters */
	public Boolean getBOOLEAN(String key){
		// Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1" read
		// as false instead of failing.
		Object result = get(key);
		if (result instanceof String) {
			return Boolean.parseBoolean((String)result);
		}
		return (Boolean)result;
	}

	public boolean getBoolean(String key) {
		return getBOOLEAN(key);
	}

	public boolean getBooleanD(String key, boolean d) {
		try {
			return getBoolean(key);
		} catch (Exception e) {
			return d;
		}
	}

}
