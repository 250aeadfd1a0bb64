/*
 * The launcher's ten interface languages, in the column order of lang.txt: Hub.t reads column
 * ordinal() + 1. The choice is kept in the user's preferences, so the next start opens in it.
 */
import java.util.Locale;
import java.util.prefs.Preferences;

/// Interface language with its locale and saved choice.
enum LauncherLanguage {
    UK("uk"), PL("pl"), DE("de"), ES("es"), PT("pt"), FR("fr"), KO("ko"), JA("ja"), ZH("zh"), EN("en-US");

    private static final Preferences PREF = Preferences.userNodeForPackage(LauncherLanguage.class);
    private final Locale locale;

    LauncherLanguage(String tag) { locale = Locale.forLanguageTag(tag); }

    /// The saved choice, or fallback when none is saved or the saved name is unknown.
    static LauncherLanguage read(LauncherLanguage fallback) {
        try {
            return valueOf(PREF.get("language", fallback.name()));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    void save() { PREF.put("language", name()); }

    Locale locale() { return locale; }

    /// Ukrainian text for UK, English for every other language.
    String text(String uk, String en) { return this == UK ? uk : en; }
}
