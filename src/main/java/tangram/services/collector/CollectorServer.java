/*
 * Runs an HTTP server whose handler turns each request under /collector/ into one call on
 * CollectorCore and writes what comes back as XML. handle parses the query and opens one
 * SqlConnection per request. It then lets call dispatch on the method name and has answer
 * serialize the result while the connection is still open, and errors become plain-text replies
 * with a status code. Closing SqlConnection rolls back, so a method's changes last only if
 * CollectorCore commits them itself. answer picks its form by the result's type: a statement's
 * rows, a string, nothing, or a data object's public fields.
 */
package tangram.services.collector;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tangram.services.Client;
import tangram.services.ExceptionWarning;
import tangram.services.SqlConnection;
import tangram.services.collector.data.Collector;

/**
 * HTTP sluzba pre Collector: poziadavka /collector/&lt;metoda&gt; vola metodu CollectorCore toho
 * mena. Parametre su v query stringu, XML dokladu je telo POST. Odpoved je XML v UTF-8.
 * <p>
 * Sign-in is a plain stand-in: the request's login parameter names the client, who is taken as a
 * COLLECTOR client; loadCollector then refuses a login without a row in api_collector.
 */
public final class CollectorServer {
    /**
     * createContext matches by prefix, so every path that begins with this string reaches handle,
     * and handle can cut it off to leave the method name.
     */
    private static final String CONTEXT = "/collector/";

    private CollectorServer() {
        // Instances of this class are not allowed
    }

    /**
     * @param args the settings file: url, user, password (JDBC) and port (HTTP)
     */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        // args[0] is the settings file, and without it main fails with
        // ArrayIndexOutOfBoundsException.
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        HttpServer server = start(settings);
        // main returns once the server is started, and the server keeps serving on the background
        // thread that start creates.
        System.out.println("Collector service listens on port " + server.getAddress().getPort());
    }

    public static HttpServer start(Properties settings) throws IOException {
        // A backlog of 0 lets the system choose the queue length. A missing or non-numeric port
        // makes parseInt throw before the server is created.
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(settings.getProperty("port"))), 0);
        // No executor is set, so the default one runs handle for each exchange, and every request
        // reads the same settings object.
        server.createContext(CONTEXT, exchange -> handle(exchange, settings));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Properties settings) throws IOException {
        // For example, /collector/loadInfo gives loadInfo, while a deeper path such as
        // /collector/a/b gives a/b, which call rejects with 404.
        String method = exchange.getRequestURI().getPath().substring(CONTEXT.length());
        Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
        // The client is always typed COLLECTOR, and a request without login gives a client whose
        // login is null.
        Client client = new Client(q.get("login"), Client.TYPE_COLLECTOR);

        int status = 200;
        byte[] body;
        // Java closes this resource before any catch block runs, so on an error the rollback in
        // SqlConnection.close has already happened by the time the reply is built.
        try (SqlConnection con = new SqlConnection(settings.getProperty("url"), settings.getProperty("user"),
                settings.getProperty("password"), client.login)) {
            // answer runs inside the try because writeRows still reads the result set, which needs
            // the connection open.
            body = answer(call(method, q, exchange.getRequestBody(), con, client));
        } catch (NoSuchMethodException e) {
            status = 404;
            body = ("Unknown method '" + method + "'").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            // ExceptionWarning gives 409. Any other failure, including a failed connection or a
            // missing number parameter, gives 500, and only a 500 is printed to System.err.
            status = (e instanceof ExceptionWarning) ? 409 : 500;
            // The message is sent when present and the exception's toString otherwise, so the
            // reply body is never the text null.
            body = String.valueOf(e.getMessage() != null ? e.getMessage() : e).getBytes(StandardCharsets.UTF_8);
            if (status == 500) {
                System.err.println(method + ": " + e);
            }
        }
        // Only a 200 reply is XML; a 404 and the error replies are plain text.
        exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "application/xml" : "text/plain") + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> q = new HashMap<>();
        if (query != null) {
            // Pairs without '=' or with an empty name are dropped, a repeated name keeps its last
            // value, and decoding turns '+' into a space. For example, login=a+b&x&=1 gives only
            // login='a b'.
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                          URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    /**
     * Only the cases that need a Collector call this, so it is loaded again for each such request,
     * and the other cases run without it.
     */
    private static Collector collector(SqlConnection con, Client client) throws Exception {
        return CollectorCore.loadCollector(con, client);
    }

    private static int num(Map<String, String> q, String name) {
        // A missing parameter passes null to parseInt, and handle answers the resulting
        // NumberFormatException with 500.
        return Integer.parseInt(q.get(name));
    }

    /**
     * Calls the method of CollectorCore; a void method gives null.
     */
    private static Object call(String method, Map<String, String> q, InputStream xml, SqlConnection con, Client client) throws Exception {
        // Parameters absent from the query reach CollectorCore as null; only num fails on them
        // here.
        switch (method) {
            case "loadInfo": return CollectorCore.loadInfo(con);
            case "loadCollector": return CollectorCore.loadCollector(con, client);
            case "executeStreamingStores": return CollectorCore.executeStreamingStores(con, collector(con, client));
            case "executeStreamingCentres": return CollectorCore.executeStreamingCentres(con, collector(con, client));
            case "executeStreamingContracts": return CollectorCore.executeStreamingContracts(con, collector(con, client));
            case "executeStreamingCalctags": return CollectorCore.executeStreamingCalctags(con, collector(con, client));
            case "executeStreamingItems": return CollectorCore.executeStreamingItems(con, collector(con, client));
            case "executeStreamingBarcodes": return CollectorCore.executeStreamingBarcodes(con, collector(con, client));
            case "executeStreamingItemDetails": return CollectorCore.executeStreamingItemDetails(con, collector(con, client), q.get("code"));
            case "executeStreamingTemplHeads": return CollectorCore.executeStreamingTemplHeads(con, collector(con, client), q.get("type"), num(q, "backdays"));
            case "executeStreamingTemplRows": return CollectorCore.executeStreamingTemplRows(con, collector(con, client), q.get("type"), q.get("id"));
            case "templLock": CollectorCore.templLock(con, collector(con, client), q.get("type"), q.get("id")); return null;
            case "templUnlock": CollectorCore.templUnlock(con, collector(con, client), q.get("type"), q.get("id")); return null;
            case "sklDocStoraging": CollectorCore.sklDocStoraging(con, collector(con, client), q.get("id")); return null;
            case "sklDocDone": CollectorCore.sklDocDone(con, collector(con, client), q.get("id")); return null;
            case "barcodeAssign": CollectorCore.barcodeAssign(con, q.get("barcode"), q.get("item"), q.get("packing")); return null;
            case "locationAssign": CollectorCore.locationAssign(con, q.get("item"), q.get("location")); return null;
            case "importCollectorDoc": return CollectorCore.importCollectorDoc(con, xml, collector(con, client));
            case "executeStreamingTrackerHeads": return CollectorCore.executeStreamingTrackerHeads(con, q.get("storeDocId"));
            case "executeStreamingTrackerRows": return CollectorCore.executeStreamingTrackerRows(con, q.get("trackerDocId"));
            case "createTrackerRowUi": return CollectorCore.createTrackerRowUi(con, q.get("trackerDocId"), q.get("ui"), q.get("gtin"), q.get("barcode"));
            case "createTrackerRowSscc": return CollectorCore.createTrackerRowSscc(con, q.get("trackerDocId"), q.get("sscc"), q.get("barcode"));
            case "deleteTrackerRow": CollectorCore.deleteTrackerRow(con, q.get("trackerRowId")); return null;
            case "loadSklInfo": return CollectorCore.loadSklInfo(con, collector(con, client), q.get("id"));
            case "executeStreamingSklDocs": return CollectorCore.executeStreamingSklDocs(con, collector(con, client), num(q, "rsfilter"));
            case "executeStreamingSklRows": return CollectorCore.executeStreamingSklRows(con, collector(con, client), q.get("id"), num(q, "orderType"));
            case "executeStreamingSklRecords": return CollectorCore.executeStreamingSklRecords(con, q.get("id"));
            case "deleteSklRecords": CollectorCore.deleteSklRecords(con, q.get("id")); return null;
            case "deleteSklRecord": CollectorCore.deleteSklRecord(con, q.get("id")); return null;
            case "executeStreamingSklPlacesOut": return CollectorCore.executeStreamingSklPlacesOut(con, collector(con, client), q.get("store"), q.get("code"));
            case "executeStreamingSklPlacesIn": return CollectorCore.executeStreamingSklPlacesIn(con, collector(con, client), q.get("store"), q.get("code"));
            case "executeStreamingSklPlacesFree": return CollectorCore.executeStreamingSklPlacesFree(con, collector(con, client), q.get("store"));
            case "executeStreamingSklPlaceItems": return CollectorCore.executeStreamingSklPlaceItems(con, collector(con, client), q.get("place"));
            case "saveSklRecord": return CollectorCore.saveSklRecord(con, xml, collector(con, client));
            case "executeStreamingRsMoveDocs": return CollectorCore.executeStreamingRsMoveDocs(con, collector(con, client));
            case "executeStreamingRsMoveRows": return CollectorCore.executeStreamingRsMoveRows(con, collector(con, client), q.get("id"), num(q, "orderType"));
            case "updateRsMoveRow": CollectorCore.updateRsMoveRow(con, collector(con, client), q.get("id"), q.get("placeIn")); return null;
            case "createRsMoveDoc": return CollectorCore.createRsMoveDoc(con, collector(con, client));
            case "deleteRsMoveDoc": CollectorCore.deleteRsMoveDoc(con, collector(con, client), q.get("id")); return null;
            case "saveRsMoveRecord": return CollectorCore.saveRsMoveRecord(con, xml, collector(con, client));
            case "executeStreamingSnDocs": return CollectorCore.executeStreamingSnDocs(con, collector(con, client), num(q, "snfilter"));
            case "executeStreamingSnRows": return CollectorCore.executeStreamingSnRows(con, collector(con, client), q.get("id"), num(q, "snorder"));
            case "executeStreamingSnList": return CollectorCore.executeStreamingSnList(con, collector(con, client), q.get("id"), q.get("code"), q.get("pv"));
            case "attachSn": return CollectorCore.attachSn(con, q.get("id"), q.get("doc"), q.get("code"), q.get("pv"), q.get("sn"));
            case "detachSn": CollectorCore.detachSn(con, q.get("id"), q.get("code"), q.get("pv"), q.get("sn")); return null;
            // handle catches this as the only exception that gives 404.
            default: throw new NoSuchMethodException(method);
        }
    }

    /**
     * A statement gives rows, a String one element with its text, null an empty element, and any
     * other object one element with its public fields as attributes.
     */
    private static byte[] answer(Object result) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // A statement returned by CollectorCore must already have been executed, since writeRows
        // reads its current result set.
        if (result instanceof PreparedStatement) {
            writeRows(xml, (PreparedStatement) result);
        } else if (result instanceof String) {
            xml.append("<result>").append(escape((String) result)).append("</result>");
        } else if (result == null) {
            xml.append("<ok/>");
        } else {
            // The element name is the class's simple name lower-cased, so an Info gives an element
            // info with version and time attributes. Attribute order follows getFields, whose
            // order the JVM does not promise.
            xml.append('<').append(result.getClass().getSimpleName().toLowerCase());
            for (Field field : result.getClass().getFields()) {
                Object value = field.get(result);
                if (value != null) {
                    // Primitive boolean fields are boxed and never null, so they always appear as
                    // true or false. A Date that is not a Timestamp is written without its time of
                    // day.
                    writeAttribute(xml, field.getName(), value instanceof java.util.Date ? formatDate((java.util.Date) value) : value.toString());
                }
            }
            xml.append("/>");
        }
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Column 1 is the row count of every streaming query; each other column is an attribute under
     * its lower-cased label, null values left out.
     */
    private static void writeRows(StringBuilder xml, PreparedStatement st) throws Exception {
        try {
            ResultSet rs = st.getResultSet();
            ResultSetMetaData meta = rs.getMetaData();
            // The count is read from the first row before the loop, and an empty result writes
            // count="0" with no row elements.
            boolean next = rs.next();
            xml.append("<rows");
            writeAttribute(xml, "count", next ? rs.getString(1) : "0");
            xml.append('>');
            while (next) {
                xml.append("<row");
                for (int i = 2; i <= meta.getColumnCount(); i++) {
                    int type = meta.getColumnType(i);
                    // getDate gives a java.sql.Date, never a Timestamp, so TIMESTAMP columns also
                    // come out as yyyy-MM-dd. INTEGER and the other types go through getString.
                    String value = (type == Types.DATE || type == Types.TIMESTAMP) ? formatDate(rs.getDate(i))
                        : (type == Types.NUMERIC || type == Types.DECIMAL) ? formatNumber(rs.getBigDecimal(i))
                        : rs.getString(i);
                    if (value != null) {
                        // Labels are lower-cased, so a column labelled KOD becomes the attribute
                        // kod.
                        writeAttribute(xml, meta.getColumnLabel(i).toLowerCase(), value);
                    }
                }
                xml.append("/>");
                next = rs.next();
            }
            xml.append("</rows>");
        } finally {
            // Closing the statement also closes its result set, on success and on failure alike.
            st.close();
        }
    }

    /**
     * A line feed, carriage return and tab are written as character references, since a parser
     * reads them raw in an attribute value as a space.
     */
    private static void writeAttribute(StringBuilder xml, String name, String value) {
        // Escaping runs before the quote replacement so that the & of &quot; is not escaped again:
        // a"b&c becomes a&quot;b&amp;c.
        xml.append(' ').append(name).append("=\"").append(escape(value).replace("\"", "&quot;")
            .replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;")).append('"');
    }

    private static String escape(String text) {
        // The ampersand is replaced first; done later, it would turn the &lt; and &gt; just
        // written into &amp;lt; and &amp;gt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String formatNumber(java.math.BigDecimal number) {
        // Trailing zeros are stripped and the plain form is kept, so 12.500 gives 12.5, and
        // 100.00, which strips to 1E+2, still gives 100.
        return (number == null) ? null : number.stripTrailingZeros().toPlainString();
    }

    /**
     * A timestamp keeps its time of day; a date is written without it.
     */
    private static String formatDate(java.util.Date date) {
        // A new formatter is made for each call and uses the JVM's default time zone.
        return (date == null) ? null : new SimpleDateFormat(date instanceof java.sql.Timestamp ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd").format(date);
    }
}
