/*
 * Runs the IndexCopy command as a separate java process against a source and a target Solr node
 * shared by the class, then checks the printed progress, the exit status and what landed in the
 * target core. Each run builds one command string from the java command and the flags and splits
 * it on single spaces, so no argument may contain a space.
 */
package org.lorratra.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

public class IndexCopyTest {
    @ClassRule
    public static final SolrNodes.Pair nodes = new SolrNodes.Pair();

    private static SolrNodes.Run copy(String... args) throws Exception {
        // Runs with an empty standard input in the current folder; the split turns the java
        // command, its class path, the main class and each flag into separate arguments.
        return SolrNodes.run(Path.of("."), "", (SolrNodes.java("org.lorratra.cmd.IndexCopy") + " " + String.join(" ", args)).split(" "));
    }

    @Test
    public void copiesEveryDocumentWithItsTextPrefixed() throws Exception {
        var from = nodes.source.getBaseUrl() + "/documents";
        var to = nodes.target.getBaseUrl() + "/documents";
        var docs = new ArrayList<String>();
        // Twelve documents cycle through three shapes by i % 3: HTML text, plain text and no
        // RPT_TEXT field, so prefixing is checked for each case, including a document with nothing
        // to prefix.
        for (int i = 0; i < 12; i++) {
            var text = switch (i % 3) {
                case 0 -> ",\"RPT_TEXT\":\"<html><p>report " + i + "</p></html>\"";
                case 1 -> ",\"RPT_TEXT\":\"report " + i + "\"";
                default -> "";
            };
            // Ids are zero-padded (d00 to d11) so the id-ordered listing of both cores lines up
            // document by document.
            docs.add("{\"id\":\"d%02d\",\"TAGS_ss\":[\"a\",\"b%d\"],\"SECRET\":\"s\",\"SCORE_d\":-%d.25%s}".formatted(i, i, i, text));
        }
        SolrNodes.update(from, docs.toString());

        // A batch size of 5 over 12 documents gives batches of 5, 5 and 2.
        var run = copy("--from", from, "--to", to, "--batch-size", "5", "--ignore", "SECRET");

        assertEquals(run.output(), 0, run.status());
        // One progress line is printed before each batch, at offsets 0, 5 and 10 of 12; \S+
        // accepts whatever single word precedes each count.
        assertTrue(run.output(), run.output().matches("(?s)\\S+: 0/12\n\\S+: 5/12\n\\S+: 10/12\n"));
        var expected = new ArrayList<>();
        for (var doc : SolrNodes.docs(from)) {
            var e = new HashMap<>(doc);
            e.remove("SECRET");
            // SECRET is dropped because of --ignore; only documents with text get the header, with
            // |1| for HTML and |2| otherwise.
            if (e.get("RPT_TEXT") instanceof String text)
                e.put("RPT_TEXT", (text.startsWith("<html") ? "RU1FUlNFX0g=|1|5|\n" : "RU1FUlNFX0g=|2|5|\n") + text);
            expected.add(e);
        }
        // Guards against an empty source making the final comparison pass trivially.
        assertEquals(12, expected.size());
        assertEquals(expected, SolrNodes.docs(to));
    }

    @Test
    public void reportsMistakes() throws Exception {
        var noFrom = copy("--to", nodes.target.getBaseUrl() + "/documents");
        assertNotEquals(0, noFrom.status());
        assertTrue(noFrom.output(), noFrom.output().contains("--from required"));

        // The patient core is filled so the copy has a document to send to a core that does not
        // exist on the target, which makes the send fail with 404.
        SolrNodes.update(nodes.source.getBaseUrl() + "/patient", "[{\"id\":\"p1\"}]");
        var noCore = copy("--from", nodes.source.getBaseUrl() + "/patient", "--to", nodes.target.getBaseUrl() + "/missing");
        assertNotEquals(0, noCore.status());
        assertTrue(noCore.output(), noCore.output().contains("Error sending over HTTP: 404"));
    }
}
