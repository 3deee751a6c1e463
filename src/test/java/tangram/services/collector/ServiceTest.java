package tangram.services.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the service on a free port against a new stand-in database with the sample rows of
 * stubs/sample.sql (collector KOL1 of store SKL, stores SKL and SK2, items T001-T003), and calls it
 * as the device does, signed in as KOL1 unless the query names another login.
 */
abstract class ServiceTest {
    static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    private static int databases;
    private Connection db;
    private HttpServer server;

    @BeforeEach
    void start() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("url", "jdbc:standin:mem:collector" + (++databases) + ";DATA=stubs/sample.sql");
        settings.setProperty("user", "sa");
        settings.setProperty("password", "");
        settings.setProperty("port", "0");
        // This connection keeps the in-memory database alive during the test.
        db = DriverManager.getConnection(settings.getProperty("url"), "sa", "");
        server = CollectorServer.start(settings);
    }

    @AfterEach
    void stop() throws SQLException {
        server.stop(0);
        db.close();
    }

    void sql(String... statements) throws SQLException {
        try (Statement st = db.createStatement()) {
            for (String statement : statements) {
                st.execute(statement);
            }
        }
    }

    String value(String query) throws SQLException {
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(query)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * The answer's body without the XML declaration, after checking its HTTP status.
     */
    String call(int status, String method, String query, String xml) throws Exception {
        HttpURLConnection c = (HttpURLConnection) URI.create("http://localhost:" + server.getAddress().getPort()
            + "/collector/" + method + "?login=KOL1&" + query).toURL().openConnection();
        if (xml != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(status, c.getResponseCode());
        try (InputStream in = (status == 200) ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceFirst("^<\\?xml[^>]*>", "");
        }
    }

    String get(String method, String query) throws Exception {
        return call(200, method, query, null);
    }

    String post(String method, String xml) throws Exception {
        return call(200, method, "", xml);
    }

    /**
     * The values of one attribute in each row of an answer, "-" where a row has none.
     */
    static String column(String rows, String name) {
        StringBuilder values = new StringBuilder();
        for (String row : rows.split("<row ")) {
            if (!row.startsWith("<rows")) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(row);
                values.append(values.length() > 0 ? "," : "").append(m.find() ? m.group(1) : "-");
            }
        }
        return values.toString();
    }

    /**
     * The key that a call answered with &lt;result&gt;.
     */
    static String result(String answer) {
        return answer.replaceAll("</?result>", "");
    }
}
