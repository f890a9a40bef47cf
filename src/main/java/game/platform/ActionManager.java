/*
 * Routes named actions to their handlers and reports on the last one: doAction records the action
 * and, only for "login" in any letter case, starts a token request with the first parameter as a
 * String, after which getState and getResult forward to GameLoginToken. For any other action, or
 * before the first call, the state is ActionStatusUnkown and the result null. All three methods
 * lock the class, so a poll never interleaves with a dispatch.
 */
package game.platform;

import java.util.Arrays;

public class ActionManager {
    public static int SocketSDKVersionFail;
    public static int SocketCanWrite;
    public static int ActionStatusTimeOut;
    public static int ActionStatusDoing;
    public static int ActionStatusSucced;
    public static int ActionStatusFail;
    public static int ActionStatusUnkown;
    private static String currentAction;
    private static String loginAction;

    /**
     * action must not be null, since equalsIgnoreCase is called on it.
     */
    public static synchronized void doAction(final String action, final Object[] param) {
        System.out.println(String.format("action:%s param:%s", action, Arrays.toString(param)));
        ActionManager.currentAction = action;
        if (ActionManager.currentAction.equalsIgnoreCase(ActionManager.loginAction)) {
            GameLoginToken.requestToken((String)param[0]);
        }
    }

    public static synchronized int getState() {
        if (ActionManager.currentAction.equalsIgnoreCase(ActionManager.loginAction)) {
            return GameLoginToken.getState();
        }
        return ActionStatusUnkown;
    }

    public static synchronized Object[] getResult() {
        if (ActionManager.currentAction.equalsIgnoreCase(ActionManager.loginAction)) {
            return GameLoginToken.getResult();
        }
        return null;
    }
    static {
        ActionManager.SocketSDKVersionFail = 7;
        ActionManager.SocketCanWrite = 6;
        ActionManager.ActionStatusTimeOut = 5;
        ActionManager.ActionStatusDoing = 1;
        ActionManager.ActionStatusSucced = 2;
        ActionManager.ActionStatusFail = 3;
        ActionManager.ActionStatusUnkown = 0;
        ActionManager.currentAction = "";
        ActionManager.loginAction = "login";
    }
}
