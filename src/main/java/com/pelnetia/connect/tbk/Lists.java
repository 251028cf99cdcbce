/*
 * Callback-driven list helpers: build a list, join to a string, iterate with early stop, filter,
 * find the first match, and drop items by predicate. Each helper that returns a list builds a new
 * ArrayList, and none of them changes the list passed in.
 */
package com.pelnetia.connect.tbk;

import java.util.ArrayList;
import java.util.List;

public class Lists {
    public interface Modifier<T> {
        void modify(List<T> list);
    }

    /**
     * Hands an empty ArrayList to the modifier to fill, then returns it.
     */
    public static <T> List<T> listGen(Modifier<T> modifier) {
        List<T> list = new ArrayList<>();
        modifier.modify(list);
        return list;
    }

    public interface ToStr<T> {
        String toString(T obj);
    }

    public static <T> String join(List<T> list, String sep, ToStr<T> toStr) {
        List<String> strList = new ArrayList<>();
        for (T t : list) {
            strList.add(toStr.toString(t));
        }
        return join(strList, sep);
    }

    /**
     * The separator goes only between items: ["a","b","c"] with ", " gives "a, b, c"; one item
     * gives just that item and an empty list gives "".
     */
    public static String join(List<String> list, String sep) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            String str = list.get(i);
            builder.append(str);

            if (i != list.size() - 1) {
                builder.append(sep);
            }
        }
        return builder.toString();
    }

    public interface Process<T> {
        boolean proc(T v);
    }

    /**
     * Stops at the first false and returns false; an empty list returns true.
     */
    public static <T> boolean each(List<T> list, Process<T> process) {
        for (T t : list) {
            if (! process.proc(t)) {
                return false;
            }
        }
        return true;
    }

    public interface Matcher<T> {
        boolean isMatch(T item);
    }

    public static <T> List<T> search(List<T> list, Matcher<T> matcher) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            if (matcher.isMatch(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * null is returned both when nothing matches and when the matching item is itself null.
     */
    public static <T> T searchFirst(List<T> list, Matcher<T> matcher) {
        for (T item : list) {
            if (matcher.isMatch(item)) {
                return item;
            }
        }
        return null;
    }

    public interface DoesRemove<T> {
        boolean doesRemove(T item);
    }

    /**
     * Keeps the items the callback rejects, in their original order, e.g. [1,2,3] dropping even
     * numbers gives [1,3].
     */
    public static <T> List<T> remove(List<T> list, DoesRemove<T> doesRemove) {
        List<T> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (! doesRemove.doesRemove(list.get(i))) {
                result.add(list.get(i));
            }
        }
        return result;
    }
}
