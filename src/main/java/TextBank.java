/**
 * The game's texts by key, in one language. The game's own texts are hidden (their keys are
 * blank) and ship nowhere, so the bank holds none: a key answers with itself.
 */
public final class TextBank {
    public static String text(String key) {
        return key;
    }

    public static int languageCount() {
        return 1;
    }
}
