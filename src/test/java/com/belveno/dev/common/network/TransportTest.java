/*
 * Runs Transport against a local HTTP server that records each request as "method URI content-type
 * body". The server answers {"success":true} with 404 for /missing and 200 for any other path. The
 * tests cover form-encoded and JSON calls for each verb, multipart upload, and how error statuses
 * and connection failures surface under each constructor flag. A server on a fresh port starts
 * before each test and stops after it.
 */
package com.belveno.dev.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    /**
     * Holds the upload file and deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Each request the server saw: method, URI, content type and body. */
    private final List<String> seen = new ArrayList<>();
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // ISO-8859-1 maps each byte to one char, so any body bytes can be compared as
                // text.
                String body = new String(readAll(exchange.getRequestBody()), "ISO-8859-1");
                synchronized (seen) {
                    // A request with no Content-Type records "null", as the GET check expects.
                    seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                            + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
                }
                // The trailing newline is absent from what the tests expect readStream to return.
                byte[] answer = "{\"success\":true}\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200,
                        answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void callsSendTheirMethodParamsAndJson() throws Exception {
        Transport transport = new Transport(true);
        // A space and an ampersand test the encoding: "a b" becomes "a+b" and "x&y" becomes
        // "x%26y".
        BasicNameValuePair pair = new BasicNameValuePair("a b", "x&y");
        List<NetworkResult> results = new ArrayList<>();
        results.add(transport.get(url + "/get", pair));
        results.add(transport.post(url + "/post", pair));
        results.add(transport.put(url + "/put", pair));
        results.add(transport.patch(url + "/patch", pair));
        results.add(transport.delete(url + "/delete", pair));
        Item item = new Item();
        // The object calls send the Item serialised as JSON.
        results.add(transport.postObject(url + "/o", item));
        results.add(transport.putObject(url + "/o", item));
        results.add(transport.patchObject(url + "/o", item));
        results.add(transport.deleteObject(url + "/o", item));

        for (NetworkResult result : results) {
            assertTrue(result.isOk());
            assertEquals("{\"success\":true}", result.readStream());
        }
        // GET puts the pair in the query string and sends no content type and an empty body.
        assertEquals("GET /get?a+b=x%26y null ", seen.get(0));
        String[] methods = {"POST", "PUT", "PATCH", "DELETE"};
        // seen holds the GET first, then the four form calls, then the four object calls, in the
        // order sent. For i = 2 the form line starts "PATCH /patch
        // application/x-www-form-urlencoded" and the object line is "PATCH /o application/json
        // {...}". startsWith and endsWith leave room for anything between the type and the body.
        for (int i = 0; i < 4; i++) {
            String form = methods[i] + " /" + methods[i].toLowerCase() + " application/x-www-form-urlencoded";
            assertTrue(seen.get(1 + i), seen.get(1 + i).startsWith(form));
            assertTrue(seen.get(1 + i), seen.get(1 + i).endsWith(" a+b=x%26y"));
            assertEquals(methods[i] + " /o application/json {\"name\":\"clip\",\"frames\":3}", seen.get(5 + i));
        }
    }

    @Test
    public void uploadSendsParamsAndFileAsMultipart() throws Exception {
        // The local name is picture.jpg, yet the multipart part is expected to name the file
        // file.jpg.
        File file = folder.newFile("picture.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("JPEGBYTES".getBytes("UTF-8"));
        }
        NetworkResult result = new Transport(true).upload(url + "/upload", file, "media", "POST",
                new BasicNameValuePair("message", "hello"));

        assertEquals(200, result.getHttpResponseCode());
        assertTrue(result.isOk());
        assertEquals("{\"success\":true}", result.readStream());
        String request = seen.get(0);
        assertTrue(request, request.startsWith("POST /upload multipart/form-data;boundary="));
        // The third space-separated token is the content type, so cutting its prefix leaves the
        // boundary.
        String boundary = request.split(" ")[2].substring("multipart/form-data;boundary=".length());
        // Expected order: each parameter part, then the file part with image/jpeg, then the
        // closing boundary followed by "--".
        assertTrue(request, request.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"message\""
                + "\r\n\r\nhello\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"media\"; "
                + "filename=\"file.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEGBYTES\r\n--" + boundary + "--\r\n"));
        // Without the throwing flag, an upload to /missing returns the 404 instead of raising it.
        assertEquals(404, new Transport(false).upload(url + "/missing", file, "media", "POST").getHttpResponseCode());
    }

    @Test
    public void errorStatusAndFailureAreReported() throws Exception {
        try {
            // Transport(true) turns a 404 into a NetworkException that carries the status.
            new Transport(true).get(url + "/missing");
            fail();
        } catch (NetworkException e) {
            assertEquals(404, e.getHttpResponseCode());
        }
        NetworkResult result = new Transport(false).post(url + "/missing");
        assertEquals(404, result.getHttpResponseCode());
        assertFalse(result.isOk());
        // A failed status gives no input stream to read.
        assertNull(result.getInputStream());

        // With the server stopped, the connection itself fails.
        server.stop(0);
        try {
            new Transport(true).get(url + "/gone");
            fail();
        } catch (NetworkException e) {
            // No response means status 0, with the IOException kept as the cause.
            assertEquals(0, e.getHttpResponseCode());
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IOException);
        }
    }

    /**
     * The field order name, frames is the order expected in the JSON.
     */
    static class Item {
        String name = "clip";
        int frames = 3;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns no more bytes; -1 marks the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
