/*
 * Builds the per-game website entries of the launcher menu: a file-archive link, and for builds
 * other than minecraft with a configured site address, one profile item bound to CmsButton. The cs
 * build gets a submenu with three archive entries instead of a single link. The game key from
 * DownloadQueue.game() is fixed at class load. It selects both the archive slug and the XML
 * properties resource that supplies cms_url.
 */
import java.awt.Component;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/// Shared website entry points used by every game launcher.
final class GameLinks {
    private static final String GAME = DownloadQueue.game();
    /**
     * minecraft reads project.xml, gta, wow and dayz read their own prefixed file, and every other
     * build reads desktop-project.xml.
     */
    private static final String CONFIG = switch (GAME) {
        case "minecraft" -> "project.xml";
        case "gta", "wow", "dayz" -> GAME + "-project.xml";
        default -> "desktop-project.xml";
    };

    static String address() {
        // Returns an empty string when the resource is missing, lacks cms_url or fails to load;
        // add treats that as no site configured.
        try (var input = GameLinks.class.getResourceAsStream("/" + CONFIG)) {
            if (input == null) return "";
            var properties = new Properties();
            properties.loadFromXML(input);
            return properties.getProperty("cms_url", "");
        } catch (IOException e) {
            return "";
        }
    }

    static URI category(String slug) {
        return URI.create("https://games-portal.example/files/category/" + slug + "/");
    }

    static JMenuItem link(Component parent, String title, String slug) {
        JMenuItem item = new JMenuItem(title);
        URI uri = category(slug);
        // The action command carries the target URL as a string.
        item.setActionCommand(uri.toString());
        item.addActionListener(ignored -> DownloadQueue.browse(parent, uri));
        return item;
    }

    static void add(JPopupMenu menu, Component parent, LauncherLanguage language) {
        String title = language.text("Файловий архів гри", "Game file archive");
        if (GAME.equals("cs")) {
            JMenu archive = new JMenu(title);
            archive.add(link(parent, "Counter-Strike 2", "1-counter-strike-2"));
            archive.add(link(parent, "Counter-Strike 1.6", "5-counter-strike-16"));
            archive.add(link(parent, "Counter-Strike: Source", "9-counter-strike-source"));
            menu.add(archive);
        } else {
            String slug = switch (GAME) {
                case "minecraft" -> "13-minecraft";
                case "gta"       -> "118-grand-theft-auto-gta";
                case "reforger"  -> "124-arma-reforger";
                case "dayz"      -> "33-dayz";
                case "stalker"   -> "39-stalker";
                case "wow"       -> "46-wow";
                case "rust"      -> "53-rust";
                case "lineage2"  -> "61-lineage-ii";
                case "arma3"     -> "69-arma-3";
                case "valheim"   -> "78-valheim";
                case "zomboid"   -> "87-project-zomboid";
                case "terraria"  -> "95-terraria";
                case "ark"       -> "103-ark";
                case "gmod"      -> "130-garrys-mod";
                // Every value game() can return other than cs has a case, so this is reached only
                // if GAMES gains a key without a slug.
                default -> throw new IllegalStateException(GAME);
            };
            menu.add(link(parent, title, slug));
        }
        if (GAME.equals("minecraft")) return;
        String site = address();
        if (site.isBlank()) return;
        try {
            // Caches the profile item on the root pane, or on parent when it has none, keyed by
            // language. Rebuilding the menu then reuses the same item and its paired client
            // instead of asking for a new code.
            JComponent root = (JComponent) Objects.requireNonNullElse(SwingUtilities.getRootPane(parent), parent);
            String key = "fantom.profile." + language.name();
            JMenuItem profile = (JMenuItem) root.getClientProperty(key);
            if (profile == null) {
                profile = new JMenuItem();
                CmsButton.attach(SwingUtilities.getWindowAncestor(parent), profile, URI.create(site), language);
                root.putClientProperty(key, profile);
            }
            menu.add(profile);
        } catch (IllegalArgumentException e) {
            System.err.println("Invalid Fantom CMS URL");
        }
    }
}
