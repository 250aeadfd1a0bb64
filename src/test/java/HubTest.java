import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/// The launcher window as GmodLauncher starts it (needs a display, e.g. xvfb-run).
class HubTest {
    /**
     * Creates the Hub on the event dispatch thread and waits for it; a checked exception from the
     * constructor is rethrown wrapped so that it fails the calling test.
     */
    static Hub hub() throws Exception {
        AtomicReference<Hub> value = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                value.set(new Hub(false));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return value.get();
    }

    @Test
    void startsInSavedLanguageAndRendersEveryPageInIt() throws Exception {
        for (LauncherLanguage language : LauncherLanguage.values()) {
            language.save();
            Hub hub = hub();
            assertEquals(language, hub.lang);
            SwingUtilities.invokeAndWait(() -> { for (int page = 4; page >= 0; page--) hub.render(page); });
            hub.frame.dispose();
        }
        // The loop saved EN last, since it is the final enum constant, so a fresh window answers
        // in English; saving UK first makes the next window answer in Ukrainian.
        Hub hub = hub();
        assertEquals("Play", hub.t("play"));
        LauncherLanguage.UK.save();
        assertEquals("Грати", hub().t("play"));
        assertEquals("uk", LauncherLanguage.UK.locale().toLanguageTag());
    }

    @Test
    void siteLinksMenuHoldsArchiveProfileAndQueue() throws Exception {
        Hub hub = hub();
        JPopupMenu menu = new JPopupMenu();
        SwingUtilities.invokeAndWait(() -> DownloadQueue.addMenu(menu, hub.body, LauncherLanguage.EN));
        var items = Arrays.stream(menu.getComponents()).filter(JMenuItem.class::isInstance).map(item -> ((JMenuItem) item).getText()).toList();
        assertEquals("https://games-portal.example/files/category/130-garrys-mod/", ((JMenuItem) menu.getComponent(1)).getActionCommand());
        assertEquals(items.toString(), "[Game file archive, CMS · Profile, File collections, Playing today, Download queue]");
    }

    @Test
    void savedSettingsAndServerReachTheLaunchUrl() throws Exception {
        Hub hub = hub();
        // With no server the URL is only the run link for app 4000.
        assertEquals("steam://run/4000", hub.launchURL(null));
        hub.pref.putBoolean("custom", true);
        hub.pref.putInt("display", 2);
        hub.pref.putInt("fps", 1);
        hub.pref.putBoolean("vs", true);
        // Display 2 gives 1920x1080 and fps 1 gives 60. Spaces are encoded as %20, + as %2B and :
        // as %3A, and localhost gets port 27015.
        assertEquals("steam://run/4000//-windowed%20-noborder%20-w%201920%20-h%201080%20%2Bfps_max%2060%20%2Bmat_vsync%201%20-novid%20%2Bconnect%20localhost%3A27015/", hub.launchURL("localhost"));
        // Clearing the keys keeps these custom settings out of later windows.
        for (String key : hub.pref.keys()) hub.pref.remove(key);
        assertTrue(hub.servers.stream().anyMatch(server -> server.addr().equals("localhost:27016")));
    }
}
