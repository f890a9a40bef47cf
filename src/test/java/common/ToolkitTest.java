package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.ObjVector;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class ToolkitTest
{
    private static byte[] utf8(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void numbersAreParsedAsTheDigitLabelsAndTheMarkupReadThem()
    {
        // [0] digit count, [1] the sign slot, digits from [2]: NinePatch puts its sign glyph in
        // [1], FontRenderer measures [1..] for a negative number and [2..] otherwise
        assertArrayEquals(new char[] {3, '-', '3', '0', '5'}, Toolkit.parseNumber(-305));
        assertArrayEquals(new char[] {1, '+', '0'}, Toolkit.parseNumber(0));
        assertEquals(10, Toolkit.parseNumber(Integer.MIN_VALUE)[0]);
        assertEquals(4, Toolkit.intLength(-120));
        // TextArea reads the two characters after a markup code, signed
        assertEquals(-1, Toolkit.stringToInt("$C-1", 2, 4));
        assertEquals(7, Toolkit.stringToInt("$F07", 2, 4));
        assertEquals("0012.pe", Toolkit.transName(12, ".pe"));
    }

    @Test
    public void encodingsMatchKnownValues() throws Exception
    {
        assertEquals("aGVsbG8=", Toolkit.base64encode(utf8("hello"), false));
        assertEquals("hello", new String(Toolkit.base64decode("aGVsbG8="), "UTF-8"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Toolkit.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Toolkit.md5(""));
        assertEquals("a+b%26c%3D%C3%A4", Toolkit.encodeURL("a b&c=\u00e4"));
        assertEquals("a b&c=\u00e4", Toolkit.decodeURL("a+b%26c%3D%C3%A4"));
        byte[] rc4 = Toolkit.rc4Encrypt(utf8("Plaintext"), utf8("Key"));
        assertEquals("u/MW6NlArwrT", Toolkit.base64encode(rc4, false));
        assertEquals("Plaintext", new String(Toolkit.rc4Encrypt(rc4, utf8("Key")), "UTF-8"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void base64OfNoBase64Throws()
    {
        Toolkit.base64decode("*not base64*");
    }

    @Test
    public void scriptTransformAppliedTwiceGivesTheInputBack()
    {
        byte[] data = utf8("compiled script payload");
        byte[] key = utf8("23");
        Toolkit.encrypt(data, key);
        assertEquals('c' ^ '2', data[0]);
        assertEquals('o' ^ '3', data[1]);
        assertEquals('m' ^ '2', data[2]);
        Toolkit.encrypt(data, key);
        assertArrayEquals(utf8("compiled script payload"), data);
    }

    @Test
    public void seedsAreSavedAndLoadedBySlot()
    {
        Toolkit.setRandom(42);
        Toolkit.saveRandom(1);
        int first = Toolkit.getRandomInt(1000);
        float next = Toolkit.getRandomFloat();
        Toolkit.loadRandom(1);
        assertEquals(first, Toolkit.getRandomInt(1000));
        assertEquals(next, Toolkit.getRandomFloat(), 0);
        for (int i = 0; i < 50; i++)
        {
            int v = Toolkit.getRandomInt(3, 5);
            assertTrue(v >= 3 && v <= 5);
        }
    }

    @Test
    public void rectanglesIntersect()
    {
        ObjVector a = rect(0, 0, 10, 10), out = new ObjVector();
        assertTrue(Toolkit.intersect(a, rect(5, 6, 10, 10), out));
        assertEquals("[5.0,6.0,5.0,4.0]", new ScriptObj(out).toString());
        assertFalse(Toolkit.intersect(a, rect(10, 0, 5, 5), out));
        assertEquals(0, out.size());
    }

    private static ObjVector rect(int x, int y, int w, int h)
    {
        ObjVector v = new ObjVector();
        for (int n : new int[] {x, y, w, h})
        {
            v.append(new ScriptObj(n));
        }
        return v;
    }
}
