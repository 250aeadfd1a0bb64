import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class Hub {
    /**
     * local is true for servers the user added, which are stored under the "servers" preference
     * node and can be removed; servers read from the project file have it false and only get the
     * copy and join buttons.
     */
    record Server(String name, String addr, String mode, boolean local) {}
    final boolean arma;
    /**
     * tabs holds translation keys indexed by page number 0 to 4, and indexes 2 and 3 differ per
     * game; modes lists the server categories used by the filter, the add dialog and the quick-add
     * buttons.
     */
    final String game, id, archive, workshop, tabs[], modes[];
    final Color bg, side, panel, line, accent, fg, muted = new Color(0xA2B6C2);
    final Preferences pref;
    final Properties project = new Properties();
    final Map<String,String[]> translations = new HashMap<>();
    /**
     * Caches one CMS button per language, because menu() is rebuilt on every render and would
     * otherwise create and attach a new button each time.
     */
    final Map<LauncherLanguage,JButton> profileButtons = new EnumMap<>(LauncherLanguage.class);
    final JFrame frame = new JFrame();
    final JPanel body = new JPanel(new BorderLayout());
    final BufferedImage art, scenes;
    /**
     * The ordinal of this value selects the translation column in t, so the enum order must match
     * the column order of lang.txt.
     */
    LauncherLanguage lang = LauncherLanguage.read(LauncherLanguage.UK);
    List<Server> servers = new ArrayList<>();
    List<Library.Addon> addons = List.of();
    Path folder, modDir;
    /**
     * page is the index of the page on screen, 0 to 4. scanId counts started scans; each scan
     * remembers its own number and drops its result once a later scan has raised the counter.
     */
    int page, scanId;
    /**
     * True from the start of a scan until the latest scan finishes; the home and mods pages show
     * "…" instead of counts while it is set.
     */
    boolean busy;

    // Column 0 holds the key, the following columns one translation per language.
    String t(String key) {
        // A key missing from lang.txt makes get return null, and indexing it throws
        // NullPointerException. For example, ordinal 0 reads column 1. Rows are checked to have 11
        // fields, so ordinals 0 to 9 are in range.
        return translations.get(key)[lang.ordinal() + 1];
    }

    static void start(boolean arma, String[] args) {
        // Set before the first window is built so Swing text uses antialiased fonts.
        System.setProperty("awt.useSystemAAFontSettings", "on");
        // The frame and all Swing components are created on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            try {
                Hub hub = new Hub(arma);
                hub.frame.setVisible(true);
                // Runs after the frame is shown so the window appears before the addon scan
                // finishes; the scan re-renders the page when it is done.
                hub.scan();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while building the launcher, such as a malformed lang.txt row, is
                // shown in a dialog and the process exits with status 1.
                JOptionPane.showMessageDialog(null, e.getMessage());
                System.exit(1);
            }
        });
    }

    /**
     * The order matters. The project properties must be loaded before pref, whose node path uses
     * project.id. The language table and colours must exist before render builds labels and
     * buttons, and servers must be loaded before the first render lists them.
     */
    Hub(boolean arma) throws Exception {
        this.arma = arma;
        game = arma ? "Arma Reforger" : "Garry’s Mod";
        id = arma ? "1874880" : "4000";
        archive = "https://launchpad.example/files/category/" + (arma ? "124-arma-reforger/" : "130-garrys-mod/");
        workshop = arma ? "https://reforger.armaplatform.com/workshop" : "https://steamcommunity.com/app/4000/workshop/";
        tabs = new String[] {"home", "servers", arma ? "mods" : "addons", arma ? "course" : "content", "settings"};
        modes = arma ? new String[] {"Conflict", "Combat Ops", "Official", "Modded", "Coop"} : Library.modes;
        // The project file is optional; without it every getProperty call falls back to its
        // default.
        try (var in = getClass().getResourceAsStream("/desktop-project.xml")) {
            if (in != null) {
                project.loadFromXML(in);
            }
        }
        // lang.txt is required. Each line is split on '|' into a key and ten translations, and a
        // line with any other field count stops construction with an IOException carrying its key.
        // split drops trailing empty fields, so a row whose last translation is empty also fails
        // the count.
        try (var reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/lang.txt"), StandardCharsets.UTF_8))) {
            for (var line : reader.lines().toList()) {
                var data = line.split("\\|");
                if (data.length != 11) {
                    throw new IOException(data[0]);
                }
                translations.put(data[0], data);
            }
        }
        // The node path combines the Steam app id with the hex hash of project.id, or of "default"
        // when it is absent, so each game and project keep separate settings. A negative hash
        // prints as eight hex digits.
        pref = Preferences.userRoot().node("org/playgame/" + id + "/" + Integer.toHexString(project.getProperty("project.id", "default").hashCode()));
        bg = new Color(arma ? 0x0E181A : 0x0A141E);
        side = new Color(arma ? 0x162123 : 0x16212C);
        panel = new Color(arma ? 0x1B292D : 0x192632);
        accent = new Color(arma ? 0xFF922D : 0x159AFF);
        line = new Color(arma ? 0x334547 : 0x324554);
        fg = new Color(arma ? 0xFFF1D6 : 0xF1F7FF);
        art = ImageIO.read(getClass().getResource("/banner.png"));
        scenes = this.arma ? ImageIO.read(getClass().getResource("/scenes.png")) : null;
        // UIManager defaults apply to components created afterwards, so they must be set before
        // the first render.
        for (String key : List.of("Panel.background", "OptionPane.background", "TextField.background", "ComboBox.background", "List.background", "Button.background", "MenuItem.background", "PopupMenu.background")) {
            UIManager.put(key, panel);
        }
        for (String key : List.of("Label.foreground", "OptionPane.messageForeground", "TextField.foreground", "TextField.caretForeground", "ComboBox.foreground", "List.foreground", "Button.foreground", "MenuItem.foreground")) {
            UIManager.put(key, fg);
        }
        UIManager.put("ComboBox.selectionBackground", accent.darker());
        UIManager.put("List.selectionBackground", accent.darker());
        frame.setTitle(game + " Launcher    ·    Launchpad.example    /    0.1 β");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setContentPane(body);
        body.setBackground(bg);
        frame.setMinimumSize(new Dimension(940, 620));
        frame.setSize(1210, 716);
        frame.setLocationRelativeTo(null);
        // folder stays null when no game folder is found; home, settings and content check for
        // null and prompt the user to choose one.
        folder = arma ? armaPath() : Library.find(pref.get("path", ""));
        // The default mod folder is Documents/My Games/ArmaReforger/addons under the user home. It
        // is only scanned for Arma, because scan passes null for the other game.
        modDir = Path.of(pref.get("mods", Path.of(System.getProperty("user.home"), "Documents", "My Games", "ArmaReforger", "addons").toString()));
        loadServers();
        render(0);
    }

    Path armaPath() {
        // A saved path is used only while it still contains the game executable; otherwise the
        // first Steam library root holding the game wins, and null is returned when none does.
        String saved = pref.get("path", "");
        if (!saved.isBlank() && valid(Path.of(saved))) {
            return Path.of(saved);
        }
        return Library.roots().stream().map(root -> root.resolve("steamapps/common/Arma Reforger")).filter(this::valid).findFirst().orElse(null);
    }

    boolean valid(Path path) {
        return arma ? Files.isRegularFile(path.resolve("ArmaReforgerSteam.exe")) : Library.valid(path);
    }

    void loadServers() throws Exception {
        // Project servers are numbered from 1 and read until the first missing index, so a gap in
        // the numbering hides every later entry. The name defaults to the normalised address.
        for (int i = 1; project.containsKey("server." + i + ".address"); i++) {
            String prefix = "server." + i + ".";
            String address = Library.endpoint(project.getProperty(prefix + "address"), port());
            servers.add(new Server(project.getProperty(prefix + "name", address), address, project.getProperty(prefix + "category", ""), false));
        }
        // User servers are stored as "name|address|mode" under a key made from the address. The -1
        // limit keeps an empty trailing mode, and entries without exactly three fields are
        // skipped.
        for (String key : pref.node("servers").keys()) {
            String[] entry = pref.node("servers").get(key, "").split("\\|", -1);
            if (entry.length == 3) {
                servers.add(new Server(entry[0], Library.endpoint(entry[1], port()), entry[2], true));
            }
        }
    }

    int port() {
        // Default port passed to Library.endpoint when an address is normalised and shown beside
        // the IP field.
        return arma ? 2001 : 27015;
    }

    void scan() {
        // The sequence number and path snapshots are taken on the event thread, so the background
        // worker never reads fields that a later choose() may change.
        int seq = ++scanId;
        Path current = folder, mods = modDir;
        busy = true;
        new SwingWorker<List<Library.Addon>, Void>() {
            protected List<Library.Addon> doInBackground() throws Exception {
                // The mod directory is passed only for Arma; for the other game Library.scan gets
                // null.
                return Library.scan(current, arma ? mods : null);
            }

            protected void done() {
                // A newer scan has been started; its result wins.
                if (seq != scanId) {
                    return;
                }
                // busy is cleared only by the latest scan; a superseded scan returns above and
                // leaves busy set for the newer one.
                busy = false;
                try {
                    addons = get();
                } catch (Exception e) {
                    // A failed scan leaves an empty addon list and shows the generic warning.
                    addons = List.of();
                    error();
                }
                // Only home and mods display addon data. Re-rendering another page would rebuild
                // it and drop unsaved edits in its fields.
                if (page == 0 || page == 2) {
                    render(page);
                }
            }
        }.execute();
    }

    void error() {
        JOptionPane.showMessageDialog(frame, t("error"), game, JOptionPane.WARNING_MESSAGE);
    }

    void open(String url) {
        DownloadQueue.browse(frame, URI.create(url));
    }

    Font font(int size, boolean strong) {
        return new Font("SansSerif", strong ? Font.BOLD : Font.PLAIN, size);
    }

    JLabel label(String text, int size, Color color) {
        JLabel value = new JLabel();
        // Disables HTML rendering, so folder and server names that start with "<html>" are shown
        // as literal text.
        value.putClientProperty("html.disable", true);
        value.setText(text);
        value.setForeground(color);
        // Sizes of 14 and above are bold; the tooltip repeats the text so a clipped label can
        // still be read.
        value.setFont(font(size, size >= 14));
        value.setToolTipText(text);
        return value;
    }

    static Border pad(int vertical, int horizontal) {
        return BorderFactory.createEmptyBorder(vertical, horizontal, vertical, horizontal);
    }

    static JPanel box(LayoutManager layout) {
        JPanel value = new JPanel(layout);
        // Transparent so the painted card or page background shows through the layout panels.
        value.setOpaque(false);
        return value;
    }

    static JPanel row(Component... parts) {
        JPanel value = box(new FlowLayout(FlowLayout.LEFT, 7, 0));
        for (Component part : parts) {
            value.add(part);
        }
        return value;
    }

    static JPanel bar(Component left, Component right) {
        JPanel value = box(new BorderLayout(10, 0));
        value.add(left);
        if (right != null) {
            value.add(right, BorderLayout.EAST);
        }
        return value;
    }

    static JPanel stack(Component... parts) {
        JPanel value = box(new GridLayout(0, 1, 0, 8));
        for (Component part : parts) {
            value.add(part);
        }
        return value;
    }

    static void smooth(Graphics2D graphics) {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    JPanel card(LayoutManager layout) {
        JPanel value = new JPanel(layout) {
            protected void paintComponent(Graphics source) {
                // Draws on a copy of the Graphics and disposes it, so the antialiasing hint and
                // colours do not carry over to child painting.
                var graphics = (Graphics2D) source.create();
                smooth(graphics);
                graphics.setColor(panel);
                graphics.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
                graphics.setColor(line);
                graphics.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 16, 16);
                graphics.dispose();
            }
        };
        // Non-opaque so Swing does not fill the square corners outside the rounded rectangle.
        value.setOpaque(false);
        value.setBorder(pad(14, 16));
        return value;
    }

    JButton button(String text, boolean primary, Runnable action) {
        JButton value = new JButton(text) {
            protected void paintComponent(Graphics source) {
                var graphics = (Graphics2D) source.create();
                smooth(graphics);
                Color base = primary ? accent : line;
                // Rollover brightens the base colour and a pressed (armed) button darkens it
                // again, so a pressed button under the mouse returns to about the base colour.
                if (getModel().isRollover()) {
                    base = base.brighter();
                }
                if (getModel().isArmed()) {
                    base = base.darker();
                }
                // Primary buttons fade from the accent to a darker accent; others fade from the
                // line colour into the panel colour.
                graphics.setPaint(new GradientPaint(0, 0, base, 0, getHeight(), primary ? base.darker() : panel));
                graphics.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
                graphics.setColor(hasFocus() ? fg : base.brighter());
                graphics.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
                graphics.dispose();
                // Called last because content-area filling is off, so the superclass only draws
                // the text and icon on top of the custom background.
                super.paintComponent(source);
            }
        };
        // Primary Arma buttons use the dark background colour for their text against the orange
        // accent.
        value.setForeground(primary && arma ? bg : fg);
        value.setBorder(pad(9, 13));
        value.setFont(font(12, true));
        value.setContentAreaFilled(false);
        value.setFocusPainted(false);
        value.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        value.addActionListener(event -> action.run());
        return value;
    }

    JButton btn(String key, Runnable action) {
        return button(t(key), false, action);
    }

    JPanel pair(String name, String meta) {
        JPanel value = box(new GridLayout(2, 1, 0, 3));
        value.add(label(name, 14, fg));
        value.add(label(meta, 12, muted));
        return value;
    }

    JLabel title(String text) {
        return label(text.toUpperCase(Locale.ROOT), 15, fg);
    }

    JScrollPane scroll(Component target) {
        var value = new JScrollPane(target);
        value.setBorder(null);
        value.setOpaque(false);
        value.getViewport().setBackground(bg);
        value.getVerticalScrollBar().setUnitIncrement(24);
        value.getVerticalScrollBar().setPreferredSize(new Dimension(10, 0));
        return value;
    }

    JPanel menu() {
        // The menu is rebuilt on every render, so the highlighted tab, the translated labels and
        // the language button always match the current state.
        JPanel value = new JPanel(new BorderLayout(0, 16));
        value.setBackground(side);
        value.setPreferredSize(new Dimension(226, 0));
        value.setBorder(pad(17, 12));
        JPanel header = box(new BorderLayout(10, 0));
        header.setBorder(pad(10, 6));
        if (arma) {
            JLabel word = label("A R M A", 33, fg);
            word.setHorizontalAlignment(SwingConstants.CENTER);
            header.add(word);
            JLabel sub = label("▾   R E F O R G E R   ▾", 14, accent);
            sub.setHorizontalAlignment(SwingConstants.CENTER);
            header.add(sub, BorderLayout.SOUTH);
        } else {
            JLabel logo = label("g", 32, Color.WHITE);
            logo.setOpaque(true);
            logo.setBackground(accent.darker());
            logo.setHorizontalAlignment(SwingConstants.CENTER);
            logo.setPreferredSize(new Dimension(42, 44));
            header.add(logo, BorderLayout.WEST);
            header.add(label(game, 17, fg));
        }
        value.add(header, BorderLayout.NORTH);
        JPanel tabsPanel = box(new GridLayout(0, 1, 0, 6));
        String[] icons = {"⌂", "☷", "⚒", arma ? "◎" : "◇", "⚙"};
        for (int i = 0; i < tabs.length; i++) {
            int index = i;
            // The tab for the current page is drawn as primary; each tab re-renders its own index.
            JButton tab = button(icons[i] + "    " + t(tabs[i]).toUpperCase(lang.locale()), i == page, () -> render(index));
            tab.setPreferredSize(new Dimension(184, 46));
            tab.setHorizontalAlignment(SwingConstants.LEFT);
            tab.setFont(font(13, true));
            tabsPanel.add(tab);
        }
        JPanel tabWrap = box(new BorderLayout());
        tabWrap.add(tabsPanel, BorderLayout.NORTH);
        value.add(tabWrap);
        // The action is empty here because the real handler, added below, needs the language
        // variable as the anchor for its popup.
        JButton language = button(lang.locale().getDisplayLanguage(lang.locale()), false, () -> {});
        language.setIcon(new LanguageFlag(lang));
        language.addActionListener(event -> {
            JPopupMenu languageMenu = new JPopupMenu();
            for (LauncherLanguage next : LauncherLanguage.values()) {
                JMenuItem item = new JMenuItem(next.locale().getDisplayLanguage(next.locale()), new LanguageFlag(next));
                item.addActionListener(actionEvent -> {
                    // Switching language saves the choice and re-renders the current page, so
                    // every text is looked up again in the new column.
                    lang = next;
                    next.save();
                    render(page);
                });
                languageMenu.add(item);
            }
            DownloadQueue.addMenu(languageMenu, language, lang);
            // A negative y equal to the popup height places the menu above the button at the
            // bottom of the sidebar.
            languageMenu.show(language, 0, -languageMenu.getPreferredSize().height);
        });
        JPanel footer = stack();
        String address = GameLinks.address();
        // The CMS button appears only for a non-blank address. URI.create throws
        // IllegalArgumentException on a malformed address; computeIfAbsent then stores nothing, so
        // the attempt repeats on the next render.
        if (!address.isBlank()) try {
            footer.add(profileButtons.computeIfAbsent(lang, locale -> {
                JButton button = button("CMS", false, () -> {});
                CmsButton.attach(frame, button, URI.create(address), locale);
                return button;
            }));
        } catch (IllegalArgumentException error) {
            System.err.println("Invalid CMS URL");
        }
        footer.add(btn("archive", () -> open(archive)));
        footer.add(language);
        footer.add(label("  Launchpad.example   /   " + id, 12, muted));
        value.add(footer, BorderLayout.SOUTH);
        return value;
    }

    void render(int next) {
        // page is set before menu() runs, so the new page's tab is the one highlighted.
        page = next;
        // Removing everything discards all widgets, including unsaved search text and combo
        // selections, on each call.
        body.removeAll();
        body.add(menu(), BorderLayout.WEST);
        JPanel content = box(new BorderLayout(0, 18));
        // The home page fills the area edge to edge with its banner; every other page gets padding
        // and a title header.
        if (next == 0) {
            home(content);
        } else {
            content.setBorder(pad(22, 22));
            JPanel top = box(new BorderLayout(0, 6));
            top.add(label(t(tabs[next]).toUpperCase(lang.locale()) + (next == 2 ? "   /   WORKSHOP" : ""), 28, fg));
            // Page 3 shows the manual key for Arma or "Source Engine"; all other pages show the
            // project title.
            top.add(label(game + "    /    " + (next == 3 ? arma ? t("manual") : "Source Engine" : project.getProperty("title", "Launchpad.example")), 13, muted), BorderLayout.SOUTH);
            content.add(top, BorderLayout.NORTH);
            switch (next) {
                case 1 -> servers(content);
                case 2 -> mods(content);
                case 3 -> content(content);
                case 4 -> settings(content);
            }
        }
        body.add(content);
        body.revalidate();
        body.repaint();
    }

    JPanel banner() {
        JPanel value = new JPanel(new BorderLayout()) {
            protected void paintComponent(Graphics source) {
                var graphics = (Graphics2D) source.create();
                int width = getWidth(), height = getHeight();
                // Cover scaling uses the larger ratio so the image fills both sides. For example,
                // a 1000x500 image in an 800x600 panel gets the ratios 0.8 and 1.2, takes 1.2, is
                // drawn at 1200x600 and starts at x = -200.
                double scale = Math.max((double) width / art.getWidth(), (double) height / art.getHeight());
                int drawWidth = (int) Math.ceil(art.getWidth() * scale), drawHeight = (int) Math.ceil(art.getHeight() * scale);
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                graphics.drawImage(art, (width - drawWidth) / 2, (height - drawHeight) / 2, drawWidth, drawHeight, null);
                // The gradient ends in the background colour with alpha 0, so it fades into
                // transparency instead of towards black.
                Color clear = new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 0);
                // The first gradient darkens the left 42 percent of the width; the second darkens
                // the bottom 40 percent, from full height up to 60 percent.
                graphics.setPaint(new GradientPaint(0, 0, bg, width * 0.42f, 0, clear));
                graphics.fillRect(0, 0, width, height);
                graphics.setPaint(new GradientPaint(0, height, bg, 0, height * 0.60f, clear));
                graphics.fillRect(0, 0, width, height);
                graphics.dispose();
            }
        };
        value.setBorder(pad(22, 24));
        JPanel text = box(new BorderLayout(0, 5));
        text.add(label(game.toUpperCase(Locale.ROOT), 33, fg));
        text.add(label(project.getProperty("subtitle", arma ? "EVERON    /    1989" : "SOURCE ENGINE    /    SANDBOX"), 13, fg), BorderLayout.SOUTH);
        value.add(text, BorderLayout.NORTH);
        // "last" is written by launch only when a server is joined, so this bar appears after the
        // first join.
        String last = pref.get("last", "");
        if (!last.isBlank()) {
            value.add(bar(label(t("last") + "    ·    " + last, 14, fg), btn("join", () -> launch(last))), BorderLayout.SOUTH);
        }
        return value;
    }

    JButton play() {
        JButton value = button("▶    " + t("play").toUpperCase(lang.locale()), true, () -> launch(null));
        value.setFont(font(21, true));
        value.setPreferredSize(new Dimension(222, 58));
        return value;
    }

    void home(JPanel parent) {
        parent.add(banner());
        JPanel value = box(new BorderLayout(0, 15));
        value.setBorder(new EmptyBorder(0, 20, 18, 20));
        JPanel cards = box(new GridLayout(1, 3, 12, 0));
        // Cards for pages 2, 3 and 4; the page 2 card shows the addon count or "…" while a scan
        // runs.
        for (int i : new int[] {2, 3, 4}) {
            JPanel card = card(new BorderLayout());
            card.add(pair(t(tabs[i]), i == 2 ? busy ? "…" : addons.size() + "   /   Workshop" : i == 3 ? arma ? "Everon  ·  Arland" : "Source Engine" : t("options")));
            card.add(button("›", false, () -> render(i)), BorderLayout.EAST);
            cards.add(card);
        }
        value.add(cards, BorderLayout.NORTH);
        JPanel serversPanel = box(new BorderLayout(0, 9));
        serversPanel.add(bar(title(t("servers") + "    ·    " + servers.size()), btn("add", this::addServer)), BorderLayout.NORTH);
        JPanel serversGrid = box(new GridLayout(1, 3, 10, 0));
        // Sorting on !favorite puts favourites (false sorts first) ahead of the rest; the stable
        // sort keeps list order within each group before the first three are taken.
        for (Server server : servers.stream().sorted(Comparator.comparing(entry -> !favorite(entry))).limit(3).toList()) {
            JPanel entry = card(new BorderLayout(5, 5));
            entry.add(pair(server.name(), server.mode() + "  ·  " + server.addr()));
            entry.add(button("▶", true, () -> launch(server.addr())), BorderLayout.EAST);
            serversGrid.add(entry);
        }
        // With no servers at all, quick-add buttons for the first three modes open the add dialog
        // with that category preselected.
        if (servers.isEmpty()) {
            for (String level : Arrays.copyOf(modes, 3)) {
                serversGrid.add(button(level + "    +", false, () -> addServer(level)));
            }
        }
        // A width of 1 with a fixed height lets the layout stretch the row while keeping it 67
        // pixels tall.
        serversGrid.setPreferredSize(new Dimension(1, 67));
        serversPanel.add(serversGrid);
        value.add(serversPanel);
        value.add(bar(pair(folder == null ? t("path") : t("ready"), folder == null ? t("choose") : displayPath(folder)), row(button("Workshop", false, () -> open(workshop)), play())), BorderLayout.SOUTH);
        parent.add(value, BorderLayout.SOUTH);
    }

    String key(Server server) {
        // A name-based UUID of the address, so the same address always gives the same key; it
        // names both the favourite flag in pref and the stored user server entry.
        return UUID.nameUUIDFromBytes(server.addr().getBytes(StandardCharsets.UTF_8)).toString();
    }

    boolean favorite(Server server) {
        return pref.getBoolean(key(server), false);
    }

    void addServer() {
        addServer(modes[0]);
    }

    void addServer(String mode) {
        JTextField name = new JTextField(25), address = new JTextField(25);
        JComboBox<String> category = new JComboBox<>(modes);
        category.setSelectedItem(mode);
        // Cancelling or closing the dialog leaves everything unchanged.
        if (JOptionPane.showConfirmDialog(frame, stack(label(t("name"), 12, muted), name, label("IP : " + port(), 12, muted), address, category), t("add"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // Normalises the address with the default port; any exception it throws lands in the
            // generic error below.
            String value = Library.endpoint(address.getText(), port());
            String title = name.getText().strip();
            if (title.isEmpty()) {
                // An empty name falls back to the normalised address.
                title = value;
            }
            // '|' separates the fields of the stored entry.
            if (title.length() > 64 || title.contains("|") || servers.stream().anyMatch(entry -> entry.addr().equals(value))) {
                throw new IllegalArgumentException();
            }
            Server server = new Server(title, value, (String) category.getSelectedItem(), true);
            // Saved before the in-memory list is updated, and the duplicate check above keeps the
            // UUID key unique among stored entries.
            pref.node("servers").put(key(server), title + "|" + value + "|" + server.mode());
            servers.add(server);
            render(page);
        } catch (Exception e) {
            error();
        }
    }

    void watch(JTextField field, Runnable action) {
        field.getDocument().addDocumentListener(new DocumentListener() {
            // All three document events run the action, so every insert, removal or attribute
            // change refilters.
            public void insertUpdate(DocumentEvent event) {
                action.run();
            }

            public void removeUpdate(DocumentEvent event) {
                action.run();
            }

            public void changedUpdate(DocumentEvent event) {
                action.run();
            }
        });
    }

    JTextField input() {
        var value = new JTextField();
        value.setBorder(new CompoundBorder(new LineBorder(line), pad(9, 12)));
        value.setFont(font(14, false));
        value.setBackground(panel);
        value.setForeground(fg);
        return value;
    }

    JPanel list() {
        return new JPanel() {
            public Dimension getPreferredSize() {
                var value = super.getPreferredSize();
                // The preferred width of 1 never exceeds the viewport, so the viewport stretches
                // the list to its own width, and cards follow the window without a horizontal
                // scrollbar.
                return new Dimension(1, value.height);
            }
        };
    }

    void servers(JPanel parent) {
        JPanel value = box(new BorderLayout(0, 14));
        JTextField search = input();
        JComboBox<String> category = new JComboBox<>();
        category.addItem(t("all"));
        category.addItem("★ " + t("fav"));
        for (String level : modes) {
            category.addItem(level);
        }
        category.setPreferredSize(new Dimension(145, 36));
        value.add(bar(bar(search, row(category, button("+  " + t("add"), true, this::addServer))), label(t("search") + "   / IP", 13, muted)), BorderLayout.NORTH);
        search.putClientProperty("JTextField.placeholderText", t("search"));
        search.setToolTipText(t("search") + "  /  IP");
        JPanel entries = list();
        entries.setOpaque(false);
        entries.setLayout(new BoxLayout(entries, BoxLayout.Y_AXIS));
        JLabel count = label("", 13, muted);
        // Rebuilds the visible rows from servers on every search or category change, then updates
        // the counter.
        Runnable filter = () -> {
            entries.removeAll();
            int shown = 0;
            for (Server server : servers) {
                int selection = category.getSelectedIndex();
                // Index 0 shows all, index 1 only favourites, and index 2 onward maps to
                // modes[index - 2], so Arma's "Modded" at index 5 matches modes[3]. Because &&
                // binds tighter than ||, the three tests act as separate reasons to skip, and the
                // text search matches name, address and mode case-insensitively.
                if (selection == 1 && !favorite(server) || selection >= 2 && !modes[selection - 2].equalsIgnoreCase(server.mode()) || !(server.name() + " " + server.addr() + " " + server.mode()).toLowerCase(Locale.ROOT).contains(search.getText().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                shown++;
                JPanel entry = card(new BorderLayout(12, 0));
                entry.setMaximumSize(new Dimension(10000, 76));
                entry.setPreferredSize(new Dimension(1, 76));
                entry.add(button(favorite(server) ? "★" : "☆", favorite(server), () -> {
                    // Toggling a favourite re-renders the whole page, which resets the search text
                    // and the category selection.
                    pref.putBoolean(key(server), !favorite(server));
                    render(1);
                }), BorderLayout.WEST);
                entry.add(pair(server.name(), server.mode() + "    ·    " + server.addr()));
                JPanel actions = row();
                if (server.local()) {
                    actions.add(button("×", false, () -> {
                        if (JOptionPane.showConfirmDialog(frame, t("remove") + "?  " + server.name(), game, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                            // Removing a user server also deletes its favourite flag, which is
                            // stored under the same key in the root node.
                            pref.node("servers").remove(key(server));
                            pref.remove(key(server));
                            servers.remove(server);
                            render(1);
                        }
                    }));
                }
                actions.add(btn("copy", () -> copy(server.addr())));
                actions.add(button(t("join"), true, () -> launch(server.addr())));
                entry.add(actions, BorderLayout.EAST);
                entries.add(entry);
                entries.add(Box.createVerticalStrut(9));
            }
            count.setText(t("servers") + "    " + shown + " / " + servers.size());
            if (shown == 0) {
                JPanel hint = card(new BorderLayout());
                hint.setMaximumSize(new Dimension(10000, 90));
                // The hint tells an empty server list apart from a filter that matches nothing.
                hint.add(pair(servers.isEmpty() ? t("hint") : t("empty"), "IP : " + port()));
                hint.add(btn("add", this::addServer), BorderLayout.EAST);
                entries.add(hint);
            }
            entries.revalidate();
            entries.repaint();
        };
        category.addActionListener(event -> filter.run());
        watch(search, filter);
        filter.run();
        value.add(scroll(entries));
        parent.add(value);
        parent.add(bar(count, play()), BorderLayout.SOUTH);
    }

    void copy(String text) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }

    void mods(JPanel parent) {
        JPanel value = box(new BorderLayout(0, 14));
        JTextField search = input();
        JComboBox<String> sort = new JComboBox<>(new String[] {t("recent"), t("name"), t("size")});
        JPanel top = box(new GridLayout(2, 1, 0, 12));
        JLabel count = label("", 14, fg);
        top.add(bar(count, row(btn("reload", () -> {
            // scan sets busy before render(2) runs, so the count shows "…" until the scan's done
            // re-renders the page.
            scan();
            render(2);
        }), button("Workshop  ↗", true, () -> open(workshop)))));
        top.add(bar(bar(search, sort), label(t("search") + "  / ID", 13, muted)));
        value.add(top, BorderLayout.NORTH);
        JPanel grid = box(new GridLayout(0, 3, 10, 10));
        JPanel shell = box(new BorderLayout());
        shell.add(grid, BorderLayout.NORTH);
        Runnable show = () -> {
            grid.removeAll();
            // Matches the search text only against the addon's file or folder name,
            // case-insensitively.
            var visible = addons.stream().filter(entry -> entry.path().getFileName().toString().toLowerCase(Locale.ROOT).contains(search.getText().toLowerCase(Locale.ROOT)));
            // Index 0 sorts newest first, 1 by name, 2 largest first.
            Comparator<Library.Addon> order = switch (sort.getSelectedIndex()) {
                case 1 -> Comparator.comparing(entry -> entry.path().getFileName().toString());
                case 2 -> Comparator.comparingLong(Library.Addon::bytes).reversed();
                default -> Comparator.comparingLong(Library.Addon::modified).reversed();
            };
            var result = visible.sorted(order).toList();
            // The MB total covers every scanned addon, not only the filtered ones; 1,048,576 is
            // 2^20, so 5,242,880 bytes prints as 5.0 MB.
            count.setText(busy ? "…" : result.size() + " / " + addons.size() + "    ·    " + String.format(Locale.ROOT, "%.1f MB", addons.stream().mapToLong(Library.Addon::bytes).sum() / 1_048_576.0));
            for (var entry : result) {
                String name = entry.path().getFileName().toString();
                JPanel card = card(new BorderLayout(0, 10));
                card.add(pair(name, (entry.workshop() ? "Workshop" : "Local") + "    ·    " + String.format(Locale.ROOT, "%.1f MB", entry.bytes() / 1_048_576.0)));
                JButton detail = btn(!arma && entry.workshop() ? "open" : "folder", () -> {
                    // Only a non-Arma workshop entry with an all-digit name opens its workshop
                    // page; everything else opens the folder itself, or the parent folder of a
                    // file entry.
                    if (!arma && entry.workshop() && name.matches("[0-9]+")) {
                        open("https://steamcommunity.com/sharedfiles/filedetails/?id=" + name);
                    } else try {
                        Desktop.getDesktop().open((Files.isDirectory(entry.path()) ? entry.path() : entry.path().getParent()).toFile());
                    } catch (Exception e) {
                        error();
                    }
                });
                String modId = modId(name);
                if (arma && !modId.isBlank()) {
                    // The checkbox state is stored as "mod" plus the id, which launchURL reads to
                    // build the -addons list.
                    var enabled = check(modId, pref.getBoolean("mod" + modId, false));
                    enabled.addActionListener(event -> pref.putBoolean("mod" + modId, enabled.isSelected()));
                    card.add(bar(enabled, detail), BorderLayout.SOUTH);
                } else {
                    card.add(detail, BorderLayout.SOUTH);
                }
                card.setPreferredSize(new Dimension(1, 112));
                grid.add(card);
            }
            if (result.isEmpty()) grid.add(pair(busy ? "…" : t("empty"), arma ? displayPath(modDir) : folder == null ? t("choose") : "Steam / " + id));
            // Fill the last row so the cards keep their width.
            while (grid.getComponentCount() % 3 != 0) {
                grid.add(box(new BorderLayout()));
            }
            shell.revalidate();
            shell.repaint();
        };
        watch(search, show);
        sort.addActionListener(event -> show.run());
        show.run();
        value.add(scroll(shell));
        parent.add(value);
        parent.add(bar(btn("settings", () -> render(4)), play()), BorderLayout.SOUTH);
    }

    // Mod folders are named by, or end with "_" and, a 16-digit hex id.
    String modId(String name) {
        // For example, "Name_0123456789abcdef" and "0123456789ABCDEF" both return
        // "0123456789ABCDEF". A 17-digit hex name without an underscore does not match, because
        // the 16 digits must follow the start of the name or an underscore.
        var matcher = Pattern.compile("(?i)(?:^|_)([a-f0-9]{16})$").matcher(name);
        return matcher.find() ? matcher.group(1).toUpperCase(Locale.ROOT) : "";
    }

    void content(JPanel parent) {
        JPanel grid = box(new GridLayout(0, 2, 12, 12));
        if (arma) {
            int done = 0, index = 0;
            for (String course : List.of("Bootcamp", "Conflict · Everon", "Combat Ops · Arland", "Game Master")) {
                JPanel card = card(new BorderLayout());
                // Completion is stored per course title, and ticking a box re-renders the page so
                // the counter below updates.
                var box = check(t("done"), pref.getBoolean("course." + course, false));
                if (box.isSelected()) {
                    done++;
                }
                box.addActionListener(event -> {
                    pref.putBoolean("course." + course, box.isSelected());
                    render(3);
                });
                // The scenes image is a 2x2 grid, one tile per course.
                int slot = index++;
                // Each tile is cut 3 pixels inside its quarter. For an 800x600 image, slot 3
                // starts at (403, 303) and is 394x294.
                int width = scenes.getWidth() / 2, height = scenes.getHeight() / 2;
                var pic = scenes.getSubimage(slot % 2 * width + 3, slot / 2 * height + 3, width - 6, height - 6);
                var preview = new JPanel() {
                    protected void paintComponent(Graphics source) {
                        var graphics = (Graphics2D) source.create();
                        smooth(graphics);
                        int w = getWidth(), h = getHeight();
                        // Clipping to a rounded rectangle keeps the scaled picture inside the
                        // card's rounded corners.
                        graphics.setClip(new RoundRectangle2D.Double(0, 0, w, h, 13, 13));
                        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                        double scale = Math.max((double) w / pic.getWidth(), (double) h / pic.getHeight());
                        int drawWidth = (int) Math.ceil(pic.getWidth() * scale), drawHeight = (int) Math.ceil(pic.getHeight() * scale);
                        graphics.drawImage(pic, (w - drawWidth) / 2, (h - drawHeight) / 2, drawWidth, drawHeight, null);
                        graphics.dispose();
                    }
                };
                card.setBorder(pad(10, 10));
                card.add(preview);
                JPanel footer = bar(title(course), box);
                footer.setBorder(new EmptyBorder(10, 3, 0, 0));
                card.add(footer, BorderLayout.SOUTH);
                grid.add(card);
            }
            parent.add(bar(label(t("done") + "    " + done + " / 4", 15, accent), row(button("Workshop", false, () -> open(workshop)), play())), BorderLayout.SOUTH);
        } else {
            // In each Library.games row, index 0 is the shown title, 1 is what detect looks for, 2
            // is the mount label passed to mountLine, and 3 is the Steam store app id.
            for (var game : Library.games) {
                var found = Library.detect(folder, game[1]);
                JPanel card = card(new BorderLayout(8, 6));
                card.add(title(game[0]), BorderLayout.NORTH);
                card.add(label(found == null ? t("missing") : found.toString(), 12, muted));
                boolean mounted = false;
                if (found != null && folder != null) try {
                    // Mounted means the config holds exactly the mount line; any error while
                    // reading it leaves mounted false.
                    mounted = Library.config(folder).lines().anyMatch(Library.mountLine(game[2], found)::equals);
                } catch (Exception ignored) {}
                // If the game is not found the card links to the Steam store. Without a game
                // folder the button leads to settings; otherwise it toggles the mount, drawn as
                // primary while unmounted and guarded by a confirmation prompt.
                var action = found == null ? button("Steam  ↗", false, () -> open("https://store.steampowered.com/app/" + game[3] + "/")) : folder == null ? btn("path", () -> render(4)) : button(t(mounted ? "unmount" : "mount"), !mounted, () -> {
                    if (JOptionPane.showConfirmDialog(frame, t("backup"), game[0], JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                        return;
                    }
                    try {
                        Library.toggle(folder, game, found);
                        render(3);
                    } catch (Exception e) {
                        error();
                    }
                });
                card.add(bar(label(game[2], 13, accent), action), BorderLayout.SOUTH);
                grid.add(card);
            }
            parent.add(bar(btn("reload", () -> render(3)), play()), BorderLayout.SOUTH);
        }
        parent.add(grid);
    }

    JCheckBox check(String text, boolean selected) {
        var value = new JCheckBox(text, selected);
        value.setOpaque(false);
        value.setForeground(fg);
        value.setFont(font(13, false));
        return value;
    }

    void choose(boolean modFolder) {
        var chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // A mod folder is accepted without a check, while a game folder must pass valid. Both
        // choices start a fresh scan and re-render settings.
        var path = chooser.getSelectedFile().toPath().toAbsolutePath();
        if (modFolder) {
            modDir = path;
            pref.put("mods", path.toString());
        } else {
            if (!valid(path)) {
                error();
                return;
            }
            folder = path;
            pref.put("path", path.toString());
        }
        scan();
        render(4);
    }

    String displayPath(Path path) {
        Path home = Path.of(System.getProperty("user.home"));
        // For example, with home /home/u, /home/u/games/gmod shows as "~ / games/gmod"; paths
        // outside home print in full.
        return path.startsWith(home) ? "~ / " + home.relativize(path) : path.toString();
    }

    void settings(JPanel parent) {
        JPanel value = box(new BorderLayout(0, 16));
        JPanel paths = card(new BorderLayout(0, 8));
        paths.add(bar(pair(t("path"), folder == null ? t("choose") : displayPath(folder)), btn("find", () -> choose(false))));
        if (arma) {
            paths.add(bar(pair(t("mods"), displayPath(modDir)), btn("find", () -> choose(true))), BorderLayout.SOUTH);
        }
        value.add(paths, BorderLayout.NORTH);
        JPanel columns = box(new GridLayout(1, 2, 12, 12));
        JPanel video = card(new BorderLayout(0, 12));
        JPanel options = card(new BorderLayout(0, 12));
        video.add(title(t("video")), BorderLayout.NORTH);
        options.add(title(t("options")), BorderLayout.NORTH);
        JComboBox<String> display = new JComboBox<>(arma ? new String[] {t("fullscreen"), t("window")} : new String[] {t("fullscreen"), t("window"), t("borderless")});
        // Cloned so that replacing index 6, the no-limit entry, with its translation does not
        // change the shared Library.rates array that options reads.
        String[] rates = Library.rates.clone();
        rates[6] = t("nocap");
        JComboBox<String> size = new JComboBox<>(Library.sizes);
        JComboBox<String> frames = new JComboBox<>(rates);
        // These defaults (2, 0, 6, false, true) match the ones launchURL uses when it reads the
        // same keys.
        size.setSelectedIndex(pref.getInt("res", 2));
        display.setSelectedIndex(pref.getInt("display", 0));
        frames.setSelectedIndex(pref.getInt("fps", 6));
        JCheckBox vsync = check("V-Sync", pref.getBoolean("vs", false));
        JCheckBox splash = check(t("skip"), pref.getBoolean("skip", true));
        // The fourth row is the splash checkbox for Arma and V-Sync otherwise; for the other game
        // the splash checkbox sits in the options card instead.
        JPanel rows = stack(display, size, bar(label("FPS", 14, fg), frames), arma ? splash : vsync);
        rows.setPreferredSize(new Dimension(1, 183));
        JPanel cap = box(new BorderLayout());
        cap.add(rows, BorderLayout.NORTH);
        video.add(cap);
        columns.add(video);
        JTextArea output = new JTextArea();
        output.setEditable(false);
        output.setLineWrap(true);
        output.setWrapStyleWord(true);
        output.setOpaque(false);
        output.setForeground(muted);
        output.setFont(new Font("Monospaced", Font.PLAIN, 13));
        Runnable show = () -> {
            // For Arma the resolution box is shown only in windowed mode, the only mode in which
            // options passes a size.
            size.setVisible(!arma || display.getSelectedIndex() == 1);
            // Previews the arguments the current selection would produce, before anything is
            // saved.
            output.setText(String.join(" ", options(size.getSelectedIndex(), display.getSelectedIndex(), frames.getSelectedIndex(), vsync.isSelected(), splash.isSelected())));
        };
        for (JComboBox<String> entry : List.of(display, size, frames)) {
            entry.addActionListener(event -> show.run());
        }
        vsync.addActionListener(event -> show.run());
        splash.addActionListener(event -> show.run());
        show.run();
        options.add(output);
        options.add(stack(arma ? label("Steam   /   " + id, 13, muted) : splash, btn("copy", () -> copy(output.getText())), btn("verify", () -> open("steam://validate/" + id))), BorderLayout.SOUTH);
        columns.add(options);
        value.add(columns);
        parent.add(value);
        parent.add(row(button(t("save"), true, () -> {
            pref.putInt("res", size.getSelectedIndex());
            pref.putInt("display", display.getSelectedIndex());
            pref.putInt("fps", frames.getSelectedIndex());
            pref.putBoolean("vs", vsync.isSelected());
            pref.putBoolean("skip", splash.isSelected());
            // Stored options reach the launch URL only while "custom" is true.
            pref.putBoolean("custom", true);
            render(0);
        }), btn("reset", () -> {
            // Reset also clears "custom", so launches go back to passing no video options.
            for (String key : List.of("custom", "display", "res", "fps", "vs", "skip")) {
                pref.remove(key);
            }
            render(4);
        })), BorderLayout.SOUTH);
    }

    List<String> options(int resolution, int window, int limit, boolean vsync, boolean splash) {
        if (!arma) {
            return Library.options(resolution, window, limit, vsync, splash);
        }
        List<String> value = new ArrayList<>();
        // Splits a size entry such as "1280x720" into width and height; V-Sync is ignored for
        // Arma.
        String[] size = Library.sizes[resolution].split("x");
        if (window == 1) {
            value.addAll(List.of("-window", "-screenWidth", size[0], "-screenHeight", size[1]));
        }
        if (splash) {
            value.add("-noSplash");
        }
        // Index 6 means no frame cap, so no -maxFPS argument is added.
        if (limit != 6) {
            value.addAll(List.of("-maxFPS", Library.rates[limit]));
        }
        return value;
    }

    // Launch arguments are passed to Steam URL-encoded inside "//.../".
    String launchURL(String ip) {
        List<String> value = new ArrayList<>();
        // Without a saved custom configuration, no video options are added.
        if (pref.getBoolean("custom", false)) {
            value.addAll(options(pref.getInt("res", 2), pref.getInt("display", 0), pref.getInt("fps", 6), pref.getBoolean("vs", false), pref.getBoolean("skip", true)));
        }
        if (arma) {
            // Only mods found in the current scan and switched on count; ids are deduplicated and
            // joined with commas.
            String mods = addons.stream().map(entry -> modId(entry.path().getFileName().toString())).filter(entry -> !entry.isBlank() && pref.getBoolean("mod" + entry, false)).distinct().collect(Collectors.joining(","));
            if (!mods.isEmpty()) {
                value.addAll(List.of("-addons", mods));
            }
        }
        if (ip != null) {
            value.add(arma ? "-client" : "+connect");
            value.add(Library.endpoint(ip, port()));
        }
        String query = value.isEmpty() ? "" : "//" + URLEncoder.encode(String.join(" ", value), StandardCharsets.UTF_8).replace("+", "%20") + "/";
        return "steam://run/" + id + query;
    }

    void launch(String ip) {
        // Only joining a server updates "last"; the play button passes null and keeps the previous
        // value.
        if (ip != null) pref.put("last", ip);
        open(launchURL(ip));
    }
}
