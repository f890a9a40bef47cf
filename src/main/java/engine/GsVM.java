/*
 * Runs compiled script bytecode on a stack-based virtual machine. A shared pool of helper VMs
 * serves synchronous calls, and a static list of active VMs is ranked by a scheduler each tick.
 * Compiled scripts are cached in a shared buffer, and loadScript and defineScript turn each
 * function's constant pools and code into FuncInfo entries in a function table that child VMs
 * share with their owner. execute decodes one 16-bit word per step, keeping values on an operand
 * stack, per-call variables in a window of the vars array, and return addresses in CallFrame
 * slots. Calls to names missing from the function table go to built-ins and then to the host
 * bridge, and spawned VMs form a parent/child tree that suspend, resume and dispose walk
 * recursively.
 */
package engine;

import adapter.DebugUtil;
import adapter.DuFi;
import adapter.DuVi;

import common.BigNum;
import common.GsScriptBridge;
import common.Logger;
import common.MemoryBuffer;
import common.ScriptData;
import common.ScriptObj;
import common.ScriptScene;
import common.Toolkit;

import core.HashMap;
import core.ObjVector;

/**
 * Implements DebugUtilVM so the debugger can read this VM's call stack and variables through
 * getDUCallStack and getDUVariable.
 */
public final class GsVM implements DebugUtil.DebugUtilVM {
  /**
   * Priority requested by the script for the next spawned VM; spawn uses it once and resets it to
   * 0, and otherwise the child takes its owner's priority.
   */
  private static int nextPriority;
  /**
   * Frame, stack and variable sizes requested for the next child VM; the owner-based constructor
   * uses them only when all three are at least 1.
   */
  private static int nextFrames;
  private static int nextStack;
  private static int nextGlobals;
  /**
   * VM last started by runIfReady; stackTrace reads its call stack and pc.
   */
  private static GsVM currentVm;
  private static boolean debugEnabled;
  /**
   * Cache of loaded ScriptData keyed by script name, shared by all VMs; each loader checks it
   * before calling ScriptData.load.
   */
  private static MemoryBuffer scriptBuffer = new MemoryBuffer("script", 0x200000, 0x400000);
  public static HashMap globals;
  /**
   * Reusable VMs borrowed by invoke, indexed by poolIndex, which rises by one for each nested
   * invoke and falls when it returns.
   */
  private static GsVM[] pool;
  /**
   * Argument arrays for built-in calls. Slot 0 serves non-pool VMs and pool VMs use the slot of
   * the current poolIndex, so a built-in running inside a nested invoke does not overwrite the
   * arguments of an outer one.
   */
  private static ScriptObj[][] argPools;
  /**
   * Result holders returned by invoke, one per poolIndex value; a slot is overwritten by the next
   * invoke at the same level.
   */
  private static ScriptObj[] returnSlots;
  private static int poolIndex;
  /**
   * Sentinel pushed onto returnStack at each call; a return pops entries and disposes spawned VMs
   * until it reaches this marker.
   */
  private static Object frameMarker;
  /**
   * Number of VM runs since the last schedule call; each run takes the next value as its sortKey.
   */
  private static int tickCount;
  private static int vmCounter;
  private static StringBuffer nameBuffer;
  private static ObjVector activeVms;
  /**
   * Highest priority run so far this tick for each scene index, reset by schedule; spawn runs a
   * child at once only if the child's priority is below this value.
   */
  private static int[] maxDepths;
  /**
   * Instruction counts: index 1 counts steps in the current tick, and index 0 holds the previous
   * tick's total after schedule rolls it over.
   */
  private static int[] stepStats;
  /**
   * Result holder reused by most built-ins; invokeFunc copies it onto the stack at once, so a
   * later overwrite does not change earlier results.
   */
  private ScriptObj retObj;
  private FuncInfo currentFunc;
  /**
   * FuncInfo entries of the active calls, innermost last, read by stackTrace.
   */
  private ObjVector callStack;
  /**
   * Call markers interleaved with VMs that were spawned to live only until the enclosing call
   * returns.
   */
  private ObjVector returnStack;
  private int id;
  private int priority;
  /**
   * Saved caller states; frameCount is the number in use, and a push past the end raises a
   * stack-overflow error.
   */
  private CallFrame[] frames;
  private int frameCount;
  /**
   * Variable slots of all active calls. Each call sees the window starting at varBase, and a call
   * moves varBase forward by the frame size the calling code pushes.
   */
  private ScriptObj[] vars;
  private int varBase;
  private ScriptObj[] stack;
  private int sp;
  /**
   * Constant pools and code of the current function, copied from currentFunc and reloaded on every
   * call and return.
   */
  private String[] strs;
  private float[] floats;
  private int[] ints;
  private short[] codes;
  private int pc;
  private GsVM parent;
  /**
   * Function table keyed by name with its argument-count suffix; children built from an owner
   * share the same map object, and so do pool VMs during invoke.
   */
  private HashMap funcs;
  private HashMap locals;
  /**
   * Set once a function has been started; runIfReady does nothing until then.
   */
  private boolean called;
  private boolean alive;
  private boolean isPoolVm;
  private ObjVector children;
  /**
   * Set by suspend and cleared by resume; the scheduler and the active-top checks skip suspended
   * VMs.
   */
  private boolean suspended;
  /**
   * execute runs only while this is 0. suspend, dispose and some built-ins raise it, while resume
   * and runIfReady lower it by one.
   */
  private int suspendLevel;
  /**
   * Memory charged to GsMMC in init and released in dispose.
   */
  private int memSize;
  /**
   * Rank set through setPriority and reset to -1 after each run; schedule puts it in the high bits
   * of the ranking key.
   */
  private int schedSlot;
  /**
   * Order of this VM's last run within the tick, or -1 when it had nothing to run.
   */
  private int sortKey;
  private GsScriptBridge host;
  private String scriptName;

  static {
    // The buffer is registered with GsMMC before any script data is cached in it.
    GsMMC.appendBuffer(scriptBuffer);
    globals = new HashMap(128);
    pool = new GsVM[6];
    argPools = new ScriptObj[6][];
    returnSlots = new ScriptObj[9];

    for (int index = 0; index < pool.length; ++index) {
      // Pool VMs get no host; invoke attaches the calling VM's host, tables and script name for
      // the length of each call.
      pool[index] = new GsVM(null, 16, 32, 128);
      pool[index].isPoolVm = true;
      ScriptObj[] args = new ScriptObj[9];

      for (int slot = 0; slot < args.length; ++slot) {
        args[slot] = new ScriptObj();
      }

      argPools[index] = args;
      returnSlots[index] = new ScriptObj();
    }

    // invoke pre-increments this index, so the first invoke borrows pool slot 2 and its built-ins
    // use argPools[2], while argPools[0] stays with non-pool VMs.
    poolIndex = 1;
    frameMarker = new Object();
    tickCount = 0;
    vmCounter = 0;
    nameBuffer = new StringBuffer();
    activeVms = new ObjVector();
    maxDepths = new int[8];
    stepStats = new int[2];
  }

  /**
   * Builds a root VM with its own function and local tables; init raises the requested sizes to
   * their minimums.
   */
  private GsVM(GsScriptBridge host, int maxFrames, int stackSize, int varCount) {
    this.retObj = new ScriptObj();
    this.callStack = new ObjVector();
    this.returnStack = new ObjVector();
    this.id = ++vmCounter;
    this.funcs = new HashMap(256);
    this.locals = new HashMap(128);
    this.children = new ObjVector();
    this.init(host, maxFrames, stackSize, varCount);
  }

  private GsVM(GsVM owner) {
    this.retObj = new ScriptObj();
    this.callStack = new ObjVector();
    this.returnStack = new ObjVector();
    this.id = ++vmCounter;
    // Children share the owner's function table and locals by reference, so definitions and local
    // variables made in one are seen by the other.
    this.funcs = owner.funcs;
    this.locals = owner.locals;
    this.children = new ObjVector();
    // Sizes requested by the script for the next VM are used once, then reset
    if (nextFrames >= 1 && nextStack >= 1 && nextGlobals >= 1) {
      this.init(owner.host, nextFrames, nextStack, nextGlobals);
      nextFrames = 0;
      nextStack = 0;
      nextGlobals = 0;
    } else {
      this.init(owner.host, 16, 32, 64);
    }

    this.parent = owner;
    this.scriptName = owner.scriptName;
  }

  /**
   * Pops an access path and returns the element it names. From the bottom, the layout is the path
   * elements with their count on top, and sp ends below the first element so the caller writes its
   * result into the freed space. A non-negative varIndex starts from a variable slot; -1 takes the
   * first element as a name in locals, and any other negative value takes it as a name in globals,
   * creating a missing entry. Example: stack ["hp", 1] with varIndex -2 yields the global hp
   * itself.
   */
  private ScriptObj resolveRef(int varIndex, boolean create) {
    int count = this.stack[this.sp - 1].getNum();
    this.sp -= count + 1;
    int start = this.sp;
    ScriptObj ref;
    if (varIndex >= 0) {
      ref = this.vars[this.varBase + varIndex].getRef();
    } else {
      ref = getOrCreate(varIndex == -1 ? this.locals : globals, this.stack[start].getStr()).getRef();
      if (count == 1) {
        return ref;
      }

      start++;
      count--;
    }

    // With create, resolvePath adds missing map entries; otherwise resolveOrNull returns null for
    // a missing element.
    if (create) {
      return this.resolvePath(ref, start, count);
    }

    return this.resolveOrNull(ref, start, count);
  }

  /**
   * Follows each key from the stack in turn. A type 5 value is indexed with getAVal by the key's
   * number, and a type 8 value is looked up in its map, where a missing key gets a new empty
   * ScriptObj. Any other type raises an error naming the key. The final element goes through
   * getRef so a stored reference resolves to its target.
   */
  private ScriptObj resolvePath(ScriptObj obj, int start, int count) {
    for (int index = 0; index < count; ++index) {
      ScriptObj key = this.stack[start + index];
      switch (obj.type()) {
        case 5:
          obj = obj.getAVal(key.getNum());
          break;
        case 8:
          ScriptObj value = obj.getMVal(key);
          if (value == null) {
            obj = obj.setMVal(key, new ScriptObj());
          } else {
            obj = value;
          }
          break;
        default:
          throw new ShaderException("Unable to access " + key);
      }
    }

    return obj.getRef();
  }

  private static ScriptObj lookup(HashMap map, String name) {
    return (ScriptObj) map.get(name);
  }

  /**
   * Builds a root VM and loads the named script; with start true it also joins its host scene and
   * begins Main_0.
   */
  public static GsVM createVm(GsScriptBridge host, int maxFrames, int stackSize, int varCount, String script, boolean start) {
    GsVM vm = new GsVM(host, maxFrames, stackSize, varCount);
    vm.loadScript(script, start);
    return vm;
  }

  /**
   * Creates a child VM that runs the script function named by args[0]. The owner is the root VM
   * when rootOwned, the parent of a pool-VM caller, since pool VMs are only borrowed by invoke,
   * and otherwise the caller. The built-in's own name ends in a digit that counts args[0] too, so
   * one is subtracted to get the callee's count.
   */
  private GsVM spawn(GsVM caller, String name, ScriptObj[] args, boolean rootOwned) {
    GsVM owner;
    if (rootOwned) {
      owner = this.getRoot();
    } else if (caller.isPoolVm) {
      owner = caller.parent;
    } else {
      owner = caller;
    }

    GsVM vm = new GsVM(owner);
    int argCount = this.parseArgCount(name) - 1;
    // The first argument names the function to run, the rest are its arguments
    nameBuffer.append(args[0].getStr()).append('_').append(argCount);
    String funcName = nameBuffer.toString();
    nameBuffer.setLength(0);
    int index = 0;
    // Shifts the arguments down one slot so the callee's arguments start at args[0]. Example: a
    // name ending in 3 gives argCount 2, args ["Foo", a, b] becomes [a, b, b], and the function
    // run is Foo_2.
    while (index < argCount) {
      ScriptObj arg = args[index];
      index++;
      arg.set(args[index]);
    }

    owner.children.append(vm);
    vm.startFunc(funcName, args);
    // A child spawned from a pool VM gets an extra suspend level, so its immediate execute below
    // stops at once and it first runs on a later scheduled turn.
    if (caller.isPoolVm) {
      vm.suspendLevel++;
    }

    int pending = nextPriority;
    if (pending <= 0) {
      vm.priority = owner.priority;
    } else {
      vm.priority = pending;
      nextPriority = 0;
    }

    // A child whose priority is below the highest priority already run this tick in its scene is
    // queued and run at once; otherwise it waits in the scene's VM list.
    ScriptScene scene = vm.getHost().getHost();
    if (vm.priority < maxDepths[scene.getIndex()]) {
      scene.queueVm(vm);
      vm.execute();
      vm.suspendLevel--;
    } else {
      scene.addVm(vm);
    }

    return vm;
  }

  /**
   * Returns the callee for an indirect call, or null for a direct one. The callee's own digit
   * suffix must match the remaining argument count. The loop copies each argument slot from the
   * one above it, which drops the name, and sp falls by one. Example: slots ["Foo_2", a, b] become
   * [a, b] and Foo_2 is returned.
   */
  private String takeCallName(String name, int argCount) {
    int hash = name.hashCode();
    // Indirect calls: the callee's name is passed as the first argument
    if (hash >= -1442983381 && hash <= -1442983373) {
      String callee = this.stack[this.sp - argCount].getStr();
      if (this.parseArgCount(callee) != argCount - 1) {
        throw new ShaderException("Don't call function " + callee);
      }

      for (; argCount > 0; argCount--) {
        this.stack[this.sp - argCount].set(this.stack[this.sp - argCount + 1]);
      }

      --this.sp;
      return callee;
    }

    return null;
  }

  public static void clearBuffer() {
    scriptBuffer.freeAll();
  }

  /**
   * Saves the caller's function, its pc as the return address, and the stack height below the
   * arguments, then switches to func. The arguments stay on the stack where the callee finds them,
   * and varBase moves up by frameSize so the callee's variable window starts past the caller's.
   */
  private void pushFrame(int frameSize, FuncInfo func, int argCount) {
    try {
      this.frames[this.frameCount].set(this.currentFunc, this.pc, this.varBase, this.sp - argCount);
      ++this.frameCount;
    } catch (IndexOutOfBoundsException overflow) {
      throw new ShaderException("Function stack overflow");
    }

    this.currentFunc = func;
    this.varBase += frameSize;
    this.strs = this.currentFunc.strs;
    this.floats = this.currentFunc.floats;
    this.ints = this.currentFunc.ints;
    this.codes = this.currentFunc.codes;
    this.pc = 0;
  }

  /**
   * Copies args into consecutive stack slots starting at sp; with count 0 the array is never read,
   * so startFunc can pass null for Main_0.
   */
  private void pushArgs(int count, ScriptObj[] args) {
    for (int index = 0; index < count; ++index) {
      this.stack[this.sp++].set(args[index]);
    }
  }

  /**
   * Raises the sizes to at least 16 frames, 32 stack slots and 64 variables, and fills every slot
   * with a ScriptObj so instructions can set values in place without allocating. The memory charge
   * grows with variable slots: with 64 vars it is (64 + 32) * 28 + 2048 = 4736.
   */
  private void init(GsScriptBridge host, int maxFrames, int stackSize, int varCount) {
    this.host = host;
    this.alive = true;
    this.frames = new CallFrame[Math.max(maxFrames, 16)];

    for (int index = 0; index < this.frames.length; ++index) {
      this.frames[index] = new CallFrame();
    }

    this.vars = new ScriptObj[Math.max(varCount, 64)];

    for (int index = 0; index < this.vars.length; ++index) {
      this.vars[index] = new ScriptObj();
    }

    this.stack = new ScriptObj[Math.max(stackSize, 32)];

    for (int index = 0; index < this.stack.length; ++index) {
      this.stack[index] = new ScriptObj();
    }

    this.memSize = (this.vars.length + 32) * 28 + 2048;
    GsMMC.applyMemory(this.memSize);
  }

  /**
   * Updates an existing entry in place so references to it stay valid; only a missing name gets a
   * new ScriptObj built from value.
   */
  private static void assign(HashMap map, String name, ScriptObj value) {
    ScriptObj current = (ScriptObj) map.get(name);
    if (current == null) {
      map.put(name, new ScriptObj(value));
    } else {
      current.set(value);
    }
  }

  public static void unloadScript(String name) {
    scriptBuffer.del(name);
  }

  public static void setGlobal(String name, ScriptObj value) {
    assign(globals, name, value);
  }

  /**
   * Points each FuncInfo in funcList at the code and constants stored under its name in the cached
   * script data, skipping names in busy. The two collections have the shape that collectUnbound
   * fills, and the script data must already be in the buffer.
   */
  public static void bindFuncs(String name, HashMap busy, ObjVector funcList) {
    ScriptData data = (ScriptData) scriptBuffer.get(name);

    for (int index = 0; index < funcList.size(); ++index) {
      FuncInfo func = (FuncInfo) funcList.get(index);
      if (!busy.containsKey(func.funcName)) {
        for (int slot = 0; slot < data.strings.length; ++slot) {
          if (data.strings[slot].equals(func.funcName)) {
            func.strs = data.stringArrays[slot];
            func.floats = data.floatArrays[slot];
            func.ints = data.intArrays[slot];
            func.codes = data.shortArrays[slot];
            break;
          }
        }
      }
    }
  }

  /**
   * Replaces this VM's function table and locals with the functions of one script, loading and
   * caching its data on first use. Entry i of data.strings names a function whose pools are entry
   * i of the parallel arrays.
   */
  private void loadScript(String name, boolean start) {
    this.funcs.clear();
    this.locals.clear();
    ScriptData data = (ScriptData) scriptBuffer.get(name);
    if (data == null) {
      data = ScriptData.load(name);
      scriptBuffer.put(data);
    }

    for (int index = 0; index < data.strings.length; ++index) {
      String funcName = data.strings[index];
      FuncInfo func = new FuncInfo(name, funcName, data.stringArrays[index], data.floatArrays[index], data.intArrays[index], data.shortArrays[index]);
      this.funcs.put(funcName, func);
    }

    this.scriptName = name;
    if (!start) {
      return;
    }

    // A started script gets priority 50, joins its host scene's VM list and begins at Main_0,
    // which takes no arguments.
    this.priority = 50;
    this.host.getHost().addVm(this);
    this.startFunc("Main_0", null);
  }

  /**
   * Does nothing while a function is mid-run, that is, while pc is not 0. Otherwise it resets the
   * VM to the named function, places its arguments, and marks the VM called so runIfReady will
   * execute it.
   */
  private void startFunc(String name, ScriptObj[] args) {
    if (this.pc != 0) {
      return;
    }

    this.setupFunc(name);
    this.pushArgs(this.parseArgCount(name), args);
    this.callStack.appendLast(this.currentFunc);
    // Marks the start of the outermost call's entries on returnStack.
    this.returnStack.appendLast(frameMarker);
    this.called = true;
  }

  /**
   * Read-only counterpart of resolvePath: an index at or beyond the array size, or a missing map
   * key, yields null instead of creating anything.
   */
  private ScriptObj resolveOrNull(ScriptObj obj, int start, int count) {
    for (int index = 0; index < count; ++index) {
      ScriptObj key = this.stack[start + index];
      switch (obj.type()) {
        case 5:
          ObjVector ary = obj.getAry();
          int slot = key.getNum();
          if (ary.size() <= slot) {
            return null;
          }

          obj = (ScriptObj) ary.get(slot);
          break;
        case 8:
          obj = obj.getMVal(key);
          if (obj == null) {
            return null;
          }
          break;
        default:
          throw new ShaderException("Unable to access " + key);
      }
    }

    return obj.getRef();
  }

  /**
   * Adds an empty ScriptObj under a missing name so callers always get an object they can write
   * through.
   */
  private static ScriptObj getOrCreate(HashMap map, String name) {
    ScriptObj obj = (ScriptObj) map.get(name);
    if (obj == null) {
      obj = new ScriptObj();
      map.put(name, obj);
    }

    return obj;
  }

  public static ScriptObj getGlobal(String name) {
    return lookup(globals, name);
  }

  // Built-in functions are dispatched on the hash of their name
  private ScriptObj callBuiltin(String name, ScriptObj[] args) {
    // Each case returns retObj, null for no result, or the host bridge's answer for names without
    // a case; invokeFunc copies whatever comes back onto the stack.
    switch (name.hashCode()) {
      case -2060038241:
        // Takes this VM off the active list that schedule ranks.
        activeVms.remove(this);
        return null;
      case -1773536609:
        if (args[0].type() == 5) {
          args[0].getAry().clear();
        } else {
          args[0].getMap().clear();
        }
        return null;
      case -1579197247:
        this.retObj.setBig(new BigNum(args[0]).value);
        return this.retObj;
      case -1323136907:
        this.retObj.setNum(this.priority);
        return this.retObj;
      case -1316897676:
        this.retObj.setBol(activeVms.indexOf(this) >= 0);
        return this.retObj;
      case -979743746:
        this.retObj.setBol(this.isActiveTop());
        return this.retObj;
      case -611829181:
        this.retObj.setStr(args[0].typeOf());
        return this.retObj;
      case -448178345:
        this.retObj.set(args[0].remove(args[1]));
        return this.retObj;
      case -342935076:
        this.retObj.setStr(this.scriptName);
        return this.retObj;
      case -240364744:
        // Adds this VM to the active list at most once.
        if (activeVms.indexOf(this) < 0) {
          activeVms.appendLast(this);
        }
        return null;
      case 73596374:
        Logger.log(args[0].toString());
        return null;
      case 74111469:
        this.retObj.setMap(new HashMap());
        return this.retObj;
      case 86957174:
        this.retObj.setNum(Toolkit.toInt(args[0]));
        return this.retObj;
      case 205528677:
        this.defineScript(args[0].getStr());
        return null;
      case 464674174:
        this.getHost().getHost().finishVm(args[0].getNum());
        return null;
      case 606431309:
        this.retObj.set(args[0].insert(args[1].getNum(), args[2]));
        return this.retObj;
      case 930210730:
        this.retObj.setAry(new ObjVector());
        return this.retObj;
      case 1237835885:
        this.retObj.set(args[0].append(args[1]));
        return this.retObj;
      case 1264181185:
        this.retObj.setBol(this.hasFunc(args[0].getStr()));
        return this.retObj;
      case 1397383784:
        this.retObj.setDec(Toolkit.toFloat(args[0]));
        return this.retObj;
      case 1434120217:
        this.retObj.setStr(this.getCurrentScriptName());
        return this.retObj;
      case 1538270043:
        this.retObj.setObj(this);
        return this.retObj;
      case 1593011047:
        if (args[0].type() == 5) {
          this.retObj.setNum(args[0].getAry().indexOf(args[1]));
        } else {
          this.retObj.setObj(args[0].getMap().get(args[1]));
        }
        return this.retObj;
      case 2001045816:
        this.retObj.setNum(args[0].length());
        return this.retObj;
      case 2004637079:
        this.undefineScript(args[0].getStr());
        return null;
      case -1161610552:
      case -1161610551:
      case -1161610550:
      case -1161610549:
      case -1161610548:
      case -1161610547:
      case -1161610546:
      case -1161610545:
      case -1161610544:
        this.retObj.setNum(this.spawn(this, name, args, false).id);
        return this.retObj;
      case -791767488:
      case -791767487:
      case -791767486:
      case -791767485:
      case -791767484:
      case -791767483:
      case -791767482:
      case -791767481:
      case -791767480: {
        // Spawned VM is disposed when the current function returns
        GsVM vm = this.spawn(this, name, args, false);
        this.returnStack.appendLast(vm);
        this.retObj.setNum(vm.id);
        return this.retObj;
      }
      case -526561474:
        this.retObj.setStr(args[0].toString());
        return this.retObj;
      case -526561473:
        this.retObj.setStr(Toolkit.toString(args[0], args[1].getNum()));
        return this.retObj;
      case -28462027:
      case -28462026:
      case -28462025:
      case -28462024:
      case -28462023:
      case -28462022:
      case -28462021:
      case -28462020:
      case -28462019:
        this.retObj.setNum(this.spawn(this, name, args, true).id);
        return this.retObj;
      case 168237322:
        // Sizes are raised to the same minimums init uses and are picked up by the next child VM
        // built from an owner.
        nextFrames = Math.max(args[0].getNum(), 16);
        nextStack = Math.max(args[1].getNum(), 32);
        nextGlobals = Math.max(args[2].getNum(), 64);
        return null;
      case 168237323:
        nextFrames = Math.max(args[0].getNum(), 16);
        nextStack = Math.max(args[1].getNum(), 32);
        nextGlobals = Math.max(args[2].getNum(), 64);
        // Also sets the priority for the next spawn; a value of 0 or less leaves the child with
        // its owner's priority.
        nextPriority = args[3].getNum();
        return null;
      case 1252859529:
        // A non-zero suspendLevel stops execute after this instruction, and runIfReady lowers it
        // by one per run. Example: level 3 becomes 2 after this run, then 1 and 0 over the next
        // two runs, and code runs again on the third.
        this.suspendLevel = 1;
        return null;
      case 1252859530:
        this.suspendLevel = args[0].getNum();
        return null;
      default:
        return this.host.callFunction(this, name, args);
    }
  }

  /**
   * Returns the FuncInfo for a script function, leaving its arguments on the stack for pushFrame.
   * Otherwise it pops the arguments into the pooled array, runs the built-in, writes the result
   * into the first freed slot and returns null so execute continues in the same frame. Example:
   * with sp 10 and argCount 2, slots 8 and 9 are copied, the result lands in slot 8 and sp ends at
   * 9.
   */
  private FuncInfo invokeFunc(String name, int argCount) {
    FuncInfo func = (FuncInfo) this.funcs.get(name);
    if (func != null) {
      return func;
    }

    ScriptObj[] args = argPools[this.isPoolVm ? poolIndex : 0];
    this.sp -= argCount;

    for (int index = 0; index < argCount; ++index) {
      args[index].set(this.stack[this.sp + index]);
    }

    ScriptObj result = this.callBuiltin(name, args);
    this.stack[this.sp].set(result);
    ++this.sp;
    return null;
  }

  /**
   * Picks the highest-ranked VM that is not suspended and whose scene is active, moves it to the
   * end of activeVms, and resets the per-tick counters. The key places schedSlot above sortKey, so
   * schedSlot 2 with sortKey 5 gives (2 << 16) | 5 = 131077, ranking above schedSlot 1 with a
   * smaller sortKey. Ties go to the later entry because the test uses >=.
   */
  public static void schedule() {
    int last = activeVms.size() - 1;
    int best = -1;
    int bestKey = -1;

    for (int index = 0; index <= last; ++index) {
      GsVM vm = (GsVM) activeVms.get(index);
      if (!vm.suspended && vm.getHost().getHost().isActive()) {
        int key = vm.sortKey | (vm.schedSlot << 16);
        if (key >= bestKey) {
          best = index;
          bestKey = key;
        }
      }
    }

    // Move the highest-ranked VM to the end of the list
    if (best >= 0 && best != last) {
      activeVms.swap(best, last);
    }

    for (int index = 0; index < maxDepths.length; ++index) {
      maxDepths[index] = 0;
    }

    stepStats[0] = stepStats[1];
    stepStats[1] = 0;
    // The Debug global switches on the debug-only blocks that opcode 26 otherwise skips; a missing
    // global means off.
    ScriptObj debug = getGlobal("Debug");
    if (debug != null) {
      debugEnabled = debug.getBol();
    } else {
      debugEnabled = false;
    }

    tickCount = 0;
  }

  /**
   * Pops a path and a value and stores the value there, creating missing map entries along the
   * way. From the bottom, the layout is the path elements, their count, then the value on top, and
   * the start point follows the same varIndex rules as resolveRef. Example: ["score", 1, 7] with
   * varIndex -2 sets the global score to 7 and sp drops by three.
   */
  private void assignVar(int varIndex) {
    ScriptObj value = this.stack[this.sp - 1];
    int count = this.stack[this.sp - 2].getNum();
    this.sp -= count + 2;
    int start = this.sp;
    ScriptObj ref;
    if (varIndex >= 0) {
      ref = this.vars[this.varBase + varIndex].getRef();
    } else {
      ref = getOrCreate(varIndex == -1 ? this.locals : globals, this.stack[start].getStr()).getRef();
      if (count == 1) {
        ref.set(value);
        return;
      }

      start++;
      count--;
    }

    this.resolvePath(ref, start, count).set(value);
  }

  /**
   * Formats currentVm's call stack outermost first; the last entry also gets the source line
   * DebugUtil reports for the current pc, when one is found.
   */
  public static String stackTrace() {
    StringBuffer buffer = new StringBuffer("Script function stack\r\n");
    buffer.append("\tfrom ");
    buffer.append(currentVm.scriptName);
    buffer.append("\r\n");
    ObjVector calls = currentVm.callStack;

    for (int index = 0; index < calls.size(); ++index) {
      FuncInfo func = (FuncInfo) calls.get(index);
      buffer.append("\tcall ");
      buffer.append(func.funcName);
      buffer.append(" (");
      buffer.append(func.scriptName);
      buffer.append(")\r\n");
      if (index == calls.size() - 1) {
        String line = DebugUtil.getScriptLine(func.scriptName, func.funcName, currentVm.pc);
        if (line != null) {
          buffer.append("\t");
          buffer.append(line);
          buffer.append("\r\n");
        }
      }
    }

    return buffer.toString();
  }

  /**
   * Applies a binary operation in place to the element at a path. From the bottom, the layout is
   * the path elements, their count, the operand, then the operation code on top, and the target is
   * found as in assignVar.
   */
  private void operTwoVar(int varIndex) {
    int oper = this.stack[this.sp - 1].getNum();
    ScriptObj operand = this.stack[this.sp - 2];
    int count = this.stack[this.sp - 3].getNum();
    this.sp -= count + 3;
    int start = this.sp;
    ScriptObj ref;
    if (varIndex >= 0) {
      ref = this.vars[this.varBase + varIndex].getRef();
    } else {
      ref = getOrCreate(varIndex == -1 ? this.locals : globals, this.stack[start].getStr()).getRef();
      if (count == 1) {
        ref.oper_two(operand, oper);
        return;
      }

      start++;
      count--;
    }

    this.resolvePath(ref, start, count).oper_two(operand, oper);
  }

  private static void removeKey(HashMap map, String name) {
    map.del(name);
  }

  public static void removeGlobal(String name) {
    removeKey(globals, name);
  }

  public static int getTickCount() {
    return tickCount;
  }

  public static int getStepCount() {
    return stepStats[0];
  }

  /**
   * Resets the VM to run name from the start: empty stack, no frames, and variables beginning at
   * slot 0. An unknown name raises an error here rather than falling through to built-ins.
   */
  private void setupFunc(String name) {
    FuncInfo func = (FuncInfo) this.funcs.get(name);
    if (func == null) {
      throw new ShaderException("Invalid function " + name);
    }

    this.currentFunc = func;
    this.varBase = 0;
    this.strs = this.currentFunc.strs;
    this.floats = this.currentFunc.floats;
    this.ints = this.currentFunc.ints;
    this.codes = this.currentFunc.codes;
    this.frameCount = 0;
    this.sp = 0;
    this.pc = 0;
  }

  // Function names end with their argument count digit
  private int parseArgCount(String name) {
    // Example: Main_0 gives '0' - 48 = 0; only the last character is read, so the count is a
    // single digit from 0 to 9.
    return name.charAt(name.length() - 1) - 48;
  }

  /**
   * Runs instructions until the code ends or suspendLevel becomes non-zero, and returns true only
   * when the top-level function has finished. Most cases set nextSp and break so the new stack
   * height is committed below, while cases that manage sp themselves use continue. Jumps use
   * target as an absolute code index, and other operands use the signed arg.
   */
  private boolean execute() {
    loop:
    while (this.suspendLevel == 0) {
      int at = this.pc;
      short[] code = this.codes;
      if (at >= code.length) {
        break;
      }

      stepStats[1]++;
      this.pc = at + 1;
      // Low 5 bits hold the opcode, the rest an operand biased by 1024
      int word = code[at] & 0xffff;
      int op = word & 0x1f;
      int target = word >> 5;
      int arg = target - 1024;
      // Checked before each instruction runs so a debugger can pause; pc has already advanced,
      // hence pc - 1.
      if (DebugUtil.Debug) {
        DebugUtil.checkPause(this, this.currentFunc.scriptName, this.currentFunc.funcName, this.pc - 1, op);
      }

      int nextSp;
      switch (op) {
        // Pushes a boolean that is true for any non-zero operand.
        case 1:
          this.stack[this.sp].setBol(arg != 0);
          nextSp = this.sp + 1;
          break;
        case 2:
          this.stack[this.sp].setNum(arg);
          nextSp = this.sp + 1;
          break;
        // Opcodes 3, 4 and 27 push entries from the current function's int, string and float
        // pools.
        case 3:
          this.stack[this.sp].setNum(this.ints[arg]);
          nextSp = this.sp + 1;
          break;
        case 4:
          this.stack[this.sp].setStr(this.strs[arg]);
          nextSp = this.sp + 1;
          break;
        // Pushes the value of a variable, with getRef applied so a reference held in the slot is
        // followed.
        case 5:
          this.stack[this.sp].set(this.vars[this.varBase + arg].getRef());
          nextSp = this.sp + 1;
          break;
        case 6: {
          // resolveRef pops the path first, so the value lands in the slot it frees.
          ScriptObj found = this.resolveRef(arg, false);
          this.stack[this.sp].set(found);
          nextSp = this.sp + 1;
          break;
        }
        case 7: {
          // Pops into a variable. When the slot holds a reference and the value is not one, the
          // write goes to the referenced object; otherwise the slot itself is replaced.
          --this.sp;
          ScriptObj var = this.vars[this.varBase + arg];
          if (var.type() == 6 && this.stack[this.sp].type() != 6) {
            var = var.getRef();
          }

          var.set(this.stack[this.sp]);
          continue;
        }
        case 8:
          this.assignVar(arg);
          continue;
        case 9:
          nextSp = this.sp - 1;
          break;
        case 10:
          // Pushes an emptied value.
          this.stack[this.sp].clear();
          nextSp = this.sp + 1;
          break;
        case 11:
          // Pops an operand and an operation code and applies the operation to a variable in
          // place.
          this.sp -= 2;
          this.vars[this.varBase + arg].getRef().oper_two(this.stack[this.sp], this.stack[this.sp + 1].getNum());
          continue;
        case 12:
          this.operTwoVar(arg);
          continue;
        case 13: {
          // The frame size sits on top of the arguments, and the name with its count suffix comes
          // from the string pool.
          --this.sp;
          int frameSize = this.stack[this.sp].getNum();
          String name = this.strs[arg];
          int argCount = this.parseArgCount(name);
          String callee = this.takeCallName(name, argCount);
          if (callee != null) {
            argCount--;
            name = callee;
          }

          FuncInfo func = this.invokeFunc(name, argCount);
          // A null result means a built-in already ran and pushed its result.
          if (func == null) {
            continue;
          }

          this.callStack.appendLast(func);
          this.pushFrame(frameSize, func, argCount);
          this.returnStack.appendLast(frameMarker);
          continue;
        }
        case 14:
          // Returning from the outermost call moves pc to the end so execute reports the function
          // finished.
          if (this.frameCount < 1) {
            this.pc = this.codes.length;
            continue;
          }

          this.callStack.removeLast();
          // popFrame leaves the return value in the slot where the arguments began.
          this.popFrame();
          // Dispose VMs spawned during the returning call
          while (true) {
            Object entry = this.returnStack.removeLast();
            if (entry == frameMarker) {
              continue loop;
            }

            ((GsVM) entry).dispose();
          }
        case 15:
          // Pops the condition and jumps to target when it is false.
          --this.sp;
          if (!this.stack[this.sp].checkBol()) {
            this.pc = target;
          }
          continue;
        case 16:
          this.pc = target;
          continue;
        case 17:
          // Compares the top two values. If they are equal, both are popped and control jumps;
          // otherwise only the top is popped and the lower value stays for the next comparison.
          if (this.stack[this.sp - 1].equals(this.stack[this.sp - 2])) {
            this.sp -= 2;
            this.pc = target;
            continue;
          }

          nextSp = this.sp - 1;
          break;
        case 18:
          // Applies a unary operation in place to the top value.
          this.stack[this.sp - 1].oper_one(arg);
          continue;
        case 19:
          // Pops the right operand and combines it into the value below.
          --this.sp;
          this.stack[this.sp - 1].oper_two(this.stack[this.sp], arg);
          continue;
        case 20:
          // Pushes a reference to the variable slot itself rather than to its value.
          this.stack[this.sp].setRef(this.vars[this.varBase + arg]);
          nextSp = this.sp + 1;
          break;
        case 21: {
          // Pushes a reference to a path element, creating missing map entries.
          ScriptObj found = this.resolveRef(arg, true);
          this.stack[this.sp].setRef(found);
          nextSp = this.sp + 1;
          break;
        }
        case 22:
          // Unlike opcode 7, this writes the slot directly even when it holds a reference.
          --this.sp;
          this.vars[this.varBase + arg].set(this.stack[this.sp]);
          continue;
        case 23: {
          // Appends the popped value to an array variable, first giving the variable a new array
          // if getAry returns null.
          ScriptObj var = this.vars[this.varBase + arg];
          ObjVector ary = var.getAry();
          if (ary == null) {
            ary = new ObjVector();
            var.setAry(ary);
          }

          ary.append(new ScriptObj(this.stack[--this.sp]));
          continue;
        }
        case 24:
          // Opcodes 24 and 25 jump conditionally but leave the tested value on the stack.
          if (this.stack[this.sp - 1].checkBol()) {
            this.pc = target;
          }
          continue;
        case 25:
          if (!this.stack[this.sp - 1].checkBol()) {
            this.pc = target;
          }
          continue;
        case 26:
          // Debug-only code is skipped unless debugging is enabled
          if (!debugEnabled) {
            // arg is the block's length in words, counted from the word after this one.
            this.pc += arg;
          }
          continue;
        case 27:
          this.stack[this.sp].setDec(this.floats[arg]);
          nextSp = this.sp + 1;
          break;
        case 28: {
          // The key is pushed before the value, so the value is popped first; copies of both go
          // into the variable's map, which is created if missing.
          ScriptObj var = this.vars[this.varBase + arg];
          HashMap map = var.getMap();
          if (map == null) {
            map = new HashMap();
            var.setMap(map);
          }

          ScriptObj value = this.stack[--this.sp];
          ScriptObj key = this.stack[--this.sp];
          map.put(new ScriptObj(key), new ScriptObj(value));
          continue;
        }
        default:
          throw new ShaderException("Invalid command " + op);
      }

      this.sp = nextSp;
    }

    // False here means execution stopped on suspension with code left to run.
    return this.pc >= this.codes.length;
  }

  /**
   * Restores the caller saved by pushFrame. frame.sp is the stack height below the call's
   * arguments, so the result goes to that slot and sp ends one above it. Example: frame.sp 5 and
   * sp 9 copy slot 8 into slot 5 and set sp to 6.
   */
  private void popFrame() {
    --this.frameCount;
    CallFrame frame = this.frames[this.frameCount];
    this.currentFunc = frame.func;
    this.varBase = frame.base;
    this.pc = frame.pc;
    int top = frame.sp + 1;
    // Move the return value into the caller's result slot
    if (this.sp != top) {
      this.stack[top - 1].set(this.stack[this.sp - 1]);
    }

    this.sp = top;
    this.strs = this.currentFunc.strs;
    this.floats = this.currentFunc.floats;
    this.ints = this.currentFunc.ints;
    this.codes = this.currentFunc.codes;
  }

  /**
   * Sets the scheduling slot, not the priority that getDepth returns; schedule ranks by it and
   * runIfReady resets it to -1.
   */
  public void setPriority(int slot) {
    this.schedSlot = slot;
  }

  /**
   * Splits this VM's functions from the named script into those that can be rebound, added to
   * funcList, and those active in the current call or a saved frame, whose names go into busy. A
   * function with no script name counts as belonging to this VM's own script. The data is loaded
   * into the buffer so that bindFuncs can find it afterwards.
   */
  public void collectUnbound(String name, HashMap busy, ObjVector funcList) {
    if ((ScriptData) scriptBuffer.get(name) == null) {
      ScriptData data = ScriptData.load(name);
      scriptBuffer.put(data);
    }

    HashMap.Iterator iterator = this.funcs.values();
    while (iterator.hasNext()) {
      FuncInfo func = (FuncInfo) iterator.next();
      String owner = func.scriptName;
      if (owner == null && this.scriptName.equals(name) || owner != null && owner.equals(name)) {
        // Functions currently on the call stack cannot be rebound
        boolean running = this.currentFunc == func;
        if (!running) {
          for (int index = 0; index < this.frameCount; ++index) {
            if (this.frames[index].func.funcName.equals(func.funcName)) {
              running = true;
              break;
            }
          }
        }

        if (running) {
          busy.put(func.funcName, "");
          continue;
        }

        funcList.append(func);
      }
    }
  }

  /**
   * Adds a script's functions to the shared function table, and a name already present raises an
   * error. The check runs per function, so functions listed before a clash have already been
   * added.
   */
  public void defineScript(String name) {
    ScriptData data = (ScriptData) scriptBuffer.get(name);
    if (data == null) {
      data = ScriptData.load(name);
      scriptBuffer.put(data);
    }

    for (int index = 0; index < data.strings.length; ++index) {
      String funcName = data.strings[index];
      FuncInfo existing = (FuncInfo) this.funcs.get(funcName);
      if (existing != null) {
        throw new ShaderException("Already define function " + existing.funcName);
      }

      FuncInfo func = new FuncInfo(name, funcName, data.stringArrays[index], data.floatArrays[index], data.intArrays[index], data.shortArrays[index]);
      this.funcs.put(funcName, func);
    }
  }

  /**
   * Removes every function defined by the named script, and does nothing if the script is not
   * cached. Names are collected first and deleted after the loop so the map is not changed while
   * it is being iterated.
   */
  public void undefineScript(String name) {
    if ((ScriptData) scriptBuffer.get(name) == null) {
      return;
    }

    HashMap.Iterator iterator = this.funcs.values();
    ObjVector removed = new ObjVector();

    while (iterator.hasNext()) {
      FuncInfo func = (FuncInfo) iterator.next();
      if (func.scriptName != null && func.scriptName.equals(name)) {
        removed.append(func.funcName);
      }
    }

    for (int index = 0; index < removed.size(); ++index) {
      this.funcs.del(removed.get(index));
    }
  }

  /**
   * Suspends children first, then this VM; each call adds one suspend level, which resume removes.
   */
  public void suspend() {
    for (int index = 0; index < this.children.size(); ++index) {
      ((GsVM) this.children.get(index)).suspend();
    }

    this.suspended = true;
    ++this.suspendLevel;
  }

  public boolean hasFunc(String name) {
    return this.funcs.get(name) != null;
  }

  public void resume() {
    for (int index = 0; index < this.children.size(); ++index) {
      ((GsVM) this.children.get(index)).resume();
    }

    this.suspended = false;
    // The level is not lowered below 0.
    if (this.suspendLevel > 0) {
      this.suspendLevel--;
    }
  }

  /**
   * Checks whether any function in the table came from the named script.
   */
  public boolean hasFuncIn(String name) {
    HashMap.Iterator iterator = this.funcs.values();
    while (iterator.hasNext()) {
      if (((FuncInfo) iterator.next()).scriptName.equals(name)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Lists saved frames outermost first, then the current function last. The current entry uses pc
   * - 1 because pc points past the running instruction, while saved frames hold their return
   * address.
   */
  @Override
  public DuFi[] getDUCallStack() {
    int count = this.frameCount;
    DuFi[] result = new DuFi[count + 1];
    result[count] = new DuFi(this.currentFunc.scriptName, this.currentFunc.funcName, this.varBase, this.pc - 1);

    for (int index = 0; index < this.frameCount; ++index) {
      CallFrame frame = this.frames[index];
      FuncInfo func = frame.func;
      result[index] = new DuFi(func.scriptName, func.funcName, frame.base, frame.pc);
    }

    return result;
  }

  /**
   * -2 and -1 wrap the global and local maps; any other index reads a vars slot directly, not
   * relative to varBase.
   */
  @Override
  public DuVi getDUVariable(int index) {
    if (index == -2) {
      return new VarView(new ScriptObj(globals), "Global");
    }

    if (index == -1) {
      return new VarView(new ScriptObj(this.locals), "Local");
    }

    return new VarView(this.vars[index], null);
  }

  /**
   * Disposes children first; each child removes itself from this VM's children list, which is what
   * ends the loop. The VM then leaves its parent's lists and the active list, stops executing
   * through an extra suspend level, and returns its memory charge. A second call does nothing.
   */
  public void dispose() {
    if (!this.alive) {
      return;
    }

    while (this.children.size() > 0) {
      ((GsVM) this.children.get(0)).dispose();
    }

    if (this.parent != null) {
      this.parent.returnStack.remove(this);
      this.parent.children.remove(this);
    }

    activeVms.remove(this);
    this.alive = false;
    ++this.suspendLevel;
    GsMMC.freeMemory(this.memSize);
  }

  /**
   * Uses the creation id, which vmCounter makes distinct for each VM.
   */
  @Override
  public int hashCode() {
    return this.id;
  }

  public boolean isSuspended() {
    return this.suspended;
  }

  /**
   * Runs a script function to completion on a borrowed pool VM and returns its result. The pool VM
   * is bound to this VM's host, tables and script name for the call and unbound afterwards. The
   * returned object is a shared slot that the next invoke at the same nesting level overwrites, so
   * callers copy it before calling again.
   */
  public ScriptObj invoke(String name, ScriptObj[] args) {
    GsVM vm = pool[++poolIndex];
    vm.parent = this;
    vm.host = this.host;
    vm.scriptName = this.scriptName;
    vm.funcs = this.funcs;
    vm.locals = this.locals;
    vm.priority = this.priority;
    try {
      vm.setupFunc(name);
      vm.pushArgs(this.parseArgCount(name), args);
      // This VM's current function heads the pool VM's call stack, so traces show where the call
      // came from.
      vm.callStack.appendLast(this.currentFunc);

      while (!vm.execute()) {
      }

      vm.callStack.removeLast();
    } catch (Exception cause) {
      // stackTrace reads currentVm, so it points at the failing pool VM while the message is
      // built; with no previous VM the message is Initialize error.
      GsVM previous = currentVm;
      currentVm = vm;
      ShaderException error = new ShaderException(previous != null ? stackTrace() : "Initialize error");
      currentVm = previous;
      cause.printStackTrace(System.out);
      // Releases the pool slot before rethrowing.
      --poolIndex;
      throw error;
    }

    // A function that leaves nothing on the stack yields an emptied value.
    int top = vm.sp;
    if (top > 0) {
      returnSlots[poolIndex].set(vm.stack[top - 1]);
    } else {
      returnSlots[poolIndex].clear();
    }

    vm.parent = null;
    vm.host = null;
    vm.scriptName = null;
    vm.funcs = null;
    vm.locals = null;
    return returnSlots[poolIndex--];
  }

  public boolean isAlive() {
    return this.alive;
  }

  public boolean isPool() {
    return this.isPoolVm;
  }

  public int getDepth() {
    return this.priority;
  }

  public GsScriptBridge getHost() {
    return this.host;
  }

  /**
   * Follows parent links up to the VM that has no parent.
   */
  public GsVM getRoot() {
    GsVM vm = this;
    while (vm.parent != null) {
      vm = vm.parent;
    }

    return vm;
  }

  /**
   * Returns the function name, not the script name, of the last VM in activeVms that is not
   * suspended and whose scene is active, or null if there is none.
   */
  public String getCurrentScriptName() {
    for (int index = activeVms.size() - 1; index >= 0; --index) {
      GsVM vm = (GsVM) activeVms.get(index);
      if (vm.getHost().getHost().isActive() && !vm.suspended) {
        return vm.currentFunc.funcName;
      }
    }

    return null;
  }

  /**
   * Pool VMs answer for the VM attached to the render context. Otherwise this VM is on top when no
   * scene is busy, its own scene is active, and either activeVms is empty or its last VM is this
   * VM, one of its ancestors, suspended, or in an inactive scene.
   */
  public boolean isActiveTop() {
    if (this.isPoolVm) {
      return RenderContext.getVm().isActiveTop();
    }

    if (!ScriptScene.isBusy() && this.getHost().getHost().isActive()) {
      if (activeVms.size() == 0) {
        return true;
      }

      GsVM last = (GsVM) activeVms.getLast();
      if (last == this) {
        return true;
      }

      if (last.getHost().getHost().isActive() && !last.suspended) {
        for (GsVM vm = this.parent; vm != null; vm = vm.parent) {
          if (vm == last) {
            return true;
          }
        }

        return false;
      }

      return true;
    }

    return false;
  }

  /**
   * Runs one slice of a started, unsuspended VM and records its run order and priority for the
   * tick, disposing it if its function finished. The result is true only for a VM already
   * disposed.
   */
  public boolean runIfReady() {
    if (!this.alive) {
      return true;
    }

    if (this.called && !this.suspended) {
      this.sortKey = tickCount++;
      this.schedSlot = -1;
      int sceneIndex = this.host.getHost().getIndex();
      if (this.priority > maxDepths[sceneIndex]) {
        maxDepths[sceneIndex] = this.priority;
      }

      RenderContext.attachVm(this);
      // Set before executing so a stack trace built during the run describes this VM.
      currentVm = this;
      if (this.execute()) {
        this.dispose();
      }

      // Lowering the level here lets built-in suspensions count down one run at a time.
      if (this.suspendLevel > 0) {
        this.suspendLevel--;
      }

      return false;
    }

    // A VM with nothing to run gets sortKey -1.
    this.sortKey = -1;
    this.schedSlot = -1;
    return false;
  }

  public String getScriptName() {
    return this.scriptName;
  }

  /**
   * Caller state saved on a call: pc is the return address and sp the stack height below the
   * arguments.
   */
  private final class CallFrame {
    public FuncInfo func;
    public int pc;
    public int base;
    public int sp;

    public void set(FuncInfo func, int pc, int base, int sp) {
      this.func = func;
      this.pc = pc;
      this.base = base;
      this.sp = sp;
    }
  }

  /**
   * A script function's code and constant pools, plus the name of the script that defined it;
   * bindFuncs may replace the arrays in place.
   */
  private final class FuncInfo {
    public String scriptName;
    public String funcName;
    public String[] strs;
    public float[] floats;
    public int[] ints;
    public short[] codes;

    public FuncInfo(String scriptName, String funcName, String[] strs, float[] floats, int[] ints, short[] codes) {
      this.scriptName = scriptName;
      this.funcName = funcName;
      this.strs = strs;
      this.floats = floats;
      this.ints = ints;
      this.codes = codes;
    }
  }

  /**
   * Debugger view of one value; a reference is shown through its target and flagged by isRefer.
   */
  private final class VarView implements DuVi {
    private String name;
    private ScriptObj value;
    private boolean isRef;

    public VarView(ScriptObj value, String name) {
      this.name = name;
      if (value.type() == 6) {
        this.value = value.getRef();
        this.isRef = true;
      } else {
        this.value = value;
      }
    }

    /**
     * Shows at most the first 300 array elements.
     */
    private DuVi[] arrayChildren() {
      int count = Math.min(300, this.value.length());
      VarView[] views = new VarView[count];

      for (int index = 0; index < count; ++index) {
        views[index] = new VarView(this.value.getAVal(index), "[" + index + "]");
      }

      return views;
    }

    /**
     * Sizes the result by length() and labels each entry with its key's toString.
     */
    private DuVi[] mapChildren() {
      VarView[] views = new VarView[this.value.length()];
      HashMap map = this.value.getMap();
      HashMap.Iterator iterator = map.keys();

      for (int index = 0; iterator.hasNext(); ++index) {
        Object key = iterator.next();
        ScriptObj entry = (ScriptObj) map.get(key);
        views[index] = new VarView(entry, key.toString());
      }

      return views;
    }

    /**
     * Type 5 values list array elements, type 8 values list map entries, and other types have no
     * children.
     */
    @Override
    public DuVi[] getChildren() {
      int type = this.value.type();
      if (type != 5) {
        return type != 8 ? null : this.mapChildren();
      } else {
        return this.arrayChildren();
      }
    }

    @Override
    public String getName() {
      return this.name;
    }

    @Override
    public int getType() {
      return this.value.type();
    }

    /**
     * Containers show their element count, as in size=3, and other values show their string form.
     */
    @Override
    public String getValue() {
      int type = this.value.type();
      if (type != 5 && type != 8) {
        return this.value.toString();
      } else {
        return "size=" + this.value.length();
      }
    }

    @Override
    public boolean hasChildren() {
      int type = this.value.type();
      if (type != 5 && type != 8) {
        return false;
      }

      return this.value.length() > 0;
    }

    @Override
    public boolean isRefer() {
      return this.isRef;
    }

    @Override
    public void setName(String name) {
      this.name = name;
    }
  }
}
