package tangram.services.eos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import tangram.services.SqlConnection;

/**
 * Konfiguracne parametre z tabulky tn_cfg.
 */
public final class TngPrm {
    private TngPrm() {
        // Instances of this class are not allowed
    }

    /**
     * The text of the parameter, or null when it is absent.
     */
    public static String loadValueFromTn_cfg(SqlConnection con, String name) throws Exception {
        PreparedStatement st = con.prepareStatement("SELECT hodnota FROM tn_cfg WHERE xx=?");
        st.setString(1, name);
        ResultSet rs = st.executeQuery();
        String value = rs.next() ? rs.getString(1) : null;
        con.closeSafe(st);
        return value;
    }

    /**
     * The text holds KEY=VALUE entries, one a line. 'A' means yes and any other value no; a
     * missing key or text gives the default.
     */
    public static boolean getBoolean(String text, String key, boolean defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        for (String line : text.split("\r?\n")) {
            int i = line.indexOf('=');
            if (i > 0 && line.substring(0, i).trim().equals(key)) {
                return "A".equals(line.substring(i + 1).trim());
            }
        }
        return defaultValue;
    }
}
