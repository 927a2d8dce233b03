/*
 * Tests DomainManager's domain page and the order in which candidate base URLs are tried. Domains
 * come from the page at the stored s3 URL after decoding. The init response adds backup URLs, and
 * the last good URL goes first. The resulting list is kept, so a second init returns it again.
 * Decoding gives nothing for pages of another version, without the data script, or with content
 * that is not JSON.
 */
package domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

import testing.SdkTestBase;

/** The domain page and the order in which domains are tried. */
public class DomainManagerTest extends SdkTestBase {

    /** The page's protocol: the JSON XORed with the key, in Base64. */
    private static String page(String json) {
        byte[] key = "REPLACE_WITH_DOMAIN_XOR_KEY".getBytes(StandardCharsets.UTF_8);
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        // The key repeats: each byte is XORed with the key byte at its index modulo the key
        // length.
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % key.length];
        return "<html><script>var d=\"" + Base64.getEncoder().encodeToString(data) + "\";</script></html>";
    }

    @Test
    public void domainsFromThePageFollowTheBackEndsAndLastGoodUrl() throws Exception {
        Files.write(new File(activity.getFilesDir(), "domain.html").toPath(),
                page("{\"v\":1,\"domains\":[\"https://x.example/\",\"\",\"https://y.example/\"]}").getBytes(StandardCharsets.UTF_8));
        activity.getSharedPreferences("qnsdk_domain", Context.MODE_PRIVATE).edit()
                .putString("s3_url", server.url() + "domain.html").putString("bak_urls", "[\"https://old.example/\"]").commit();
        DomainManager domains = DomainManager.getInstance();
        domains.init(activity);
        // Before any init success, the candidates are the base that was passed in, then the stored
        // backup list.
        assertEquals(List.of("n", "https://old.example/"), domains.getCandidates("n"));

        AtomicReference<List<String>> fetched = new AtomicReference<>();
        domains.fetchS3Domains(fetched::set);
        waitFor(() -> fetched.get() != null);
        // The empty entry in the page is dropped, leaving the two domains in page order.
        assertEquals(List.of("https://x.example/", "https://y.example/"), fetched.get());

        domains.onInitSuccess(new JSONObject("{\"bakUrl\":[\"https://a.example/\",\"https://x.example/\"]}"), server.url());
        List<String> order = List.of(server.url(), "n", "https://a.example/", "https://x.example/", "https://y.example/");
        // After init success the order is the good URL, the passed base, the response's bakUrl
        // entries, then the page domains not already listed. So x.example appears once and
        // old.example is gone, and the s3 URL is cleared.
        assertEquals(order, domains.getCandidates("n"));
        assertEquals(server.url(), cfg.baseUrl);
        assertEquals("", domains.getS3Url());

        domains.init(activity);                                   // kept across starts
        assertEquals(order, domains.getCandidates("n"));
    }

    @Test
    public void pagesOfAnotherVersionOrShapeGiveNoDomains() {
        // Version 2, a page with no data script and content that is not JSON each give an empty
        // list.
        assertTrue(DomainManager.decodeDomains(page("{\"v\":2,\"domains\":[\"https://x.example/\"]}")).isEmpty());
        assertTrue(DomainManager.decodeDomains("<html>no data</html>").isEmpty());
        assertTrue(DomainManager.decodeDomains(page("not json")).isEmpty());
    }
}
