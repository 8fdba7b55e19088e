/*
 * Stand-in for the host server's jeus.util.collections.SetUtil.
 */
package jeus.util.collections;

import java.util.HashSet;
import java.util.Set;

public class SetUtil {
	public static <T> Set<T> setDifference(Set<T> a, Set<T> b) {
		Set<T> result = new HashSet<T>(a);
		result.removeAll(b);
		return result;
	}
}
