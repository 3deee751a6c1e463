package tangram.services;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * Jedno JDBC spojenie s databazou pre jedneho prihlaseneho klienta. Auto-commit je vypnuty, a co
 * nebolo potvrdene, sa pri zatvoreni vrati.
 */
public final class SqlConnection implements AutoCloseable {
    private final Connection connection;
    private final String client;

    /**
     * Opens the connection from the settings' JDBC URL, user and password, for the login that is
     * written to xio and xuo.
     */
    public SqlConnection(String url, String user, String password, String client) throws SQLException {
        this.connection = DriverManager.getConnection(url, user, password);
        this.connection.setAutoCommit(false);
        this.client = client;
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    /**
     * Closes the statement, which may be null; an error while closing is ignored.
     */
    public void closeSafe(Statement st) {
        if (st == null) {
            return;
        }
        try {
            st.close();
        } catch (SQLException e) {
            // Zatvorenie sa nepodarilo, nie je co robit
        }
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    /**
     * A new unique key for an xx column: 32 upper-case hexadecimal characters of a random UUID.
     */
    public String getNewXx() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /**
     * The login of the client, written to xio and xuo.
     */
    public String getClient() {
        return client;
    }

    public java.sql.Date getSqlDate(java.util.Date date) {
        return (date == null) ? null : new java.sql.Date(date.getTime());
    }

    /**
     * Rolls back what was not committed, then closes the connection.
     */
    @Override
    public void close() throws SQLException {
        try {
            connection.rollback();
        } finally {
            connection.close();
        }
    }
}
