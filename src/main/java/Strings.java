/**
 * Loads one language's text file as an array of lines, with index 0 choosing the English file and
 * any other value the French one. Lines from 72 onward are also copied into labels. get reads the
 * full table, so load must run first.
 */
public final class Strings {
    private static String[] table;
    public static String[] labels;
    public static String[] titleItems = { "ENGLISH", "FRANCAIS" };
    public static String[] softKeyLabels = { "SELECT", "EXIT", "CHOISIR", "QUITTER" };

    public Strings() {
    }

    public final void load(int language) {
        table = lines(language == 0 ? "/lang/en.txt" : "/lang/fr.txt");
        labels = new String[table.length - 72];
        System.arraycopy(table, 72, labels, 0, labels.length);
    }

    static final String[] lines(String name) {
        String s = "";
        try {
            s = new String(SpriteLoader.readResource(name), "UTF-8");
        } catch (Exception e) {
        }
        // A missing or unreadable file leaves s empty, which gives one empty line; a trailing
        // newline adds no empty last line.
        int n = s.endsWith("\n") ? 0 : 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            ++n;
        }
        String[] r = new String[n];
        for (int k = 0, i = 0; k < n; ++k) {
            int j = s.indexOf('\n', i);
            r[k] = j < 0 ? s.substring(i) : s.substring(i, j);
            i = j + 1;
        }
        return r;
    }

    public static final String get(int id) {
        return table[id];
    }
}
