/* Stand-in for the game server's sign-in token service, which cannot be had here: a request goes doing, then on its own thread succeeds with [account, token], the token one this stand-in makes and keeps for each account; an empty account is refused. */
package game.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GameLoginToken {
    private static final Map<String, String> tokens = new HashMap<>();
    private static int state = ActionManager.ActionStatusUnkown;
    private static Object[] result;

    public static synchronized void requestToken(final String account) {
        state = ActionManager.ActionStatusDoing;
        result = null;
        new Thread(() -> answer(account)).start();
    }

    private static synchronized void answer(String account) {
        if (account == null || account.isEmpty()) {
            state = ActionManager.ActionStatusFail;
            return;
        }
        result = new Object[] {account, tokens.computeIfAbsent(account, a -> UUID.randomUUID().toString())};
        state = ActionManager.ActionStatusSucced;
    }

    public static synchronized int getState() {
        return state;
    }

    public static synchronized Object[] getResult() {
        return result;
    }
}
