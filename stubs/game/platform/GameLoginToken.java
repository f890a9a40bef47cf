package game.platform;

/**
 * Stand-in for the game server's sign-in token service, which is not rebuilt here: every request
 * is refused, so the login action ends in ActionStatusFail with no result.
 */
public class GameLoginToken {
    private static int state = ActionManager.ActionStatusUnkown;

    public static synchronized void requestToken(final String account) {
        state = ActionManager.ActionStatusFail;
    }

    public static synchronized int getState() {
        return state;
    }

    public static synchronized Object[] getResult() {
        return null;
    }
}
