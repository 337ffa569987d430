public final class Strings {
    public static String[] labels;
    public static String[] titleItems = { "ENGLISH", "FRANCAIS" };
    public static String[] softKeyLabels = { "SELECT", "EXIT", "CHOISIR", "QUITTER" };

    public Strings() {
    }

    public void load(int language) {
    }

    public static String get(int id) {
        return "";
    }
}
