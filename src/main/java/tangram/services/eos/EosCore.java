package tangram.services.eos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import tangram.services.ExceptionWarning;
import tangram.services.SqlConnection;

/**
 * Zmeny stavov dokladov.
 */
public final class EosCore {
    private EosCore() {
        // Instances of this class are not allowed
    }

    /**
     * Sets rsstav of the received order and commits.
     */
    public static void changeStavObpAndCommit(SqlConnection con, String id, String stav) throws Exception {
        PreparedStatement st = con.prepareStatement("UPDATE obph SET rsstav=?,xc=xc+1 WHERE xx=?");
        st.setString(1, stav);
        st.setString(2, id);
        int updated = st.executeUpdate();
        con.closeSafe(st);

        if (updated == 0) {
            throw new ExceptionWarning("Prijatá objednávka '"+id+"' už neexistuje");
        }
        con.commit();
    }

    /**
     * Moves rsstav of the store document from one state to another and commits. A document
     * already in the target state stays as it is.
     */
    public static void changeStavSklAndCommit(SqlConnection con, String id, String from, String to) throws Exception {
        PreparedStatement st = con.prepareStatement("SELECT rsstav FROM skladh WHERE xx=?");
        st.setString(1, id);
        ResultSet rs = st.executeQuery();
        if (!rs.next()) {
            con.closeSafe(st);
            throw new ExceptionWarning("Skladový doklad '"+id+"' už neexistuje");
        }
        String rsstav = rs.getString(1);
        con.closeSafe(st);

        if (to.equals(rsstav)) {
            return;
        }
        if (!from.equals(rsstav)) {
            throw new ExceptionWarning("Skladový doklad '"+id+"' je v stave '"+rsstav+"', nie v stave '"+from+"'");
        }

        st = con.prepareStatement("UPDATE skladh SET rsstav=?,xc=xc+1 WHERE xx=? AND rsstav=?");
        st.setString(1, to);
        st.setString(2, id);
        st.setString(3, from);
        st.executeUpdate();
        con.commit();
        con.closeSafe(st);
    }
}
