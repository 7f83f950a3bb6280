/*
 * Holds shared text tables: five-entry language-name and softkey-label arrays, plus a 144-slot
 * strings array that loadLanguage fills from a bundled resource picked by index.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class LanguageResources
{
    static public String[] languageNames =
    {
        "English ",
        "Français",
        "Deutsch",
        "Italiano",
        "Español"
    };
    static public String[] selectLabels =
    {
        "Select",
        "Sélect.",
        "Auswa.",
        "Selez.",
        "Selec."
    };
    static public String[] exitLabels =
    {
        "Exit",
        "Quitt.",
        "Verl.",
        "Uscire",
        "Salir"
    };

    /**
     * loadLanguage refills this array in place, reading its entries in order from the chosen
     * resource.
     */
    static public String[] strings = new String[144];

    public final void loadLanguage(final int languageIndex)
    {
        String languageFileName = null;
        // Indexes 0 to 7 each pick a file, and any other value falls back to English; for example,
        // index 9 loads /English_utf.txt.
        switch (languageIndex)
        {
            case 0:
                languageFileName = "/English_utf.txt";
                break;
            case 1:
                languageFileName = "/French_utf.txt";
                break;
            case 2:
                languageFileName = "/German_utf.txt";
                break;
            case 3:
                languageFileName = "/Italian_utf.txt";
                break;
            case 4:
                languageFileName = "/Spanish_utf.txt";
                break;
            case 5:
                languageFileName = "/Portuguese_utf.txt";
                break;
            case 6:
                languageFileName = "/Czech_utf.txt";
                break;
            case 7:
                languageFileName = "/US_utf.txt";
                break;
            default:
                languageFileName = "/English_utf.txt";
                break;
        }
        try
        {
            InputStream inputStream = this.getClass().getResourceAsStream(languageFileName);
            DataInputStream language = new DataInputStream(inputStream);
            for (int i = 0; i < strings.length; i++)
            {
                // readUTF expects a two-byte length followed by modified UTF-8 bytes, so the
                // resource must be written in that form.
                strings[i] = language.readUTF();
            }
            language = null;
            System.gc();
            inputStream.close();
            inputStream = null;
            System.gc();
        }
        catch (Exception e)
        {
            // A missing resource or one with fewer than 144 strings ends up here, and entries read
            // before the failure keep their new text.
            System.out.println("Error loading language: " + e.toString());
        }
    }
}
