package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ERP's Oracle database, which these machines cannot run: a JDBC driver under
 * the URL prefix jdbc:standin: that opens an H2 database in Oracle mode, nulls sorting high as in
 * Oracle. A new database gets the
 * schema of the main code, the function TNG.FirmaXX and, when the URL ends with ;DATA=file, the
 * rows of that SQL file. Each statement is prepared as it is, but for two Oracle constructs that H2
 * lacks: MAX/MIN(x) KEEP (DENSE_RANK FIRST ORDER BY ...) and TRUNC(date,'y').
 */
public final class OracleStandInDriver implements Driver {
    private static final String PREFIX = "jdbc:standin:";
    private static final Pattern DATA = Pattern.compile(";DATA=([^;]*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TRUNC_YEAR = Pattern.compile("(?i)\\btrunc\\(\\s*([^(),]+?)\\s*,\\s*'(y|yy|yyy|yyyy|year)'\\s*\\)");
    private static final Pattern KEEP_AGGREGATE = Pattern.compile("(?i)\\b(MAX|MIN)\\s*\\(");
    private static final Pattern KEEP = Pattern.compile("(?i)\\s*KEEP\\s*\\(\\s*DENSE_RANK\\s+FIRST\\s+ORDER\\s+BY\\s");

    static {
        try {
            DriverManager.registerDriver(new OracleStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String database = url.substring(PREFIX.length());
        Matcher data = DATA.matcher(database);
        String dataFile = data.find() ? data.group(1) : null;
        database = data.replaceAll("");

        Connection h2 = org.h2.Driver.load().connect("jdbc:h2:" + database + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH", info);
        synchronized (OracleStandInDriver.class) {
            createIfNew(h2, dataFile);
        }
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
            (proxy, method, args) -> {
                if (method.getName().startsWith("prepare") && args != null && args[0] instanceof String) {
                    args[0] = rewrite((String) args[0]);
                }
                try {
                    return method.invoke(h2, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }

    private static void createIfNew(Connection h2, String dataFile) throws SQLException {
        try (Statement st = h2.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME='API_COLLECTOR'");
            rs.next();
            if (rs.getInt(1) > 0) {
                return;
            }
            st.execute("RUNSCRIPT FROM 'classpath:/tangram/services/collector/schema.sql'");
            st.execute("CREATE SCHEMA TNG");
            st.execute("CREATE ALIAS TNG.FIRMAXX FOR 'standin.OracleStandInDriver.firmaXx'");
            if (dataFile != null) {
                st.execute("RUNSCRIPT FROM '" + dataFile.replace("'", "''") + "'");
            }
        }
    }

    /**
     * TNG.FirmaXX(firma, pobocka): the xx of the firmy row of that firm and branch; a firm without
     * a branch is its row with no branch.
     */
    public static String firmaXx(Connection con, String firma, String pobocka) throws SQLException {
        try (PreparedStatement st = con.prepareStatement(
                "SELECT xx FROM firmy WHERE firma=? AND (pobocka=? OR (pobocka IS NULL AND ? IS NULL))")) {
            st.setString(1, firma);
            st.setString(2, pobocka);
            st.setString(3, pobocka);
            ResultSet rs = st.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * MAX(x) KEEP (DENSE_RANK FIRST ORDER BY k) becomes ARRAY_AGG(x ORDER BY k, x DESC NULLS
     * LAST)[1]: the largest x among the rows that rank first (MIN: the smallest, x ASC).
     * TRUNC(d,'y') becomes DATE_TRUNC('YEAR',d).
     */
    static String rewrite(String sql) {
        sql = TRUNC_YEAR.matcher(sql).replaceAll("DATE_TRUNC('YEAR',$1)");
        Matcher aggregate = KEEP_AGGREGATE.matcher(sql);
        int from = 0;
        while (aggregate.find(from)) {
            int argEnd = closingParenthesis(sql, aggregate.end());
            Matcher keep = KEEP.matcher(sql).region(argEnd + 1, sql.length());
            if (!keep.lookingAt()) {
                from = aggregate.end();
                continue;
            }
            int keepEnd = closingParenthesis(sql, keep.end());
            String x = sql.substring(aggregate.end(), argEnd).trim();
            String order = sql.substring(keep.end(), keepEnd).trim();
            String direction = aggregate.group(1).equalsIgnoreCase("MAX") ? " DESC" : " ASC";
            String replacement = "ARRAY_AGG(" + x + " ORDER BY " + order + "," + x + direction + " NULLS LAST)[1]";
            from = aggregate.start() + replacement.length();
            sql = sql.substring(0, aggregate.start()) + replacement + sql.substring(keepEnd + 1);
            aggregate = KEEP_AGGREGATE.matcher(sql);
        }
        return sql;
    }

    /**
     * The index of the parenthesis that closes the one opened just before start, skipping quoted
     * text.
     */
    private static int closingParenthesis(String sql, int start) {
        int depth = 1;
        boolean quoted = false;
        for (int i = start; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth == 0) {
                return i;
            }
        }
        return sql.length() - 1;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
