/*
 * The Garry's Mod side of the launcher's game library: finding the install among the Steam
 * libraries, listing its addons, mounting other Source games' content through
 * garrysmod/cfg/mount.cfg, building launch options and normalising server addresses.
 */
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/// Game folder, addons, content mounts, launch options and server addresses.
final class Library {
    /// One addon: a folder or .gma file, its total size in bytes and last change in epoch ms.
    record Addon(Path path, long bytes, long modified, boolean workshop) {}

    /**
     * Each row is the shown title, the content folder that detect looks for under a Steam
     * library's steamapps/common, the mount label written to mount.cfg, and the Steam app id.
     */
    static final String[][] games = {
        {"Counter-Strike: Source", "Counter-Strike Source/cstrike", "cstrike", "240"},
        {"Team Fortress 2", "Team Fortress 2/tf", "tf", "440"},
        {"Half-Life 2: Episode One", "Half-Life 2/episodic", "episodic", "380"},
        {"Half-Life 2: Episode Two", "Half-Life 2/ep2", "ep2", "420"},
        {"Portal", "Portal/portal", "portal", "400"},
        {"Day of Defeat: Source", "Day of Defeat Source/dod", "dod", "300"}};
    static final String[] modes = {"Sandbox", "DarkRP", "TTT", "Prop Hunt"};
    // Index 2 is the default resolution.
    static final String[] sizes = {"1280x720", "1600x900", "1920x1080", "2560x1440", "3840x2160"};
    // Index 6 means no frame cap; Hub shows its translation instead of this value.
    static final String[] rates = {"30", "60", "75", "120", "144", "240", "0"};
    private static final String MOUNT = "garrysmod/cfg/mount.cfg";

    private Library() {}

    /// Addons of the game folder (local addons and workshop downloads), or of mods when given.
    static List<Addon> scan(Path game, Path mods) throws IOException {
        List<Addon> value = new ArrayList<>();
        if (mods != null) {
            add(value, mods, true);
        } else if (game != null) {
            add(value, game.resolve("garrysmod/addons"), false);
            // Workshop items download to steamapps/workshop/content/4000/<item id>.
            add(value, game.resolveSibling("../workshop/content/4000").normalize(), true);
        }
        return value;
    }

    private static void add(List<Addon> value, Path folder, boolean workshop) throws IOException {
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> entries = Files.list(folder)) {
            for (Path entry : entries.toList()) {
                long bytes;
                try (Stream<Path> files = Files.walk(entry)) {
                    bytes = files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
                }
                value.add(new Addon(entry, bytes, Files.getLastModifiedTime(entry).toMillis(), workshop));
            }
        }
    }

    /// The saved folder while it is still an install, else the first one in a Steam library.
    static Path find(String saved) {
        if (!saved.isBlank() && valid(Path.of(saved))) return Path.of(saved);
        return roots().stream().map(root -> root.resolve("steamapps/common/GarrysMod")).filter(Library::valid).findFirst().orElse(null);
    }

    /// Steam's usual install folders that exist here, plus the libraries their libraryfolders.vdf lists.
    static List<Path> roots() {
        String home = System.getProperty("user.home");
        Set<Path> value = new LinkedHashSet<>();
        for (Path steam : List.of(Path.of(home, ".steam", "steam"), Path.of(home, ".local", "share", "Steam"),
                Path.of(home, "Library", "Application Support", "Steam"), Path.of("C:", "Program Files (x86)", "Steam"))) {
            if (!Files.isDirectory(steam)) continue;
            value.add(steam);
            try {
                Matcher matcher = Pattern.compile("\"path\"\\s+\"([^\"]+)\"").matcher(Files.readString(steam.resolve("steamapps/libraryfolders.vdf")));
                while (matcher.find()) value.add(Path.of(matcher.group(1).replace("\\\\", "\\")));
            } catch (IOException ignored) {}
        }
        return new ArrayList<>(value);
    }

    static boolean valid(Path path) {
        return Files.isRegularFile(path.resolve("garrysmod/gameinfo.txt"));
    }

    /// The content folder key beside the game folder, else in any Steam library; null when absent.
    static Path detect(Path folder, String key) {
        List<Path> common = new ArrayList<>();
        if (folder != null) common.add(folder.toAbsolutePath().getParent());
        roots().forEach(root -> common.add(root.resolve("steamapps/common")));
        return common.stream().filter(Objects::nonNull).map(path -> path.resolve(key)).filter(Files::isDirectory).findFirst().orElse(null);
    }

    /// The text of mount.cfg, or an empty mount block when the file does not exist yet.
    static String config(Path folder) throws IOException {
        Path file = folder.resolve(MOUNT);
        return Files.exists(file) ? Files.readString(file) : "\"mountcfg\"\n{\n}\n";
    }

    static String mountLine(String label, Path found) {
        return "\t\"" + label + "\"\t\"" + found + "\"";
    }

    /// Removes the game's mount line when present, else adds it, keeping the old file as mount.cfg.bak.
    static void toggle(Path folder, String[] game, Path found) throws IOException {
        Path file = folder.resolve(MOUNT);
        String line = mountLine(game[2], found), text = config(folder);
        List<String> lines = new ArrayList<>(text.lines().toList());
        if (!lines.remove(line)) {
            int end = lines.lastIndexOf("}");
            if (end < 0) throw new IOException("No mount block in " + file);
            lines.add(end, line);
        }
        Files.createDirectories(file.getParent());
        if (Files.exists(file)) Files.copy(file, file.resolveSibling("mount.cfg.bak"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(file, String.join("\n", lines) + "\n");
    }

    /// Source engine launch options; window 0 is fullscreen, 1 windowed, 2 borderless.
    static List<String> options(int resolution, int window, int limit, boolean vsync, boolean splash) {
        String[] size = sizes[resolution].split("x");
        List<String> value = new ArrayList<>(switch (window) {
            case 0 -> List.of("-fullscreen");
            case 1 -> List.of("-windowed");
            default -> List.of("-windowed", "-noborder");
        });
        value.addAll(List.of("-w", size[0], "-h", size[1]));
        if (limit != 6) value.addAll(List.of("+fps_max", rates[limit]));
        if (vsync) value.addAll(List.of("+mat_vsync", "1"));
        if (splash) value.add("-novid");
        return value;
    }

    /// The address as host:port, with port added when the address has none.
    static String endpoint(String address, int port) {
        URI uri = URI.create("//" + address.strip());
        if (uri.getHost() == null || !uri.getRawPath().isEmpty()) throw new IllegalArgumentException("Invalid address: " + address);
        return uri.getHost() + ":" + (uri.getPort() < 0 ? port : uri.getPort());
    }
}
