package datastructures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class PairTest {

    @Test
    public void pairsMatchByValueInOrder() {
        ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("a", "b"));
        pairs.add(new Pair<String, String>("b", "a"));
        assertEquals(1, pairs.indexOf(new Pair<String, String>(new String("b"), "a")));
        assertEquals(new Pair<String, String>("a", "b").hashCode(), new Pair<String, String>("a", new String("b")).hashCode());
        assertFalse(new Pair<String, String>("a", null).equals(new Pair<String, String>("a", "b")));
        assertTrue(pairs.remove(new Pair<String, String>("a", "b")));
        assertEquals(1, pairs.size());
    }
}
