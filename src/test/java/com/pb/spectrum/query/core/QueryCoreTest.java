/*
 * Starts the module once in an embedded host over an in-memory H2 database, then drives it over
 * HTTP with java.net.http and, for a few calls, through its Spring beans directly. Every test
 * shares one server and one query store, so each test uses its own query name; creating a name
 * twice answers 409. The connection URL and the folder for export file schemas are passed as
 * system properties before the host starts. The export tests then find the written schema file in
 * that folder by the query's name.
 */
package com.pb.spectrum.query.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.host.SpectrumHost;
import com.pb.spectrum.query.core.config.QueryConfigurationManager;
import com.pb.spectrum.query.core.entities.QueryExportFileConfig;
import com.pb.spectrum.query.core.runtime.QueryRuntimeManager;
import com.pb.spectrum.query.vqb.entities.Operator;
import com.pb.spectrum.query.vqb.entities.Query;
import com.pb.spectrum.query.vqb.entities.QueryParameter;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the query core, through the module as the start wires and serves it, on an H2 connection "test".
 */
class QueryCoreTest
{
    /**
     * JSON template of a saved query, with %s as its name. Its one parameter, minId, is an integer
     * compared with GREATERTHAN and defaulting to 5, so the SQL selects IDs 6 to 60, which is 55
     * rows. Tests derive variants with String.replace on exact substrings of this text, such as
     * "test", ["5"] or BORN FROM, so editing it can quietly stop a replacement from matching.
     */
    private static final String QUERY = """
        {"name": "%s", "connectionName": "test", "tags": ["sales", "eu"],
         "query": {"sql": "SELECT ID, NAME, BORN FROM PEOPLE WHERE ID > #{minId}", "queryParameters": [
           {"parameterName": "minId", "type": "integer", "queryOperator": {"id": "GREATERTHAN"}, "defaultValues": ["5"]}]},
         "vqbConfig": {"tables": ["PEOPLE"], "layout": {"x": 1}}}""";

    @TempDir
    static Path tmpDir;
    /**
     * Shared by all tests; it listens on a port the OS chooses, which call reads back.
     */
    private static HttpServer server;
    private static final HttpClient client = HttpClient.newHttpClient();
    private static final ObjectMapper mapper = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception
    {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this setup connection closes,
        // so the module's own connections still see the table.
        String url = "jdbc:h2:mem:querycore;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url))
        {
            // Builds 60 rows for X from 1 to 60, each with ID X, NAME nameX and BORN 2000-01-01
            // plus X days; ID 6, for instance, is born 2000-01-07.
            connection.createStatement().execute("CREATE TABLE PEOPLE AS SELECT CAST(X AS INT) AS ID, "
                + "'name' || X AS NAME, DATEADD(DAY, X, DATE '2000-01-01') AS BORN FROM SYSTEM_RANGE(1, 60)");
        }
        // The host resolves connection "test" to this URL, so the property must be set before the
        // module runs any SQL.
        System.setProperty("spectrum.connection.test", url);
        // Must come before start, which sets g1.server.tmp.dir only when it is absent; otherwise
        // schema files would go to java.io.tmpdir, where exportFileSchema would not look.
        System.setProperty("g1.server.tmp.dir", tmpDir.toString());
        // Port 0 lets the OS pick a free port.
        server = SpectrumHost.start(0);
    }

    @AfterAll
    static void stop()
    {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Sends the request to the module's /query resources with a JSON content type and returns the
     * body as text; a null json sends no body, as the GET and DELETE calls need.
     */
    private static HttpResponse<String> call(String method, String path, String json) throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getAddress().getPort() + "/query" + path))
            .header("Content-Type", "application/json")
            .method(method, json == null ? BodyPublishers.noBody() : BodyPublishers.ofString(json))
            .build();
        return client.send(request, BodyHandlers.ofString());
    }

    private static JsonNode create(String name) throws Exception
    {
        // Creates the query, then reads it back, so callers see what the module stored, including
        // the id and schema it derives.
        assertEquals(200, call("POST", "", String.format(QUERY, name)).statusCode());
        return mapper.readTree(call("GET", "/" + name, null).body());
    }

    private static String export(String name, String recordSeparator) throws Exception
    {
        ObjectNode query = (ObjectNode) mapper.readTree(String.format(QUERY, name));
        // Adds export settings to the same query JSON; the module turns the path and separators
        // into the export file schema.
        query.putObject("queryExportFileConfig").put("filePath", "/data/" + name + ".csv")
            .put("fieldSeparator", "Comma").put("recordSeparator", recordSeparator);
        HttpResponse<String> response = call("POST", "/export", query.toString());
        // The body is the failure message, so a server error shows its text in the report.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static String exportFileSchema(String name) throws Exception
    {
        // Files.list keeps the directory open until the stream is closed, hence the
        // try-with-resources.
        try (Stream<Path> files = Files.list(tmpDir))
        {
            // The trailing underscore keeps one query name from matching another that merely
            // starts with it; with no match, orElseThrow fails the test with
            // NoSuchElementException.
            return Files.readString(files.filter(file -> file.getFileName().toString().startsWith("QueryExportFileSchema_" + name + "_"))
                .findFirst().orElseThrow());
        }
    }

    @Test
    void startRegistersTheModuleAndServesQuery() throws Exception
    {
        // The host's services live in the parent context, and getBean on the module's context
        // falls back to it.
        ProductSecurityManager security = SpectrumHost.getContext().getBean(ProductSecurityManager.class);
        // One entry for each of the five permissions registered for the query entity type.
        assertEquals(5, security.getControlledEntityTypes().get("Metadata Insights.Query").size());
        assertTrue(security.getControlledEntities().contains("Platform.Job:QueryDataExportJobInternal"));
        assertEquals(200, call("GET", "", null).statusCode());
    }

    @Test
    void listQueries() throws Exception
    {
        create("listed");
        // The body is compact JSON, hence no space after the colon.
        assertTrue(call("GET", "", null).body().contains("\"name\":\"listed\""));
    }

    @Test
    void getQueryReadsItsBuilderConfigBack() throws Exception
    {
        // Compared as JSON trees, so spacing and key order don't matter; the free-form keys of
        // vqbConfig must survive storage unchanged.
        assertEquals(mapper.readTree("{\"tables\": [\"PEOPLE\"], \"layout\": {\"x\": 1}}"), create("fetched").get("vqbConfig"));
    }

    @Test
    void createQueryTakesIdAndSchemaFromTheSql() throws Exception
    {
        JsonNode query = create("created");
        // The id is the name in upper case.
        assertEquals("CREATED", query.get("id").asText());
        // One field per SQL column, in select order, each with its type name.
        assertEquals(mapper.readTree("[{\"name\": \"ID\", \"type\": \"integer\"}, {\"name\": \"NAME\", \"type\": \"string\"},"
            + " {\"name\": \"BORN\", \"type\": \"date\"}]"), query.get("schemaFields"));
    }

    @Test
    void updateQuery() throws Exception
    {
        ObjectNode query = (ObjectNode) create("updated");
        ((ObjectNode) query.get("query")).put("sql", "SELECT NAME FROM PEOPLE");
        assertEquals(200, call("PUT", "", query.toString()).statusCode());
        // Changing the SQL on update regenerates the schema, so only NAME remains.
        assertEquals("[{\"name\":\"NAME\",\"type\":\"string\"}]", mapper.readTree(call("GET", "/updated", null).body()).get("schemaFields").toString());
    }

    @Test
    void deleteQuery() throws Exception
    {
        create("deleted");
        assertEquals(200, call("DELETE", "/deleted", null).statusCode());
        assertEquals("No query exists with name: deleted", call("GET", "/deleted", null).body());
    }

    @Test
    void previewQueryResolvesParametersAndStopsAtFiftyRows() throws Exception
    {
        JsonNode preview = mapper.readTree(call("POST", "/preview", String.format(QUERY, "previewed")).body());
        assertEquals("[\"ID\",\"NAME\",\"BORN\"]", preview.get("columns").toString());
        // minId defaults to 5, so 55 rows match (IDs 6 to 60); getting 50 records shows that the
        // preview cuts off there.
        assertEquals(50, preview.get("records").size());
        // First row: ID 6, name6, and 2000-01-01 plus 6 days.
        assertEquals("[\"6\",\"name6\",\"2000-01-07\"]", preview.get("records").get(0).get("data").toString());
        // An integer parameter whose value is not a plain integer is rejected with 409 rather than
        // placed in the SQL.
        HttpResponse<String> injected = call("POST", "/preview", String.format(QUERY, "previewed").replace("[\"5\"]", "[\"5 OR 1=1\"]"));
        assertEquals(409, injected.statusCode());
        assertEquals("Invalid integer value for parameter: minId", injected.body());
    }

    @Test
    void getOperators() throws Exception
    {
        JsonNode operators = mapper.readTree(call("GET", "/operators", null).body());
        // One operator per OperatorType, listed in declaration order, so the last one is BETWEEN.
        assertEquals(Operator.OperatorType.values().length, operators.size());
        assertEquals("BETWEEN", operators.get(operators.size() - 1).get("id").asText());
    }

    @Test
    void exportStoresFileSettingsAndWritesTheFileSchema() throws Exception
    {
        create("exported");
        // The export answers with the status of the job it started.
        assertTrue(export("exported", "Macintosh").contains("\"jobName\":\"QueryDataExportJobInternal\""));
        // The export settings are saved with the query.
        assertEquals("/data/exported.csv", mapper.readTree(call("GET", "/exported", null).body()).at("/queryExportFileConfig/filePath").asText());
        // Separators are written in lower case, and Macintosh becomes mac; field positions count
        // from 1, in select order.
        assertTrue(exportFileSchema("exported").contains("<fieldSeparator>comma</fieldSeparator><lineSeparator>mac</lineSeparator>"
            + "<field><name>ID</name><type>integer</type><position>1</position></field>"
            + "<field><name>NAME</name><type>string</type><position>2</position></field>"
            + "<field><name>BORN</name><type>date</type><position>3</position></field>"));
        // A name with a slash can be created, but the test expects its export to fail with 409;
        // the replace inserts file settings that hold only a path.
        assertEquals(200, call("POST", "", String.format(QUERY, "no/folder")).statusCode());
        assertEquals(409, call("POST", "/export", String.format(QUERY, "no/folder")
            .replace("\"tags\"", "\"queryExportFileConfig\": {\"filePath\": \"/data/x.csv\"}, \"tags\"")).statusCode());
    }

    @Test
    void exportStatusNamesTheJob() throws Exception
    {
        create("watched");
        String status = export("watched", "Unix");
        // The status call repeats the export's answer for that query; a name never exported
        // answers 204 with no body.
        assertEquals(status, call("GET", "/export/status/watched", null).body());
        assertEquals(204, call("GET", "/export/status/never", null).statusCode());
    }

    @Test
    void getTags() throws Exception
    {
        create("tagged");
        JsonNode tags = mapper.readTree(call("GET", "/tags", null).body());
        // Lists the tags of all queries; the test checks only that both tags of the created query
        // appear.
        assertTrue(tags.toString().contains("\"sales\"") && tags.toString().contains("\"eu\""));
    }

    @Test
    void exportQueryDataByName() throws Exception
    {
        create("byname");
        Query query = new Query();
        query.setResolvedSql("SELECT ID FROM PEOPLE");
        QueryExportFileConfig fileConfig = new QueryExportFileConfig();
        fileConfig.setFilePath("/data/byname.csv");
        fileConfig.setRecordSeparator("Windows");
        // Calls the runtime manager bean directly, bypassing HTTP. The query object has no name,
        // so the schema file is found under the name argument.
        QueryRuntimeManager runtime = SpectrumHost.getContext().getBean("queryRuntimeManager", QueryRuntimeManager.class);
        assertEquals("QueryDataExportJobInternal", runtime.exportQueryData("byname", query, fileConfig).getJobName());
        // Windows is written as windows.
        assertTrue(exportFileSchema("byname").contains("<lineSeparator>windows</lineSeparator>"));
    }

    @Test
    void errorsReachTheCallerWithTheirStatus() throws Exception
    {
        create("twice");
        HttpResponse<String> duplicate = call("POST", "", String.format(QUERY, "twice"));
        assertEquals(409, duplicate.statusCode());
        // A duplicate create is refused with 409 and a message naming the query.
        assertEquals("Query already exists with name: twice", duplicate.body());
        // An unknown name answers 404 for get, update and delete alike.
        assertEquals(404, call("GET", "/missing", null).statusCode());
        assertEquals(404, call("PUT", "", String.format(QUERY, "missing")).statusCode());
        HttpResponse<String> deleted = call("DELETE", "/missing", null);
        assertEquals(404, deleted.statusCode());
        assertEquals("No query exists with name: missing", deleted.body());
        // Only connectionName holds "test" in the template, so this points the query at a
        // connection that no system property defines.
        HttpResponse<String> noConnection = call("POST", "/preview", String.format(QUERY, "x").replace("\"test\"", "\"nowhere\""));
        assertEquals(409, noConnection.statusCode());
        assertEquals("No connection exists with name: nowhere", noConnection.body());
        // Renames BORN to an unknown column; the database's own message reaches the caller in the
        // 409 body.
        HttpResponse<String> badSql = call("POST", "/preview", String.format(QUERY, "x").replace("BORN FROM", "NOPE FROM"));
        assertEquals(409, badSql.statusCode());
        assertTrue(badSql.body().contains("Column \"NOPE\" not found"), badSql.body());
    }

    /**
     * Resolves WHERE X #{p} with one parameter p and returns the SQL. As the expected strings
     * show, only the rendered values replace #{p}, and the operator itself is not written. Null
     * runtime values fall back to the defaults.
     */
    private static String resolve(String type, Operator.OperatorType operator, List<String> defaultValues, List<String> runtimeValues)
        throws Exception
    {
        QueryParameter parameter = new QueryParameter();
        parameter.setParameterName("p");
        parameter.setType(type);
        parameter.setQueryOperator(operator.getOperator());
        parameter.setDefaultValues(defaultValues);
        parameter.setRuntimeValues(runtimeValues);
        Query query = new Query();
        query.setSql("WHERE X #{p}");
        query.getQueryParameters().add(parameter);
        return SpectrumHost.getContext().getBean(QueryConfigurationManager.class).getSqlWithParamsResolved(query);
    }

    @Test
    void resolvesListsAndRanges() throws Exception
    {
        // Lists are parenthesised and comma-separated. Strings are quoted with inner quotes
        // doubled, so O'Neil becomes 'O''Neil'; integers are left unquoted.
        assertEquals("WHERE X ('a','O''Neil')", resolve("string", Operator.OperatorType.EXISTSIN, List.of("a", "O'Neil"), null));
        assertEquals("WHERE X (1,2)", resolve("integer", Operator.OperatorType.NOTIN, List.of("1", "2"), null));
        // BETWEEN takes two values, joined by AND.
        assertEquals("WHERE X '2020-01-01' AND '2020-12-31'",
            resolve("date", Operator.OperatorType.BETWEEN, List.of("2020-01-01", "2020-12-31"), null));
    }

    @Test
    void resolvesPatterns() throws Exception
    {
        StringBuilder patterns = new StringBuilder();
        for (Operator.OperatorType operator : List.of(Operator.OperatorType.CONTAINS, Operator.OperatorType.NOTCONTAINS,
            Operator.OperatorType.STARTSWITH, Operator.OperatorType.NOTSTARTSWITH,
            Operator.OperatorType.ENDSWITH, Operator.OperatorType.NOTENDSWITH))
        {
            // Each result is followed by a space, hence the trailing space in the expected text.
            patterns.append(resolve("string", operator, List.of("a'b"), null)).append(' ');
        }
        // Contains wraps the value in %, starts-with appends %, and ends-with prepends it; each
        // negated operator gives the same pattern as its positive form.
        assertEquals("WHERE X '%a''b%' WHERE X '%a''b%' WHERE X 'a''b%' WHERE X 'a''b%' WHERE X '%a''b' WHERE X '%a''b' ", patterns.toString());
    }

    @Test
    void resolvesComparisonsQuotingDateTimesAndPreferringRuntimeValues() throws Exception
    {
        assertEquals("WHERE X '2020-01-01 10:00:00'", resolve("datetime", Operator.OperatorType.EQUALS, List.of("2020-01-01 10:00:00"), null));
        // An empty runtime list still falls back to the defaults.
        assertEquals("WHERE X '10:00:00'", resolve("time", Operator.OperatorType.LESSTHAN, List.of("10:00:00"), List.of()));
        // Non-empty runtime values win, giving 7 instead of the default 5.
        assertEquals("WHERE X 7", resolve("integer", Operator.OperatorType.GREATERTHAN, List.of("5"), List.of("7")));
    }
}
