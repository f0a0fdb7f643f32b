// Stand-in for the outside utility library (com.ibm.commons): index based quick sort.
package com.ibm.commons.util;

import java.util.List;

public abstract class QuickSort {

	public abstract int getCount();
	public abstract int compare(int idx1, int idx2);
	public abstract void exchange(int idx1, int idx2);

	public void sort() {
		sort(0, getCount()-1);
	}
	private void sort(int lo, int hi) {
		while(lo<hi) {
			int mid = (lo+hi)>>>1;
			exchange(mid, hi);
			int store = lo;
			for(int i=lo; i<hi; i++) {
				if(compare(i, hi)<0) {
					if(i!=store) exchange(i, store);
					store++;
				}
			}
			if(store!=hi) exchange(store, hi);
			// Recurse into the smaller side to bound the stack depth
			if(store-lo < hi-store) {
				sort(lo, store-1);
				lo = store+1;
			} else {
				sort(store+1, hi);
				hi = store-1;
			}
		}
	}

	/**
	 * Natural order for Comparable values, else by their strings; null first.
	 */
	@SuppressWarnings("unchecked")
	public int compare(Object o1, Object o2) {
		if(o1==null || o2==null) {
			return o1==null ? (o2==null ? 0 : -1) : 1;
		}
		if(o1 instanceof Comparable) {
			return ((Comparable<Object>)o1).compareTo(o2);
		}
		return o1.toString().compareTo(o2.toString());
	}

	public static class ObjectArray extends QuickSort {
		private final Object[] array;
		public ObjectArray(Object[] array) {
			this.array = array;
		}
		public int getCount() {
			return array.length;
		}
		public int compare(int idx1, int idx2) {
			return compare(array[idx1], array[idx2]);
		}
		public void exchange(int idx1, int idx2) {
			Object o = array[idx1];
			array[idx1] = array[idx2];
			array[idx2] = o;
		}
	}

	public static class JavaList extends QuickSort {
		private final List<Object> list;
		@SuppressWarnings("unchecked")
		public JavaList(List<?> list) {
			this.list = (List<Object>)list;
		}
		public int getCount() {
			return list.size();
		}
		public int compare(int idx1, int idx2) {
			return compare(list.get(idx1), list.get(idx2));
		}
		public void exchange(int idx1, int idx2) {
			list.set(idx1, list.set(idx2, list.get(idx1)));
		}
	}
}
