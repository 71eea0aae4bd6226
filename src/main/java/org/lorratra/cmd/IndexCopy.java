/*
 * Copies every document from one HTTP search index to another, paging through the source and
 * streaming batches of additions to the destination. main parses options into static fields, then
 * asks the source for its total count and pulls pages of batchSize documents through beginRead and
 * read. Before each document is written, a header string is prefixed to its text field. HttpPlace
 * does both reading and writing: each batch of writes becomes one streamed update POST, and close
 * flushes the last batch and sends a commit.
 */
package org.lorratra.cmd;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.lorratra.io.JsonGenerator;
import org.lorratra.io.JsonParser;
import org.lorratra.io.StringBuilderWriter;
import org.lorratra.io.WriterPublisher;

public class IndexCopy {

    private static Place from;
    private static Place to;
    /**
     * Used both as the page size for reading and as the number of documents per update POST on the
     * writing side.
     */
    private static int batchSize = 5000;
    /**
     * Fields listed here are parsed but never copied into the document map; main always adds
     * "_version_" before parsing options.
     */
    private static final Set<String> ignoredFields = new HashSet<>();
    private static String textField = "RPT_TEXT";
    private static String nlpHeaderPlainText = "RU1FUlNFX0g=|2|5|\n";
    private static String nlpHeaderHtml = "RU1FUlNFX0g=|1|5|\n";

    public static void main(String[] args) throws Exception {
        ignoredFields.add("_version_");

        // Each recognised option takes the next argument as its value; unrecognised arguments are
        // skipped without error.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--from":
                    from = makePlace(args[++i]);
                    break;

                case "--to":
                    to = makePlace(args[++i]);
                    break;

                case "--batch-size":
                    batchSize = Integer.parseInt(args[++i]);
                    break;

                case "--ignore":
                    ignoredFields.addAll(Arrays.asList(args[++i].split(",")));
                    break;

                case "--text-field":
                    textField = args[++i];
                    break;
            }
        }

        // makePlace returns null for any scheme other than http or https, so such a URL also ends
        // here.
        if (from == null)
            throw new RuntimeException("--from required");
        if (to == null)
            throw new RuntimeException("--to required");

        // Closing the destination flushes its pending batch and commits it; the source has written
        // nothing, so closing it does nothing.
        try (Place f = from;
             Place t = to) {

            long n = from.count();
            // One map is reused for every document, because read clears it before filling it.
            HashMap<String, Object> doc = new HashMap<>();
            // Offsets step by batchSize, e.g. n = 12000 with batchSize 5000 reads pages at 0, 5000
            // and 10000.
            for (int i = 0; i < n; i += batchSize) {
                System.out.printf("%s: %d/%d\n", DateTimeFormatter.ISO_TIME.format(LocalTime.now()), i, n);
                from.beginRead(i, batchSize);
                while (from.read(doc)) {
                    // The header chosen depends only on whether the text begins with "<html":
                    // "<html><body>…" gets nlpHeaderHtml, "plain" gets nlpHeaderPlainText.
                    if (doc.containsKey(textField)) {
                        doc.put(textField,
                                (String.valueOf(doc.get(textField)).startsWith("<html") ? nlpHeaderHtml : nlpHeaderPlainText)
                                        + doc.get(textField));
                    }
                    to.write(doc);
                }
            }
        }
    }

    /**
     * Only the part before the first colon is examined to choose the kind of place.
     */
    private static HttpPlace makePlace(String url) throws Exception {
        int colon = url.indexOf(':');
        return switch (url.substring(0, colon)) {
            case "http", "https" -> new HttpPlace(url);
            default -> null;
        };
    }

    public interface Place extends AutoCloseable {
        void write(Map<String, Object> doc) throws Exception;

        long count() throws Exception;

        void beginRead(int offset, int limit) throws Exception;

        boolean read(Map<String, Object> doc) throws Exception;
    }

    public static class HttpPlace implements Place {
        private final URI updateUrl;
        private final URI selectUrl;
        private final HttpClient client;
        private CompletableFuture<HttpResponse<InputStream>> futureResponse;
        private JsonGenerator json;
        private int writtenCount;
        private JsonParser parser;

        /**
         * The base URL gets a trailing slash so the update and select paths are appended as
         * sub-paths.
         */
        public HttpPlace(String url) throws Exception {
            if (!url.endsWith("/"))
                url += "/";
            this.updateUrl = new URI(url + "update");
            this.selectUrl = new URI(url + "select");
            this.client = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .build();
        }

        @Override
        public void write(Map<String, Object> doc) throws Exception {
            // A new request begins when writtenCount is a multiple of batchSize: at 0 no request
            // exists yet, and at 5000 the previous one is flushed first.
            if (writtenCount % batchSize == 0) {
                if (json != null)
                    flush();

                WriterPublisher wp = new WriterPublisher(8192);

                HttpRequest req = HttpRequest.newBuilder(updateUrl)
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.fromPublisher(wp.publisher))
                        .build();

                // The request is started before any JSON is written, so the body is sent as the
                // generator produces it rather than being built in memory.
                futureResponse = client.sendAsync(req, HttpResponse.BodyHandlers.ofInputStream());

                json = new JsonGenerator(wp.writer);
                json.startObject();
            }

            // Each document becomes another "add" key in the same top-level object, with its
            // fields nested under "doc".
            json.field("add");
            json.startObject();

            json.field("doc");
            json.startObject();

            for (Map.Entry<String, Object> e : doc.entrySet()) {
                json.field(e.getKey());
                json.value(e.getValue());
            }

            json.endObject();

            json.endObject();

            writtenCount++;
        }

        /**
         * Ending the object and closing the generator ends the request body; only then can the
         * response be awaited, checked and drained.
         */
        private void flush() throws Exception {
            json.endObject();
            json.close();
            HttpResponse<InputStream> response = futureResponse.get();
            checkResponseForErrors(response);
            response.body().transferTo(OutputStream.nullOutputStream());
        }

        /**
         * Runs only from close, after the last batch has been flushed, so that all written
         * documents are committed and optimized together.
         */
        private void commit() throws Exception {
            HttpResponse<InputStream> res = client.send(
                    HttpRequest.newBuilder(updateUrl)
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString("{\"commit\": {}, \"optimize\": {\"waitSearcher\": true}}"))
                            .build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            checkResponseForErrors(res);
        }

        @Override
        public long count() throws Exception {
            HttpRequest req = HttpRequest.newBuilder(selectUrl)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("q=*:*&rows=0"))
                    .build();
            HttpResponse<InputStream> res = client.send(req, HttpResponse.BodyHandlers.ofInputStream());
            checkResponseForErrors(res);

            if (parser == null)
                parser = new JsonParser();
            parser.reset(new InputStreamReader(res.body()));
            parser.bracket('{');
            parser.skipIntoObject("response");
            parser.skipToKey("numFound");
            long l = parser.longValue();
            // The rest of the response is consumed so the parser can be reset for the next
            // request.
            parser.consume();
            return l;
        }

        @Override
        public void beginRead(int offset, int limit) throws Exception {
            HttpRequest req = HttpRequest.newBuilder(selectUrl)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("q=*:*&rows=%d&start=%d".formatted(limit, offset)))
                    .build();
            HttpResponse<InputStream> res = client.send(req, HttpResponse.BodyHandlers.ofInputStream());
            checkResponseForErrors(res);

            if (parser == null)
                parser = new JsonParser();
            parser.reset(new InputStreamReader(res.body()));
            parser.bracket('{');
            parser.skipIntoObject("response");
            // Leaves the parser just inside the docs array, where read takes one element per call.
            parser.skipIntoArray("docs");
        }

        @Override
        public boolean read(Map<String, Object> doc) throws Exception {
            doc.clear();

            // A missing '{' means the docs array has ended; the remaining input is consumed and
            // false tells the caller the page is done.
            if (!parser.tryBracket('{')) {
                parser.consume();
                return false;
            }

            while (!parser.tryBracket('}')) {
                String field = parser.string();
                // The value is parsed even for ignored fields so the parser stays aligned on the
                // next key.
                Object value = parser.value();
                if (ignoredFields.contains(field))
                    continue;
                doc.put(field, value);
            }

            return true;
        }

        private static void checkResponseForErrors(HttpResponse<InputStream> response) throws Exception {
            // Any status outside 200–299 fails, e.g. 404 / 100 = 4; the response body is read in
            // full into the exception message.
            if (response.statusCode() / 100 != 2) {
                InputStreamReader reader = new InputStreamReader(response.body());
                StringBuilderWriter sbw = new StringBuilderWriter();
                reader.transferTo(sbw);
                throw new RuntimeException("Error sending over HTTP: %d\n%s".formatted(response.statusCode(), sbw.clearToString()));
            }
        }

        @Override
        public void close() throws Exception {
            // json is set only once write has run, so a place used only for reading sends no flush
            // or commit.
            if (json != null) {
                flush();
                commit();
            }
        }
    }
}
