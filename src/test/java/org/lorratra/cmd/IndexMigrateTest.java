/*
 * Runs IndexMigrate against a source and a target Solr node. A first run in an empty folder writes
 * default parameters and stops. A run with a prepared parameters file declines the prompt and
 * leaves the target empty. A run that accepts copies patients and documents, adding a header and
 * computed ages. A restart from a hand-written state in the documents stage gets its ages without
 * the source patients and pages with a sort on two columns.
 */
package org.lorratra.cmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.lorratra.io.JsonParser;
import org.lorratra.io.StringReader;

public class IndexMigrateTest {
    @ClassRule
    public static final SolrNodes.Pair nodes = new SolrNodes.Pair();

    /** Runs IndexMigrate in a terminal, as a user does, answering its question. */
    private static SolrNodes.Run migrate(Path dir, String answer) throws Exception {
        // script -qec runs the command under a pseudo-terminal so the prompt reads the answer as
        // if typed, and -e passes on the command's exit status; the typescript goes to /dev/null.
        return SolrNodes.run(dir, answer + "\n", "script", "-qec", SolrNodes.java("org.lorratra.cmd.IndexMigrate"), "/dev/null");
    }

    @Test
    public void firstRunWritesTheDefaultParams() throws Exception {
        var dir = Files.createTempDirectory("migrate");
        // No terminal and no parameters file here, so the command only writes the defaults and
        // exits 0.
        var run = SolrNodes.run(dir, "", SolrNodes.java("org.lorratra.cmd.IndexMigrate").split(" "));
        assertEquals(run.output(), 0, run.status());
        assertTrue(run.output(), run.output().startsWith("Please review the generated file index-migration-params.json."));
        var p = new JsonParser();
        p.reset(new StringReader(Files.readString(dir.resolve("index-migration-params.json"))));
        var params = (Map<?, ?>) p.value();
        // Thirteen keys, the same set the main test writes by hand.
        assertEquals(13, params.size());
        assertEquals("LAST_UPDATED asc", params.get("sort"));
        assertEquals("http://localhost:8984/solr/", params.get("toUrl"));
        assertTrue(params.containsKey("ageTimezone"));
    }

    /**
     * Derives the expected target documents from the source: the header is prefixed to RPT_TEXT
     * and stored on its own as NLP_HEADER, and M1 documents gain ages only where the source had
     * none.
     */
    private static List<Map<String, Object>> expectedDocuments() throws Exception {
        var expected = new ArrayList<Map<String, Object>>();
        for (var doc : SolrNodes.docs(nodes.source.getBaseUrl() + "/documents")) {
            var e = new HashMap<>(doc);
            var text = (String) e.get("RPT_TEXT");
            var header = text.startsWith("<html") ? "RU1FUlNFX0g=|1|5|\n" : "RU1FUlNFX0g=|2|5|\n";
            e.put("RPT_TEXT", header + text);
            e.put("NLP_HEADER", header);
            if (e.get("MRN").equals("M1")) {
                // Birthdate 2010-01-15 to encounter 2010-03-14 in UTC gives 16 + 28 + 14 = 58 days
                // and one full month; documents that already carry AGE_DAYS 7 keep it but still
                // gain AGE_MONTHS. M2 has no birthdate, so its documents get no ages.
                e.putIfAbsent("AGE_DAYS", "58");
                e.putIfAbsent("AGE_MONTHS", "1");
            }
            expected.add(e);
        }
        return expected;
    }

    /**
     * Allows for three child processes, each copying 250 documents.
     */
    @Test(timeout = 120_000)
    public void migratesEveryDocumentAndResumes() throws Exception {
        var from = nodes.source.getBaseUrl();
        var to = nodes.target.getBaseUrl();
        SolrNodes.update(from + "/patient", "[{\"id\":\"p1\",\"MRN\":\"M1\",\"BIRTHDATE\":\"2010-01-15T00:00:00Z\"},"
                + "{\"id\":\"p2\",\"MRN\":\"M2\"}]");
        var docs = new ArrayList<String>();
        // Every tenth document (i % 10 == 9) belongs to M2, the rest to M1; LAST_UPDATED takes
        // minute i / 60 and second i % 60, so it is unique and rises with i; even documents hold
        // HTML, and every fifth already has AGE_DAYS.
        for (int i = 0; i < 250; i++) {
            docs.add(("{\"id\":\"d%03d\",\"MRN\":\"M%d\",\"LAST_UPDATED\":\"2021-01-01T00:%02d:%02dZ\",\"ENCOUNTER_DATE\":"
                    + "\"2010-03-14T12:00:00Z\",\"RPT_TEXT\":\"%s\"%s}").formatted(i, i % 10 == 9 ? 2 : 1, i / 60, i % 60,
                    i % 2 == 0 ? "<html>report</html>" : "note", i % 5 == 0 ? ",\"AGE_DAYS\":\"7\"" : ""));
        }
        SolrNodes.update(from + "/documents", docs.toString());
        var dir = Files.createTempDirectory("migrate");
        // The URLs end in a slash, and the timezone is UTC, so the age arithmetic above does not
        // depend on the machine.
        Files.writeString(dir.resolve("index-migration-params.json"), """
                {"sort": "LAST_UPDATED asc", "mrnField": "MRN", "rptTextField": "RPT_TEXT", "ageDaysField": "AGE_DAYS",
                 "ageMonthsField": "AGE_MONTHS", "documentDateField": "ENCOUNTER_DATE", "ageTimezone": "UTC",
                 "fromUrl": "%s/", "fromPatient": "patient", "fromDocuments": "documents",
                 "toUrl": "%s/", "toPatient": "patient", "toDocuments": "documents"}""".formatted(from, to));

        // Declining must exit with status 2 and write nothing to either target core.
        var no = migrate(dir, "no");
        assertEquals(no.output(), 2, no.status());
        assertTrue(no.output(), no.output().contains("Exiting"));
        assertEquals(List.of(), SolrNodes.docs(to + "/patient"));
        assertEquals(List.of(), SolrNodes.docs(to + "/documents"));

        var yes = migrate(dir, "yes");
        assertEquals(yes.output(), 0, yes.status());
        var migrated = SolrNodes.docs(to + "/documents");
        assertEquals(250, migrated.size());
        assertEquals(expectedDocuments(), migrated);
        assertEquals(SolrNodes.docs(from + "/patient"), SolrNodes.docs(to + "/patient"));
        assertTrue(Files.readString(dir.resolve("index-migration-state.json")).contains("\"stage\":\"documents\""));
        // p1 is the only patient with a birthdate, so the file holds an entry for M1, checked byte
        // for byte.
        assertArrayEquals(new byte[] {2, 'M', '1', 10, 1, 15}, Files.readAllBytes(dir.resolve("mrn-to-birthdate.bin")));

        // A restart in the documents stage takes the birthdates from the file; it pages on from a
        // key of two sort columns.
        SolrNodes.update(from + "/patient", "{\"delete\":{\"query\":\"*:*\"}}");
        // With source patients gone, ages can only come from the birthdate file; emptying the
        // target documents makes the restart's output fully checkable.
        SolrNodes.update(to + "/documents", "{\"delete\":{\"query\":\"*:*\"}}");
        var params = dir.resolve("index-migration-params.json");
        // A two-column sort makes the paging key hold two values.
        Files.writeString(params, Files.readString(params).replace("LAST_UPDATED asc", "MRN asc, LAST_UPDATED asc"));
        // A state at the documents stage with offset 0 and an empty key makes the run start the
        // documents from the beginning.
        Files.writeString(dir.resolve("index-migration-state.json"), "{\"stage\":\"documents\",\"offset\":0,\"key\":[]}");
        var restart = migrate(dir, "yes");
        assertEquals(restart.output(), 0, restart.status());
        assertEquals(expectedDocuments(), SolrNodes.docs(to + "/documents"));
    }
}
