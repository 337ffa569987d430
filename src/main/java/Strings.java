import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public final class Strings {
    // ids 0..71 are texts; the lines after them are the names in labels
    private static String[] table;
    public static String[] labels;
    public static String[] titleItems = { "ENGLISH", "FRANCAIS" };
    public static String[] softKeyLabels = { "SELECT", "EXIT", "CHOISIR", "QUITTER" };

    public Strings() {
    }

    // loads /lang/en.txt (0) or /lang/fr.txt (1): UTF-8, one text per line
    public void load(int language) {
        Vector lines = new Vector();
        try {
            InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream(language == 0 ? "/lang/en.txt" : "/lang/fr.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = in.read()) >= 0) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (IOException e) {
        }
        table = new String[lines.size()];
        lines.copyInto(table);
        labels = new String[table.length - 72];
        System.arraycopy(table, 72, labels, 0, labels.length);
    }

    public static String get(int id) {
        return table[id];
    }
}
