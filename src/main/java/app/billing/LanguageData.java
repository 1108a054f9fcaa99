package app.billing;

import java.util.HashMap;
import java.util.Map;

import app.utils.ParcelAndViewUtils;

/**
 * Which languages go through createPuzzleWI (letters with their combining marks, one cell each),
 * and, per such language, the words whose letter clusters fill the empty cells.
 */
public final class LanguageData {
    public static final Map<String, String> words = new HashMap<>();

    static {
        for (String[] row : FruitLanguages.languages) {
            if (isComplexScript(row[0])) words.put(row[0], row[5]);
        }
    }

    public static boolean isComplexScript(String code) {
        return ParcelAndViewUtils.isIndicLanguage(code);
    }
}
