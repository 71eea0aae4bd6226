package org.lorratra.cmd;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.solr.embedded.JettyConfig;
import org.apache.solr.embedded.JettySolrRunner;
import org.junit.rules.ExternalResource;
import org.lorratra.io.JsonParser;
import org.lorratra.io.StringReader;

/**
 * Starts real Solr nodes, each in a temporary solr home with the cores patient and documents, both
 * from the configset in src/test/resources/solr/conf; and runs the commands against them as a
 * user does.
 */
public class SolrNodes {
    private static final HttpClient client = HttpClient.newHttpClient();

    public record Run(int status, String output) {}

    /** A source and a target node on free ports, for the tests of one class. */
    public static class Pair extends ExternalResource {
        public JettySolrRunner source;
        public JettySolrRunner target;

        @Override
        protected void before() throws Throwable {
            source = start(0);
            target = start(0);
        }

        @Override
        protected void after() {
            try {
                source.stop();
                target.stop();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static JettySolrRunner start(int port) throws Exception {
        Path home = Files.createTempDirectory("solr-home");
        Files.writeString(home.resolve("solr.xml"), "<solr/>");
        for (String core : List.of("patient", "documents")) {
            Path conf = Files.createDirectories(home.resolve(core).resolve("conf"));
            for (String file : List.of("solrconfig.xml", "schema.xml")) {
                try (var in = SolrNodes.class.getResourceAsStream("/solr/conf/" + file)) {
                    Files.copy(in, conf.resolve(file));
                }
            }
            Files.writeString(home.resolve(core).resolve("core.properties"), "name=" + core);
        }
        var node = new JettySolrRunner(home.toString(), JettyConfig.builder().setPort(port).build());
        node.start();
        return node;
    }

    /** Sends a JSON update to a core URL and commits it. */
    public static void update(String core, String json) throws Exception {
        var res = client.send(HttpRequest.newBuilder(URI.create(core + "/update?commit=true"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200)
            throw new IllegalStateException(res.body());
    }

    /** Every document of a core URL in id order, without _version_. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> docs(String core) throws Exception {
        var res = client.send(HttpRequest.newBuilder(URI.create(core + "/select?q=*:*&rows=1000&sort=id+asc")).build(),
                HttpResponse.BodyHandlers.ofString());
        var p = new JsonParser();
        p.reset(new StringReader(res.body()));
        p.bracket('{');
        p.skipIntoObject("response");
        p.skipIntoArray("docs");
        var docs = new ArrayList<Map<String, Object>>();
        while (!p.tryBracket(']')) {
            var doc = (Map<String, Object>) p.value();
            doc.remove("_version_");
            docs.add(doc);
        }
        return docs;
    }

    /** Runs a command in a folder with the given standard input, and waits for it to end. */
    public static Run run(Path dir, String input, String... command) throws Exception {
        var process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        try (var in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    /** The java command that runs a main class of target/classes. */
    public static String java(String mainClass) {
        return Path.of(System.getProperty("java.home"), "bin", "java") + " -cp "
                + Path.of("target/classes").toAbsolutePath() + " " + mainClass;
    }

    /** Starts a node on each port given and keeps them running. */
    public static void main(String[] args) throws Exception {
        var nodes = new ArrayList<JettySolrRunner>();
        for (String port : args) {
            nodes.add(start(Integer.parseInt(port)));
        }
        for (var node : nodes) {
            System.out.println("Solr running at " + node.getBaseUrl());
        }
        Thread.currentThread().join();
    }
}
