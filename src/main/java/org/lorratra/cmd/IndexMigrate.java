/*
 * Copies a patient core and a documents core from one Solr instance to another over HTTP, driven
 * by a JSON parameter file and a resumable JSON state file. main reads the parameters, asks for
 * confirmation, then runs the patient stage and the documents stage. The patient stage copies
 * every patient and builds an MRN-to-birthdate map, which it saves to a binary file. The documents
 * stage pages through documents in sort order, saves its position after each page, and adds age
 * fields computed from that map. DocumentFetcher reads documents from a select response,
 * DocumentIndexer batches them into update requests, and both go through the shared send helper
 * and the static URL and core settings.
 */
package org.lorratra.cmd;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.lorratra.io.JsonGenerator;
import org.lorratra.io.JsonParser;
import org.lorratra.io.StringBuilderWriter;

public class IndexMigrate {
    /**
     * Prefixed to report text that does not start with "<html", and also stored as that document's
     * NLP_HEADER field.
     */
    private static final String nlpHeaderPlainText = "RU1FUlNFX0g=|2|5|\n";
    /**
     * Prefixed to report text that starts with "<html", and also stored as that document's
     * NLP_HEADER field.
     */
    private static final String nlpHeaderHtml = "RU1FUlNFX0g=|1|5|\n";
    public static final Path PARAM_FILE = Path.of("index-migration-params.json");
    public static final Path STATE_FILE = Path.of("index-migration-state.json");
    public static final Path BIRTHDATE_FILE = Path.of("mrn-to-birthdate.bin");
    public static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    public static final DocumentIndexer indexer = new DocumentIndexer();
    public static final DocumentFetcher fetcher = new DocumentFetcher();
    
    /**
     * "documents" once the patient stage has finished; null or any other value makes main run the
     * patient stage.
     */
    public static String stage;
    /**
     * The start= row offset within the current key. It goes back to 0 when the key changes and
     * grows by 100 when a page leaves the key unchanged.
     */
    public static long offset;
    /**
     * Holds the raw sort expression from the parameter file until main replaces it with its
     * URL-encoded form.
     */
    public static String sort;
    public static String documentDateField;
    public static String ageTimezone;
    public static String mrnField;
    public static String rptTextField;
    public static String ageDaysField;
    public static String ageMonthsField;
    /**
     * The sort-column values to resume from, in sortColumns order; when empty, the query matches
     * every document.
     */
    public static List<Object> key = new ArrayList<>();
    
    public static String fromUrl;
    public static String fromPatient;
    public static String fromDocuments;
    
    public static String toUrl;
    public static String toPatient;
    public static String toDocuments;
    
    /**
     * Filled by transferPatients or by readMrnBirthdateMapping, and read when computing document
     * ages.
     */
    public static Map<String, LocalDate> mrnToBirthdate = new HashMap<>();
    public static ZoneId timezone;
    /**
     * Only the column names from sort, in order; the asc/desc words are dropped.
     */
    public static List<String> sortColumns = new ArrayList<>();
    
    public static void main(String[] args) throws Exception {
        // Checked before the default file is written, so a first run still ends at the
        // instructions below.
        boolean noParamFile = !Files.exists(PARAM_FILE);
        boolean help = containsAny(args, "--help", "-h");
        if (noParamFile) {
            Files.writeString(PARAM_FILE, """
                    {
                     "sort": "LAST_UPDATED asc"
                    ,"mrnField": "MRN"
                    ,"rptTextField": "RPT_TEXT"
                    ,"ageDaysField": "AGE_DAYS"
                    ,"ageMonthsField": "AGE_MONTHS"
                    ,"documentDateField": "ENCOUNTER_DATE"
                    ,"ageTimezone": null
                    ,"fromUrl": "http://localhost:8983/solr/"
                    ,"fromPatient": "patient"
                    ,"fromDocuments": "documents"
                    ,"toUrl": "http://localhost:8984/solr/"
                    ,"toPatient": "patient"
                    ,"toDocuments": "documents"
                     }""");
        }
        // On a first run or with --help/-h, main prints the instructions and returns without
        // transferring anything, so the generated file can be edited first.
        if (noParamFile || help) {
            System.err.print("""
                    Please review the generated file index-migration-params.json.
                    It describes where the Solr instances are and what core names
                    are used for what are called the `patient` and `documents` cores
                    in the demo index.
                    
                    The documentDateField will be used to compute the
                    age-at-time-of-document in the timezone given by ageTimezone,
                    which if unspecified, uses the system default.  The mrnField
                    is the field that holds the MRN in the documents index.
                    
                    The rptTextField is the field that stores the document text.
                    
                    Be sure to set the "sort" field to a suitable expression
                    that could be passed to the &sort= parameter.
                    If a document is updated, this value should increase
                    so that it is the largest such value across the index.
                    In other words, it should be something such as the date
                    the document was modified, update, or indexed into Solr.
                    If no such column exists, then it's best not to modify the index
                    while the transfer is taking place, and just set this to the ID field.
                    
                    This file will be modified to store the state of the transfer,
                    so that if you restart the program, it will start of (roughly)
                    where it left off.  (Resending the same documents shouldn't be
                    a problem.)
                    
                    This file also stores a mapping from MRN to birthdate in the
                    mrn-to-birthdate.bin file.
                    """);
            return;
        }
        
        // Unknown keys are skipped and missing keys stay null; a missing sort makes the split
        // below throw.
        try (BufferedReader reader = Files.newBufferedReader(PARAM_FILE)) {
            JsonParser p = new JsonParser();
            p.reset(reader);
            p.bracket('{');
            while (!p.tryBracket('}')) {
                switch (p.string()) {
                    case "sort" -> sort = p.string();
                    case "mrnField" -> mrnField = p.string();
                    case "rptTextField" -> rptTextField = p.string();
                    case "ageDaysField" -> ageDaysField = p.string();
                    case "ageMonthsField" -> ageMonthsField = p.string();
                    case "documentDateField" -> documentDateField = p.string();
                    case "ageTimezone" -> ageTimezone = p.stringOrNull();
                    case "fromUrl" -> fromUrl = p.string();
                    case "fromPatient" -> fromPatient = p.string();
                    case "fromDocuments" -> fromDocuments = p.string();
                    case "toUrl" -> toUrl = p.string();
                    case "toPatient" -> toPatient = p.string();
                    case "toDocuments" -> toDocuments = p.string();
                    default -> p.skipObj();
                }
            }
        }
        // A null ageTimezone means the system default zone; an unknown zone id makes ZoneId.of
        // throw.
        timezone = ageTimezone == null ? ZoneId.systemDefault() : ZoneId.of(ageTimezone);
        // For example, "LAST_UPDATED asc, ID desc" splits into two parts and becomes
        // [LAST_UPDATED, ID] after trimming and keeping the first word of each.
        sortColumns.addAll(Arrays.asList(sort.split(",")));
        sortColumns.replaceAll(s -> s.trim().split(" ")[0]);
        // Encoding comes after the column names are taken, because they need the raw text; the
        // encoded form is appended straight into query strings.
        sort = URLEncoder.encode(sort, StandardCharsets.US_ASCII);
        
        // Reads the saved stage, offset and key before the prompt, so a restarted run resumes from
        // them.
        readState();
        System.out.printf("""
                Will Transfer patients from %s%s to %s%s
                Will Transfer documents from %s%s to %s%s
                
                Is this okay?  (yes/no)\s""", fromUrl, fromPatient, toUrl, toPatient, fromUrl, fromDocuments, toUrl, toDocuments);
        // Only the exact answer "yes" continues; anything else exits with status 2.
        // System.console() is null when there is no console, which makes this line throw.
        if (!System.console().readLine().equals("yes")) {
            System.err.println("Exiting");
            System.exit(2);
        }
        // If the documents stage was already reached, the patient stage is skipped and the
        // birthdate map is loaded from the binary file.
        if (!"documents".equals(stage)) {
            transferPatients();
            writeMrnBirthdateMapping();
        } else {
            readMrnBirthdateMapping();
        }
        // The stage is saved before any documents are sent, so a restart goes straight to
        // documents.
        stage = "documents";
        writeState();
        transferDocuments();
    }
    
    /**
     * Returns true when any argument equals any option; Objects.equals also accepts null elements.
     */
    private static boolean containsAny(String[] args, String ... options) {
        for (String arg : args) {
            for (String option : options) {
                if (Objects.equals(arg, option))
                    return true;
            }
        }
        return false;
    }
    
    /**
     * A missing state file leaves the defaults in place. Key values are appended to key, which is
     * empty at startup.
     */
    public static void readState() throws Exception {
        if (!Files.exists(STATE_FILE))
            return;
        try (InputStream input = Files.newInputStream(STATE_FILE);  JsonParser p = new JsonParser()) {
            p.reset(new InputStreamReader(input));
            p.bracket('{');
            while (!p.tryBracket('}')) {
                switch (p.string()) {
                    case "stage" -> stage = p.string();
                    case "offset" -> offset = p.longValue();
                    case "key" -> {
                        p.bracket('[');
                        while (!p.tryBracket(']')) {
                            key.add(p.primitive());
                        }
                    }
                    default -> p.skipObj();
                }
            }
        }
    }
    
    /**
     * Rewrites the whole state file on every call; transferDocuments calls it after each page.
     */
    public static void writeState() throws Exception {
        try (OutputStream output = Files.newOutputStream(STATE_FILE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            JsonGenerator json = new JsonGenerator(new OutputStreamWriter(output));
            json.startObject();
            json.field("stage");
            json.string(stage);
            json.field("offset");
            json.number(offset);
            json.field("key");
            json.value(key);
            json.endObject();
            json.close();
        }
    }
    
    /**
     * Pages through the source with start offsets in steps of 5000, up to a count taken once at
     * the start. A count of 12000 gives pages at 0, 5000 and 10000. The MRN and BIRTHDATE field
     * names are fixed here rather than read from the parameters.
     */
    public static void transferPatients() throws Exception {
        String mrn;
        LocalDate birthdate;
        int count = count(fromPatient);
        fetcher.core = fromPatient;
        indexer.core = toPatient;
        for (int i = 0; i < count; i += 5000) {
            System.out.printf("Sent Patients: %d/%d\n", i, count);
            fetcher.fetch("q=*:*&rows=5000&start="+i);
            while (fetcher.hasNextDoc()) {
                mrn = null;
                birthdate = null;
                indexer.startDoc();
                while (fetcher.hasNextField()) {
                    switch (fetcher.key) {
                        case "MRN" -> mrn = (String) fetcher.value;
                        case "BIRTHDATE" -> birthdate = parseLocalDate((String)fetcher.value);
                    }
                    // _version_ is not copied; every other field, including MRN and BIRTHDATE, is
                    // forwarded unchanged.
                    if ("_version_".equals(fetcher.key))
                        continue;
                    indexer.addField(fetcher.key, fetcher.value);
                }
                indexer.endDoc();
                // Only documents with both values go into the map; a later document with the same
                // MRN replaces the earlier birthdate.
                if (mrn != null && birthdate != null) 
                    mrnToBirthdate.put(mrn, birthdate);
            }
            // Sends one update request per page of up to 5000 patients.
            indexer.send();
        }
        commit(toPatient);
    }
    
    /**
     * Repeats 100-row queries until one returns no documents. During each page it tracks the
     * newest value of each sort column. If any value changed, the key moves to those values and
     * the offset resets to 0; otherwise the offset moves on by 100. The last sort column's range
     * includes the key value, so documents at the key can be sent again, and the parameter notes
     * treat resending as harmless.
     */
    public static void transferDocuments() throws Exception {
        fetcher.core = fromDocuments;
        indexer.core = toDocuments;
        int sentThisInvocation = 0;
        // Starting every column at null means the first document seen always counts as a key
        // change.
        HashMap<String, Object> sortColumnToValue = new HashMap<>();
        for (String c : sortColumns) {
            sortColumnToValue.put(c, null);
        }
        
        StringBuilder sb = new StringBuilder();
        // hadADoc starts true so the loop runs at least once.
        boolean keyChanged, hadAgeDays, hadAgeMonths, hadADoc = true;
        String mrn;
        LocalDate b, docTime;
        String nlpHeader;
        while (hadADoc) {
            sb.setLength(0);
            sb.append("rows=100&start=").append(offset);
            sb.append("&sort=").append(sort);
            sb.append("&q=");
            // The first page has no key and matches everything; afterwards the documents from the
            // key up in sort order: each sort column but the last is past its quoted key value,
            // or equal to it with the next columns deciding, as in
            // A:{"a" TO *] OR (A:"a" AND (B:["b" TO *])).
            if (key.isEmpty()) {
                sb.append("*:*");
            } else {
                // Reads key.get(i) for every sort column, so a saved key needs at least as many
                // values as there are sort columns.
                for (int i = 0; i < sortColumns.size(); i++) {
                    String c = URLEncoder.encode(sortColumns.get(i), StandardCharsets.US_ASCII);
                    String k = URLEncoder.encode(key.get(i).toString(), StandardCharsets.US_ASCII);
                    boolean last = i == sortColumns.size() - 1;
                    sb.append(c);
                    sb.append(":");
                    // %5B (an inclusive "[") is used for the last column and %7B (an exclusive
                    // "{") for the others; %22 is the quote around the value.
                    sb.append(last ? "%5B%22" : "%7B%22");
                    sb.append(k);
                    sb.append("%22+TO+*%5D");
                    if (!last) {
                        sb.append("+OR+%28");
                        sb.append(c);
                        sb.append(":%22");
                        sb.append(k);
                        sb.append("%22+AND+%28");
                    }
                }
                // Closes one pair of parentheses for each column except the last; two columns give
                // one "%29%29".
                sb.append("%29%29".repeat(sortColumns.size() - 1));
            }
            // Both flags are reset for each page and set only by the documents this page returns.
            keyChanged = false;
            hadADoc = false;
            fetcher.fetch(sb.toString());
            while (fetcher.hasNextDoc()) {
                ++sentThisInvocation;
                hadADoc = true;
                mrn = null;
                docTime = null;
                hadAgeDays = false;
                hadAgeMonths = false;
                indexer.startDoc();
                while (fetcher.hasNextField()) {
                    // Only string values are checked for the MRN, document date, report text and
                    // sort-key tracking.
                    if (fetcher.value instanceof String vs) {
                        if (mrnField.equals(fetcher.key)) {
                            mrn = vs;
                        } else if (documentDateField.equals(fetcher.key)) {
                            docTime = parseLocalDate(vs);
                        } else if (rptTextField.equals(fetcher.key)) {
                            // The chosen header is prepended to the text and also added as its own
                            // NLP_HEADER field.
                            nlpHeader = vs.startsWith("<html") ? nlpHeaderHtml : nlpHeaderPlainText;
                            fetcher.value = nlpHeader + vs;
                            indexer.addField("NLP_HEADER", nlpHeader);
                        }
                        // Results arrive in sort order, so after the page the map holds the last
                        // document's values for the sort columns.
                        if (sortColumnToValue.containsKey(fetcher.key)) {
                            Object oldV = sortColumnToValue.get(fetcher.key);
                            if (!Objects.equals(oldV, fetcher.value)) {
                                keyChanged = true;
                                sortColumnToValue.put(fetcher.key, fetcher.value);
                            }
                        }
                    }
                    if (ageDaysField.equals(fetcher.key))
                        hadAgeDays = true;
                    if (ageMonthsField.equals(fetcher.key))
                        hadAgeMonths = true;
                    // NLP_HEADER from the source is dropped so it does not duplicate the field
                    // added above; _version_ is not copied.
                    if ("_version_".equals(fetcher.key) || "NLP_HEADER".equals(fetcher.key))
                        continue;

                    indexer.addField(fetcher.key, fetcher.value);
                }
                // Ages are added only when the MRN has a birthdate, the document date parsed, and
                // the source lacks an age field; only the missing one is filled, a given age stays.
                // Example: born 2010-01-15, dated 2010-03-14 gives 58 days and 1 month.
                if (mrnToBirthdate.containsKey(mrn) && docTime != null && (!hadAgeDays || !hadAgeMonths)) {
                    b = mrnToBirthdate.get(mrn);
                    if (!hadAgeDays)
                        indexer.addField(ageDaysField, b.until(docTime, ChronoUnit.DAYS));
                    if (!hadAgeMonths)
                        indexer.addField(ageMonthsField, b.until(docTime, ChronoUnit.MONTHS));
                }
                indexer.endDoc();
            }
            // Logs the send time to the microsecond, plus the key this page was queried from,
            // which is printed before the key update below.
            if (hadADoc) {
                indexer.send();
                LocalDateTime now = LocalDateTime.now();
                System.out.printf("%04d-%02d-%02d %02d:%02d:%02d.%06d key ["
                        , now.getYear()
                        , now.getMonthValue()
                        , now.getDayOfMonth()
                        , now.getHour()
                        , now.getMinute()
                        , now.getSecond()
                        , now.getNano()/1000
                );
                for (Object k : key) {
                    System.out.print(" " + k);
                }
                System.out.printf(" ] sent %d this session...\n", sentThisInvocation);
            }
            // For example, if the page ended on a new LAST_UPDATED value, the next query starts at
            // that value with offset 0.
            if (keyChanged) {
                key.clear();
                for (String c : sortColumns) {
                    key.add(sortColumnToValue.get(c));
                }
                offset = 0;
            } else {
                offset += 100;
            }
            // The state is saved after every page, including the final empty one.
            writeState();
        }
        // The commit runs only after a query returns no documents.
        commit(toDocuments);
    }
    
    /**
     * Turns an ISO instant into a calendar date in the configured zone; for example,
     * 2010-03-14T05:00:00Z in America/New_York is 2010-03-14. Text that is not in ISO instant form
     * throws and stops the run.
     */
    private static LocalDate parseLocalDate(String v) {
        return Instant.from(DateTimeFormatter.ISO_INSTANT.parse(v)).atZone(timezone).toLocalDate();
    }
    
    /**
     * rows=0 asks only for numFound, which is then cast to int. The query always goes to fromUrl.
     */
    public static int count(String core) throws Exception {
        try (JsonParser p = send(HttpRequest.newBuilder()
                .GET()
                .uri(new URI(fromUrl+core+"/select?q=*:*&rows=0"))
                .build())) {
            p.bracket('{'); // root
            p.skipIntoObject("response");
            p.skipToKey("numFound");
            long count = p.longValue();
            // Reads the rest of the response before the parser is closed.
            p.consume();
            return (int)count;
        }
    }
    
    /**
     * Commits the target core and asks it to optimize without waiting for a new searcher.
     */
    public static void commit(String core) throws Exception {
        try (JsonParser p = send(HttpRequest.newBuilder()
                .POST(HttpRequest.BodyPublishers.ofString("""
                        {
                          "commit": {},
                          "optimize": { "waitSearcher":false }
                        }"""))
                .uri(new URI(toUrl+core+"/update"))
                .header("Content-Type", "application/json")
                .build())) {
            p.consume();
        }
    }
    
    // Each record: MRN length byte, ASCII MRN, then year-2000, month and day as single bytes
    public static void writeMrnBirthdateMapping() throws Exception {
        // writeByte keeps the low 8 bits and readByte reads them back as signed, so birth years
        // from 1872 to 2127 round-trip. writeBytes keeps the low byte of each character, which
        // matches the US-ASCII decoding on read.
        try (OutputStream output = Files.newOutputStream(BIRTHDATE_FILE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            DataOutputStream out = new DataOutputStream(output);
            for (Map.Entry<String, LocalDate> e : mrnToBirthdate.entrySet()) {
                String mrn = e.getKey();
                LocalDate b = e.getValue();
                out.writeByte(mrn.length());
                out.writeBytes(mrn);
                out.writeByte(b.getYear()-2000);
                out.writeByte(b.getMonthValue());
                out.writeByte(b.getDayOfMonth());
            }
        }
    }
    
    /**
     * Reading stops when readByte reaches the end of the file and the EOFException is caught
     * below. A file cut off in the middle of a record also stops quietly, keeping the records
     * already read.
     */
    public static void readMrnBirthdateMapping() throws Exception {
        try {
            try (InputStream input = Files.newInputStream(BIRTHDATE_FILE)) {
                DataInputStream in = new DataInputStream(input);
                while (true) {
                    byte length = in.readByte();
                    if (length == -1)
                        break;
                    String mrn = new String(in.readNBytes(length), StandardCharsets.US_ASCII);
                    int year = in.readByte() + 2000;
                    byte month = in.readByte();
                    byte day = in.readByte();
                    LocalDate b = LocalDate.of(year, month, day);
                    mrnToBirthdate.put(mrn, b);
                }
            }
        } catch (EOFException ex) {
        }
    }
    
    /**
     * A cursor over one select response. Call fetch first, then hasNextDoc; for each document,
     * call hasNextField until it returns false, then call hasNextDoc again. The public key and
     * value hold the current field, and callers may change value.
     */
    public static class DocumentFetcher {
        public String core;
        private JsonParser p;
        public String key;
        public Object value;
        
        public void fetch(String query) throws Exception {
            // Closes the previous response's parser before opening the next one.
            if (p != null)
                p.close();
            p = send(HttpRequest.newBuilder()
                    .GET()
                    .uri(new URI(fromUrl+core+"/select?"+query))
                    .build());
            // Leaves the parser just inside the docs array, which is where hasNextDoc expects to
            // start.
            p.bracket('{'); // root
            p.skipIntoObject("response");
            p.skipIntoArray("docs");
        }
        
        public boolean hasNextDoc() throws Exception {
            // Consumes the '{' of the next document, so the previous document's fields must all
            // have been read first.
            if (p.tryBracket(']')) {
                return false;
            } else {
                p.bracket('{');
                return true;
            }
        }

        /**
         * Reads one name and value pair into key and value; returns false at the document's
         * closing brace.
         */
        public boolean hasNextField() throws Exception {
            if (p.tryBracket('}'))
                return false;
            key = p.string();
            value = p.value();
            return true;
        }
    }
    
    /**
     * Collects documents as one JSON array in memory. Each document is written with startDoc,
     * addField calls and endDoc, and send posts the array and opens a new one. The constructor
     * opens the first array and exits the process if that fails.
     */
    public static class DocumentIndexer {
        public StringBuilderWriter sbw = new StringBuilderWriter();
        public JsonGenerator json = new JsonGenerator(sbw);
        public String core;
        
        public DocumentIndexer() {
            try {
                json.startArray();
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        }

        public void startDoc() throws Exception {
            json.startObject();
        }

        public void addField(String field, Object value) throws Exception {
            json.field(field);
            json.value(value);
            json.newline();
        }
        
        public void endDoc() throws Exception {
            json.endObject();
        }
        
        /**
         * Closes the array, posts it to the target core's update handler, then clears the buffer
         * and opens a fresh array for the next batch.
         */
        public void send() throws Exception {
            json.endArray();
            try (JsonParser res = IndexMigrate.send(HttpRequest.newBuilder()
                        .POST(HttpRequest.BodyPublishers.ofString(sbw.toString()))
                        .uri(new URI(toUrl+core+"/update"))
                        .header("Content-Type", "application/json")
                        .build())) {
                res.consume();
            }
            sbw.clear();
            json.reset();
            json.startArray();
        }
    }
    
    /**
     * For any status outside 2xx, prints the request, the status and the response body to stderr
     * and exits with status 1. Otherwise returns a parser over the response body, which the caller
     * must close.
     */
    public static JsonParser send(HttpRequest req) throws Exception {
        HttpResponse<InputStream> res = client.send(req, HttpResponse.BodyHandlers.ofInputStream());
        if (res.statusCode() / 100 != 2) {
            System.err.printf("Error from Solr %s %s: %d\n", req.method(), req.uri(), res.statusCode());
            res.body().transferTo(System.err);
            System.exit(1);
        }
        JsonParser p = new JsonParser();
        p.reset(new InputStreamReader(res.body()));
        return p;
    }
}
