/*
 * Holds the game's text table and the per-language menu labels, and fills the 144-entry table from
 * one bundled resource chosen by a language index. Loading is skipped until SplashCanvas has
 * rewritten its guard entry 19 to equal guard19, so loadLanguage has to run after the splash loop
 * has replaced that entry.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class LanguageLoader {
    public static String[] strings;
    public static String[] languageNames;
    public static String[] selectLabels;
    public static String[] exitLabels;

    public static int guard18 = 0xdc11;
    public static int guard19 = 0xffac;

    static {
        strings = new String[144];
        // The three label arrays are parallel, and index 0 is left empty in each.
        languageNames = new String[]{"", "English", "Deutsch", "Italiano", "Espa\u00f1ol"};
        selectLabels = new String[]{"", "Select", "Auswa.", "Selez.", "Selec."};
        exitLabels = new String[]{"", "Exit", "Verl.", "Uscire", "Salir"};
    }

    public final void loadLanguage(int which) {
        if (guard19 != SplashCanvas.guardKeys[19]) return;
        String path;
        // Indices 0 to 7 each pick a resource, and any other value falls back to the same English
        // file as index 0.
        switch (which) {
            case 0: path = "/English_utf.txt"; break;
            case 1: path = "/French_utf.txt"; break;
            case 2: path = "/German_utf.txt"; break;
            case 3: path = "/Italian_utf.txt"; break;
            case 4: path = "/Spanish_utf.txt"; break;
            case 5: path = "/Portuguese_utf.txt"; break;
            case 6: path = "/Czech_utf.txt"; break;
            case 7: path = "/US_utf.txt"; break;
            default: path = "/English_utf.txt"; break;
        }
        try {
            InputStream is = getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            // Entries are read in file order, each as a two-byte length followed by modified
            // UTF-8. A short or missing file throws inside the loop and the catch prints it, so
            // entries read before the failure stay in place.
            for (int i = 0; i < 144; i++) {
                strings[i] = dis.readUTF();
            }
            System.gc();
            is.close();
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Error loading language: ").append(e.toString()).toString());
        }
    }
}
