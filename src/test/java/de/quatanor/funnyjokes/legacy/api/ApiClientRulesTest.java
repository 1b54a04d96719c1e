/*
 * Tests the API client's disk cache and error handling against the stub server that AppTestBase
 * starts. Instead of waiting, cache age is simulated by moving back the fetch time stored at the
 * start of each cache file. Server data is changed behind the client's back with raw HTTP posts.
 * Each count therefore shows whether an answer came from the cache or from the server.
 */
package de.quatanor.funnyjokes.legacy.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.quatanor.funnyjokes.legacy.AppTestBase;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;

/** The client's cache and error rules against the stand-in backend. */
public class ApiClientRulesTest extends AppTestBase {

    /** Moves every cache entry's fetch time back (ProtoCache: 8-byte little-endian time first). */
    private void ageCache(long ms) throws IOException {
        // listFiles() returns null for a missing directory, so proto_v2 must already exist; .meta
        // files hold no fetch time and are skipped.
        File[] files = new File(app.getCacheDir(), "proto_v2").listFiles();
        for (File file : files) {
            if (file.getName().endsWith(".meta")) {
                continue;
            }
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            byte[] time = new byte[8];
            raf.readFully(time);
            long fetchedAt = 0;
            // Rebuilds the little-endian long from the top byte down: bytes 10 27 00 00 00 00 00
            // 00 (hex) give 0x2710 = 10000 ms.
            for (int i = 7; i >= 0; i--) {
                fetchedAt = (fetchedAt << 8) | (time[i] & 0xFF);
            }
            fetchedAt -= ms;
            // Writes the earlier time back low byte first, the order it was read in.
            for (int i = 0; i < 8; i++) {
                time[i] = (byte) (fetchedAt >>> (8 * i));
            }
            raf.seek(0);
            raf.write(time);
            raf.close();
        }
    }

    private int count(ProtoMessages.CategoryListProtoMsg list, String slug) {
        for (ProtoMessages.CategoryProtoMsg category : list.categories) {
            if (category.slug.equals(slug)) {
                return category.jokeCount;
            }
        }
        return -1;
    }

    /** A post from another device: straight to the server, past this app's cache. */
    private void postElsewhere(String content) throws Exception {
        // Signs in as ben over plain HTTP, so the client's own session and cache stay untouched.
        String form = "email=ben%40example.com&password=ben-pass-1";
        String token = ProtoMessages.AuthResponseProtoMsg.decode(post("/auth/login", null, form)).token;
        post("/jokes", token, "categorySlug=one-liners&content=" + URLEncoder.encode(content, "UTF-8"));
    }

    private byte[] post(String path, String token, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        conn.getOutputStream().write(form.getBytes("UTF-8"));
        // getInputStream() throws IOException on an error status, so a failed login or post stops
        // the test here.
        return conn.getInputStream().readAllBytes();
    }

    @Test
    public void freshEntriesAreServedAndOnlyOlderOnesRefreshed() throws Exception {
        int before = count(client().getCategories("en"), "one-liners");
        postElsewhere("A fresh cache entry walks into a bar. Nobody notices the new joke.");
        // Still the old count: the post reached the server but not this client's cached answer.
        assertEquals(before, count(client().getCategories("en"), "one-liners"));
        // A user refresh right after the fetch still gets the entry; an older one asks again.
        assertEquals(before, count(client().getCategories("en", true), "one-liners"));
        // Ages the entry past the user-refresh threshold while, as the next two asserts show,
        // still inside the TTL: only the refreshing call goes to the server.
        ageCache(ProtoCache.USER_REFRESH_MIN_AGE_MS + 1000);
        assertEquals(before, count(client().getCategories("en"), "one-liners"));
        assertEquals(before + 1, count(client().getCategories("en", true), "one-liners"));
        // Past the TTL the entry is fetched again without a refresh.
        postElsewhere("Expired entries never get the punchline in time.");
        // Ages the refreshed entry again, past the TTL this time, so the plain call below sees
        // both posts.
        ageCache(ProtoCache.TTL_CATEGORIES_MS + 1000);
        assertEquals(before + 2, count(client().getCategories("en"), "one-liners"));
    }

    @Test
    public void changesClearWhatTheyMakeStale() throws Exception {
        signIn("clara");
        int jokeId = client().getCategoryJokes("one-liners", 1, 20, "new", "en").jokes.get(0).id;
        // Fetched first so the joke is cached before the rating and favorite change it.
        ProtoMessages.JokeProtoMsg joke = client().getJoke(jokeId, false);
        client().rateJoke(jokeId, 5);
        client().addFavorite(jokeId);
        // Same call without refresh: the new values can only come from the server if rateJoke and
        // addFavorite dropped the cached joke.
        ProtoMessages.JokeProtoMsg after = client().getJoke(jokeId, false);
        assertEquals(joke.ratingCount + 1, after.ratingCount);
        assertEquals(5, after.myRating);
        assertTrue(after.isFavorited);
        assertEquals(jokeId, client().getFavorites(1).jokes.get(0).id);
    }

    @Test
    public void staleEntriesServeWhenTheServerIsGoneAndErrorsCarryItsMessage() throws Exception {
        try {
            client().login("anna@example.com", "wrong-password");
            fail("signed in with a wrong password");
        } catch (ApiException e) {
            assertEquals(401, e.getStatusCode());
            // The message is the server's own error text.
            assertEquals("Invalid email or password", e.getMessage());
        }
        try {
            client().getJoke(999999, false);
            fail("found a joke that does not exist");
        } catch (ApiException e) {
            assertEquals(404, e.getStatusCode());
            assertEquals("Joke not found", e.getMessage());
        }

        int before = count(client().getCategories("en"), "one-liners");
        server.stop();
        ageCache(ProtoCache.TTL_CATEGORIES_MS + 1000);
        // With the server stopped, even a refresh past the TTL falls back to the expired entry
        // instead of failing.
        assertEquals(before, count(client().getCategories("en", true), "one-liners"));
        try {
            // Nothing was ever cached for de, so there is no entry to fall back on and the
            // IOException surfaces.
            client().getCategories("de");
            fail("served categories that were never fetched");
        } catch (IOException expected) {
        }
    }
}
