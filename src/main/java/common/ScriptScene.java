/*
 * Keeps one global stack of menus, and each menu holds its own stack of script pages plus a list
 * of script VMs kept in depth order. Callers add menus with start or push and call updateAll once
 * per frame. updateAll works out from the transparent and modal flags above each menu whether it
 * is suspended or covered, runs the VM scheduler, then runs the top page of every menu from bottom
 * to top. Menu pushes and page changes set the shared refreshCount to 2, so isBusy stays true for
 * two updateAll calls.
 */
package common;

import core.HashMap;
import core.ObjVector;

import engine.GsManager;
import engine.GsVM;
import engine.RenderContext;

/**
 * Script-backed menu stack helpers.
 */
public final class ScriptScene {

    /**
     * Menus in push order: index 0 is the bottom and the last element is the top menu, which
     * updateAll and dispatchCall treat as frontmost.
     */
    private static ObjVector stacks = new ObjVector();

    /**
     * Reused by every getStats call, so a caller must copy the values before calling getStats
     * again.
     */
    private static int[] statsBuffer = new int[2];
    /**
     * Shared argument array for page.invoke. Only the first count slots are filled on each call,
     * so later slots still hold values from earlier calls.
     */
    private static ScriptObj[] argSlots = new ScriptObj[9];

    private int stackIndex;
    private boolean suspended;
    private boolean covered;
    private ObjVector pages = new ObjVector();
    private ObjVector vms = new ObjVector();
    private ObjVector pendingVms = new ObjVector();

    private int loopCount = 1;
    private int quality = 100;

    private GsManager manager;
    private boolean transparent;
    private boolean modal;

    private static int refreshCount;

    public ScriptScene(GsManager m, boolean t, boolean d) {
        manager = m;
        transparent = t;
        modal = d;
    }

    /**
     * Walks from the top menu down and calls function on the top page of each menu that defines
     * it, skipping exclude. It returns how many menus got the call, or only the first hit when
     * firstOnly is set. For example, "onKey2" gives a count of 2, so elements 0 and 1 of arg's
     * array fill the argument slots. A count of 0 or 1 passes arg itself.
     */
    public static int dispatchCall(String function, ScriptObj arg,
            boolean firstOnly, ScriptScene exclude) {
        int n = 0;
        for (int i = stacks.size() - 1; i >= 0; i--) {
            ScriptScene menu = (ScriptScene) stacks.get(i);
            if (menu == exclude) {
                continue;
            }

            // Only the top page of a menu can receive the call. Pages under it are never asked.
            GsScriptBridge page = (GsScriptBridge) menu.pages.getLast();
            if (!page.hasFunction(function)) {
                continue;
            }

            n++;
            // the last character of the function name is its argument count
            int count = function.charAt(function.length() - 1) - '0';
            if (count > 1) {
                for (int a = 0; a < count; a++) {
                    argSlots[a] = (ScriptObj) arg.getAry().get(a);
                }
            } else {
                argSlots[0] = arg;
            }

            page.invoke(function, argSlots);
            if (firstOnly) {
                break;
            }
        }
        return n;
    }

    /**
     * index is a position in the global stack, 0 being the bottom. The name comes from that menu's
     * top page.
     */
    public static String getPageName(int index) {
        ScriptScene menu = (ScriptScene) stacks.get(index);
        GsScriptBridge page = (GsScriptBridge) menu.pages.getLast();
        return page.getVm().getScriptName();
    }

    /**
     * Unloads scriptName, lets every VM in every menu add its unbound entries to map and list, and
     * binds them with GsVM.bindFuncs. It returns the map's keys joined by commas, in hash table
     * order, or null when no VM added any key.
     */
    public static String queryVmKeys(String scriptName) {
        ObjVector list = new ObjVector();
        HashMap map = new HashMap();
        GsVM.unloadScript(scriptName);

        for (int i = 0; i < stacks.size(); i++) {
            ScriptScene menu = (ScriptScene) stacks.get(i);
            ObjVector vs = menu.vms;
            for (int j = 0; j < vs.size(); j++) {
                GsVM vm = (GsVM) vs.get(j);
                vm.collectUnbound(scriptName, map, list);
            }
        }

        GsVM.bindFuncs(scriptName, map, list);
        if (map.size() == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        HashMap.Iterator keys = map.keys();
        while (keys.hasNext()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append((String) keys.next());
        }
        return sb.toString();
    }

    /**
     * Pauses every page of every menu before dropping all menus, so no page's VM is left running
     * after the stack is cleared.
     */
    public static void clearAll() {
        for (int i = 0; i < stacks.size(); i++) {
            ScriptScene menu = (ScriptScene) stacks.get(i);
            ObjVector pages = menu.pages;
            for (int j = 0; j < pages.size(); j++) {
                GsScriptBridge page = (GsScriptBridge) pages.get(j);
                page.pauseVm();
            }
        }
        stacks.clear();
    }

    public static void start(GsManager manager) {
        // The first menu is both transparent and modal, so updateAll never suspends it because of
        // menus pushed above it.
        push(manager, "start.cs", true, true);
    }

    public static void push(GsManager manager, String scriptFile,
            boolean transparent, boolean modal) {
        ScriptScene menu = new ScriptScene(manager, transparent, modal);
        menu.pushPage(scriptFile);
        // stackIndex is fixed here to the stack size at push time. pop removes menus without
        // changing the indices of the menus that remain.
        menu.stackIndex = stacks.size();
        stacks.append(menu);
        refreshCount = 2;
        // Asks the manager to wait three frames after the new menu and its first page are created.
        manager.requestWaitFrames(3);
    }

    /**
     * Does nothing when no menu is on the stack. The top menu is always left running and marked
     * covered.
     */
    public static void updateAll() {
        int index = stacks.size() - 1;
        if (index < 0) {
            return;
        }

        ScriptScene top = (ScriptScene) stacks.get(index);
        top.suspended = false;
        top.covered = true;

        boolean t = top.transparent;
        // t becomes true once any menu above the current one is transparent. A non-modal menu is
        // suspended exactly when t is true, and it is marked covered if it was not suspended
        // before this pass. A modal menu keeps its suspended flag and is always covered. Example:
        // the stack is [A non-modal, B opaque, C transparent top]. B sees t = true and is
        // suspended. A sees t = true and is suspended too, because t never goes back to false.
        for (int i = index - 1; i >= 0; i--) {
            ScriptScene menu = (ScriptScene) stacks.get(i);
            if (!menu.modal) {
                menu.covered = !menu.suspended;
                menu.suspended = t;
            } else {
                menu.covered = true;
            }
            if (!t) {
                t = menu.transparent;
            }
        }

        // The scheduler runs after the flags are set and before any page runs, so every page in
        // this frame sees the new state.
        GsVM.schedule();

        for (int i = 0; i <= index; i++) {
            ScriptScene menu = (ScriptScene) stacks.get(i);
            menu.runPage();
        }

        // Counts down the two refresh frames set by push and page changes. It stops at 0.
        if (refreshCount > 0) {
            refreshCount--;
        }
    }

    /**
     * True if any VM in any menu reports funcName through hasFuncIn. It stops at the first match.
     */
    public static boolean isRetained(String funcName) {
        for (int i = stacks.size() - 1; i >= 0; i--) {
            ScriptScene menu = (ScriptScene) stacks.get(i);
            for (int j = 0; j < menu.vms.size(); j++) {
                GsVM vm = (GsVM) menu.vms.get(j);
                if (vm.hasFuncIn(funcName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int countVms() {
        int count = 0;
        for (int i = stacks.size() - 1; i >= 0; i--) {
            ScriptScene menu = (ScriptScene) stacks.get(i);
            count += menu.vms.size();
        }
        return count;
    }

    /**
     * True for the two updateAll calls that follow the last menu push or page change.
     */
    public static boolean isBusy() {
        return refreshCount > 0;
    }

    /**
     * Pauses and removes every page whose script name equals name. n and i are stepped back after
     * each removal so the element that shifts into slot i is checked too.
     */
    private void removePagesNamed(String name) {
        int n = pages.size();
        for (int i = 0; i < n; i++) {
            GsScriptBridge page = (GsScriptBridge) pages.get(i);
            if (page.getVm().getScriptName().equals(name)) {
                page.pauseVm();
                pages.remove(i);
                n--;
                i--;
            }
        }
    }

    /**
     * stats[0] is the number of menus and stats[1] is the total number of pages across them. The
     * returned array is the shared statsBuffer.
     */
    public static int[] getStats() {
        int[] stats = statsBuffer;
        stats[0] = stacks.size();
        stats[1] = 0;

        for (int i = 0; i < stacks.size(); i++) {
            ScriptScene menu = (ScriptScene) stacks.get(i);
            stats[1] += menu.pages.size();
        }
        return stats;
    }

    public static int stackSize() {
        return stacks.size();
    }

    private GsScriptBridge createPage(String scriptFile) {
        // Each page is tied to this menu and to the manager, and its VM starts as soon as the page
        // is created.
        GsScriptBridge page = new GsScriptBridge(manager, this);
        page.startVm(scriptFile, 16, 32, 256);
        return page;
    }

    /**
     * Runs the top page loopCount times. RenderContext is paused on every pass but the last, so
     * with loopCount 3 passes 0 and 1 are paused and pass 2 is not. With loopCount 1 it is never
     * paused. VM cleanup runs after each pass.
     */
    private void runPage() {
        GsScriptBridge page = (GsScriptBridge) pages.getLast();
        for (int i = 0, n = loopCount; i < n; i++) {
            page.finish();
            RenderContext.setPaused(n > 1 && i < n - 1);
            cleanupVms();
        }
    }

    private void cleanupVms() {
        // VMs queued by queueVm join the list through addVm here, so their depth order is kept,
        // and they join before the ready check that follows.
        if (pendingVms.size() > 0) {
            for (int i = 0; i < pendingVms.size(); i++) {
                addVm((GsVM) pendingVms.get(i));
            }
            pendingVms.clear();
        }

        // A VM is dropped once runIfReady returns true. i is stepped back so the next VM, shifted
        // into slot i, is not skipped.
        for (int i = 0; i < vms.size(); i++) {
            GsVM vm = (GsVM) vms.get(i);
            if (vm.runIfReady()) {
                vms.remove(i);
                i--;
            }
        }
    }

    /**
     * Inserts after the last VM whose depth is less than or equal, so equal depths keep their
     * arrival order. Example: depths [1,3,5] plus a new 3 gives [1,3,new 3,5].
     */
    public void addVm(GsVM vm) {
        int i = vms.size();
        while (i > 0) {
            GsVM other = (GsVM) vms.get(i - 1);
            if (vm.getDepth() >= other.getDepth()) {
                break;
            }
            i--;
        }
        vms.insert(i, vm);
    }

    public void setTransparent(boolean v) {
        transparent = v;
    }

    /**
     * Finds the VM whose hashCode equals itemId, looking in the pending list first, and disposes
     * only the first match. The VM stays in its list until cleanupVms or other code removes it.
     */
    public void finishVm(int itemId) {
        int n = pendingVms.size();
        for (int i = 0; i < n; i++) {
            GsVM vm = (GsVM) pendingVms.get(i);
            if (vm.hashCode() == itemId) {
                vm.dispose();
                return;
            }
        }

        n = vms.size();
        for (int i = 0; i < n; i++) {
            GsVM vm = (GsVM) vms.get(i);
            if (vm.hashCode() == itemId) {
                vm.dispose();
                return;
            }
        }
    }

    public void queueVm(GsVM vm) {
        pendingVms.append(vm);
    }

    public void setLoopCount(int v) {
        loopCount = v;
    }

    /**
     * Pauses and drops the current top page, and any other page with the same script name, then
     * appends a fresh page. On an empty menu it only appends.
     */
    public void replacePage(String scriptFile) {
        if (pages.size() > 0) {
            GsScriptBridge old = (GsScriptBridge) pages.removeLast();
            old.pauseVm();
            removePagesNamed(scriptFile);
        }
        pages.append(createPage(scriptFile));
        refreshCount = 2;
    }

    /**
     * Unlike replacePage, the old top page stays, paused, unless its script name matches
     * scriptFile.
     */
    public void pushPage(String scriptFile) {
        if (pages.size() > 0) {
            GsScriptBridge old = (GsScriptBridge) pages.getLast();
            // The old top page gets stepVm here, where replacePage uses pauseVm, and it stays in
            // the list unless its name matches.
            old.stepVm();
            removePagesNamed(scriptFile);
        }
        pages.append(createPage(scriptFile));
        refreshCount = 2;
    }

    public void setQuality(int v) {
        // Clamps to the range 0 to 100: 150 gives 100 and -5 gives 0.
        quality = Math.max(0, Math.min(v, 100));
    }

    /**
     * Pauses every page but the top one and keeps only the top. The menu must hold at least one
     * page, because getLast fails on an empty list.
     */
    public void collapsePages() {
        for (int i = 0; i < pages.size() - 1; i++) {
            GsScriptBridge page = (GsScriptBridge) pages.get(i);
            page.pauseVm();
        }

        GsScriptBridge last = (GsScriptBridge) pages.getLast();
        pages.clear();
        pages.append(last);
    }

    /**
     * With pages left, the next page is resumed and its manager waits one frame. Otherwise this
     * menu leaves stacks and the popped page's manager waits two.
     */
    public void pop() {
        GsManager receiver;
        // The menu must hold a page, because removeLast fails on an empty list. The removed page
        // is always paused before the next one is resumed.
        GsScriptBridge old = (GsScriptBridge) pages.removeLast();
        old.pauseVm();

        int waitCount = 2;
        // Any pop restarts the two-frame refresh window, whether a page or the whole menu goes
        // away.
        refreshCount = 2;
        if (pages.size() > 0) {
            GsScriptBridge next = (GsScriptBridge) pages.getLast();
            next.resumeVm();
            receiver = next.getManager();
            waitCount = 1;
        } else {
            stacks.remove(this);
            receiver = old.getManager();
        }

        receiver.requestWaitFrames(waitCount);
    }

    public int getIndex() {
        return stackIndex;
    }

    /**
     * A menu counts as active while it is transparent or was marked covered by the last updateAll.
     */
    public boolean isActive() {
        return transparent || covered;
    }

    public int getLoopCount() {
        return loopCount;
    }

    public int getQuality() {
        return quality;
    }
}
