package cz.solvivel.mystay.utils;

import java.util.List;

public class ArrayUtils {

	/**
	 * The first item of the list, or null for a null or empty list.
	 */
	public static <T> T getFirst(List<T> list) {
		return list == null || list.isEmpty() ? null : list.get(0);
	}

}
