package ru.lorvator.coreapp.util;

import org.json.JSONArray;

public class CollectionUtil {

    /**
     * The array's items as text, separated by the given char: [1,2,3] with ',' gives "1,2,3".
     */
    public static String join(JSONArray array, char separator) {
        // An empty array gives an empty string; the separator goes only between items.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // Each item is appended by its text form, so a JSON null item gives "null".
            sb.append(array.opt(i));
        }
        return sb.toString();
    }
}
