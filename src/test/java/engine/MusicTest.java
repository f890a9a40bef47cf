/*
 * Scripts built in memory load music, set its volume, play sound effects and stop, and the
 * assertions read back the settings the script wrote and the player's state. Each test writes its
 * .we patch files before starting a Vm, and ScriptScene.updateAll runs the page up to its suspend
 * or its end.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adapter.AdaIO;

import common.ScriptScene;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Music and sound effects a page plays through MusicPlayer and AdaEAL. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    static final String LOAD = Script.name(1176175183, 2), PLAY = Script.name(-1905666138, 1),
            STOP = Script.name(1601973143, 0), SOUND = Script.name(1878694584, 1),
            MUSIC_VOLUME = Script.name(1681701536, 1), CURRENT = Script.name(1948522691, 0);

    /**
     * Writes the int 22050 and then 4414 zero bytes to patch/NNNN.we, with the id padded to four
     * digits; for example, id 3 gives patch/0003.we.
     */
    private static void writeWe(int id) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeInt(22050);
        out.write(new byte[4410 + 4]);
        AdaIO.setFileContent(String.format("patch/%04d.we", id), file.toByteArray());
    }

    @Test
    public void musicPlaysPausesResumesAndStops() throws Exception {
        Vm vm = new Vm();
        writeWe(3);
        writeWe(4);
        Script page = new Script();
        // Each set(name) paired with op(8, -2) stores the call's result in that setting. The
        // suspend splits the page, so the first update ends with music 3 playing and the second
        // update stops it.
        page.fn("Main_0")
                .num(3).num(1).call(LOAD, 0).op(9, 0)
                .num(3).call(PLAY, 0).op(9, 0)
                .num(50).call(MUSIC_VOLUME, 0).op(9, 0)
                .num(4).call(SOUND, 0).op(9, 0)
                .set("M1").call(CURRENT, 0).op(8, -2)
                .call(SceneTest.SUSPEND, 0).op(9, 0)
                .call(STOP, 0).op(9, 0)
                .set("M2").call(CURRENT, 0).op(8, -2)
                .op(10, 0).op(14, 0);
        GsManager manager = vm.start(page);
        ScriptScene.updateAll();
        MusicPlayer music = MusicPlayer.load(3, 1);
        assertEquals(3, ScriptSettings.getNum("M1"));
        assertTrue(music.isPlaying());
        manager.hideNotify();
        assertTrue(music.isPaused());
        manager.showNotify();
        assertTrue(music.isPlaying());
        // The second update resumes after the suspend, so STOP runs and CURRENT then reads 0.
        ScriptScene.updateAll();
        assertEquals(0, ScriptSettings.getNum("M2"));
        assertFalse(music.isPlaying());
    }

    /**
     * Seventeen different sound effects in one update, past the 16 ids kept to skip repeats: the
     * page plays them all and goes on.
     */
    @Test
    public void seventeenEffectsInOneUpdatePlayAndThePageGoesOn() throws Exception {
        Vm vm = new Vm();
        Script page = new Script();
        Script.Fn main = page.fn("Main_0");
        // Ids 10 to 26 are 17 distinct effects, one more than the 16 ids kept. E is set to 1 only
        // after the last SOUND call, so E equal to 1 shows the page ran on.
        for (int id = 10; id <= 26; id++) {
            writeWe(id);
            main.num(id).call(SOUND, 0).op(9, 0);
        }
        main.set("E").num(1).op(8, -2).op(10, 0).op(14, 0);
        vm.start(page);
        ScriptScene.updateAll();
        assertEquals(1, ScriptSettings.getNum("E"));
        // As the next update does, so later pages may play these ids again.
        MusicPlayer.resetPlayCount();
    }
}
