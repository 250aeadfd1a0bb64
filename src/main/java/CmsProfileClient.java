/*
 * Talks to a site over HTTPS in two steps: pair trades a one-time code for a bearer token held in
 * memory, and profileJson then sends that token to fetch profile JSON. Both go through request,
 * which accepts only 200 responses labelled as JSON. A 403 drops the token, so connected() turns
 * false and the caller must pair again.
 */
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// HTTPS client for the Fantom CMS companion profile.
public final class CmsProfileClient implements AutoCloseable {
    /**
     * Matches only this exact compact body with a 64-character lowercase hex token. Whitespace,
     * reordered fields or extra fields make pair fail, and expires_in is checked for digits but
     * not kept.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "\\{\"token\":\"([0-9a-f]{64})\",\"expires_in\":[0-9]+\\}");
    private final URI site;
    /**
     * Redirects are not followed, so any 3xx reply fails the status check in request.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    private String bearer;

    public CmsProfileClient(URI site) {
        // A path ending in / keeps resolve from dropping its last segment. With base path /cms/ a
        // view resolves under /cms/index.php, while /cms would resolve to /index.php.
        if (!"https".equals(site.getScheme()) || site.getHost() == null || site.getUserInfo() != null
                || !site.getPath().endsWith("/") || site.getRawQuery() != null || site.getRawFragment() != null)
            throw new IllegalArgumentException("CMS HTTPS base URL required");
        this.site = site;
    }

    private String request(String view, String auth) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(site.resolve("index.php?view=" + view))
                .timeout(Duration.ofSeconds(12))
                .header("Authorization", "Bearer " + auth);
        if (view.equals("pair")) request.POST(HttpRequest.BodyPublishers.noBody());
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // A 403 clears the token before the error is thrown, so the next caller sees connected()
        // as false.
        if (response.statusCode() == 403) close();
        if (response.statusCode() != 200 || !response.headers().firstValue("Content-Type")
                .orElse("").startsWith("application/json")) throw new IOException("CMS response " + response.statusCode());
        return response.body();
    }

    /// Exchanges a one-time website code and keeps the bearer token in memory.
    public void pair(String code) throws IOException, InterruptedException {
        // Exactly 24 lowercase hex characters; the code itself is sent as the bearer credential of
        // the POST.
        if (!code.matches("[0-9a-f]{24}")) throw new IllegalArgumentException("Invalid code");
        Matcher matcher = TOKEN.matcher(request("pair", code));
        if (!matcher.matches()) throw new IOException("Invalid CMS response");
        bearer = matcher.group(1);
    }

    /// Returns the JSON profile for launcher UI rendering.
    public String profileJson() throws IOException, InterruptedException {
        if (bearer == null) throw new IllegalStateException("Pair first");
        return request("sync", bearer);
    }

    public boolean connected() {
        return bearer != null;
    }

    @Override
    public void close() {
        bearer = null;
    }
}
