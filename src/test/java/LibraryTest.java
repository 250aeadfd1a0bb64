/*
 * Exercises Library against a Steam tree built in a JUnit temporary folder. It covers addon
 * scanning with sizes, content detection, the mount.cfg toggle, server address normalising and
 * launch option building.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryTest {
    @TempDir Path steam;

    /**
     * Writes the one file that valid checks for. It returns the GarrysMod folder, whose parent is
     * the common folder that detect searches first.
     */
    Path game() throws Exception {
        Path game = Files.createDirectories(steam.resolve("steamapps/common/GarrysMod/garrysmod"));
        Files.writeString(game.resolve("gameinfo.txt"), "\"GameInfo\"{}");
        return game.getParent();
    }

    @Test
    void scanListsLocalAddonsAndWorkshopItemsWithSizes() throws Exception {
        Path game = game();
        // The sizes are the bytes written here: 300 for the local addon's one file and 700 for the
        // workshop item. Scan finds the workshop item under workshop/content/4000 beside common.
        Files.write(Files.createDirectories(game.resolve("garrysmod/addons/wiremod/lua")).resolve("init.lua"), new byte[300]);
        Files.write(Files.createDirectories(steam.resolve("steamapps/workshop/content/4000/104691717")).resolve("item.gma"), new byte[700]);
        List<Library.Addon> addons = Library.scan(game, null);
        assertEquals(2, addons.size());
        assertEquals(List.of("wiremod:300:false", "104691717:700:true"), addons.stream().map(addon -> addon.path().getFileName() + ":" + addon.bytes() + ":" + addon.workshop()).toList());
        assertTrue(Library.valid(game));
        assertEquals(List.of(), Library.scan(null, null));
    }

    @Test
    void mountTogglesInTheConfigAndBack() throws Exception {
        Path game = game();
        String[] css = Library.games[0];
        // The content folder does not exist yet, so null is expected.
        assertNull(Library.detect(game, css[1]));
        Path found = Files.createDirectories(steam.resolve("steamapps/common").resolve(css[1]));
        assertEquals(found, Library.detect(game, css[1]));
        // The first toggle inserts the line before the closing brace of the default empty block.
        // The second removes that exact line, restores the empty block and keeps the prior file as
        // mount.cfg.bak.
        Library.toggle(game, css, found);
        assertTrue(Library.config(game).lines().anyMatch(Library.mountLine(css[2], found)::equals));
        assertEquals("\"mountcfg\"\n{\n" + Library.mountLine(css[2], found) + "\n}\n", Library.config(game));
        Library.toggle(game, css, found);
        assertEquals("\"mountcfg\"\n{\n}\n", Library.config(game));
        assertTrue(Files.exists(game.resolve("garrysmod/cfg/mount.cfg.bak")));
    }

    @Test
    void endpointAddsTheDefaultPortAndRefusesBlank() {
        // Spaces are stripped and the default 27015 is added, while an explicit port such as 27020
        // is kept.
        assertEquals("play.example.net:27015", Library.endpoint(" play.example.net ", 27015));
        assertEquals("play.example.net:27020", Library.endpoint("play.example.net:27020", 27015));
        assertThrows(IllegalArgumentException.class, () -> Library.endpoint("  ", 27015));
    }

    @Test
    void optionsFollowTheWindowModeAndCaps() {
        // Rate index 6 adds no fps_max. In the second call size 2 gives 1920x1080, rate 4 gives
        // 144 and splash adds -novid.
        assertEquals(List.of("-fullscreen", "-w", "1280", "-h", "720"), Library.options(0, 0, 6, false, false));
        assertEquals(List.of("-windowed", "-w", "1920", "-h", "1080", "+fps_max", "144", "-novid"), Library.options(2, 1, 4, false, true));
    }
}
