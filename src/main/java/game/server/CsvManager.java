/*
 * Loads every file in a directory as a sheet of integer keys and text values, kept by bare file
 * name in a shared map. Each file is read whole into memory, then split by readField into rows of
 * a key, a comma and the rest of the line; readField shares a two-slot cursor with its caller. The
 * lookups read sheets by row position, by key or in bulk, and give null or 0 when nothing is
 * loaded or the file is unknown.
 */
package game.server;

import adapter.AdaIO;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class CsvManager {
    private static ConcurrentHashMap<String, CsvSheet> tables;

    /**
     * A null directory unloads all sheets; otherwise sheets are added or replaced per file name
     * and sheets from earlier loads stay. A parse error propagates and leaves the files already
     * read in this call loaded.
     */
    public static synchronized void loadDirectory(final String dir) throws Exception {
        if (dir == null) {
            CsvManager.tables.clear();
            return;
        }
        final String[] fileNames = AdaIO.getFileList(dir);
        if (fileNames == null || fileNames.length == 0) {
            throw new RuntimeException("can't found csv file");
        }
        for (final String file : fileNames) {
            parseStream(file, AdaIO.getFileContent(String.format("%s%s%s", dir, File.separator, file)));
        }
    }

    /**
     * state[0] is where the field starts and state[1] the scan cursor. A '\r' token also stops at
     * a lone '\n' and may end at the buffer end; any other token missing before the end gives
     * null. Example: in "7,abc\r\n8" the ',' scan returns "7" with the cursor at 2, and the '\r'
     * scan returns "abc" and skips both line-break bytes, leaving the cursor at 7.
     */
    private static String readField(final byte[] buffer, final int[] state, final char token) throws Exception {
        String result = null;
        final int sourceIndex = state[0];
        try {
            while (state[1] < buffer.length && buffer[state[1]] != token && !(token == '\r' && buffer[state[1]] == '\n')) {
                final int n = 1;
                state[1] += n;
            }
            if (state[1] >= buffer.length && token != '\r') {
                throw new IndexOutOfBoundsException();
            }
        }
        catch (Exception e) {
            System.err.println("need separator or new line");
            return null;
        }
        result = new String(buffer, sourceIndex, state[1] - sourceIndex, "UTF-8");
        final int n2 = 1;
        // skip the separator, or the line break ("\r\n" or "\n") at the end of a line
        if (state[1] < buffer.length) {
            state[1] += (buffer[state[1]] == '\r' && state[1] + 1 < buffer.length && buffer[state[1] + 1] == '\n') ? (n2 + n2) : n2;
        }
        state[0] = state[1];
        return result;
    }

    private static void parseStream(final String filename, final InputStream inputStream) throws Exception {
        final byte[] tmpBuffer = new byte[inputStream.available()];
        inputStream.read(tmpBuffer);
        inputStream.close();

        ArrayList<Integer> ids = new ArrayList<>();
        ConcurrentHashMap<Integer, String> values = new ConcurrentHashMap<>();
        final int[] state = new int[] { 0, 0 };
        // Rows are parsed only while the cursor is more than 4 bytes from the end, so a final row
        // of 4 bytes or fewer, such as "9,x" plus a line break, is not loaded.
        while (state[1] < tmpBuffer.length - 4) {
            final String keyField = readField(tmpBuffer, state, ',');
            final String valueField = readField(tmpBuffer, state, '\r');
            String result = valueField;
            // A literal backslash followed by n gains a second backslash, so the stored text holds
            // two backslashes before the n.
            if (valueField.indexOf("\\n") >= 0) {
                result = valueField.replaceAll("\\\\n", "\\\\\\\\n");
            }
            // A missing comma or a non-numeric key throws NumberFormatException. A repeated key is
            // listed twice in ids while the map keeps the last value.
            int idx = Integer.valueOf(keyField);
            ids.add(idx);
            values.put(idx, result);
        }
        tables.put(filename, new CsvSheet(ids, values));
    }

    /**
     * index is a 0-based row position in file order, mapped to that row's key before the value
     * lookup.
     */
    public static String getTextByIndex(final String file, final int index) {
        if (index < 0) {
            return null;
        }
        if (CsvManager.tables.size() != 0) {
            final CsvSheet table = CsvManager.tables.get(file);
            if (table == null) {
                return null;
            }
            final ArrayList<Integer> keys = table.getIds();
            if (index >= keys.size()) {
                return null;
            }
            String text = null;
            final int k = keys.get(index);
            text = table.getValues().get(k);
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    public static String getTextById(final String file, final int index) {
        if (CsvManager.tables.size() == 0) {
            return null;
        }
        final CsvSheet table = CsvManager.tables.get(file);
        if (table == null) {
            return null;
        }
        String text = null;
        text = table.getValues().get(index);
        if (text != null) {
            return text;
        }
        return null;
    }

    public static ArrayList<Integer> getIds(final String file) {
        if (CsvManager.tables.size() == 0) {
            return null;
        }
        final CsvSheet table = CsvManager.tables.get(file);
        if (table == null) {
            return null;
        }
        return table.getIds();
    }

    public static ArrayList<String> getAllTexts(final String file) {
        if (CsvManager.tables.size() == 0) {
            return null;
        }
        final CsvSheet table = CsvManager.tables.get(file);
        if (table == null) {
            return null;
        }
        // The texts follow the hash map's iteration order, not the file's row order.
        final Collection<String> values = table.getValues().values();
        final ArrayList<String> texts = new ArrayList<>(table.getIds().size());
        for (final String text : values) {
            texts.add(text);
        }
        return texts;
    }

    public static int getRowCount(final String file) {
        if (CsvManager.tables.size() == 0) {
            return 0;
        }
        final CsvSheet table = CsvManager.tables.get(file);
        if (table == null) {
            return 0;
        }
        final ArrayList<Integer> keys = table.getIds();
        return keys.size();
    }

    static {
        CsvManager.tables = new ConcurrentHashMap<>();
    }
}
