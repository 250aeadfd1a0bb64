/*
 * Runs CmsProfileClient over HTTPS against a local CmsStub server and checks pairing, profile sync
 * and the 403 refusal in one pass, since each step needs the token or used code left by the one
 * before.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/// CmsProfileClient against the CMS stand-in from stubs/.
class CmsTest {
    @Test
    void pairsSyncsAndDropsTheTokenOn403() throws Exception {
        // Port 0 lets the system pick a free port, and the one listed code is the only code the
        // server will trade for a token.
        var server = CmsStub.start(0, Path.of("stubs/profile.json"), List.of("0123456789abcdef01234567"));
        try (var client = new CmsProfileClient(URI.create("https://localhost:" + server.getAddress().getPort() + "/"))) {
            assertThrows(IllegalArgumentException.class, () -> client.pair("NOT-A-CODE"));
            client.pair("0123456789abcdef01234567");
            assertTrue(client.profileJson().contains("\"Local Player\""));
            // The code is used up, so pairing again is refused with 403 and leaves no token.
            assertEquals("CMS response 403", assertThrows(IOException.class, () -> client.pair("0123456789abcdef01234567")).getMessage());
            assertFalse(client.connected());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
