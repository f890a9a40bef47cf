package game.server;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One csv file: its row ids in file order and the text of each row by id.
 */
public class CsvSheet {
    private final ArrayList<Integer> ids;
    private final ConcurrentHashMap<Integer, String> values;

    public CsvSheet(ArrayList<Integer> ids, ConcurrentHashMap<Integer, String> values) {
        this.ids = ids;
        this.values = values;
    }

    public ArrayList<Integer> getIds() {
        return ids;
    }

    public ConcurrentHashMap<Integer, String> getValues() {
        return values;
    }
}
