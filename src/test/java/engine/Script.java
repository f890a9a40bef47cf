package engine;

import common.Toolkit;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes a compiled script file: int length, then the payload (string pool, function names, per
 * function strings, floats, ints and code) transformed by Toolkit.encrypt keyed by the length.
 */
final class Script {
    private final ArrayList<String> pool = new ArrayList<>();
    private final ArrayList<Fn> fns = new ArrayList<>();

    /** A string whose hashCode is hash and whose last char is the arity digit. */
    static String name(int hash, int arity) {
        char digit = (char) ('0' + arity);
        int inverse = 31;
        for (int i = 0; i < 5; i++) {
            inverse *= 2 - 31 * inverse;
        }
        long spread = 0;
        for (int i = 0; i < 7; i++) {
            spread = spread * 31 + 1;
        }
        long rest = ((hash - digit) * inverse - 'A' * spread) & 0xffffffffL;
        char[] chars = new char[8];
        for (int i = 6; i >= 0; i--, rest /= 31) {
            chars[i] = (char) ('A' + rest % 31);
        }
        chars[7] = digit;
        return new String(chars);
    }

    Fn fn(String name) {
        Fn fn = new Fn(name);
        fns.add(fn);
        return fn;
    }

    byte[] bytes() throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(payload);
        for (Fn fn : fns) {
            index(fn.name);
            fn.strs.forEach(this::index);
        }
        out.writeShort(pool.size());
        for (String s : pool) {
            out.writeUTF(s);
        }
        out.writeShort(fns.size());
        for (Fn fn : fns) {
            out.writeShort(index(fn.name));
        }
        out.writeShort(fns.size());
        for (Fn fn : fns) {
            out.writeShort(fn.strs.size());
            for (String s : fn.strs) {
                out.writeShort(index(s));
            }
        }
        out.writeShort(fns.size());
        for (Fn fn : fns) {
            out.writeShort(fn.floats.size());
            for (float f : fn.floats) {
                out.writeFloat(f);
            }
        }
        out.writeShort(fns.size());
        for (Fn fn : fns) {
            out.writeShort(fn.ints.size());
            for (int n : fn.ints) {
                out.writeInt(n);
            }
        }
        out.writeShort(fns.size());
        for (Fn fn : fns) {
            out.writeShort(fn.code.size());
            for (int w : fn.code) {
                out.writeShort(w);
            }
        }
        byte[] data = payload.toByteArray();
        Toolkit.encrypt(data, String.valueOf(data.length).getBytes());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        new DataOutputStream(file).writeInt(data.length);
        file.write(data);
        return file.toByteArray();
    }

    private int index(String s) {
        if (!pool.contains(s)) {
            pool.add(s);
        }
        return pool.indexOf(s);
    }

    /** One function; each method appends instructions as GsVM.execute reads them and returns this. */
    static final class Fn {
        final String name;
        final ArrayList<String> strs = new ArrayList<>();
        final ArrayList<Float> floats = new ArrayList<>();
        final ArrayList<Integer> ints = new ArrayList<>();
        final ArrayList<Integer> code = new ArrayList<>();

        Fn(String name) {
            this.name = name;
        }

        /** An instruction with a signed argument. */
        Fn op(int op, int arg) {
            code.add(((arg + 1024) & 0x7ff) << 5 | op);
            return this;
        }

        /** A jump (ops 15, 16, 24, 25) to an absolute pc. */
        Fn jump(int op, int target) {
            code.add(target << 5 | op);
            return this;
        }

        int pc() {
            return code.size();
        }

        Fn str(String s) {
            if (!strs.contains(s)) {
                strs.add(s);
            }
            return op(4, strs.indexOf(s));
        }

        Fn num(int n) {
            if (n >= -1024 && n < 1024) {
                return op(2, n);
            }
            ints.add(n);
            return op(3, ints.size() - 1);
        }

        Fn dec(float f) {
            floats.add(f);
            return op(27, floats.size() - 1);
        }

        /** Points the jump written at pc at to target. */
        Fn patch(int at, int target) {
            code.set(at, target << 5 | (code.get(at) & 31));
            return this;
        }

        /** Calls name with the arguments already pushed; frame is the caller's slot count. */
        Fn call(String name, int frame) {
            op(2, frame);
            if (!strs.contains(name)) {
                strs.add(name);
            }
            return op(13, strs.indexOf(name));
        }

        /** global = function(args...), the arguments being texts, numbers or booleans. */
        Fn let(String global, String function, Object... args) {
            set(global);
            for (Object arg : args) {
                if (arg instanceof String) {
                    str((String) arg);
                } else if (arg instanceof Boolean) {
                    op(1, (Boolean) arg ? 1 : 0);
                } else {
                    num((Integer) arg);
                }
            }
            return call(function, 0).op(8, -2);
        }

        /** Starts a store into global name: push the value next, then op(8, -2). */
        Fn set(String name) {
            return str(name).op(2, 1);
        }

        /** Pushes global name. */
        Fn get(String name) {
            return str(name).op(2, 1).op(6, -2);
        }
    }
}
