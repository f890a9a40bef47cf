/* Stand-in for the game server's sign-in token service, which cannot be had here: a request goes doing, then on one answering thread, in the order asked, succeeds with [account, token], the token one this stand-in makes and keeps for each account; an empty account is refused. */
package game.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameLoginToken {
    private static final Map<String, String> tokens = new HashMap<>();
    private static int state = ActionManager.ActionStatusUnkown;
    private static Object[] result;
    private static final ExecutorService answers = Executors.newSingleThreadExecutor();
    /** Requests not answered yet: only the last one asked sets the state. */
    private static int waiting;

    public static synchronized void requestToken(final String account) {
        state = ActionManager.ActionStatusDoing;
        result = null;
        waiting++;
        answers.execute(() -> answer(account));
    }

    private static synchronized void answer(String account) {
        if (--waiting > 0) {
            return;
        }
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
