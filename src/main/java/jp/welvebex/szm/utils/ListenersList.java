/*
 * Keeps its elements in an array that every add, insert or removal replaces and never edits in
 * place. So an array handed out by getListeners or held by an iterator stays unchanged. Elements
 * are matched by identity: addListener ignores a repeat, index insert throws on one, and condition
 * insert returns the existing index. Iteration walks the snapshot taken when it starts, while the
 * iterator's remove deletes from the live list.
 */
package jp.welvebex.szm.utils;

import java.util.Iterator;

public class ListenersList<E> implements Iterable<E>{
	public interface Condition<E>{
		boolean check(E element);
	}

	protected Object[] listeners;

	public ListenersList(){
		listeners = new Object[0];
	}
	public synchronized void addListener(E listener){
		for(int i=0;i<listeners.length;i++){
			if(listener == listeners[i])return;
		}
		Object[] newList = new Object[listeners.length + 1];
		System.arraycopy(listeners, 0, newList, 0, listeners.length);
		newList[newList.length-1] = listener;
		listeners = newList;
	}

	/**
	 * 指定されたインデックスに追加する。引数のインデックスの要素の、前につなげられる。
	 * @param listener
	 * @param index 挿入場所
	 */
	public synchronized void insert(E listener, int index) {
		if(index < 0 || index > listeners.length)throw new ArrayIndexOutOfBoundsException(index);
		for(int i = 0; i < listeners.length; i++)
			if(listener == listeners[i])throw new RuntimeException("2重登録");

		doInsert(listener, index);
	}

	/**
	 * 条件を満たす要素の前後に登録する。
	 * @param listener　登録オブジェクト
	 * @param c	条件
	 * @param before 前に登録するときはtrue、後ろの場合はfalse
	 * @return 挿入したインデックス。既に登録済みならそのインデックス、条件を満たす要素がなければ-1
	 */
	public synchronized int insert(E listener, Condition<E> c, boolean before){
		// An element already present returns its current index, and nothing is inserted.
		for(int i=0;i<listeners.length;i++){
			if(listener == listeners[i])return i;
		}
		int target = -1;
		// The last matching element wins. Example: phases 0,5,10 and a condition phase<=5 give
		// target 1, and with before false the new element goes in at index 2.
		for (int i = 0; i < listeners.length; i++) {
			if(c.check((E) listeners[i])){
				target = i;
			}
		}

		if(target == -1)return -1;

		if(before == false)target++;

		doInsert(listener, target);
		return target;
	}


	/**
	 * Copies the elements before index, places the new one, then shifts the rest up by one.
	 * Callers keep 0 ≤ index ≤ length.
	 */
	private void doInsert(E listener, int index) {
		Object[] newList = new Object[listeners.length + 1];

		System.arraycopy(listeners, 0, newList, 0, index);

		newList[index] = listener;

		System.arraycopy(listeners, index, newList, index + 1, listeners.length - index);

		listeners = newList;
	}

	public synchronized void removeListener(E listener){
		int idx=-1;
		for(int i=0;i<listeners.length;i++){
			if(listeners[i] == listener){
				idx = i;
				break;
			}
		}
		if(idx == -1)return;

		Object[] newList = new Object[listeners.length-1];

		System.arraycopy(listeners, 0, newList, 0, idx);
		System.arraycopy(listeners, idx+1, newList, idx, listeners.length -idx-1);

		listeners = newList;
	}

	public Object[] getListeners(){
		return listeners;
	}

	public Iterator<E> iterator(){
		return new Iterator<E>() {
			Object[] list = getListeners();
			int index = 0;
			public boolean hasNext() {
				if (index < list.length) {
					return true;
				}else{
					return false;
				}
			}

			@SuppressWarnings("unchecked")
			public E next() {
				return (E) list[index++];
			}

			// Removes by identity from the live list, not from this snapshot, so the loop still
			// visits every snapshot element.
			@SuppressWarnings("unchecked")
			public void remove() {
				// 直前にnext()で返した要素を削除する
				if(index > 0)
					removeListener((E)list[index - 1]);
			}
		};
	}
}
