/*
 * Sorts an ObjVector range in place by ascending SortItem weight with a median-of-three quicksort.
 * main sorts five items of equal weight and prints their names, then prints the results of two
 * instanceof checks. quickSort recurses only on the smaller side of each split and loops on the
 * larger, so its recursion depth grows with the log of the range size.
 */
package game;

import core.ObjVector;

public class ObjQuickSort {

	/**
	 * Both arguments are cast to SortItem, so any other element type throws ClassCastException.
	 */
	private static boolean isLess(Object x,Object y) {
		return ((SortItem)x).weight<((SortItem)y).weight;
	}
	
	public static void quickSort(ObjVector arr, int l, int r){
		for (;l < r;) {
			// Putting the two ends in order first settles a two-element range outright, which the
			// break below relies on.
			if (isLess(arr.get(r), arr.get(l))) {
				Object t = arr.get(l);
				arr.set(l, arr.get(r));
				arr.set(r, t);
			}

			if (r - l == 1)
				break;
			int mid = (l + r) / 2;

			// 三数取中，枢轴放到 r - 1
			if (isLess(arr.get(mid), arr.get(l))) {
				Object t = arr.get(mid);
				arr.set(mid, arr.get(l));
				arr.set(l, t);
			} else if (isLess(arr.get(r), arr.get(mid))) {
				Object t = arr.get(mid);
				arr.set(mid, arr.get(r));
				arr.set(r, t);
			}

			if (r - l == 2)
				break;
			// The pivot is parked at r - 1, and arr[l] and arr[r] bound the two scans, which use
			// pre-increment from i = l and pre-decrement from j = r - 1.
			Object pivot = arr.get(mid);
			Object t = arr.get(mid);
			arr.set(mid, arr.get(r - 1));
			arr.set(r - 1, t);
			int i = l;
			int j = r - 1;

			for (;;) {
				for (; i <= r && isLess(arr.get(++i), pivot);)
					;
				for (; j >= l && isLess(pivot, arr.get(--j));)
					;
				if (j < i)
					break;
				t = arr.get(i);
				arr.set(i, arr.get(j));
				arr.set(j, t);
			}

			t = arr.get(i);
			arr.set(i, arr.get(r - 1));
			arr.set(r - 1, t);
			// Only the smaller side is recursed on; l or r then moves so the loop handles the
			// larger side.
			if (i - l < r - i) {
				quickSort(arr, l, i - 1);
				l = i + 1;
			} else {
				quickSort(arr, i + 1, r);
				r = i - 1;
			}
		}
	}
	
	public static void main(String[] args)
	{
		ObjVector v = new ObjVector();
		for (int i=0;i<5;i++) {
			SortItem objA = new SortItem(String.valueOf(i + 1), 1);
			v.append(objA);
		}
		
		quickSort(v,0,v.size()-1);
		
		for (int i=0;i<5;i++) {
			SortItem obj = (SortItem)v.get(i);
			System.out.println(obj.name);
		}
		
		Object b = Boolean.FALSE;
		if (b instanceof Boolean) {
			System.out.println("boolean");
		}
		
		Object intArray = new int[4];
		if (intArray instanceof Integer[] || intArray instanceof int[]) {
			System.out.println("int[]");
		}
		
	}
}
