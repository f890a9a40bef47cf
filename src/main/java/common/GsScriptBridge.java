/*
 * Bridges a script VM to the engine: `callFunction` receives each script function call by name,
 * switches on the name's hash, and forwards the arguments to rendering, input, audio, HTTP,
 * storage, layer and widget code. Most value-producing calls write into the one shared
 * `returnValue` and return it, while purely side-effecting calls return null. Several scratch
 * objects (lists, vectors, matrices and a float buffer) are reused between calls, so results built
 * from them change on the next matching call. Scene changes requested by scripts are only
 * recorded, and `finish` applies them later, along with restoring saved music. `startVm` must run
 * before any method that touches `vm`.
 */
package common;

import adapter.AdaApplication;
import adapter.AdaGL;
import adapter.AdaHTTP;
import adapter.AdaIO;

import core.HashMap;
import core.Matrix4;
import core.NumVector;
import core.ObjQueue;
import core.ObjVector;
import core.Vector3;

import drawable.Animation2;
import drawable.Button2;
import drawable.Composite;
import drawable.ImageFrame;
import drawable.ImageSpace;
import drawable.ModuleDrawable;
import drawable.ParticleDrawable;
import drawable.Preloader;
import drawable.TextArea;

import engine.AnimationModule;
import engine.DataTable;
import engine.Device;
import engine.Display;
import engine.FontRenderer;
import engine.GsManager;
import engine.GsVM;
import engine.ImageSprite;
import engine.MusicPlayer;
import engine.RenderContext;
import engine.ShaderException;
import engine.TouchInput;

import extend.Ext_Json;

import java.util.Calendar;
import java.util.Date;

import math.Camera;
import math.Occluder;
import math.Terrain;

public final class GsScriptBridge
{
    /**
     * Script VM that runs this bridge's scripts and receives `invoke` calls. It is null until
     * `startVm` runs.
     */
    protected GsVM vm;
    /**
     * Set by the script calls that request a page change, and read and reset to 0 in `finish`, so
     * at most one change is applied per `finish` call.
     */
    protected int pendingAction; // 1 replace, 2 push, 3 pop
    /**
     * Page name that goes with `pendingAction` 1 or 2. It is not read for a pop.
     */
    protected String pendingArg;
    /**
     * Key passed to `Terrain.load` by `getMathUtil`. While it is null, `updateTextScale` returns
     * without doing anything.
     */
    protected String sceneName;
    /**
     * Single comparator instance reused by the sort call, with its key replaced before each sort.
     */
    protected KeyComparator comparator = new KeyComparator();
    /**
     * Two-slot argument array reused for every comparison call into the script during a sort.
     */
    protected ScriptObj[] compareArgs = new ScriptObj[2];
    /**
     * Shared result object returned by most calls. Its content is overwritten by the next call, so
     * a caller must use or copy it before calling again.
     */
    protected ScriptObj returnValue = new ScriptObj();
    /**
     * List reused by the map key/value calls when the script does not ask for a fresh list. A
     * second such call overwrites what the first one returned.
     */
    protected ObjVector sharedList = new ObjVector();
    /**
     * Reused by `fillList`, so an array returned from one point-list call is refilled by the next.
     */
    protected ObjVector scratchList = new ObjVector();
    protected Vector3 scratchVector = new Vector3();
    protected Camera mathHelper = new Camera();
    protected Matrix4 transformMatrix = new Matrix4();
    protected ScriptObj vectorOut = new ScriptObj();
    protected Matrix4 tmpMatrix = new Matrix4();
    /**
     * Six slots filled by `ImageSprite.getFrameRect` in `fillFloats`.
     */
    protected float[] floatBuffer = new float[6];
    /**
     * Built lazily to six elements by `fillFloats` and then reused. Every frame-rect query returns
     * this same array.
     */
    protected ScriptObj resultArray = new ScriptObj();
    protected GsManager manager;
    protected ScriptScene host;
    /**
     * Music id that `finish` restores. It starts as the music playing at construction, is updated
     * when a script plays music, and becomes 0 when a script stops music, which turns the restore
     * off.
     */
    protected int savedState;

    /**
     * Captures the currently playing music id so that `finish` can bring it back if something else
     * replaced it.
     */
    public GsScriptBridge(GsManager manager, ScriptScene host)
    {
        this.manager = manager;
        this.host = host;
        savedState = MusicPlayer.getCurrentMusicId();
    }

    /**
     * Extracts a bit field: shifts the mask into place, keeps those bits, then shifts them down.
     * For example, value 240, shift 4 and mask 15 give (240 & 240) >> 4 = 15.
     */
    private int getBits(int value, int shift, int mask)
    {
        return (value & (mask << shift)) >> shift;
    }

    /**
     * Clears the masked field, then ORs in `bits` shifted to the same place. `bits` is not masked,
     * so any bits wider than the mask spill into neighbouring bits. For example, value 240, shift
     * 4, mask 15 and bits 3 give 0 | 48 = 48.
     */
    private int setBits(int value, int shift, int mask, int bits)
    {
        return (value & (~(mask << shift))) | (bits << shift);
    }

    /**
     * Maps the primary touch point into the local space of the node's current frame, then asks
     * `Occluder` for the nearest hit on the node's layer.
     */
    private ScriptObj locatePoint(SceneNode object, int frame)
    {
        // Starts from the current world matrix and adds the frame's offset within the cached
        // texture. Inverting the result turns screen coordinates into frame-local coordinates.
        tmpMatrix.fromMatrix(RenderContext.getWorldMatrix());
        ImageSpace image = object.cacheTexture;
        float offsetX = ImageSprite.horizontalOffset(frame, image.getWidth());
        float offsetY = ImageSprite.verticalOffset(frame, image.getHeight());
        tmpMatrix.translate(offsetX, offsetY, 0.0f);
        tmpMatrix.invert();
        scratchVector.set(TouchInput.getPrimaryX(), TouchInput.getPrimaryY(), 0.0f);
        tmpMatrix.transform(scratchVector);
        int x = (int)scratchVector.x;
        int y = (int)scratchVector.y;
        // `tmpMatrix` is no longer needed for the touch transform, so it now holds a copy of the
        // live view matrix. The view matrix is then overwritten with the node's projection for the
        // search and restored afterwards. Skipping the restore would leave the node's projection
        // in the render state.
        Matrix4 viewMatrix = RenderContext.getViewMatrix();
        tmpMatrix.fromMatrix(viewMatrix);
        viewMatrix.fromMatrix(object.projection);
        ScriptObj ret = Occluder.findNearest(object.layerIndex, x, y);
        viewMatrix.fromMatrix(tmpMatrix);
        return ret;
    }

    /**
     * Splits a timestamp in seconds into [year, month, day, hour, minute, second] in the default
     * time zone. The seconds are widened to long before multiplying by 1000, so the millisecond
     * value cannot overflow int.
     */
    private ObjVector dateParts(int timestamp)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timestamp * 1000L));
        ObjVector result = new ObjVector();
        result.append(new ScriptObj(calendar.get(Calendar.YEAR)));
        // Calendar months count from 0, so the +1 makes January come out as 1.
        result.append(new ScriptObj(calendar.get(Calendar.MONTH) + 1));
        result.append(new ScriptObj(calendar.get(Calendar.DAY_OF_MONTH)));
        result.append(new ScriptObj(calendar.get(Calendar.HOUR_OF_DAY)));
        result.append(new ScriptObj(calendar.get(Calendar.MINUTE)));
        result.append(new ScriptObj(calendar.get(Calendar.SECOND)));
        return result;
    }

    /**
     * Mode 0 reads the layer's point vector and mode 1 its scaled vector. Any other mode just
     * clears the result. A negative depth or frame selects the layer's current value. A given
     * frame is a whole frame number scaled by 100 into the layer's internal units, so frame 3
     * becomes 300.
     */
    private void fillList(int lookMode, Layer layer, int depth, int frame)
    {
        ObjVector container = scratchList;
        container.clear();
        NumVector values;
        switch (lookMode)
        {
        case 0:
            values = layer.getPointVector(depth < 0 ? layer.depth : depth, frame < 0 ? layer.frame : frame * 100);
            break;

        case 1:
            // The last argument is true only when an explicit frame was given.
            values = layer.getScaledVector(depth < 0 ? layer.depth : depth, frame < 0 ? layer.frame : frame * 100, frame >= 0);
            break;

        default:
            returnValue.clear();
            return;
        }
        // An empty vector clears `returnValue` instead of returning an empty array.
        if (values.size() > 0)
        {
            Toolkit.transVector(values, container);
            returnValue.setAry(container);
        }
        else
        {
            returnValue.clear();
        }
    }

    /**
     * Converts radians to degrees in place by multiplying each component by about 180/π.
     */
    private void toDegrees(Vector3 vector)
    {
        vector.x *= 57.29578f;
        vector.y *= 57.29578f;
        vector.z *= 57.29578f;
    }

    /**
     * Writes x, y and z into elements 0, 1 and 2 of `out` through `getAVal`.
     */
    private void writeVector(Vector3 vector, ScriptObj out)
    {
        out.getAVal(0).setDec(vector.x);
        out.getAVal(1).setDec(vector.y);
        out.getAVal(2).setDec(vector.z);
    }

    /**
     * Copies the six floats of a sprite frame's rectangle into `resultArray`.
     */
    private void fillFloats(ImageSprite sprite, int value)
    {
        sprite.getFrameRect(value, floatBuffer);
        // Type 0 marks `resultArray` as still empty, so its six slots are created only on the
        // first call. Later calls just overwrite them.
        if (resultArray.type() == 0)
        {
            for (int k = 0; k < floatBuffer.length; k++)
            {
                resultArray.append(new ScriptObj());
            }
        }
        for (int k = 0; k < floatBuffer.length; k++)
        {
            resultArray.getAVal(k).setDec(floatBuffer[k]);
        }
    }

    /**
     * Copies one of four render matrices into the shared `transformMatrix`, chosen by the hash of
     * `name`. Any other name throws `ShaderException`. The returned matrix is reused, so the next
     * call changes it.
     */
    private Matrix4 getTransform(String name)
    {
        switch (name.hashCode())
        {
        // This case takes the inverse of the world matrix.
        case -1046408901:
            transformMatrix.fromMatrix(RenderContext.getWorldMatrix());
            transformMatrix.invert();
            break;

        case 70083214:
            transformMatrix.fromMatrix(RenderContext.getModelMatrix());
            break;

        // This case takes the world matrix with the view scale and offsets removed. With scale 2
        // and offsetX 40, an m03 of 240 becomes (240 - 40) * 0.5 = 100 after the scale step.
        case 266395238:
            transformMatrix.fromMatrix(RenderContext.getWorldMatrix());
            float scaleX = 1.0f / GsManager.getViewScale();
            float scaleY = 1.0f / GsManager.getViewScale();
            transformMatrix.scale(scaleX, scaleY, 1.0f);
            transformMatrix.m03 -= GsManager.getOffsetX();
            transformMatrix.m13 -= GsManager.getOffsetY();
            transformMatrix.m03 *= scaleX;
            transformMatrix.m13 *= scaleY;
            break;

        case 266395239:
            transformMatrix.fromMatrix(RenderContext.getModelViewMatrix());
            break;

        default:
            throw new ShaderException("Invalid transform type " + name);
        }
        return transformMatrix;
    }

    /**
     * Puts a backslash before each character in the regex class, so `split` treats those delimiter
     * characters literally. For example, "." becomes "\." and no longer matches every character.
     */
    private String escapeRegex(String text)
    {
        return text.replaceAll("([\\\\|\\(\\)\\{\\}\\,\\.\\+\\-\\$\\[\\]])", "\\\\$1");
    }

    /**
     * Loads the `Terrain` named by `sceneName` on every call, so the scene key must be set first.
     */
    private Terrain getMathUtil()
    {
        return Terrain.load(sceneName);
    }

    /**
     * Runs the script function `command` with `args` and returns `returnValue` or null. Each case
     * reads the argument positions its function expects, and the numbers of arguments are not
     * checked here. Unknown names go first to the extension handler, then to the application, and
     * throw if neither handles them.
     */
    public ScriptObj callFunction(GsVM vm, String command, ScriptObj[] args)
    {
        // Dispatch on the hash of the script function name
        switch (command.hashCode())
        {
        case -2126254274:
            // Sets the render pass's test mode from a script integer. The two cases further down
            // set fixed `AdaGL` test modes instead.
            RenderContext.setPassMode(args[0].getNum());
            return null;

        case -2090648763:
            // Substring from index `args[1]` with length `args[2]`, so ("hello", 1, 3) gives
            // "ell".
            returnValue.setStr(args[0].getStr().substring(args[1].getNum(), args[1].getNum() + args[2].getNum()));
            break;

        case -2078359409:
            returnValue.setStr(Toolkit.decodeURL(args[0].getStr()));
            break;

        case -2055969700:
            // Creates a new script-visible object and stores it in `returnValue` as an object
            // reference. The other constructor cases follow the same pattern.
            returnValue.setObj(new Animation2(args[0].getStr(), args[1].getNum()));
            break;

        case -2055444833:
            RenderContext.pushStencil();
            return null;

        case -2055247305:
            Toolkit.setRandom(args[0].getNum());
            return null;

        case -2055247304:
            Toolkit.setRandom(args[0].getNum(), args[1].getNum());
            return null;

        case -2018908424:
        {
            ImageFrame frame = (ImageFrame)args[0].getObj();
            // Draws the frame's image as styled text at the origin. The string and a number are
            // both read from `args[1]`, and `args[2]` is the last parameter.
            RenderContext.drawStyledText(frame.getImage(), args[1].getStr(), args[1].getNum(), frame.bold, frame.spacing, frame.align, 0.0f, 0.0f, args[2].getNum());
            return null;
        }

        case -2018908422:
        {
            ImageFrame frame = (ImageFrame)args[0].getObj();
            RenderContext.drawStyledText(frame.getImage(), args[1].getStr(), args[1].getNum(), frame.bold, frame.spacing, frame.align, args[2].getDec(), args[3].getDec(), args[4].getNum());
            return null;
        }

        case -2011758052:
            manager.setRequestFile(args[0].getStr(), args[1].getStr());
            return null;

        case -2008538382:
            // The four `Replacement` variants of this group use -1 where no numeric positions are
            // given, and copy `args[2]` (or `args[4]`) into a new `ScriptObj`.
            returnValue.setObj(new Replacement(args[0].getStr(), -1, args[1].getStr(), -1, new ScriptObj(args[2]), args[3].getStr(), null));
            break;

        case -2008538381:
            // An extra array is passed only when its argument is not of type 0. Otherwise null
            // goes in its place.
            returnValue.setObj(new Replacement(args[0].getStr(), -1, args[1].getStr(), -1, new ScriptObj(args[2]), args[3].getStr(), args[4].type() != 0 ? args[4].getAry() : null));
            break;

        case -2008538380:
            returnValue.setObj(new Replacement(args[0].getStr(), args[1].getNum(), args[2].getStr(), args[3].getNum(), new ScriptObj(args[4]), args[5].getStr(), null));
            break;

        case -2008538379:
            returnValue.setObj(new Replacement(args[0].getStr(), args[1].getNum(), args[2].getStr(), args[3].getNum(), new ScriptObj(args[4]), args[5].getStr(), args[6].type() != 0 ? args[6].getAry() : null));
            break;

        case -2001811379:
        {
            // Splits on the escaped delimiter. `String.split` drops trailing empty strings, so
            // "a,b,," yields ["a", "b"].
            String[] parts = args[0].getStr().split(escapeRegex(args[1].getStr()));
            // One slot more than the number of parts is reserved as initial capacity.
            ObjVector vector = new ObjVector(parts.length + 1);
            for (int i = 0; i < parts.length; i++)
            {
                vector.append(new ScriptObj(parts[i]));
            }
            returnValue.setAry(vector);
            break;
        }

        case -1999996531:
            ((ParticleDrawable)args[0].getObj()).setFrame(0);
            return null;

        case -1990370973:
            AdaHTTP.httpNotify(args[0].getStr());
            return null;

        case -1975392870:
            // Returns through the shared `returnValue`, whose content this call does not change.
            RenderContext.captureSyncCounter();
            break;

        case -1966667478:
            returnValue.setDec(Toolkit.getRandomFloat());
            break;

        case -1966667477:
            returnValue.setNum(Toolkit.getRandomInt(args[0].getNum()));
            break;

        case -1966667476:
            returnValue.setNum(Toolkit.getRandomInt(args[0].getNum(), args[1].getNum()));
            break;

        case -1934672952:
        {
            Button2 button = (Button2)args[0].getObj();
            // Input is handled before drawing so the state returned matches this frame. The state
            // is only active when this VM is the top one.
            returnValue.setNum(button.handleInput(vm.isActiveTop()));
            button.render(0.0f, 0.0f, false);
            break;
        }

        case -1934672950:
        {
            Button2 button = (Button2)args[0].getObj();
            int state = button.handleInput(vm.isActiveTop());
            button.render(args[1].getDec(), args[2].getDec(), false);
            returnValue.setNum(state);
            break;
        }

        case -1934187245:
            returnValue.setBol(Toolkit.intersect(args[0].getAry(), args[1].getAry(), args[2].getRef().getAry()));
            break;

        case -1927375779:
            // Sets draw priority from the layer index: layer n gives (2n + 1) * 100 plus the
            // optional sub-layer. Layer 3 with sub-layer 5 gives 705.
            vm.setPriority((args[0].getNum() * 2 + 1) * 100);
            RenderContext.selectLayer(args[0].getNum(), 0);
            return null;

        case -1927375778:
            vm.setPriority((args[0].getNum() * 2 + 1) * 100 + args[1].getNum());
            RenderContext.selectLayer(args[0].getNum(), args[1].getNum());
            return null;

        case -1921341406:
            host.collapsePages();
            return null;

        case -1920549941:
            // The `Replacement` variants in this group pass null for the copied value and its
            // label.
            returnValue.setObj(new Replacement(args[0].getStr(), -1, args[1].getStr(), -1, null, null, null));
            break;

        case -1920549940:
            returnValue.setObj(new Replacement(args[0].getStr(), -1, args[1].getStr(), -1, null, null, args[2].type() != 0 ? args[2].getAry() : null));
            break;

        case -1920549939:
            returnValue.setObj(new Replacement(args[0].getStr(), args[1].getNum(), args[2].getStr(), args[3].getNum(), null, null, null));
            break;

        case -1920549938:
            returnValue.setObj(new Replacement(args[0].getStr(), args[1].getNum(), args[2].getStr(), args[3].getNum(), null, null, args[4].type() != 0 ? args[4].getAry() : null));
            break;

        case -1905666138:
            // Remembers the music id so that `finish` can restore it later.
            MusicPlayer.playMusic(args[0].getNum());
            savedState = args[0].getNum();
            return null;

        case -1881671485:
        {
            Layer layer = (Layer)args[0].getObj();
            // Reads the width at the layer's current depth. The next case takes the depth from the
            // script.
            returnValue.setDec(layer.getWidth(layer.depth));
            break;
        }

        case -1881671484:
        {
            Layer layer = (Layer)args[0].getObj();
            returnValue.setDec(layer.getWidth(args[1].getNum()));
            break;
        }

        case -1881657070:
        {
            Layer layer = (Layer)args[0].getObj();
            returnValue.setDec(layer.getHeight(layer.depth));
            break;
        }

        case -1881657069:
        {
            Layer layer = (Layer)args[0].getObj();
            returnValue.setDec(layer.getHeight(args[1].getNum()));
            break;
        }

        case -1870761775:
            RenderContext.setPassMode(AdaGL.TestMode_LEqual);
            return null;

        case -1849078587:
        {
            Vector3 position = ((ModuleDrawable)args[0].getObj()).getPosition();
            // Writes the drawable's position into the first three elements of `args[1]`, which
            // must already exist.
            args[1].getAVal(0).setDec(position.x);
            args[1].getAVal(1).setDec(position.y);
            args[1].getAVal(2).setDec(position.z);
            return null;
        }

        case -1846236208:
            Button2.releaseActive();
            return null;

        case -1840651903:
            RenderContext.setRangeColor(args[0].getDec(), args[1].getDec(), 0.0f);
            return null;

        case -1840651902:
            RenderContext.setRangeColor(args[0].getDec(), args[1].getDec(), args[2].getDec());
            return null;

        case -1824645678:
            RenderContext.setCulling(false);
            return null;

        case -1794594775:
            RenderContext.addVectorCommand(args[0].getAry(), true);
            return null;

        case -1759097887:
            RenderContext.drawRect(args[0].getDec(), args[1].getDec(), args[2].getDec(), args[3].getDec(), true);
            return null;

        case -1753784462:
            RenderContext.setFlipped(false);
            return null;

        case -1746358411:
            // Converts a screen touch coordinate into script coordinates by removing the offset,
            // dividing by the view scale and rounding. With offsetX 40, scale 2 and touch x 240,
            // the result is 100.
            returnValue.setNum(Math.round(((float)TouchInput.getPrimaryX() - GsManager.getOffsetX()) / GsManager.getViewScale()));
            break;

        case -1746358410:
            returnValue.setNum(Math.round(((float)TouchInput.getLastX(args[0].getNum()) - GsManager.getOffsetX()) / GsManager.getViewScale()));
            break;

        case -1746357450:
            returnValue.setNum(Math.round(((float)TouchInput.getPrimaryY() - GsManager.getOffsetY()) / GsManager.getViewScale()));
            break;

        case -1746357449:
            returnValue.setNum(Math.round(((float)TouchInput.getLastY(args[0].getNum()) - GsManager.getOffsetY()) / GsManager.getViewScale()));
            break;

        case -1740089501:
            ((Button2)args[0].getObj()).setAnimation((Animation2)args[1].getObj());
            return null;

        case -1706595569:
            manager.getApplication().showWebView(args[0].getStr(), args[1].getStr());
            return null;

        case -1700757820:
        {
            Layer target = (Layer)args[0].getObj();
            // Type 4 is treated as a single object and wrapped in a one-element list. Type 0
            // clears the children with null, and anything else is used as an array directly.
            if (args[1].type() != 4)
            {
                target.setChildren(args[1].type() == 0 ? null : args[1].getAry());
            }
            else
            {
                ScriptObj item = new ScriptObj();
                item.setObj(args[1].getObj());
                ObjVector vec = new ObjVector();
                vec.append(item);
                target.setChildren(vec);
            }
            return null;
        }

        case -1694960650:
            RenderContext.setUseDepth(false);
            return null;

        case -1682924252:
            returnValue.setNum(manager.getHttpState());
            break;

        case -1667149593:
            returnValue.setNum(TouchInput.releaseSlot());
            break;

        case -1627343441:
            returnValue.setNum(ScriptScene.dispatchCall(args[0].getStr(), args[1], args[2].getBol(), host));
            break;

        case -1597173095:
        case -44271616:
        {
            // Returns the view's text, or a cleared result when there is none.
            String data = manager.getApplication().getViewData();
            if (data == null)
            {
                returnValue.clear();
            }
            else
            {
                returnValue.setStr(data);
            }
            return returnValue;
        }

        case -1590243855:
            Language.select(args[0].getStr());
            return null;

        case -1583035850:
            // Only updates while the render context is active.
            if (RenderContext.isActive())
            {
                updateTextScale(args[0].getDec());
            }
            return null;

        case -1571300202:
            returnValue.setDec(getMathUtil().getHeight(args[0].getDec(), args[1].getDec()));
            break;

        case -1560965523:
            // Begin-layer priority uses 2n instead of the 2n + 1 of the select-layer cases, so for
            // the same layer index it sorts 100 lower. Layer 3 gives 600 here and 700 there.
            vm.setPriority((args[0].getNum() * 2 + 0) * 100);
            RenderContext.beginScriptLayer(args[0].getNum(), 0, null);
            return null;

        case -1560965522:
            vm.setPriority((args[0].getNum() * 2 + 0) * 100);
            RenderContext.beginScriptLayer(args[0].getNum(), 0, args[1]);
            return null;

        case -1560965521:
            vm.setPriority((args[0].getNum() * 2 + 0) * 100 + args[1].getNum());
            RenderContext.beginScriptLayer(args[0].getNum(), args[1].getNum(), args[2]);
            return null;

        case -1545521604:
            returnValue.setBol(((Layer)args[0].getObj()).isPlaying());
            break;

        case -1538362817:
            RenderContext.popStencil();
            return null;

        case -1508212279:
            returnValue.setStr(((ModuleDrawable)args[0].getObj()).getModule().getName());
            break;

        case -1478424481:
            returnValue.setObj(new Composite(args[0].getStr(), args[1].getNum(), true));
            break;

        case -1478424480:
            returnValue.setObj(new Composite(args[0].getStr(), args[1].getNum(), args[2].getBol()));
            break;

        case -1393276954:
            returnValue.setObj(new ObjQueue());
            break;

        case -1393179633:
        {
            String data = manager.getApplication().getViewData();
            if (data == null)
            {
                returnValue.clear();
            }
            else
            {
                // Turns each newline into the two characters "/n" before returning. The
                // show-input-view case further down reverses this. Reading the text also releases
                // the active button and resets touch.
                String sanitized = data.replaceAll("\n", "/n");
                returnValue.setStr(sanitized);
                Button2.releaseActive();
                TouchInput.reset();
            }
            return returnValue;
        }

        case -1378018408:
            // Converts script coordinates to screen coordinates (value * scale + offset) before
            // the UI-to-world conversion. The result goes into the three elements of the
            // referenced array.
            writeVector(Toolkit.uiToWorld(args[0].getDec() * GsManager.getViewScale() + GsManager.getOffsetX(),
                    args[1].getDec() * GsManager.getViewScale() + GsManager.getOffsetY(), args[2].getDec()),
                    args[3].getRef());
            return null;

        case -1364170889:
            returnValue.setDec((float)Math.ceil(args[0].getDec()));
            break;

        case -1353679759:
            RenderContext.setPassMode(AdaGL.TestMode_Disabled);
            return null;

        case -1350729770:
            ((Layer)args[0].getObj()).setVisible(args[1].getBol());
            return null;

        case -1347213753:
            ((Matrix4)args[0].getObj()).getScale(scratchVector);
            writeVector(scratchVector, args[1].getRef());
            return null;

        case -1343506286:
            ((ModuleDrawable)args[0].getObj()).addScript(args[1]);
            return null;

        case -1320569657:
            Record.del(args[0].getStr());
            return null;

        case -1253090986:
            // Stores a copy of the argument rather than the argument itself.
            returnValue.set(args[0].copy());
            break;

        case -1233137423:
            returnValue.setNum(manager.getGravityX());
            break;

        case -1233136462:
            returnValue.setNum(manager.getGravityY());
            break;

        case -1233135501:
            returnValue.setNum(manager.getGravityZ());
            break;

        case -1223786435:
        {
            String content = resolveAsset(args[0].getStr());
            if (content != null)
            {
                returnValue.setStr(content);
            }
            else
            {
                returnValue.clear();
            }
            return returnValue;
        }

        case -1220648455:
            manager.setInputEnabled(args[0].getBol());
            return null;

        case -1182290512:
            RenderContext.pushClipRect(args[0].getDec(), args[1].getDec(), args[2].getDec(), args[3].getDec());
            return null;

        case -1163155950:
            manager.restart();
            return null;

        case -1142564935:
            AdaIO.deleteFile(args[0].getStr());
            return null;

        case -1135134037:
            // The two-argument `TextArea` form gets a fresh 0 value and 0 in place of the omitted
            // arguments.
            returnValue.setObj(new TextArea(args[0].getStr(), new ScriptObj(0), 0, args[1].getNum(), args[2].getNum(), args[3].getNum()));
            break;

        case -1135134035:
            returnValue.setObj(new TextArea(args[0].getStr(), args[1], args[2].getNum(), args[3].getNum(), args[4].getNum(), args[5].getNum()));
            break;

        case -1135134034:
            returnValue.setObj(new TextArea(args[0].getStr(), args[1].getStr(), new ScriptObj(0), 0, args[2].getNum(), args[3].getNum(), args[4].getNum(), args[5].getNum(), args[6].getNum()));
            break;

        case -1135134032:
            returnValue.setObj(new TextArea(args[0].getStr(), args[1].getStr(), args[2], args[3].getNum(), args[4].getNum(), args[5].getNum(), args[6].getNum(), args[7].getNum(), args[8].getNum()));
            break;

        case -1134532119:
            ((ObjQueue)args[0].getObj()).appendFirst(new ScriptObj(args[1]));
            returnValue.set(args[1]);
            break;

        case -1129166098:
            returnValue.setObj(((Button2)args[0].getObj()).getAnimation());
            break;

        case -1108900062:
            ImageSprite.setCompressionFormat(args[0].getStr());
            AdaIO.setImageFormat(args[0].getStr());
            return null;

        case -1102673619:
            AdaIO.loadOutline();
            return null;

        case -1091333471:
            // Parses the HTTP response body as a file and saves it under the given name, returning
            // whether that worked.
            returnValue.setBol(Toolkit.parseFILE(manager.getHttpContent(), args[0].getStr()));
            break;

        case -1071332756:
            returnValue.set((ScriptObj)((ObjQueue)args[0].getObj()).removeLast());
            break;

        case -1053291089:
            returnValue.setBol(((Layer)args[0].getObj()).dirty);
            break;

        case -1004558794:
            manager.getApplication().showVideoView(args[0].getStr(), args[1].getBol());
            return null;

        case -1000652972:
            RenderContext.setDepthRange(args[0].getDec(), args[1].getDec());
            return null;

        case -996236111:
            // Sets the key used by `getMathUtil` and `updateTextScale`.
            sceneName = args[0].getStr();
            return null;

        case -991651026:
            returnValue.setStr(Toolkit.parseTXT(manager.getHttpContent()));
            break;

        case -986560608:
            returnValue.setBol(Toolkit.parseZIP(manager.getHttpContent(), args[0].getStr()));
            break;

        case -967483636:
            returnValue.set(Toolkit.parseJSON(manager.getHttpContent()));
            break;

        case -964105898:
            returnValue.setNum(host.getIndex());
            break;

        case -950088683:
            returnValue.setObj(new ParticleDrawable(args[0].getStr()));
            break;

        case -937950537:
            returnValue.setStr(Toolkit.encodeURL(args[0].getStr()));
            break;

        case -933553187:
            // The last two arguments are multiplied by 1000 before they reach `openConnection`.
            manager.openConnection(args[0].getStr(), args[1].getNum(), args[2].getNum() * 1000, args[3].getNum() * 1000);
            return null;

        case -927566816:
            RenderContext.addBlurPass(args[0].getStr());
            return null;

        case -907729948:
            returnValue.setNum(((ObjQueue)args[0].getObj()).size());
            break;

        case -903520643:
            ((Layer)args[0].getObj()).setFrame(args[1].getNum() * 100);
            return null;

        case -897212306:
            RenderContext.drawResource(AnimationModule.getModule(args[0].getStr()), args[1].getNum(), null);
            return null;

        case -894746414:
            returnValue.setDec((float)Math.sqrt(args[0].getDec()));
            break;

        case -886136368:
            RenderContext.setShadowRange(args[0].getDec(), args[1].getDec());
            return null;

        case -868971760:
            manager.networkQuery(returnValue);
            break;

        case -863633313:
            returnValue.setBol(Record.save());
            break;

        case -831972148:
            RenderContext.setGlobalTint(args[0].getNum(), args[1].getNum(), args[2].getNum());
            return null;

        case -817699452:
            returnValue.setBol(ScriptScene.isBusy());
            break;

        case -816500179:
            returnValue.setNum(((Layer)args[0].getObj()).getFrameCount());
            break;

        case -807672899:
            returnValue.setNum(args[0].getStr().indexOf(args[1].getStr(), args[2].getNum()));
            break;

        case -804281613:
            returnValue.setNum(Toolkit.getRunTime());
            break;

        case -788613009:
            try
            {
                returnValue.setStr(new String(Toolkit.base64decode(args[0].getStr()), "UTF-8"));
            }
            catch (Exception e)
            {
                returnValue.clear();
            }
            return returnValue;

        case -785566502:
            Button2.setPendingArea(args[0].getStr(), args[1].getNum());
            return null;

        case -766026562:
            returnValue.setDec((float)Math.floor(args[0].getDec()));
            break;

        case -764115704:
            ((Button2)args[0].getObj()).setSelected(!args[1].getBol());
            return null;

        case -754597138:
            RenderContext.drawFullTexture(null);
            return null;

        case -754597137:
            RenderContext.drawFullTexture(args[0].getStr());
            return null;

        case -730189122:
            returnValue.set(Ext_Json.parse(args[0].getStr()));
            break;

        case -719616053:
            Preloader.load(args[0].getStr());
            return null;

        case -693133939:
            pendingArg = args[0].getStr();
            // Only records the replace request. `finish` performs it and then resets input.
            pendingAction = 1;
            return null;

        case -692565051:
            // Returns the angle in degrees, with `args[0]` as y and `args[1]` as x. For (1, 1) the
            // result is 45.
            returnValue.setDec((float)Math.toDegrees(Math.atan2(args[0].getDec(), args[1].getDec())));
            break;

        case -663360961:
            returnValue.set(DataTable.query(args[0].getNum(), args[1].getNum(), args[2].getBol()));
            break;

        case -663360960:
            returnValue.set(DataTable.queryFiltered(args[0].getNum(), args[1].getNum(), args[2].getAry(), args[3].getBol()));
            break;

        case -627392192:
            returnValue.setBol(RenderContext.isCounterChanged());
            break;

        case -603194355:
            fillList(0, (Layer)args[0].getObj(), -1, -1);
            break;

        case -603194353:
            fillList(0, (Layer)args[0].getObj(), args[1].getNum(), args[2].getNum());
            break;

        case -597710097:
            // Applies the composite to the helper camera with the flag true, then stores the state
            // in a new object. The next case writes into the caller's referenced object instead.
            mathHelper.applyTo((Composite)args[0].getObj(), true);
            returnValue.set(mathHelper.store(new ScriptObj()));
            break;

        case -597710096:
            mathHelper.applyTo((Composite)args[0].getObj(), true);
            mathHelper.store(args[1].getRef());
            return null;

        case -597710095:
        {
            // Accepts either a string path (type 3) or a composite, in which case its label is
            // used.
            String path = args[0].type() == 3 ? args[0].getStr() : ((Composite)args[0].getObj()).label;
            mathHelper.applyNamed(path, args[1].getNum(), args[2].getNum(), true);
            returnValue.set(mathHelper.store(new ScriptObj()));
            break;
        }

        case -591774235:
            ((Layer)args[0].getObj()).setDepth(args[1].getNum());
            return null;

        case -566007786:
        {
            Vector3 position = Toolkit.partToUI(args[0].getDec(), args[1].getDec());
            // Converts the UI position from screen back to script coordinates, as the touch cases
            // do, before writing it out.
            position.x = (position.x - GsManager.getOffsetX()) / GsManager.getViewScale();
            position.y = (position.y - GsManager.getOffsetY()) / GsManager.getViewScale();
            writeVector(position, args[2].getRef());
            return null;
        }

        case -546811362:
            ((Layer)args[0].getObj()).setStepping(args[1].getBol());
            return null;

        case -463879139:
            returnValue.setBol(getMathUtil().isInside(args[0].getDec(), args[1].getDec()));
            break;

        case -455417496:
            returnValue.setStr(args[0].getStr().replace(args[1].getStr(), args[2].getStr()));
            break;

        case -453520786:
            writeVector(((Matrix4)args[0].getObj()).getTranslation(scratchVector), args[1].getRef());
            return null;

        case -381918848:
            RenderContext.drawRect(args[0].getDec(), args[1].getDec(), args[2].getDec(), args[3].getDec(), false);
            return null;

        case -371987545:
            ((Matrix4)args[0].getObj()).getRotation(scratchVector);
            // Rotation comes out of the matrix in radians and is converted to degrees for the
            // script.
            toDegrees(scratchVector);
            writeVector(scratchVector, args[1].getRef());
            return null;

        case -371755118:
            RenderContext.popMatrix();
            return null;

        case -371755117:
            RenderContext.pushIndexedColor(args[0].getNum(), -1.0f);
            return null;

        case -371755115:
            // Negative color indices are clamped to 0.
            RenderContext.pushScaledColor(Math.max(0, args[0].getNum()), args[1].getNum(), args[2].getNum(), -1.0f);
            return null;

        case -358740872:
            // Applies the Y flip only when not already flipped, so repeated calls do not cancel
            // each other out.
            if (!RenderContext.isFlipped())
            {
                RenderContext.scaleLayer(1.0f, -1.0f, 1.0f);
            }
            RenderContext.setFlipped(true);
            return null;

        case -352744685:
            // Reports the scene stack size minus one.
            returnValue.setNum(ScriptScene.stackSize() - 1);
            break;

        case -327193223:
            returnValue.setNum(host.getQuality());
            break;

        case -318620366:
            manager.openHttp(args[0].getStr());
            return null;

        case -317972871:
            ((ModuleDrawable)args[0].getObj()).startAnimation(args[1].getNum(), args[2].getNum(), args[3].getNum(), args[4].getDec());
            return null;

        case -299064051:
            RenderContext.drawTriangle(args[0].getDec(), args[1].getDec(), 0.0f, args[2].getDec(), args[3].getDec(), 0.0f);
            return null;

        case -299064049:
            RenderContext.drawTriangle(args[0].getDec(), args[1].getDec(), args[2].getDec(), args[3].getDec(), args[4].getDec(), args[5].getDec());
            return null;

        case -277064392:
            RenderContext.endLayer();
            return null;

        case -264712125:
            AdaIO.loadVersion();
            return null;

        case -247726135:
            returnValue.setNum(DataTable.countRows(args[0].getNum()));
            break;

        case -211015951:
            MusicPlayer.playEffect(args[0].getNum());
            return null;

        case -210896415:
            manager.closeHttp();
            return null;

        case -186568267:
            ((TextArea)args[0].getObj()).setHandlers(args[1], args[2].getStr(), null);
            return null;

        case -186568266:
            ((TextArea)args[0].getObj()).setHandlers(args[1], args[2].getStr(), args[3].getStr());
            return null;

        case -185436287:
            returnValue.setObj(new Button2(args[0].getStr(), args[1].getNum()));
            break;

        case -185436286:
            returnValue.setObj(new Button2(args[0].getNum(), args[1].getNum(), args[2].getNum()));
            break;

        case -139670538:
            // Same conversion to screen coordinates as the UI-to-world case, but for the
            // two-coordinate UI-to-part conversion.
            writeVector(Toolkit.UIToPart(args[0].getDec() * GsManager.getViewScale() + GsManager.getOffsetX(),
                    args[1].getDec() * GsManager.getViewScale() + GsManager.getOffsetY()), args[2].getRef());
            return null;

        case -136516174:
            returnValue.setObj(new ImageFrame(args[0].getStr(), args[1].getNum()));
            break;

        case -116586916:
            RenderContext.multiplyLayerMatrix((Matrix4)args[0].getObj());
            return null;

        case -73412604:
            // The string and a number both come from `args[0]`, and `args[1]` is the last
            // parameter.
            RenderContext.drawFont(args[0].getStr(), args[0].getNum(), 0.0f, 0.0f, args[1].getNum());
            return null;

        case -73412602:
            RenderContext.drawFont(args[0].getStr(), args[0].getNum(), args[1].getDec(), args[2].getDec(), args[3].getNum());
            return null;

        case -73287852:
            returnValue.setObj(new Replacement(args[0].getStr(), new ScriptObj(args[1]), args[2].getStr(), args[3].getStr()));
            break;

        case -61787980:
            fillList(1, (Layer)args[0].getObj(), -1, -1);
            break;

        case -61787978:
            fillList(1, (Layer)args[0].getObj(), args[1].getNum(), args[2].getNum());
            break;

        case -41466732:
            // The last argument to `setTextStyle` is 2 or 3 in this group, while the pair of cases
            // further down pass 0 or 1.
            RenderContext.setTextStyle(args[0].getNum(), args[1].getNum(), 0, args[2].getBol(), 2);
            return null;

        case -41466731:
            RenderContext.setTextStyle(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getBol(), 3);
            return null;

        case -40305075:
            RenderContext.rotateMatrix(args[0].getDec(), 0.0f, 0.0f, 1.0f);
            return null;

        case -40305072:
            RenderContext.rotateMatrix(args[0].getDec(), args[1].getDec(), args[2].getDec(), args[3].getDec());
            return null;

        case 1437106:
            // Builds a terrain path from the given point to the current primary touch position.
            // `Terrain.writePath` then fills the referenced array and its return value becomes the
            // script result.
            getMathUtil().buildPath(args[0].getDec(), args[1].getDec(), TouchInput.getPrimaryX(), TouchInput.getPrimaryY());
            returnValue.setNum(Terrain.writePath(args[2].getRef()));
            break;

        case 1437109:
            getMathUtil().buildPathTo(args[0].getDec(), args[1].getDec(), args[2].getDec(), args[3].getDec(), args[4].getBol());
            returnValue.setNum(Terrain.writePath(args[5].getRef()));
            break;

        case 4208094:
            // Queues the layer's command before drawing it at the origin. The next case passes a
            // position and one integer instead.
            RenderContext.addCommandFromLayer(args[0].getNum(), 0);
            RenderContext.drawLayerCommand(args[0].getNum(), 0.0f, 0.0f, 0, 0, 0, -1, -1);
            return null;

        case 4208097:
            RenderContext.addCommandFromLayer(args[0].getNum(), 0);
            RenderContext.drawLayerCommand(args[0].getNum(), args[1].getDec(), args[2].getDec(), args[3].getNum(), 0, 0, -1, -1);
            return null;

        case 38055557:
            returnValue.setBol(manager.networkReceive(args[0].getNum(), args[1]));
            break;

        case 70773923:
            RenderContext.beginLayer();
            return null;

        case 81078048:
        {
            // Resets the world matrix before positioning the layer, so the position is not
            // combined with an earlier transform. The result tells whether the layer is still
            // playing.
            RenderContext.resetWorldMatrix();
            Layer layer = (Layer)args[0].getObj();
            layer.onSetPosition(0.0f, 0.0f, 0.0f);
            returnValue.setBol(layer.isPlaying());
            break;
        }

        case 81078050:
        {
            RenderContext.resetWorldMatrix();
            Layer layer = (Layer)args[0].getObj();
            layer.onSetPosition(args[1].getDec(), args[2].getDec(), 0.0f);
            returnValue.setBol(layer.isPlaying());
            break;
        }

        case 81078051:
        {
            RenderContext.resetWorldMatrix();
            Layer layer = (Layer)args[0].getObj();
            layer.onSetPosition(args[1].getDec(), args[2].getDec(), args[3].getDec());
            returnValue.setBol(layer.isPlaying());
            break;
        }

        case 94848889:
            // The script passes degrees, which are converted to radians for the trigonometry. The
            // sin and tan cases do the same.
            returnValue.setDec((float)Math.cos(Math.toRadians(args[0].getDec())));
            break;

        case 97649242:
            returnValue.setNum(manager.getFrameRate());
            break;

        case 103696816:
            returnValue.setStr(Toolkit.md5(args[0].getStr()));
            break;

        case 106858507:
            returnValue.setDec((float)Math.pow(args[0].getDec(), args[1].getDec()));
            break;

        case 109441674:
            returnValue.setDec((float)Math.sin(Math.toRadians(args[0].getDec())));
            break;

        case 110126867:
            returnValue.setDec((float)Math.tan(Math.toRadians(args[0].getDec())));
            break;

        case 123695619:
            RenderContext.resetClip();
            return null;

        case 123695623:
            RenderContext.setLightColor(args[0].getDec(), args[1].getDec(), args[2].getDec(), args[3].getDec());
            return null;

        case 142479327:
            Record.set(args[0].getStr(), args[1]);
            return null;

        case 153060575:
            returnValue.setBol(Record.select(args[0].getStr()));
            break;

        case 157235680:
            manager.setRequestFlag(args[0].getStr(), false);
            return null;

        case 186000466:
            Toolkit.saveRandom(args[0].getNum());
            return null;

        case 188061737:
        {
            ObjVector list = args[0].getAry();
            // Sorts the array in place with the script function named in `args[1]` as the
            // comparison. Each comparison calls back into the VM through `invoke`.
            list.mergeSort(0, list.size(), comparator.setKey(args[1].getStr()));
            return null;
        }

        case 207089077:
            returnValue.setNum(Toolkit.getSysTime());
            break;

        case 209417399:
            FontRenderer.configure(args[0].getNum(), args[1].getStr(), args[2].getNum(), args[3].getDec());
            return null;

        case 212506436:
            RenderContext.setTextStyle(args[0].getNum(), args[1].getNum(), 0, false, 0);
            return null;

        case 212506437:
            RenderContext.setTextStyle(args[0].getNum(), args[1].getNum(), args[2].getNum(), false, 1);
            return null;

        case 233290482:
            RenderContext.setFontIndex(0);
            return null;

        case 233290483:
            RenderContext.setFontIndex(args[0].getNum());
            return null;

        case 260900758:
            returnValue.setNum(((TextArea)args[0].getObj()).getLineCount());
            break;

        case 263664210:
            AdaIO.clearDirectory(args[0].getStr());
            return null;

        case 271926859:
            // Converts internal frame units back to whole frames, truncating: 450 becomes 4.
            returnValue.setNum((int)(((Layer)args[0].getObj()).getFrame() * 0.01f));
            break;

        case 282739296:
        {
            HashMap map = args[0].getMap();
            ObjVector list;
            // True asks for a fresh list. Otherwise the shared list is cleared and refilled, so an
            // earlier result from the shared list changes too.
            if (args[1].getBol())
            {
                list = new ObjVector();
            }
            else
            {
                list = sharedList;
            }
            list.clear();
            HashMap.Iterator iterator = map.values();
            while (iterator.hasNext())
            {
                list.append(iterator.next());
            }
            returnValue.setAry(list);
            break;
        }

        case 346469694:
            returnValue.set((ScriptObj)((ObjQueue)args[0].getObj()).removeFirst());
            break;

        case 351795863:
            try
            {
                // UTF-8 bytes are base64 encoded. Any exception clears the result instead of
                // propagating.
                returnValue.setStr(new String(Toolkit.base64encode(args[0].getStr().getBytes("UTF-8"), false)));
            }
            catch (Exception e)
            {
                returnValue.clear();
            }
            return returnValue;

        case 357096402:
            returnValue.set(Record.get(args[0].getStr()));
            break;

        case 359690967:
            returnValue.setNum(manager.getHttpRSize());
            break;

        case 376774597:
            RenderContext.drawQuad(((ImageFrame)args[0].getObj()).getImage(), args[1].getDec(), args[2].getDec(), args[3].getDec(), args[4].getDec(), args[5].getNum());
            return null;

        case 378902920:
            RenderContext.addVectorCommand(args[0].getAry(), false);
            return null;

        case 398655557:
            // Returns 0 unless the host scene is active.
            if (getHost().isActive())
            {
                returnValue.setNum(TouchInput.getPrimaryState());
            }
            else
            {
                returnValue.setNum(0);
            }
            return returnValue;

        case 426410232:
            manager.getApplication().hideView();
            return null;

        case 435400011:
        {
            // Converts script coordinates to screen pixels (value * scale + offset), truncating to
            // int, before setting the terrain target.
            int x = (int)(args[0].getNum() * GsManager.getViewScale() + GsManager.getOffsetX());
            int y = (int)(args[1].getNum() * GsManager.getViewScale() + GsManager.getOffsetY());
            getMathUtil().setTarget(x, y);
            returnValue.setNum(Terrain.writePath(args[2].getRef()));
            break;
        }

        case 435400012:
            Terrain.pickAtHeight((int)(args[0].getNum() * GsManager.getViewScale() + GsManager.getOffsetX()),
                    (int)(args[1].getNum() * GsManager.getViewScale() + GsManager.getOffsetY()), args[2].getDec());
            returnValue.setNum(Terrain.writePath(args[3].getRef()));
            break;

        case 435400013:
            getMathUtil().moveAlong(args[0].getDec(), args[1].getDec(), args[2].getDec(), args[3].getDec());
            returnValue.setNum(Terrain.writePath(args[4].getRef()));
            break;

        case 484543176:
            returnValue.setBol(Record.load());
            break;

        case 500790796:
            returnValue.setDec(FontRenderer.getFont(RenderContext.getFontIndex()).measure(args[0].getStr(), args[0].getNum(), args[1].getNum()));
            break;

        case 553317626:
            // Records a pop request, which `finish` performs.
            pendingAction = 3;
            return null;

        case 578089085:
            // The created `ImageSpace` is not stored here. The five-argument form passes 0 as the
            // last value.
            new ImageSpace(args[0].getStr(), args[1].getNum(), args[2].getNum(), args[3].getNum(), args[4].getNum(), 0);
            return null;

        case 578089086:
            new ImageSpace(args[0].getStr(), args[1].getNum(), args[2].getNum(), args[3].getNum(), args[4].getNum(), args[5].getNum());
            return null;

        case 582929851:
            RenderContext.translateLayer(args[0].getDec(), args[1].getDec(), args[2].getDec());
            return null;

        case 620836352:
            try
            {
                // Base64 decodes the input and runs RC4 with the UTF-8 key over it. RC4 is
                // symmetric, so this reverses the encrypt case further down. Any failure clears
                // the result.
                returnValue.setStr(new String(Toolkit.rc4Encrypt(Toolkit.base64decode(args[0].getStr()), args[1].getStr().getBytes("UTF-8")), "UTF-8"));
            }
            catch (Exception e)
            {
                returnValue.clear();
            }
            return returnValue;

        case 631155827:
            ScriptScene.push(manager, args[0].getStr(), args[1].getBol(), args[2].getBol());
            return null;

        case 631358838:
            ((ObjQueue)args[0].getObj()).clear();
            return null;

        case 672778114:
        {
            int x = TouchInput.getPrimaryX();
            int y = TouchInput.getPrimaryY();
            // Looks for the nearest hit on the layer index taken from the current sort key divided
            // by 100, so a sort key of 705 searches layer 7.
            returnValue.set(Occluder.findNearest(RenderContext.getSortKeyValue() / 100, x, y));
            break;
        }

        case 672778115:
        {
            int x = TouchInput.getLastX(args[0].getNum());
            int y = TouchInput.getLastY(args[0].getNum());
            returnValue.set(Occluder.findNearest(RenderContext.getSortKeyValue() / 100, x, y));
            break;
        }

        case 672778116:
            returnValue.set(locatePoint((SceneNode)args[0].getObj(), args[1].getNum()));
            break;

        case 677158632:
            Toolkit.loadResource(args[0].getStr());
            return null;

        case 681844558:
            returnValue.setBol(hasAsset(args[0].getStr()));
            break;

        case 715737934:
            // Reports touch state only to the top VM, and only while no button holds the input.
            // Otherwise it returns 0.
            if (vm.isActiveTop() && Button2.getActive() == null)
            {
                returnValue.setNum(TouchInput.getPrimaryState());
            }
            else
            {
                returnValue.setNum(0);
            }
            return returnValue;

        case 715737935:
            if (vm.isActiveTop() && Button2.getActive() == null)
            {
                returnValue.setNum(TouchInput.getSlotState(args[0].getNum()));
            }
            else
            {
                returnValue.setNum(0);
            }
            return returnValue;

        case 787344294:
            returnValue.setNum(manager.getHttpCSize());
            break;

        case 815830021:
            returnValue.setBol(AdaIO.fileIsExist(args[0].getStr()));
            break;

        case 846228218:
            manager.setRequestFlag(args[0].getStr(), true);
            return null;

        case 849995957:
            // Records a push request for `finish` to perform.
            pendingArg = args[0].getStr();
            pendingAction = 2;
            return null;

        case 867433675:
            Device.configure(args[0].getNum(), args[1].getNum());
            return null;

        case 881070873:
            Display.setMode(args[0].getNum());
            return null;

        case 927922184:
            // Frame count in internal units, truncated to whole frames.
            returnValue.setNum((int)(((Layer)args[0].getObj()).getFrameCount() * 0.01f));
            break;

        case 972112772:
            RenderContext.clearMaterialOverride();
            return null;

        case 972112773:
            // Type 4 sets a material matrix and anything else is read as a material name.
            if (args[0].type() == 4)
            {
                RenderContext.getMaterial().setMatrix((Matrix4)args[0].getObj());
            }
            else
            {
                RenderContext.getMaterial().setName(args[0].getStr());
            }
            return null;

        case 972112774:
            // A string first argument sets a named mode. A string second argument assigns a
            // texture to a slot, and otherwise a row is filled from the object.
            if (args[0].type() == 3)
            {
                RenderContext.getMaterial().setNameMode(args[0].getStr(), args[1].getNum());
            }
            else if (args[1].type() == 3)
            {
                RenderContext.getMaterial().setTexture(args[0].getNum(), args[1].getStr());
            }
            else
            {
                RenderContext.getMaterial().setRowFromObj(args[0].getNum(), args[1]);
            }
            return null;

        case 972112777:
            RenderContext.getMaterial().setRow(args[0].getNum(), args[1].getDec(), args[2].getDec(), args[3].getDec(), args[4].getDec());
            return null;

        case 978338455:
            returnValue.setBol(AdaIO.resourceIsExist(args[0].getStr(), true));
            break;

        case 992586870:
        {
            // Projects the world position to the screen, then removes the offset and view scale to
            // give script coordinates.
            Vector3 position = Toolkit.worldToUI(args[0].getDec(), args[1].getDec(), args[2].getDec());
            position.x = (position.x - GsManager.getOffsetX()) / GsManager.getViewScale();
            position.y = (position.y - GsManager.getOffsetY()) / GsManager.getViewScale();
            writeVector(position, args[3].getRef());
            return null;
        }

        case 1002926804:
            mathHelper.applyTo((Composite)args[0].getObj(), false);
            returnValue.set(mathHelper.store(new ScriptObj()));
            break;

        case 1002926805:
            mathHelper.applyTo((Composite)args[0].getObj(), false);
            mathHelper.store(args[1].getRef());
            return null;

        case 1002926806:
        {
            String path = args[0].type() == 3 ? args[0].getStr() : ((Composite)args[0].getObj()).label;
            mathHelper.applyNamed(path, args[1].getNum(), args[2].getNum(), false);
            returnValue.set(mathHelper.store(new ScriptObj()));
            break;
        }

        case 1017640786:
            returnValue.setNum(RenderContext.getSortKeyValue());
            break;

        case 1052606391:
            RenderContext.resetWorldMatrix();
            ((Layer)args[0].getObj()).onSetPosition(0.0f, 0.0f, 0.0f);
            return null;

        case 1052606393:
            RenderContext.resetWorldMatrix();
            ((Layer)args[0].getObj()).onSetPosition(args[1].getDec(), args[2].getDec(), 0.0f);
            return null;

        case 1052606394:
            RenderContext.resetWorldMatrix();
            ((Layer)args[0].getObj()).onSetPosition(args[1].getDec(), args[2].getDec(), args[3].getDec());
            return null;

        case 1053982825:
        {
            ImageFrame frame = (ImageFrame)args[0].getObj();
            RenderContext.drawTextureRegion(frame.getImage(), frame.frame);
            return null;
        }

        case 1053982826:
            RenderContext.drawTextureRegion(((ImageFrame)args[0].getObj()).getImage(), args[1].getNum());
            return null;

        case 1053982827:
        {
            ImageFrame frame = (ImageFrame)args[0].getObj();
            frame.getImage().drawAt(frame.frame, args[1].getDec(), args[2].getDec());
            return null;
        }

        case 1053982828:
            ((ImageFrame)args[0].getObj()).getImage().drawAt(args[1].getNum(), args[2].getDec(), args[3].getDec());
            return null;

        case 1070025884:
            returnValue.setNum(TouchInput.findActiveSlot());
            break;

        case 1070025885:
            returnValue.setBol(TouchInput.isSlotActive(args[0].getNum()));
            break;

        case 1093319302:
            returnValue.setStr(Ext_Json.toJSONString(args[0], null));
            break;

        case 1093319303:
            returnValue.setStr(Ext_Json.toJSONString(args[0], args[1].getStr()));
            break;

        case 1097650307:
            ((ObjQueue)args[0].getObj()).appendLast(new ScriptObj(args[1]));
            // Queues a copy at the back and returns the original value.
            returnValue.set(args[1]);
            break;

        case 1101712892:
            ((Layer)args[0].getObj()).release();
            return null;

        case 1101712894:
            ((Layer)args[0].getObj()).setShape(args[1].getNum(), args[2]);
            return null;

        case 1129963338:
            returnValue.setAry(((Animation2)args[0].getObj()).getVector());
            break;

        case 1153326767:
        {
            ImageFrame frame = (ImageFrame)args[0].getObj();
            // Returns the shared `resultArray`, so two frame-rect results held together end up
            // with the same values.
            fillFloats(frame.getImage(), frame.frame);
            returnValue.set(resultArray);
            break;
        }

        case 1158881378:
            FontRenderer.createFont(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum(), args[4].getDec(), args[5].getDec());
            return null;

        case 1176175183:
            MusicPlayer.load(args[0].getNum(), args[1].getNum());
            return null;

        case 1180984258:
            try
            {
                // A string that cannot be written as UTF-8 content is skipped without raising an
                // error.
                AdaIO.setFileContent(args[0].getStr(), args[1].getStr().getBytes("UTF-8"));
            }
            catch (Exception e)
            {
            }
            return null;

        case 1218259636:
            manager.setScreenshotPath(args[0].getStr());
            return null;

        case 1218276405:
        {
            ImageFrame frame = (ImageFrame)args[0].getObj();
            returnValue.setNum((int)frame.getImage().getFrameOffsetX(frame.frame));
            break;
        }

        case 1218276406:
            returnValue.setNum((int)((ImageFrame)args[0].getObj()).getImage().getFrameOffsetX(args[1].getNum()));
            break;

        case 1218290820:
        {
            ImageFrame frame = (ImageFrame)args[0].getObj();
            returnValue.setNum((int)frame.getImage().getFrameOffsetY(frame.frame));
            break;
        }

        case 1218290821:
            returnValue.setNum((int)((ImageFrame)args[0].getObj()).getImage().getFrameOffsetY(args[1].getNum()));
            break;

        case 1239390427:
            returnValue.setNum(host.getLoopCount());
            break;

        case 1265734566:
            RenderContext.setStencilRef();
            return null;

        case 1270916942:
            returnValue.setStr(((Layer)args[0].getObj()).name);
            break;

        case 1272979824:
            RenderContext.enterBillboard(args[0].getBol(), args[1].getBol());
            return null;

        case 1276060119:
            RenderContext.drawMaskedTexture(null, args[0].getStr());
            return null;

        case 1276060120:
            RenderContext.drawMaskedTexture(args[0].getStr(), args[1].getStr());
            return null;

        case 1336651773:
            host.setTransparent(args[0].getBol());
            return null;

        case 1385468352:
            // `Math.round(float)` gives an int, which is stored as a decimal value. 2.5 gives 3.0.
            returnValue.setDec(Math.round(args[0].getDec()));
            break;

        case 1388460608:
            // Script form of `setBits` with (value, shift, mask, bits).
            returnValue.setNum(setBits(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum()));
            break;

        case 1391678658:
            RenderContext.addCommandFromLayer(args[0].getNum(), 0);
            return null;

        case 1391678659:
            RenderContext.addCommandFromLayer(args[0].getNum(), args[1].getNum());
            return null;

        case 1412580017:
            RenderContext.drawResource(ImageSprite.loadImage(args[0].getStr()), args[1].getNum(), null);
            return null;

        case 1421467954:
        {
            HashMap map = args[0].getMap();
            ObjVector list;
            if (args[1].getBol())
            {
                list = new ObjVector();
            }
            else
            {
                list = sharedList;
            }
            list.clear();
            HashMap.Iterator iterator = map.keys();
            while (iterator.hasNext())
            {
                list.append(iterator.next());
            }
            returnValue.setAry(list);
            break;
        }

        case 1424853332:
            RenderContext.drawTexture(args[0].getStr(), 0.0f, 0.0f, 0, 0, 0, -1, -1);
            return null;

        case 1424853335:
            RenderContext.drawTexture(args[0].getStr(), args[1].getDec(), args[2].getDec(), args[3].getNum(), 0, 0, -1, -1);
            return null;

        case 1424853338:
        {
            float scale = GsManager.getViewScale();
            // The clip rectangle is given in script units and scaled to pixels, truncating. With
            // scale 1.5, a width of 101 becomes 151.
            int clipX = (int)(args[3].getNum() * scale);
            int clipY = (int)(args[4].getNum() * scale);
            int clipWidth = (int)(args[5].getNum() * scale);
            int clipHeight = (int)(args[6].getNum() * scale);
            RenderContext.drawTexture(args[0].getStr(), args[1].getDec(), args[2].getDec(), 0, clipX, clipY, clipWidth, clipHeight);
            return null;
        }

        case 1428011569:
            RenderContext.setTextureKey(args[0].getStr());
            return null;

        case 1436411180:
            // Doubles each dollar sign: "a$b" becomes "a$$b".
            returnValue.setStr(args[0].getStr().replaceAll("\\$", "\\$\\$"));
            break;

        case 1442756237:
            Record.remove();
            return null;

        case 1475611892:
            ((TextArea)args[0].getObj()).draw(args[1].getNum(), args[2].getNum(), args[3].getDec(), args[4].getDec());
            return null;

        case 1475640296:
            returnValue.setStr(ScriptScene.getPageName(args[0].getNum()));
            break;

        case 1532187899:
            returnValue.setObj(new ModuleDrawable(args[0].getStr(), -1, false));
            break;

        case 1532187900:
            returnValue.setObj(new ModuleDrawable(args[0].getStr(), args[1].getNum(), false));
            break;

        case 1532187901:
            returnValue.setObj(new ModuleDrawable(args[0].getStr(), args[1].getNum(), args[2].getBol()));
            break;

        case 1534176955:
            Toolkit.loadRandom(args[0].getNum());
            return null;

        case 1539951093:
            // Free space in bytes divided by 1048576, giving whole mebibytes rounded down.
            returnValue.setNum((int)(AdaIO.getFreeSpace() / 1048576L));
            break;

        case 1550934983:
            RenderContext.setLayer(args[0].getNum());
            return null;

        case 1562633074:
            MusicPlayer.setEffectVolume(args[0].getNum());
            return null;

        case 1601973143:
            MusicPlayer.stopMusic();
            // A saved id of 0 stops `finish` from restoring music.
            savedState = 0;
            return null;

        case 1613773016:
            try
            {
                // RC4 encrypts the UTF-8 text with the UTF-8 key and base64 encodes the bytes. Any
                // failure clears the result.
                returnValue.setStr(Toolkit.base64encode(Toolkit.rc4Encrypt(args[0].getStr().getBytes("UTF-8"), args[1].getStr().getBytes("UTF-8")), false));
            }
            catch (Exception e)
            {
                returnValue.clear();
            }
            return returnValue;

        case 1626490461:
            if (getHost().isActive())
            {
                // Injects a synthetic touch at script coordinates converted to screen pixels, then
                // processes it at once. This only happens while the host is active.
                TouchInput.recordEvent(0,
                        Math.round(args[0].getNum() * GsManager.getViewScale() + GsManager.getOffsetX()),
                        Math.round(args[1].getNum() * GsManager.getViewScale() + GsManager.getOffsetY()),
                        args[2].getNum()
                );
                TouchInput.processEvents();
            }
            return null;

        case 1647024290:
        {
            Layer layer = (Layer)args[0].getObj();
            // Sets the frame, then reads it back, so the script sees the frame the layer actually
            // accepted.
            layer.setFrame(args[1].getNum() * 100);
            returnValue.setNum((int)(layer.getFrame() * 0.01f));
            break;
        }

        case 1655149287:
            // Chooses the matrix name from whether the layer is locked. The name must match a case
            // in `getTransform`, or that method throws.
            returnValue.setObj(getTransform(RenderContext.isLayerLocked() ? "Transform2" : "Transform3"));
            break;

        case 1655149288:
            returnValue.setObj(getTransform(args[0].getStr()));
            break;

        case 1655671480:
        {
            Layer layer = (Layer)args[0].getObj();
            ((ModuleDrawable)layer).setFrame(args[1].getNum(), args[2].getNum());
            returnValue.setNum((int)(layer.getFrame() * 0.01f));
            break;
        }

        case 1663939676:
            RenderContext.setOutlineOffset(0);
            return null;

        case 1663939677:
            RenderContext.setOutlineOffset(args[0].getNum());
            return null;

        case 1674175823:
            returnValue.setAry(((Layer)args[0].getObj()).children);
            break;

        case 1675413508:
            returnValue.setBol(((ImageFrame)args[0].getObj()).getImage().isOutlineImage());
            break;

        case 1676194886:
            RenderContext.setSortKey(args[0].getNum());
            return null;

        case 1681701536:
            MusicPlayer.setMusicVolume(args[0].getNum());
            return null;

        case 1704062009:
            manager.closeConnection();
            return null;

        case 1714749573:
            MusicPlayer.stopAllEffects();
            return null;

        case 1761278761:
            RenderContext.drawShape(args[0].getDec(), args[1].getDec(), args[2].getNum(), args[3].getNum(), args[4].getNum(), true);
            return null;

        case 1774395399:
            returnValue.setAry(dateParts(args[0].getNum()));
            break;

        case 1828991431:
            returnValue.setObj(new ImageFrame(args[0].getStr(), args[1].getBol(), args[2].getDec(), args[3].getNum()));
            break;

        case 1836977352:
            RenderContext.setupLight(args[0].getStr(), args[1]);
            return null;

        case 1852888134:
            returnValue.set(Occluder.getResults());
            break;

        case 1878694584:
            if (host.isActive())
            {
                MusicPlayer.playEffect(args[0].getNum());
            }
            return null;

        case 1882134131:
            AdaIO.usePatch(args[0].getBol());
            // Turning the patch on also clears the VM buffer.
            if (args[0].getBol())
            {
                GsVM.clearBuffer();
            }
            return null;

        case 1910893181:
            RenderContext.scaleLayer(args[0].getDec(), args[1].getDec(), 1.0f);
            return null;

        case 1910893182:
            RenderContext.scaleLayer(args[0].getDec(), args[1].getDec(), args[2].getDec());
            return null;

        case 1928320780:
            returnValue.set(RenderContext.getCamera().store(new ScriptObj()));
            break;

        case 1928320781:
            RenderContext.getCamera().store(args[0].getRef());
            return null;

        case 1928393311:
        {
            int range = args[0].getNum();
            // Unpacks two values from one number: 1205 gives 12 and 5. Both parts come out
            // negative if the input is negative.
            RenderContext.setLayerRange(range / 100, range % 100);
            return null;
        }

        case 1931033070:
            if (getHost().isActive())
            {
                TouchInput.reset();
            }
            return null;

        case 1931033071:
            if (getHost().isActive())
            {
                TouchInput.resetSlot(args[0].getNum());
            }
            return null;

        case 1937226257:
            manager.requestWaitFrames(args[0].getNum());
            return null;

        case 1941500487:
            manager.getApplication().showInputView(args[0].getStr().replaceAll("/N|/n", "\n"), args[1].getStr(), args[2].getNum(), args[3].getNum());
            return null;

        case 1948522691:
            returnValue.setNum(MusicPlayer.getCurrentMusicId());
            break;

        case 1949573067:
            returnValue.setNum(getBits(args[0].getNum(), args[1].getNum(), args[2].getNum()));
            break;

        case 1953239602:
            RenderContext.setCulling(true);
            return null;

        case 1969938922:
            RenderContext.drawShape(args[0].getDec(), args[1].getDec(), args[2].getNum(), args[3].getNum(), args[4].getNum(), false);
            return null;

        case 1986406942:
        {
            float[] viewport = RenderContext.getViewport();
            // Copies four viewport values into the reused `vectorOut`, which must already have
            // four elements.
            for (int i = 0; i < 4; i++)
            {
                vectorOut.getAVal(i).setDec(viewport[i]);
            }
            returnValue.set(vectorOut);
            break;
        }

        case 1990482382:
            RenderContext.endBillboard();
            return null;

        case 2006572433:
            manager.exitApplication();
            return null;

        case 2013521639:
            host.setQuality(100);
            return null;

        case 2013521640:
            host.setQuality(args[0].getNum());
            return null;

        case 2036994156:
            RenderContext.unloadPass();
            return null;

        case 2049129723:
            ((Layer)args[0].getObj()).setOwner(null, args[1].getStr());
            return null;

        case 2049129724:
            ((Layer)args[0].getObj()).setOwner(new ScriptObj(args[1]), args[2].getStr());
            return null;

        case 2049996991:
            ((Animation2)args[0].getObj()).setVector(args[1].type() == 0 ? null : args[1].getAry());
            return null;

        case 2065786573:
            RenderContext.popMatrix();
            return null;

        case 2065786574:
            RenderContext.pushIndexedColor(-1, Math.max(0.0f, args[0].getDec()));
            return null;

        case 2068266794:
            returnValue.setNum(((TextArea)args[0].getObj()).getHeight());
            break;

        case 2068281209:
            returnValue.setNum(((TextArea)args[0].getObj()).getTotalHeight());
            break;

        case 2082924630:
            RenderContext.setUseDepth(true);
            return null;

        case 2136331246:
            host.setLoopCount(args[0].getNum());
            return null;

        case 2138860629:
            returnValue.setNum(RenderContext.loadPass(args[0].getStr(), null).layerIndex);
            break;

        case 2138860630:
            returnValue.setNum(RenderContext.loadPass(args[0].getStr(), args[1]).layerIndex);
            break;

        default:
        {
            AdaApplication application = manager.getApplication();
            // Unhandled names go first to the extension, which writes into `returnValue`, and then
            // to the application. An unknown name throws rather than returning nothing.
            if (manager.getExtend().invokeFunction(vm, command, args, returnValue))
            {
                return returnValue;
            }
            if (!application.invokeFunction(command, args, returnValue))
            {
                throw new ShaderException("Invalid function :" + command);
            }
            return returnValue;
        }
        }
        return returnValue;
    }

    /**
     * Calls a script function by name on the current VM. `startVm` must have run first.
     */
    public final ScriptObj invoke(String name, ScriptObj[] args)
    {
        return vm.invoke(name, args);
    }

    public GsManager getManager()
    {
        return manager;
    }

    /**
     * Passes the model-view translation and a text scale to the terrain parameters. The scale is
     * the length of the matrix's second column: a uniform scale of 2 gives sqrt(0 + 4 + 0) = 2, so
     * a base of 10 becomes 20.
     */
    public void updateTextScale(float base)
    {
        if (sceneName == null)
        {
            return;
        }
        Matrix4 matrix = RenderContext.getModelViewMatrix();
        float scale = (float)Math.sqrt(matrix.m01 * matrix.m01 + matrix.m11 * matrix.m11 + matrix.m21 * matrix.m21);
        RenderContext.applyTerrainParams(getMathUtil(), matrix.m03, matrix.m13, matrix.m23, base * scale);
    }

    /**
     * Disposes a still-live VM before creating the new one, so only one VM runs for this bridge.
     */
    public final void startVm(String name, int script, int priority, int graphKey)
    {
        if (vm != null && vm.isAlive())
        {
            vm.dispose();
        }
        vm = GsVM.createVm(this, script, priority, graphKey, name, true);
    }

    public final boolean hasFunction(String name)
    {
        return vm.hasFunc(name);
    }

    public ScriptScene getHost()
    {
        return host;
    }

    public final String resolveAsset(String name)
    {
        return manager.getProperty(name);
    }

    public final boolean hasAsset(String name)
    {
        return manager.openPlatformUrl(name);
    }

    /**
     * Resumes the VM only when it is suspended.
     */
    public final void resumeVm()
    {
        if (vm.isSuspended())
        {
            vm.resume();
        }
    }

    /**
     * Suspends the VM if it is running.
     */
    public final void stepVm()
    {
        if (!vm.isSuspended())
        {
            vm.suspend();
        }
    }

    /**
     * Disposes the VM while it is alive. The reference is kept, so `getVm` still returns it.
     */
    public final void pauseVm()
    {
        if (vm.isAlive())
        {
            vm.dispose();
        }
    }

    public final GsVM getVm()
    {
        return vm;
    }

    /**
     * Applies deferred work after the script runs. It first restores the saved music when it
     * differs from what is playing, no scene is busy and the host is active. It then performs the
     * recorded page replace, push or pop.
     */
    public void finish()
    {
        if (savedState != 0)
        {
            int current = MusicPlayer.getCurrentMusicId();
            if (current != savedState && !ScriptScene.isBusy() && host.isActive())
            {
                MusicPlayer.playMusic(savedState);
            }
        }

        switch (pendingAction)
        {
        case 1:
            host.replacePage(pendingArg);
            break;
        case 2:
            host.pushPage(pendingArg);
            break;
        case 3:
            host.pop();
            break;
        }
        // After any page change, the request is cleared and the active button and touch state are
        // reset, so a press does not carry into the next page.
        if (pendingAction != 0)
        {
            pendingAction = 0;
            Button2.releaseActive();
            TouchInput.reset();
        }
    }

    /**
     * Adapts a script comparison function to the `mergeSort` interface. It shares `compareArgs`
     * and `invoke` with the outer bridge.
     */
    private class KeyComparator implements core.Comparable
    {
        private String key;

        /**
         * Returns this so the comparator can be passed straight into the sort call.
         */
        public KeyComparator setKey(String key)
        {
            this.key = key;
            return this;
        }

        @Override
        public boolean compare(Object left, Object right)
        {
            compareArgs[0] = (ScriptObj)left;
            compareArgs[1] = (ScriptObj)right;
            return invoke(key, compareArgs).getBol();
        }
    }
}
