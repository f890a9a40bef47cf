package engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.taldedex.usgp.en.ga2.GA2GameApplication;
import com.taldedex.usgp.en.ga2.LaunchTest;
import com.taldedex.usgp.en.ga2.LogoActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * README's start command (not one of the tests): runs the program under Robolectric as its host.
 * It launches LogoActivity, grants the storage permissions (or, with -Dpermissions=denied, denies
 * them and grants them on the dialog's retry), follows the intent to GA2GameApplication with the
 * stand-in server running, gives it a -Dscreen=WxH surface, lets -Dframes=N updates run and
 * prints what the scripts log and what was drawn. The compiled scripts in -Dscripts=DIR are
 * placed where AdaIO reads patch files, so they run in place of the shipped ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGL.class)
public class Play {
    @Test
    public void play() throws Exception {
        String scripts = System.getProperty("scripts", "");
        for (File file : scripts.isEmpty() ? new File[0] : new File(scripts).listFiles()) {
            System.out.println("patch " + file.getName());
            Game.patch(file.getName(), Files.readAllBytes(file.toPath()));
        }
        boolean denied = "denied".equals(System.getProperty("permissions"));
        if (!denied) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LaunchTest.STORAGE);
        }
        LogoActivity logo = LaunchTest.fadeIn();
        if (denied) {
            System.out.println("LogoActivity: permissions denied, PermissionDialog: retry, granted");
            LaunchTest.answer(logo, PackageManager.PERMISSION_DENIED);
            LaunchTest.click(DialogInterface.BUTTON_POSITIVE);
            LaunchTest.answer(logo, PackageManager.PERMISSION_GRANTED);
        }
        Intent intent = LaunchTest.started(logo, GA2GameApplication.class.getName());
        System.out.println("LogoActivity -> " + intent.getComponent().getClassName());
        String[] screen = System.getProperty("screen", "1280x720").split("x");
        HostGL.reset();
        Game game = Game.launch(GA2GameApplication.class, intent, Integer.parseInt(screen[0]),
                Integer.parseInt(screen[1]));
        game.frames(Integer.parseInt(System.getProperty("frames", "60")));
        String ran = "frames " + GsManager.getFrameTick() + ", screen " + ScriptSettings.getNum("ScreenW") + "x"
                + ScriptSettings.getNum("ScreenH");
        game.destroy();
        Map<String, Integer> programs = new TreeMap<>();
        for (String program : HostGL.programs()) {
            programs.merge(String.valueOf(program), 1, Integer::sum);
        }
        System.out.println(ran + ", draws by program " + programs);
    }
}
