/*
 * Checks Toolkit helpers used by text and layout code. They cover the char-array number form and
 * its length, signed two-character reads from markup, zero-padded file names, and base64
 * rejection. They also cover the byte transform that undoes itself when applied twice, and
 * rectangle intersection on ObjVector coordinates.
 */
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
        // Zero counts as one digit and gets '+' in the sign slot.
        assertArrayEquals(new char[] {1, '+', '0'}, Toolkit.parseNumber(0));
        // Integer.MIN_VALUE gives 10 digits (2147483648) in slot 0, with no overflow from the
        // missing positive counterpart.
        assertEquals(10, Toolkit.parseNumber(Integer.MIN_VALUE)[0]);
        // 120 has three digits and the minus sign adds one.
        assertEquals(4, Toolkit.intLength(-120));
        // TextArea reads the two characters after a markup code, signed
        assertEquals(-1, Toolkit.stringToInt("$C-1", 2, 4));
        assertEquals(7, Toolkit.stringToInt("$F07", 2, 4));
        // 12 is padded to four digits before the suffix is appended.
        assertEquals("0012.pe", Toolkit.transName(12, ".pe"));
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
        // The two-byte key repeats over the data, so bytes 0, 1 and 2 are XORed with '2', '3' and
        // '2', and applying it again restores the text.
        Toolkit.encrypt(data, key);
        assertEquals('c' ^ '2', data[0]);
        assertEquals('o' ^ '3', data[1]);
        assertEquals('m' ^ '2', data[2]);
        Toolkit.encrypt(data, key);
        assertArrayEquals(utf8("compiled script payload"), data);
    }

    @Test
    public void rectanglesIntersect()
    {
        ObjVector a = rect(0, 0, 10, 10), out = new ObjVector();
        // The overlap spans x 5 to 10 and y 6 to 10, giving x 5, y 6, width 5 and height 4.
        assertTrue(Toolkit.intersect(a, rect(5, 6, 10, 10), out));
        assertEquals("[5.0,6.0,5.0,4.0]", new ScriptObj(out).toString());
        // The second rectangle starts at x = 10, exactly a's right edge, so touching edges do not
        // count, and out is emptied.
        assertFalse(Toolkit.intersect(a, rect(10, 0, 5, 5), out));
        assertEquals(0, out.size());
    }

    /**
     * Builds the [x, y, width, height] vector that intersect reads, one ScriptObj per number.
     */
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
