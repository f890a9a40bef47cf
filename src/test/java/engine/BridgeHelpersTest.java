/*
 * Runs one script through the bridge's base64, RC4, MD5, URL-encoding, date and seeded random
 * functions, storing each result in a global. The test then compares each global with its expected
 * value.
 */
package engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bridge's encoding, crypto, time and random functions as a script calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeHelpersTest {
    static final String B64 = Script.name(351795863, 1), UNB64 = Script.name(-788613009, 1),
            RC4 = Script.name(1613773016, 2), UNRC4 = Script.name(620836352, 2), MD5 = Script.name(103696816, 1),
            URL = Script.name(-937950537, 1), UNURL = Script.name(-2078359409, 1), DATE = Script.name(1774395399, 1),
            SEED = Script.name(-2055247305, 1), RANDOM = Script.name(-1966667477, 1),
            SAVE = Script.name(186000466, 1), LOAD = Script.name(1534176955, 1);

    @Test
    public void encodingCryptoTimeAndRandom() throws Exception {
        Script s = new Script();
        s.fn("Main_0")
                .set("B").str("hi").call(B64, 0).op(8, -2)
                .set("T").get("B").call(UNB64, 0).op(8, -2)
                .set("E").str("Plaintext").str("Key").call(RC4, 0).op(8, -2)
                .set("F").get("E").str("Key").call(UNRC4, 0).op(8, -2)
                .set("M").str("abc").call(MD5, 0).op(8, -2)
                .set("U").str("a b&c").call(URL, 0).op(8, -2)
                .set("V").get("U").call(UNURL, 0).op(8, -2)
                .set("BADURL").str("%zz").call(UNURL, 0).op(8, -2)
                .set("Y").num(1000000000).call(DATE, 0).op(8, -2)
                .num(7).call(SEED, 0).op(9, 0)
                .num(1).call(SAVE, 0).op(9, 0)
                .set("R1").num(1000).call(RANDOM, 0).op(8, -2)
                .num(1).call(LOAD, 0).op(9, 0)
                .set("R2").num(1000).call(RANDOM, 0).op(8, -2)
                .op(10, 0).op(14, 0);
        new Vm().boot(s);
        assertEquals("aGk=", ScriptSettings.getStr("B"));
        assertEquals("hi", ScriptSettings.getStr("T"));
        assertEquals("u/MW6NlArwrT", ScriptSettings.getStr("E"));
        assertEquals("Plaintext", ScriptSettings.getStr("F"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ScriptSettings.getStr("M"));
        // Spaces become '+' and '&' becomes %26, as in form encoding.
        assertEquals("a+b%26c", ScriptSettings.getStr("U"));
        assertEquals("a b&c", ScriptSettings.getStr("V"));
        // "%zz" is not a valid escape, so UNURL yields an object of type 0 instead of a string.
        assertEquals(0, ScriptSettings.getObj("BADURL").type());
        assertEquals(2001, ScriptSettings.getObj("Y").getAVal(0).getNum());
        assertEquals(9, ScriptSettings.getObj("Y").getAVal(1).getNum());
        assertEquals(ScriptSettings.getNum("R1"), ScriptSettings.getNum("R2"));
    }
}
