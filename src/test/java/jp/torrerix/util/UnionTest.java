/*
 * Checks that Union works as a HashMap key, where the same value made by of1 and by of2 gives two
 * separate entries and an equal Union finds its entry again.
 */
package jp.torrerix.util;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UnionTest {

    @Test
    public void aUnionIsAMapKeyByItsSideAndValue() {
        Map<Union<Integer, Integer>, String> map = new HashMap<>();
        map.put(Union.<Integer, Integer>of1(5), "tracking 5");
        map.put(Union.<Integer, Integer>of2(5), "target 5");
        assertEquals("tracking 5", map.get(Union.<Integer, Integer>of1(5)));
        assertEquals("target 5", map.get(Union.<Integer, Integer>of2(5)));
        assertNull(map.get(Union.<Integer, Integer>of1(6)));
        // Two entries prove that putting the of2 key did not overwrite the of1 key with the same
        // value.
        assertEquals(2, map.size());
    }
}
