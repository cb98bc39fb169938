package jp.welvebex.szm.utils;

/**
 * Every setter returns false and every default getter throws. An instance accepts no type until a
 * matching pair is overridden.
 */
public class PropertyValidator{

	/**
	 * A distinct object that is equal only to itself.
	 */
	public final static Object INVALID_OPERATION = new Object();
	/**
	 * @return if doesn't match literal type, return false
	 */
	public boolean setInt(int i) {
		return false;
	}

	public int getDefaultInt(){
		throw new RuntimeException("not match type");
	}

	/**
	 * @return if doesn't match literal type, return false
	 */
	public boolean setFloat(float f) {
		return false;
	}

	public float getDefaultFloat(){
		throw new RuntimeException("not match type");
	}

	/**
	 * @return if doesn't match literal type, return false
	 */
	public boolean setDouble(double d) {
		return false;
	}

	public double getDefaultDouble(){
		throw new RuntimeException("not match type");
	}

	/**
	 * @return if doesn't match literal type, return false
	 */
	public boolean setString(String s) {
		return false;
	}

	public String getDefaultString(){
		throw new RuntimeException("not match type");
	}

	/**
	 * @return if doesn't match literal type, return false
	 */
	public boolean setCharctor(char c) {
		return false;
	}

	public char getDefaultChar(){
		throw new RuntimeException("not match type");
	}

	/**
	 * @return if doesn't match literal type, return false
	 */
	public boolean setObject(Object ob) {
		return false;
	}

	public Object getDefaultObject(){
		throw new RuntimeException("not match type");
	}
}
