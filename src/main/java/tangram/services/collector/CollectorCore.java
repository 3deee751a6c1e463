/*
 * Backs the server side of a collector client. loadCollector turns a login into a Collector read
 * from api_collector, and that object is the state the other methods share: its store, fixed-store
 * flag, document-kind lists, state codes and goods filter shape most of the SQL built later. The
 * executeStreaming* methods run a query and hand back the open PreparedStatement, whose first
 * column is count(*) over(). The other public methods run lookup queries to check their inputs,
 * then write, and most of them commit on the given SqlConnection before returning. Private helpers
 * build SQL fragments (flag letters, price joins, filters, ordering) that the public methods
 * splice into their statements.
 */
package tangram.services.collector;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.xml.sax.InputSource;

import tangram.services.AppInfo;
import tangram.services.Client;
import tangram.services.ExceptionWarning;
import tangram.services.SqlConnection;
import tangram.services.Utils;
import tangram.services.XmlNode;
import tangram.services.XmlNodeUtils;
import tangram.services.collector.data.Collector;
import tangram.services.collector.data.Info;
import tangram.services.eos.EosCore;
import tangram.services.eos.TngPrm;

/**
 * Operacie pre Collector.
 */
public final class CollectorCore {
    /**
     * Document type codes used by executeStreamingTemplHeads, executeStreamingTemplRows,
     * templLock, templUnlock and importCollectorDoc. The listing and import methods throw for any
     * other non-null value, while templLock and templUnlock act only on TYPE_OBP.
     */
    private static final String TYPE_OBP               = "OBP";
    private static final String TYPE_OBV               = "OBV";
    private static final String TYPE_EXT               = "EXT";
    /**
     * Separator character that barcodeToNotice replaces with '#' before a scanned code is stored
     * as a notice.
     */
    private static final char   FNC_CODE               = 0x1D;

    /**
     * Row ordering codes taken by executeStreamingSklRows and executeStreamingRsMoveRows.
     * getOrderSklRows maps them to ORDER BY lists and getColumnExt or getColumnExtRs map them to
     * the e column; any other value throws. getColumnExtRs has no branch for ORDER_PLACE, so that
     * value throws in the move-row listing.
     */
    private static final int    ORDER_XN               = 0;
    private static final int    ORDER_CODE             = 1;
    private static final int    ORDER_NAME             = 2;
    private static final int    ORDER_LOCATION         = 3;
    private static final int    ORDER_PLACE            = 4;

    /**
     * Shelf-life percentage of an rsstav row, measured against today. With both dates it is
     * trunc(100*(d_spotreba-today)/(d_spotreba-d_vyroba)): made on day 0, expiring on day 100 and
     * checked on day 75, it gives 25. With only d_spotreba it is 100 before that day, 0 on it and
     * -100 after it. Without d_spotreba it is 100. getColumnKeyPlace ranks places by it and
     * executeStreamingSklPlacesOut returns it as percent.
     */
    private static final String EXPRESSION_EXPIRE_PERCENT = "nvl2(d_vyroba,\n nvl2(d_spotreba,trunc(100*(d_spotreba-trunc(sysdate))/(d_spotreba-d_vyroba)),100),\n nvl2(d_spotreba,sign(d_spotreba-trunc(sysdate))*100,100))";
    /**
     * Display name of the partner; it needs alias H (a header with firma and pobocka) and alias F
     * (the firmy row joined through TNG.FirmaXX). A non-null firma gives the prefix 'firma ' or
     * 'firma/pobocka '. When pobocka is set, F.delivery_company is appended, or else the trimmed
     * delivery first and last name; otherwise F.nazov1 and F.nazov2 are appended. Example: firma
     * 'K1', pobocka '2' and delivery_company 'Depot' give 'K1/2 Depot'.
     */
    private static final String EXPRESSION_FIRMA_NAME_ANY  = "trim(nvl2(H.firma,H.firma||nvl2(H.pobocka,'/'||H.pobocka,'')||' ','') || nvl2(H.pobocka,nvl2(F.delivery_company,F.delivery_company,trim(F.delivery_firstname||' '||F.delivery_lastname)),trim(F.nazov1||' '||F.nazov2)))";
    /**
     * Same prefix for obph, which carries its own delivery fields, so the OBP header query needs
     * no join to firmy. The name part depends only on the delivery columns, not on pobocka.
     */
    private static final String EXPRESSION_FIRMA_NAME_OBPH = "trim(nvl2(H.firma,H.firma||nvl2(H.pobocka,'/'||H.pobocka,'')||' ','') || nvl2(H.delivery_company,H.delivery_company,trim(H.delivery_firstname||' '||H.delivery_lastname)))";

    /**
     * Document kind given to new location-change documents by createRsMoveDoc; it is also the
     * scope of their yearly cdok numbering.
     */
    private static final String DRUHDOK_ZM             = "ZM";

    /**
     * Receipt/issue markers from the client. They pick the p_* or v_* serial-number columns in
     * executeStreamingSnList, attachSn and detachSn, and executeStreamingSnRows returns the same
     * letters in its pv column.
     */
    private static final String PV_PRIJEM              = "P";
    private static final String PV_VYDAJ               = "V";

    private CollectorCore() {
        // Instances of this class are not allowed
    }

    /**
     * Ziskat informaciu o serveri
     * @param con spojenie so sql serverom
     * @return data
     * @throws Exception pri chybe
     */
    public static Info loadInfo(SqlConnection con) throws Exception {
        // The timestamp is the database's SYSDATE, not the JVM clock; DUAL yields one row, so the
        // unchecked next() positions on it.
        PreparedStatement st = con.prepareStatement(
            "SELECT SYSDATE FROM DUAL"
        );
        ResultSet rs = st.executeQuery();
        rs.next();

        Info info = new Info();
        info.version = AppInfo.VERSION;
        info.time = rs.getTimestamp(1);

        con.closeSafe(st);
        return info;
    }

    /**
     * Ziskat data o kolektore
     * @param con
     * @param client relacia
     * @return data kolektora
     * @throws Exception
     */
    public static Collector loadCollector(SqlConnection con, Client client) throws Exception {
        // Only sessions of collector type may load a configuration, and the login is the key into
        // api_collector.
        if (!client.isCollector()) {
            throw new Exception("Klient '"+client.login+"' nie je typu COLLECTOR");
        }

        // The column order here fixes the getString indexes below; inserting a column means
        // renumbering every later index.
        String sql =
            "SELECT nazov,sklad,fixny_sklad,povolit_str,povolit_zak,povolit_kp," +
            "druhy_obp,druhy_obv,druhy_ext,druhy_skl,obpstav_view,obpstav_work,obpstav_done," +
            "druh_a,druh_b,druh_c,druh_f,druh_g,druh_miesto,censkup,kluc,flt_tovary " +
            "FROM api_collector " +
            "WHERE xx=?";

        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, client.login);
        ResultSet rs = st.executeQuery();

        // A missing row for the login is an error rather than an empty Collector.
        if (!rs.next()) {
            throw new Exception("Kolektor '"+client.login+"' už neexistuje");
        }
        Collector collector = new Collector();
        collector.kod = client.login;
        collector.nazov = rs.getString(1);
        collector.sklad = rs.getString(2);
        // Yes/no columns count as true only for exactly 'A'; null or any other value gives false.
        collector.fixny_sklad = "A".equals(rs.getString(3));
        collector.povolit_str = "A".equals(rs.getString(4));
        collector.povolit_zak = "A".equals(rs.getString(5));
        collector.povolit_kp = "A".equals(rs.getString(6));
        collector.druhyOBP = rs.getString(7);
        collector.druhyOBV = rs.getString(8);
        collector.druhyEXT = rs.getString(9);
        collector.druhySKL = rs.getString(10);
        collector.obpstavView = rs.getString(11);
        collector.obpstavWork = rs.getString(12);
        collector.obpstavDone = rs.getString(13);
        collector.druhA = rs.getString(14);
        collector.druhB = rs.getString(15);
        collector.druhC = rs.getString(16);
        collector.druhF = rs.getString(17);
        collector.druhG = rs.getString(18);
        collector.druhMiesto = rs.getString(19);
        collector.censkup = rs.getString(20);
        collector.kluc = rs.getString(21);
        collector.filter = rs.getString(22);

        con.closeSafe(st);

        // An empty configured store falls back to 'SKL', so the store parameters bound later
        // (stores list, item stock join, order row filters) receive a value.
        if (Utils.isEmpty(collector.sklad)) {
            collector.sklad = "SKL";
        }

        return collector;
    }

    /**
     * Streaming query ciselnika skladov
     * @param con
     * @param collector relacia
     * @return opened statement
     * @throws Exception
     */
    public static PreparedStatement executeStreamingStores(SqlConnection con, Collector collector) throws Exception {
        // Lists active stores, and the first column repeats the total row count on every row.
        // Column a marks the collector's own store: 2 when the store is fixed, 1 when it may be
        // changed, and 0 for all other stores. Example: sklad 'S1' with fixny_sklad false gives
        // a=1 on row S1 and a=0 elsewhere.
        String sql =
            "SELECT count(*) over(),xx c,nazov n,(CASE WHEN xx=? THEN ? ELSE 0 END) a\n" +
            "FROM c_sklady\n" +
            "WHERE neaktivna IS NULL\n" +
            "ORDER BY xx";

        // The query runs here and its result set stays with the returned statement; the caller
        // reads the rows from it and closes it. Every executeStreaming* method follows this
        // contract.
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, collector.sklad);
        st.setInt(2, collector.fixny_sklad ? 2 : 1);
        st.executeQuery();
        return st;
    }

    /**
     * Streaming query ciselnika stredisk
     * @param con
     * @param collector relacia
     * @return opened statement
     * @throws Exception
     */
    public static PreparedStatement executeStreamingCentres(SqlConnection con, Collector collector) throws Exception {
        // When centres are not allowed, the condition 1=0 keeps the same columns but returns no
        // rows, so the client receives an empty list rather than an error.
        String sql =
            "SELECT count(*) over(),xx c,nazov n\n" +
            "FROM c_str\n" +
            "WHERE "+(collector.povolit_str ? "neaktivna IS NULL" : "1=0")+"\n" +
            "ORDER BY xx";

        PreparedStatement st = con.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * Streaming query ciselnika zakaziek
     * @param con
     * @param collector relacia
     * @return opened statement
     * @throws Exception
     */
    public static PreparedStatement executeStreamingContracts(SqlConnection con, Collector collector) throws Exception {
        // Contracts follow the same pattern, gated by povolit_zak.
        String sql =
            "SELECT count(*) over(),xx c,nazov n\n" +
            "FROM c_zak\n" +
            "WHERE "+(collector.povolit_zak ? "neaktivna IS NULL" : "1=0")+"\n" +
            "ORDER BY xx";

        PreparedStatement st = con.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * Streaming query ciselnika kalkulacnych tagov
     * @param con
     * @param collector relacia
     * @return opened statement
     * @throws Exception
     */
    public static PreparedStatement executeStreamingCalctags(SqlConnection con, Collector collector) throws Exception {
        // Calculation tags follow the same pattern, gated by povolit_kp.
        String sql =
            "SELECT count(*) over(),xx c,nazov n\n" +
            "FROM c_kp\n" +
            "WHERE "+(collector.povolit_kp ? "neaktivna IS NULL" : "1=0")+"\n" +
            "ORDER BY xx";

        PreparedStatement st = con.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * Streaming query ciselnika tovarov
     * @param con
     * @param collector relacia
     * @return opened statement
     * @throws Exception
     */
    public static PreparedStatement executeStreamingItems(SqlConnection con, Collector collector) throws Exception {
        // Cena
        String columnCena = "null";
        // Without a price group the p column is null and no price tables are joined.
        String joinCeny = "";
        // For each goods code the subquery keeps the tovceny xx that ranks first among the group's
        // A and B prices valid today. Because typceny is limited to A and B, the CASE yields 'A'
        // for every row. The lowest cm_bdph after the Zl_t percentage therefore decides, then the
        // latest datum_od. Example: 100 with Zl_t 10 ranks as 90 and beats 95 with no Zl_t. That
        // row's cm_sdph becomes p.
        if (!Utils.isEmpty(collector.censkup)) {
            columnCena = "C.cm_sdph";
            joinCeny =
                "\nLEFT JOIN ("+
                    "SELECT kod,MAX(xx) KEEP (DENSE_RANK FIRST ORDER BY "+
                                "CASE WHEN typceny>='E' THEN typceny ELSE 'A' END desc,"+
                                " cm_bdph*(1-NVL(Zl_t,0)/100) ASC,"+
                                " datum_od DESC"+
                            ") cenaxx "+
                    "FROM tovceny WHERE censkup='"+collector.censkup+
                                "' AND typceny IN('A','B') AND TRUNC(SYSDATE) BETWEEN datum_od AND datum_do "+
                    "GROUP BY kod"+
                ") X ON T.xx=X.kod\n"+
                "LEFT JOIN TOVCENY C ON C.xx=X.cenaxx";
        }

        // ABCDE: priznaky sledovania tovaru
        String columnFlags = getColumnFlagsABCDE(con, collector);

        // Smallest of the goods' barcodes that have hlavny set; null when the goods has none.
        String columnBarcode = "(select min(barcode) from tovbarcode where kod=T.xx and hlavny is not null)";
        // executeStreamingBarcodes uses the same goods filter, so both lists cover the same goods.
        String filter = createFilterTovary(collector.filter);

        // The short aliases (c, n, p, u, u1, v1, u2, v2, l, f, b) are the field names the caller
        // reads.
        String sql =
            "SELECT count(*) over(),T.xx c,T.nazov n,"+columnCena+" p,T.mj u,T.mjbal u1,T.balenie v1,T.mjpal u2,T.paleta v2,T.lokacia l,"+columnFlags+" f,"+columnBarcode+" b\n"+
            "FROM tovary T"+joinCeny+"\n"+
            "WHERE "+filter;

        PreparedStatement st = con.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * Returns an SQL expression, not data: for each goods row it concatenates one letter or NULL
     * for each of A to E. Letters A to D appear only when they are enabled in CFG_SKLAD, present
     * in the store's f_rs and present in the goods' flg_rs; E depends only on the configuration.
     * Example: configuration 'ACE', store 'AC' and goods 'A' give 'A'||NULL||NULL||NULL||'E',
     * which evaluates to 'AE' because the NULL parts add nothing. A null configuration returns the
     * literal NULL before any store lookup.
     */
    private static String getColumnFlagsABCDE(SqlConnection con, Collector collector)
            throws Exception {
        // Priznaky povolene v konfiguracii
        String cfgFlags = loadCfgEosFlagsABCDE(con);
        if (cfgFlags == null) {
            return "NULL";
        }

        String skladFlags = loadSkladFlagsRS(con, collector.sklad);

        String columnFlags = expressionTovFlagRS(cfgFlags, skladFlags, 'A') + "||" +
                             expressionTovFlagRS(cfgFlags, skladFlags, 'B') + "||" +
                             expressionTovFlagRS(cfgFlags, skladFlags, 'C') + "||" +
                             expressionTovFlagRS(cfgFlags, skladFlags, 'D') + "||" +
                             expressionFlagSsccRS(cfgFlags);

        // Ak nie je ziadne pismeno, tak vrat NULL
        if (columnFlags.equals("NULL||NULL||NULL||NULL||NULL")) {
            columnFlags = "NULL";
        }
        return columnFlags;
    }

    /**
     * Reads the CFG_SKLAD parameter text; an empty parameter or RS_ON false disables all flags.
     * Otherwise the enabled letters are appended in fixed order A to E, so RS_SARZA and RS_SSCC
     * switched on give 'AE'. When no letter is enabled it returns null, the same as disabled.
     */
    private static String loadCfgEosFlagsABCDE(SqlConnection con) throws Exception {
        String prmCfgSklad = TngPrm.loadValueFromTn_cfg(con, "CFG_SKLAD");
        if (Utils.isEmpty(prmCfgSklad)) {
            return null;
        }

        if (!TngPrm.getBoolean(prmCfgSklad, "RS_ON", false)) {
            return null;
        }
        StringBuilder flags = new StringBuilder(5);

        if (TngPrm.getBoolean(prmCfgSklad, "RS_SARZA", false)) {
            flags.append('A');
        }
        if (TngPrm.getBoolean(prmCfgSklad, "RS_D_VYROBA", false)) {
            flags.append('B');
        }
        if (TngPrm.getBoolean(prmCfgSklad, "RS_D_SPOTREBA", false)) {
            flags.append('C');
        }
        if (TngPrm.getBoolean(prmCfgSklad, "RS_MIESTO", false)) {
            flags.append('D');
        }
        if (TngPrm.getBoolean(prmCfgSklad, "RS_SSCC", false)) {
            flags.append('E');
        }

        return (flags.length() == 0) ? null : flags.toString();
    }

    /**
     * Returns the store's f_rs letters, or null when the store row is missing or f_rs is null;
     * null disables letters A to D in expressionTovFlagRS.
     */
    private static String loadSkladFlagsRS(SqlConnection con, String sklad) throws Exception {
        String sql =
            "SELECT f_rs FROM c_sklady WHERE xx=?";

        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, sklad);
        ResultSet rs = st.executeQuery();

        String flags = null;
        if (rs.next()) {
            flags = rs.getString(1);
        }
        con.closeSafe(st);

        return flags;
    }

    /**
     * Emits NULL unless the letter is enabled in both the configuration and the store; otherwise
     * it emits a CASE that yields the letter only for goods whose flg_rs contains it. The letter
     * comes from the fixed set A to D passed by getColumnFlagsABCDE and is written into the SQL as
     * literal text.
     */
    private static String expressionTovFlagRS(String cfgFlags, String skladFlags, final char flag) {
        if (cfgFlags == null || (cfgFlags.indexOf(flag) < 0)) {
            return "NULL";
        }
        if (skladFlags == null || (skladFlags.indexOf(flag) < 0)) {
            return "NULL";
        }
        return "(CASE WHEN INSTR(T.flg_rs,'"+flag+"')>0 THEN '"+flag+"' ELSE NULL END)";
    }

    /**
     * SSCC tracking has no per-store or per-goods switch: when it is enabled in the configuration,
     * every row gets the constant 'E'.
     */
    private static String expressionFlagSsccRS(String cfgFlags) {
        if (cfgFlags == null || (cfgFlags.indexOf('E') < 0)) {
            return "NULL";
        }
        return "'E'";
    }

    /**
     * Streaming query ciselnika barkodov z tovaru
     * @param con
     * @param collector relacia
     * @return opened statement
     * @throws Exception pri chybe
     */
    public static PreparedStatement executeStreamingBarcodes(SqlConnection con, Collector collector) throws Exception {
        // One row per barcode of each goods that passes the goods filter; c is the goods code, m
        // the hlavny marker and p the packing code.
        String filter = createFilterTovary(collector.filter);
        String sql =
            "SELECT count(*) over(),B.kod c,B.barcode b,B.hlavny m,B.balenie p FROM tovary T JOIN tovbarcode B ON B.kod=T.xx WHERE "+filter;

        PreparedStatement st = con.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * Keeps active goods only. A configured filter is wrapped in parentheses so that an OR inside
     * it stays within its own group and cannot bypass the neaktivna condition.
     */
    private static String createFilterTovary(String userFilter) {
        String filter = "T.neaktivna IS NULL";

        if (!Utils.isEmpty(userFilter)) {
            filter += " AND ("+userFilter+")";
        }
        return filter;
    }

    /**
     * Streaming query informacie o konkretnom tovare
     * @param con
     * @param collector relacia
     * @param code kod tovaru
     * @return opened statement
     * @throws Exception pri chybe
     */
    public static PreparedStatement executeStreamingItemDetails(SqlConnection con, Collector collector, String code) throws Exception {
        // The price columns and join are added when a price group is set, and the stock column and
        // join when a store is set. Each optional join adds one bind parameter before the goods
        // code.
        boolean cena = (collector.censkup != null);
        String joinCena = null;
        if (cena) {
            joinCena =
                "LEFT JOIN ("+
                    "SELECT kod,MAX(xx) KEEP (DENSE_RANK FIRST ORDER BY "+
                                "CASE WHEN typceny>='E' THEN typceny ELSE 'A' END desc,"+
                                " cm_bdph*(1-NVL(Zl_t,0)/100) ASC,"+
                                " datum_od DESC"+
                            ") cenaxx "+
                    "FROM tovceny WHERE censkup=? AND typceny IN('A','B') AND TRUNC(SYSDATE) BETWEEN datum_od AND datum_do "+
                    "GROUP BY kod"+
                ") X ON T.xx=X.kod LEFT JOIN TOVCENY C ON C.xx=X.cenaxx\n";
        }

        boolean stav = (collector.sklad != null);
        String joinStav = null;
        if (stav) {
            joinStav =
                "LEFT JOIN SKDISP D ON D.kod=T.xx AND D.sklad=?\n";
        }
        // The SELECT list varies: the price, vat and stock columns exist only when their joins
        // were added, so the positions of later columns shift and the columns are best read by
        // alias.
        String sql =
            "SELECT count(*) over(),\n"+
            "T.nazov name,\n"+
            (cena ? "C.cm_sdph price,\n" : "")+
            (cena ? "C.sadzba_dph vat,\n" : "")+
            (stav ? "D.disp stock,\n" : "")+
            "T.mj unit,T.mjbal unitpack1,T.mjpal unitpack2,\n"+
            "T.balenie pack1,\n"+
            "T.paleta pack2,\n"+
            "T.Jhm weight,\n"+
            "T.Jobj volume,\n"+
            "T.lokacia location,\n"+
            "T.part_no partno\n"+
            "FROM tovary T\n"+
            (cena ? joinCena : "")+
            (stav ? joinStav : "")+
            "WHERE T.xx=?";

        // Bind indexes follow the textual order of placeholders: price group, then store, then
        // code. With both set, 1 is censkup, 2 is sklad and 3 is code; with only the store, 1 is
        // sklad and 2 is code.
        PreparedStatement st = con.prepareStatement(sql);
        int p = 1;
        if (cena) {
            st.setString(p++, collector.censkup);
        }
        if (stav) {
            st.setString(p++, collector.sklad);
        }
        st.setString(p, code);
        st.executeQuery();
        return st;
    }

    /**
     * Streaming query zoznam dokladov
     * @param con
     * @param collector relacia
     * @param type typ
     * @param backdays limit do minulosti
     * @return opened statement
     * @throws Exception pri chybe
     */
    public static PreparedStatement executeStreamingTemplHeads(SqlConnection con, Collector collector, String type, int backdays) throws Exception {
        // Builds one of three header queries by type. Each filters by age in days, by the allowed
        // document kinds from the collector configuration and by the store.
        PreparedStatement st;
        String sql;

        if (TYPE_OBP.equals(type)) {
            // Objednavky prijate
            String filterDruhy = filterDruhy("H.druhdok", collector.druhyOBP);

            // Without a configured view state, any rsstav other than '0' is listed. With one, only
            // headers in exactly that state are listed, and templUnlock restores that state.
            String filterRsstav = Utils.isEmpty(collector.obpstavView) ? "H.rsstav<>'0'" : "H.rsstav='"+collector.obpstavView+"'";

            // Headers must be unresolved (vyba null) and dated after midnight backdays days before
            // today; with backdays 7 and today D, datum must be later than D-7 00:00. The kinds
            // condition from filterDruhy is joined with ' AND '.
            String filter = Utils.strExt("H.vyba IS NULL AND "+filterRsstav+" AND H.datum>TRUNC(SYSDATE)-"+backdays, " AND ", filterDruhy);

            // Len objednavky, ktore maju nejaky nevybaveny riadok
            filter += " AND EXISTS(select null FROM obpr where xh=H.xx AND mnzost>0 AND ("+Utils.filterEquals("sklad", collector.sklad)+" OR sklad IS NULL) AND (blok IS NULL OR blok<>'H'))";

            // The EXISTS keeps only orders that still have a row with a remaining quantity, in the
            // collector's store or with no store, and not blocked with 'H'. store is the
            // collector's store on every row, and notice appends popis on a new line after the
            // partner name.
            sql =
                "SELECT count(*) over(),\n"+
                "H.xx id,\n"+
                "to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok doc,\n"+
                "'"+collector.sklad+"' store,\n"+
                EXPRESSION_FIRMA_NAME_OBPH+"||NVL2(H.popis,chr(10)||H.popis,'') notice\n"+
                "FROM obph H\n"+
                "WHERE "+filter+"\n"+
                "ORDER BY H.datum,H.druhdok,H.cdok";

        } else if (TYPE_OBV.equals(type)) {
            // Objednavky vydane
            String filterDruhy = filterDruhy("H.druhdok", collector.druhyOBV);

            // Issued orders need stav '1' and, through the EXISTS on the next line, at least one
            // row with a remaining quantity in the collector's store or with no store; there is no
            // blok condition here.
            String filter = Utils.strExt("H.vyba IS NULL AND H.stav='1' AND H.datum>TRUNC(SYSDATE)-"+backdays, " AND ", filterDruhy);
            // Len objednavky, ktore maju nejaky nevybaveny riadok
            filter += " AND EXISTS(select null FROM obvr where xh=H.xx AND mnzost>0 AND ("+Utils.filterEquals("sklad", collector.sklad)+" OR sklad IS NULL))";

            // The partner name comes from firmy joined by TNG.FirmaXX(firma,pobocka), because
            // EXPRESSION_FIRMA_NAME_ANY requires alias F.
            sql =
                "SELECT count(*) over(),\n"+
                "H.xx id,\n"+
                "to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok doc,\n"+
                "'"+collector.sklad+"' store,\n"+
                EXPRESSION_FIRMA_NAME_ANY+"||NVL2(H.popis,chr(10)||H.popis,'') notice\n"+
                "FROM obvh H\n"+
                "LEFT JOIN firmy F ON F.xx=TNG.FirmaXX(H.firma,H.pobocka)\n"+
                "WHERE "+filter+"\n"+
                "ORDER BY H.datum,H.druhdok,H.cdok";

        } else if (TYPE_EXT.equals(type)) {
            // Externe doklady
            String filterDruhy = filterDruhy("H.druhdok", collector.druhyEXT);

            // External documents use their own header store: headers in the collector's store or
            // with no store qualify. store falls back to the collector's store only when the
            // header has none, and the document number column is cislo rather than cdok.
            String filter = Utils.strExt("H.stav='1' AND H.datum>TRUNC(SYSDATE)-"+backdays, " AND ", filterDruhy);
            filter += " AND ("+Utils.filterEquals("H.sklad", collector.sklad)+" OR H.sklad IS NULL)";

            sql =
                "SELECT count(*) over(),\n"+
                "H.xx id,\n"+
                "to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cislo doc,\n"+
                "NVL(H.sklad,'"+collector.sklad+"') store,\n"+
                EXPRESSION_FIRMA_NAME_ANY+"||NVL2(H.poznamka,chr(10)||H.poznamka,'') notice\n"+
                "FROM extdokh H\n"+
                "LEFT JOIN firmy F ON F.xx=TNG.FirmaXX(H.firma,H.pobocka)\n"+
                "WHERE "+filter+"\n"+
                "ORDER BY H.datum,H.druhdok,H.cislo";

        } else {
            // Any other type, including null, is rejected before a statement is prepared.
            throw new Exception("Nepodporovaný typ dokladu '"+type+"'");
        }

        st = con.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * Splits the comma-separated list of document kinds, trimming each one, and has Utils.filterIn
     * build the membership condition on the given column.
     */
    private static String filterDruhy(String column, String druhy) {
        String[] items = Utils.strTokenizeAndTrim(druhy, ',');
        return Utils.filterIn(column, items);
    }

    /**
     * Maps the client's rsfilter: 0 selects rsstav '4', 1 selects '2', and any other value selects
     * both.
     */
    private static String filterSklRsstav(int rsfilter) {
        if (rsfilter == 0) {
            return "H.rsstav='4'";
        }
        if (rsfilter == 1) {
            return "H.rsstav='2'";
        }
        return "(H.rsstav='4' or H.rsstav='2')";
    }

    /**
     * Streaming query riadky dokladu
     * @param con
     * @param collector relacia
     * @param type typ
     * @param id xx dokladu
     * @return opened statement
     * @throws Exception pri chybe
     */
    public static PreparedStatement executeStreamingTemplRows(SqlConnection con, Collector collector, String type, String id) throws Exception {
        PreparedStatement st;
        String sql;

        if (TYPE_OBP.equals(type)) {
            // Whether the order's document kind uses reservations (c_obp.rezerv) decides where the
            // quantity comes from.
            boolean reservation = loadObpUseReservation(con, id);

            // Rows blocked with 'H' are excluded here as in the header list; a fixed store adds a
            // second placeholder, which is bound below.
            String filter = "R.xh=? AND (R.blok IS NULL OR R.blok<>'H')";
            if (collector.fixny_sklad) {
                filter += " AND (R.sklad=? OR R.sklad IS NULL)";
            }

            // With reservations, the quantity is the reserved amount mnrez, and rows with nothing
            // reserved are skipped. Without them, it is mnzost minus the sum of obps records not
            // yet marked f_dl that point at the row (obps.xh = obpr.xx). Rows where that picked
            // sum already reaches mnzost in absolute value drop out: mnzost 10 with 4 picked gives
            // 6, and with 10 picked the row is gone. weight is ceil(quantity*jhm*10), so 3 at jhm
            // 0.25 gives 8.
            if (reservation) {
                // Objednavka prijata s rezervaciami
                sql =
                "SELECT count(*) over(),R.xx idrow,R.xn r,R.sklad store,R.kod code,NVL(R.mnrez,0) quantity,ceil(R.mnrez*T.jhm*10) weight,R.popis notice\n"+
                "FROM obpr R\n"+
                "LEFT JOIN TOVARY T ON T.xx=R.kod\n"+
                "WHERE R.mnzost>0 AND NVL(R.mnrez,0)>0 AND "+filter;
            } else {
                // Objednavka prijata bez rezervacii
                sql =
                "SELECT count(*) over(),R.xx idrow,R.xn r,R.sklad store,R.kod code,R.mnzost-NVL(S.mn,0) quantity,ceil((R.mnzost-NVL(S.mn,0))*T.jhm*10) weight,R.popis notice\n" +
                "FROM obpr R\n"+
                "LEFT JOIN TOVARY T ON T.xx=R.kod\n"+
                "LEFT JOIN (SELECT xh,SUM(mn) mn FROM obps WHERE f_dl IS NULL GROUP BY xh) S ON S.xh=R.xx\n" +
                "WHERE ABS(R.mnzost)>ABS(NVL(S.mn,0)) AND "+filter;
            }

            // Parameter 1 is always the order id; parameter 2 exists only when the store is fixed,
            // matching the optional filter text.
            st = con.prepareStatement(sql);
            st.setString(1, id);
            if (collector.fixny_sklad) {
                st.setString(2, collector.sklad);
            }
        } else if (TYPE_OBV.equals(type)) {
            // Objednavky vydane
            String filter = "R.xh=?";
            if (collector.fixny_sklad) {
                filter += " AND (R.sklad=? OR R.sklad IS NULL)";
            }

            // Issued order rows offer the full remaining mnzost with no deduction of earlier
            // picks, plus the centre, contract and calculation tag for the client to send back.
            sql =
                "SELECT count(*) over(),R.xx idrow,R.xn r,R.sklad store,R.kod code,R.mnzost quantity,ceil(R.mnzost*T.jhm*10) weight,R.str centre,R.zak contract,R.kp calctag,R.popis notice\n"+
                "FROM obvr R\n"+
                "LEFT JOIN TOVARY T ON T.xx=R.kod\n"+
                "WHERE R.mnzost>0 AND "+filter;

            st = con.prepareStatement(sql);
            st.setString(1, id);
            if (collector.fixny_sklad) {
                st.setString(2, collector.sklad);
            }

        } else if (TYPE_EXT.equals(type)) {
            // Externe doklady
            sql =
                "SELECT count(*) over(),R.xx idrow,R.xn r,null store,R.kod code,R.mn quantity,R.str centre,R.zak contract,R.kp calctag,ceil(R.mn*T.jhm*10) weight,R.poznamka notice\n"+
                "FROM extdokr R\n"+
                "LEFT JOIN TOVARY T ON T.xx=R.kod\n"+
                "WHERE R.xh=?";

            // External document rows are listed without any quantity or store filter, and store is
            // always null.
            st = con.prepareStatement(sql);
            st.setString(1, id);

        } else {
            throw new Exception("Nepodporovaný typ dokladu '"+type+"'");
        }

        st.executeQuery();
        return st;
    }

    /**
     * Zamknut doklad
     * @param con
     * @param collector relacia
     * @param type typ
     * @param id xx dokladu
     * @throws Exception pri chybe
     */
    public static void templLock(SqlConnection con, Collector collector, String type, String id) throws Exception {
        // Only received orders can be locked; for other types the call does nothing.
        if (TYPE_OBP.equals(type)) {
            templLockObpAndCommit(con, collector, id);
        }
    }

    /**
     * Odomknut doklad
     * @param con
     * @param collector relacia
     * @param type typ
     * @param id xx dokladu
     * @throws Exception pri chybe
     */
    public static void templUnlock(SqlConnection con, Collector collector, String type, String id) throws Exception {
        if (TYPE_OBP.equals(type)) {
            templUnlockObpAndCommit(con, collector, id);
        }
    }

    /**
     * Nothing happens when no work state is configured; otherwise EosCore.changeStavObpAndCommit
     * sets that state on the order.
     */
    private static void templLockObpAndCommit(SqlConnection con, Collector collector, String id) throws Exception {
        if (!Utils.isEmpty(collector.obpstavWork)) {
            EosCore.changeStavObpAndCommit(con, id, collector.obpstavWork);
        }
    }

    /**
     * Restores the view state, which is the state executeStreamingTemplHeads lists when
     * obpstavView is set, so the order appears in that list again.
     */
    private static void templUnlockObpAndCommit(SqlConnection con, Collector collector, String id) throws Exception {
        if (!Utils.isEmpty(collector.obpstavView)) {
            EosCore.changeStavObpAndCommit(con, id, collector.obpstavView);
        }
    }

    /**
     * Ulozit skladovy doklad pri odchode z displeja Uskladnenie
     * @param con
     * @param collector relacia
     * @param id xx dokladu
     * @throws Exception pri chybe
     */
    public static void sklDocStoraging(SqlConnection con, Collector collector, String id) throws Exception {
        // The two rsstav codes passed here are the ones filterSklRsstav tells apart: rsfilter 0
        // lists '4' and rsfilter 1 lists '2'.
        EosCore.changeStavSklAndCommit(con, id, "4", "2");
    }

    /**
     * Uzatvorit skladovy doklad
     * @param con
     * @param collector relacia
     * @param id xx dokladu
     * @throws Exception pri chybe
     */
    public static void sklDocDone(SqlConnection con, Collector collector, String id) throws Exception {
        // Vyfiltrovat riadky, ktore nemaju zaznam o mnozstve
        String sql = "SELECT count(*) FROM skladr WHERE xh=? AND (info_flag IS NULL OR info_flag='N') AND NOT EXISTS(select null from skladz WHERE xh=skladr.xx)";

        // Counts active rows (info_flag null or 'N') that have no skladz record; any such row
        // blocks closing, and the count is reported in the error.
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, id);
        ResultSet rs = st.executeQuery();
        rs.next();
        int count = rs.getInt(1);

        con.closeSafe(st);

        if (count > 0) {
            throw new Exception("Doklad sa nemôže uzatvoriť, niektoré riadky nemajú záznam o množstve, počet: "+count);
        }

        // Reached only when every active row has at least one record.
        EosCore.changeStavSklAndCommit(con, id, "2", "3");
    }

    /**
     * Priradit barkod tovaru
     * @param con
     * @param barcode ean cislo
     * @param item kod tovaru
     * @param packing kod balenia
     * @throws Exception pri chybe
     */
    public static void barcodeAssign(SqlConnection con, String barcode, String item, String packing) throws Exception {
        // Skontroluj, ci barkod uz je
        String sql = "SELECT null FROM tovbarcode WHERE kod=? AND barcode=?";
        // If the same goods already has this barcode, the call returns without writing or
        // committing. The lookup is per goods, so the same barcode on another goods does not stop
        // the insert.
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, item);
        st.setString(2, barcode);
        ResultSet rs = st.executeQuery();
        boolean exists = rs.next();
        con.closeSafe(st);

        if (exists) {
            return;
        }

        // Vloz novy barkod
        sql = "INSERT INTO tovbarcode(xx,xc,xio,xid,kod,barcode,balenie,hlavny) VALUES(?,1,?,SYSDATE,?,?,?,nvl2((select max(hlavny) from tovbarcode where kod=? and hlavny is not null),null,'A'))";

        // The new barcode becomes the main one (hlavny 'A') only when the goods has no barcode
        // with hlavny set yet: the first barcode of a goods gets 'A' and later ones get null. xc
        // starts at 1 and xio records the client.
        st = con.prepareStatement(sql);
        st.setString(1, con.getNewXx());
        st.setString(2, con.getClient());
        st.setString(3, item);
        st.setString(4, barcode);
        st.setString(5, packing);
        st.setString(6, item); // (select max(hlavny) from tovbarcode where kod=? and hlavny is not null)

        st.executeUpdate();
        con.commit();
        con.closeSafe(st);
    }


    /**
     * Sets the goods' storage location and its audit columns (xuo, xud, xc+1), keyed by the goods
     * code.
     */
    public static void locationAssign(SqlConnection con, String item, String location) throws Exception {
        // Nastav lokaciu tovaru
        String sql = "UPDATE tovary SET xuo=?,xud=SYSDATE,xc=xc+1,lokacia=? where xx=?";

        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, con.getClient());
        st.setString(2, location);
        st.setString(3, item);

        // The commit comes first; zero updated rows then means the goods is gone, which is
        // reported as a warning.
        int updated = st.executeUpdate();
        con.commit();
        con.closeSafe(st);

        if (updated == 0) {
            throw new ExceptionWarning("Tovar "+item+" bol medzičasom zmazaný");
        }
    }

    /**
     * Importovat XML data z Collector do BO
     * @param con
     * @param xml data
     * @param collector relacia
     * @return xx vytvoreneho dokladu
     * @throws Exception pri chybe
     */
    public static String importCollectorDoc(SqlConnection con, InputStream xml, Collector collector) throws Exception {
        // Parses the posted XML and requires exactly one doc element under the root; its type and
        // id choose the import path.
        XmlNode nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
        XmlNode nodeDoc = XmlNodeUtils.getChildAloneOrException(nodeRoot, "doc");

        String type = nodeDoc.getValue("type");
        String id = nodeDoc.getValue("id");

        // A document with no type is created as a new external document; id is not required and is
        // dropped.
        if (type == null) {
            // Doklad bez typu sa importuje ako externy doklad
            return importCollectorExt(con, nodeDoc, collector, type, id);

        } else if (TYPE_OBP.equals(type)) {
            // Objednavky prijate
            XmlNodeUtils.checkRequiredValues(nodeDoc, "id");
            // Received orders are not copied into a new document: the client's rows are added as
            // obps picking records of the existing order.
            return importCollectorObp(con, nodeDoc, collector, id);

        } else if (TYPE_OBV.equals(type)) {
            // Objednavky vydane
            XmlNodeUtils.checkRequiredValues(nodeDoc, "id");

            // Prevezmi firmu a pobocku z hlavicky do nodu 'doc'
            setNodeHeadFromObv(con, nodeDoc, id);

            // An issued order is imported as a new external document, with its firm and branch
            // copied from the order header.
            return importCollectorExt(con, nodeDoc, collector, type, id);

        } else if (TYPE_EXT.equals(type)) {
            // Externe doklady
            XmlNodeUtils.checkRequiredValues(nodeDoc, "id");

            // Prevezmi firmu a pobocku z hlavicky do nodu 'doc'
            setNodeHeadFromExt(con, nodeDoc, id);

            // An external document template also yields a new external document, which keeps the
            // template id as extxx.
            return importCollectorExt(con, nodeDoc, collector, type, id);

        } else {
            // Unknown type codes are rejected before anything is written.
            throw new Exception("Nepodporovaný typ dokladu '"+type+"'");
        }
    }

    /**
     * Overwrites firma and pobocka in the doc node with the header's values, but only when the
     * header exists and has a firma; pobocka is copied along with it even when it is empty.
     * Otherwise the node keeps whatever the client sent.
     */
    private static void setNodeHeadFromObv(SqlConnection con, XmlNode nodeDoc, String xx) throws Exception {
        String sql = "SELECT firma,pobocka FROM OBVH WHERE xx=?";
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, xx);
        ResultSet rs = st.executeQuery();

        if (rs.next()) {
            String firma = rs.getString(1);
            String pobocka = rs.getString(2);
            if (!Utils.isEmpty(firma)) {
                nodeDoc.setValue("firma", firma);
                nodeDoc.setValue("pobocka", pobocka);
            }
        }
        con.closeSafe(st);
    }

    /**
     * Same as setNodeHeadFromObv, but reading extdokh.
     */
    private static void setNodeHeadFromExt(SqlConnection con, XmlNode nodeDoc, String xx) throws Exception {
        String sql = "SELECT firma,pobocka FROM EXTDOKH WHERE xx=?";
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, xx);
        ResultSet rs = st.executeQuery();

        if (rs.next()) {
            String firma = rs.getString(1);
            String pobocka = rs.getString(2);
            if (!Utils.isEmpty(firma)) {
                nodeDoc.setValue("firma", firma);
                nodeDoc.setValue("pobocka", pobocka);
            }
        }
        con.closeSafe(st);
    }

    /**
     * With no notice, only the existence of the order header is checked. With a notice, the update
     * both stores it and proves existence through its row count.
     */
    private static String importCollectorObp(SqlConnection con, XmlNode nodeDoc, Collector collector, String id) throws Exception {
        String popis = nodeDoc.getValue("notice");
        boolean exists;
        if (Utils.isEmpty(popis)) {
            // Over, ci existuje prijatá objednavka
            exists = existsXx(con, "obph", id);
        } else {
            // Aktualizuj poznamku prijatej objednavky
            exists = updateObphPopis(con, id, popis);
        }
        if (!exists) {
            throw new Exception("Prijatá objednávka neexistuje");
        }

        // Vloz riadky z kolekcie ROWS
        XmlNode nodeRows = XmlNodeUtils.getChildAloneOrException(nodeDoc, "rows");
        // All rows are validated before the first insert, so a row that lacks a required value
        // fails the import before anything is inserted.
        validateCollectorObpsRows(nodeRows);
        insertCollectorObpsRows(con, id, nodeRows);

        // Zmen stav prijatej objednavky
        if (!Utils.isEmpty(collector.obpstavDone)) {
            // A configured done state is set through EosCore.changeStavObpAndCommit; the else
            // branch commits the inserted rows and the notice change directly.
            EosCore.changeStavObpAndCommit(con, id, collector.obpstavDone);
        }

        else {
            con.commit();
        }
        return id;
    }

    /**
     * Prepends the new text: the new text, a line feed, then the old popis with CR LF turned into
     * LF. Line feeds at both ends are trimmed, LF becomes CR LF again, and the result is cut to
     * 250 characters. Example: old 'x'+CRLF+'y' and new 'n' give 'n'+CRLF+'x'+CRLF+'y'; with no
     * old popis the trailing LF is trimmed, leaving 'n'. Returns whether the header row exists.
     */
    private static boolean updateObphPopis(SqlConnection con, String xx, String popis) throws Exception {
        String sql =
            "UPDATE obph SET xc=xc+1,popis=SUBSTR(REPLACE(TRIM(CHR(10) from(?||CHR(10)||REPLACE(popis,CHR(13)||CHR(10),CHR(10)))),CHR(10),CHR(13)||CHR(10)),1,250) WHERE xx=?";

        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, popis);
        st.setString(2, xx);
        int updated = st.executeUpdate();
        con.closeSafe(st);
        return updated > 0;
    }

    /**
     * An empty rows element is valid for received orders; each row needs id, idtempl, item and
     * quantity.
     */
    private static void validateCollectorObpsRows(XmlNode nodeRows) throws Exception {
        if (nodeRows.noneChildren()) {
            return;
        }

        for (XmlNode nodeRow : nodeRows.getChildren()) {
            XmlNodeUtils.checkRequiredValues(nodeRow, "id", "idtempl", "item", "quantity");
        }
    }

    /**
     * Rows whose id already exists in obps are skipped, so sending the same XML again adds no
     * duplicates. The highest xn of the order is read once, at the first new row, and then
     * incremented: an existing maximum of 5 and two new rows give xn 6 and 7, and an order with no
     * records starts at 1.
     */
    private static void insertCollectorObpsRows(SqlConnection con, String xh, XmlNode nodeRows) throws Exception {
        if (nodeRows.noneChildren()) {
            return;
        }

        // Maximalne cislo riadku v xh, nacita sa az pri prvom novom riadku
        int xn = 0;

        for (XmlNode nodeRow : nodeRows.getChildren()) {
            String xx = nodeRow.getValue("id");

            if (existsXx(con, "obps", xx)) {
                continue;
            }

            if (xn == 0) {
                xn = loadMaxXn(con, "obps", xh);
            }
            // Zarad riadok na posledne miesto
            xn++;

            // Uprav mena atributov na stlpce tabulky
            nodeRow.removeValue("id");
            // idtempl is the obpr row id (idrow from executeStreamingTemplRows) and becomes
            // obps.xh, the key that the unpicked-quantity subquery there sums by. obphxx links the
            // record to the order header for loadMaxXn.
            nodeRow.renameValue("idtempl", "xh");
            nodeRow.renameValue("item", "kod");
            nodeRow.renameValue("quantity", "mn");
            nodeRow.renameValue("notice", "popis");
            nodeRow.setValue("obphxx", xh);
            nodeRow.renameValue("place", "miesto");
            nodeRow.renameValue("batch", "sarza");
            nodeRow.renameValue("made", "d_vyroba");
            nodeRow.renameValue("expire", "d_spotreba");
            nodeRow.setValue("xn", Integer.toString(xn));

            // The client's row id becomes the obps xx here, which is what lets the existsXx check
            // above detect a resend.
            XmlNodeUtils.insertStd(con, "obps", xx, nodeRow);
        }
    }

    /**
     * Returns whether a row with that xx exists. The table name is concatenated into the SQL, and
     * the callers here pass literal names.
     */
    private static boolean existsXx(SqlConnection con, String table, String xx) throws Exception {
        String sql = "SELECT 1 FROM "+table+" WHERE xx=?";
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, xx);
        ResultSet rs = st.executeQuery();

        boolean exists = rs.next();
        con.closeSafe(st);
        return exists;
    }

    /**
     * MAX over no rows is SQL NULL, which getInt returns as 0, so an order without records yields
     * 0.
     */
    private static int loadMaxXn(SqlConnection con, String table, String xh) throws Exception {
        String sql = "SELECT MAX(xn) FROM "+table+" WHERE obphxx=?";
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, xh);

        ResultSet rs = st.executeQuery();
        rs.next();
        int xn = rs.getInt(1);

        con.closeSafe(st);
        return xn;
    }

    /**
     * date, docnum and category are required for every external import, whatever the source type.
     */
    private static String importCollectorExt(SqlConnection con, XmlNode nodeDoc, Collector collector, String type, String id) throws Exception {
        XmlNodeUtils.checkRequiredValues(nodeDoc, "date", "docnum", "category");

        // Zober riadky
        XmlNode nodeRows = XmlNodeUtils.getChildOneOrException(nodeDoc, "rows");
        // Validation also renames the row attributes to extdokr column names, so it must run
        // before insertStdRows.
        validateCollectorExtRows(nodeRows);

        // Priprav atributy hlavicky
        String categ = nodeDoc.getValue("category");
        // type is never stored. Only for TYPE_EXT does the client id survive, as extxx; for
        // untyped and OBV imports it is dropped.
        nodeDoc.removeValue("type");
        if (TYPE_EXT.equals(type)) {
            // Pri externom doklade sa id uklada ako extxx
            nodeDoc.renameValue("id", "extxx");
        } else {
            nodeDoc.removeValue("id");
        }

        // Client attribute names are renamed to extdokh column names before insertStd writes the
        // node.
        nodeDoc.renameValue("date", "datum");
        nodeDoc.renameValue("docnum", "cislo");
        nodeDoc.renameValue("extdoc", "extcis");
        nodeDoc.renameValue("category", "typ");
        nodeDoc.renameValue("store", "sklad");
        nodeDoc.renameValue("notice", "poznamka");

        // Nastav stav
        nodeDoc.setValue("stav", "1");
        // Kod kolektora, ktory doklad vytvoril
        nodeDoc.setValue("pda", Utils.strLeft(collector.kod, 20));

        // Nastav DRUHDOK podla kategorie
        nodeDoc.setValue("druhdok", getCollectorDruhdok(collector, categ));

        // Vygeneruj a vloz hlavicku dokladu
        String xx = con.getNewXx();
        // The stav '1' set above is the state executeStreamingTemplHeads requires for external
        // documents, and pda keeps at most 20 characters of the collector code. The header and
        // rows share the new xx, and one commit follows both inserts.
        XmlNodeUtils.insertStd(con, "extdokh", xx, nodeDoc);
        // Vygeneruj a vloz riadky
        XmlNodeUtils.insertStdRows(con, "extdokr", xx, nodeRows);

        con.commit();
        return xx;
    }

    /**
     * Maps category A, B, C, F or G to the configured kind; any other category yields null for
     * druhdok.
     */
    private static String getCollectorDruhdok(Collector collector, String categ) {
        // DRUHDOK podla kategorie z nastavenia kolektora
        if ("A".equals(categ)) {
            return collector.druhA;
        } else if ("B".equals(categ)) {
            return collector.druhB;
        } else if ("C".equals(categ)) {
            return collector.druhC;
        } else if ("F".equals(categ)) {
            return collector.druhF;
        } else if ("G".equals(categ)) {
            return collector.druhG;
        }
        return null;
    }

    /**
     * External imports need at least one row, each with item and quantity; a missing rows node
     * also fails here.
     */
    private static void validateCollectorExtRows(XmlNode nodeRows) throws Exception {
        if (nodeRows == null || nodeRows.noneChildren()) {
            throw new Exception("XML data hasn't branch ROWS or branch ROWS is empty");
        }

        for (XmlNode nodeRow : nodeRows.getChildren()) {
            XmlNodeUtils.checkRequiredValues(nodeRow, "item", "quantity");

            // Id riadku sa nepouziva
            nodeRow.removeValue("id");

            // Uprav mena atributov na stlpce tabulky
            nodeRow.renameValue("idtempl", "obvxx");
            nodeRow.renameValue("item", "kod");
            nodeRow.renameValue("quantity", "mn");
            nodeRow.renameValue("place", "miesto");
            nodeRow.renameValue("centre", "str");
            nodeRow.renameValue("contract", "zak");
            nodeRow.renameValue("calctag", "kp");
            nodeRow.renameValue("batch", "sarza");
            nodeRow.renameValue("made", "d_vyroba");
            nodeRow.renameValue("expire", "d_spotreba");
            nodeRow.renameValue("notice", "poznamka");
        }
    }

    /**
     * GS1-128: Streaming query zoznam UI dokladov
     * @param con
     * @param storeDocId id skladoveho dokladu
     * @return opened statement
     * @throws Exception pri chybe
     */
    public static PreparedStatement executeStreamingTrackerHeads(SqlConnection con, String storeDocId) throws Exception {
        // Tracker headers must have status '0'. With a store document id only its headers are
        // listed; otherwise those from the last 365 days are listed.
        boolean hasSklid = !Utils.isEmpty(storeDocId);

        String filter = "T.status='0'";
        if (hasSklid) {
            filter += " AND T.xh=?";
        } else {
            filter += " AND T.datum>TRUNC(SYSDATE)-365";
        }

        // The inner join to skladh drops tracker headers whose store document is missing; firmy is
        // joined for the company name expression.
        String sql =
            "SELECT count(*) over(),\n"+
            "T.xx id,\n"+
            "T.xh store_doc_id,\n"+
            "to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok store_doc_info,\n"+
            EXPRESSION_FIRMA_NAME_ANY+" company,\n"+
            "T.poznamka notice\n"+
            "FROM sktrackh T\n"+
            "JOIN skladh H ON H.xx=T.xh\n"+
            "LEFT JOIN firmy F ON F.xx=TNG.FirmaXX(H.firma,H.pobocka)\n"+
            "WHERE "+filter+"\n"+
            "ORDER BY H.datum,H.druhdok,H.cdok";

        PreparedStatement st = con.prepareStatement(sql);

        // The single placeholder exists only when a store document id was given.
        if (hasSklid) {
            st.setString(1, storeDocId);
        }
        st.executeQuery();
        return st;
    }

    /**
     * GS1-128: Streaming query riadky UI dokladu
     * @param con
     * @param trackerDocId id tracker dokladu
     * @return opened statement
     * @throws Exception pri chybe
     */
    public static PreparedStatement executeStreamingTrackerRows(SqlConnection con, String trackerDocId) throws Exception {
        // Rows marked with an error are hidden. name falls back to nazovplu when nazov is null,
        // and rows are returned in xn order.
        String sql=
            "SELECT count(*) over(),\n"+
            "R.xx id,\n"+
            "R.sscc sscc,\n"+
            "R.uicode ui,\n"+
            "R.gtin gtin,\n"+
            "R.mn quantity,\n"+
            "R.kod code,\n"+
            "NVL(T.nazov,T.nazovplu) name,\n"+
            "T.mj unit\n"+
            "FROM sktrackr R\n"+
            "LEFT JOIN tovary T ON T.xx=R.kod\n"+
            "WHERE xh=? AND error IS NULL\n"+
            "ORDER BY R.xn";

        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, trackerDocId);
        st.executeQuery();
        return st;
    }

    /**
     * GS1-128: Vytvor novy riadok v UI doklade
     * @param con
     * @param trackerDocId doklad ID
     * @param ui UI kod
     * @param gtin gtin kod
     * @param barcode cely kod
     * @return vytvorene id riadku UI dokladu
     * @throws Exception pri chybe
     */
    public static String createTrackerRowUi(SqlConnection con, String trackerDocId, String ui, String gtin, String barcode) throws Exception {
        // Nacitaj tovar podla GTIN kodu
        String sql = "SELECT count(*) over(),B.balenie,T.xx,T.nazov,T.balenie,T.paleta FROM tovbarcode B JOIN tovary T ON T.xx=B.kod WHERE B.barcode=?";
        // Looks up the goods by GTIN among all barcodes. count(*) over() on the first row reveals
        // ambiguity, so a GTIN assigned to two goods is refused instead of one being picked.
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, gtin);
        ResultSet rs = st.executeQuery();

        if (!rs.next()) {
            con.closeSafe(st);
            throw new ExceptionWarning("Nenájdený tovar pre GTIN "+gtin);

        }
        int count = rs.getInt(1);
        if (count > 1) {
            con.closeSafe(st);
            throw new ExceptionWarning("GTIN "+gtin+" obsahuje viac tovarov, počet "+count);
        }

        // The quantity defaults to 1. The barcode's packing code changes it: 'A' takes the goods'
        // small pack size balenie, 'B' takes the large pack size paleta, null keeps 1, and any
        // other code is refused. Example: packing 'A' with balenie 12 gives mn 12.
        BigDecimal quantity = BigDecimal.ONE;
        String barcodePck = rs.getString(2);

        String kod = rs.getString(3);
        String nazov = rs.getString(4);
        BigDecimal balenie = rs.getBigDecimal(5);
        BigDecimal paleta = rs.getBigDecimal(6);
        con.closeSafe(st);

        String item = Utils.strExt(kod, " - ", nazov); // Text pre hlasku o tovare

        if (barcodePck != null) {
            if ("A".equals(barcodePck)) {
                // signum below 1 rejects zero and negative pack sizes as well as missing ones.
                if (balenie == null || balenie.signum() < 1) {
                    throw new ExceptionWarning("Tovar "+item+" nemá zadané malé balenie");
                }
                quantity = balenie;
            } else if ("B".equals(barcodePck)) {
                if (paleta == null || paleta.signum() < 1) {
                    throw new ExceptionWarning("Tovar "+item+" nemá zadané veľké balenie");
                }
                quantity = paleta;
            } else {
                throw new ExceptionWarning("GTIN "+gtin+" má neznámy typ balenia "+barcodePck);
            }
        }


        // Existuje dokument a je rozpracovany
        checkTrackerDocExistenceAndStatus(con, trackerDocId);

        // Existuje riadok s rovnakym UI
        checkTrackerRowExistenceUi(con, trackerDocId, ui);

        // Vloz riadok
        String xx = con.getNewXx();
        // The document status and duplicate UI checks run after the goods and quantity are
        // resolved, so a bad GTIN is reported first. xn is the document's highest xn plus 1, or 1
        // for its first row, which is why parameters 2 and 3 both carry the document id; uitype is
        // '2'.
        sql = "INSERT INTO sktrackr(xx,xc,xh,xn,xio,xid,kod,gtin,uitype,uicode,mn,poznamka)"+
                " VALUES(?,1,?,NVL((select max(xn) from sktrackr where xh=?),0)+1,?,SYSDATE,?,?,?,?,?,?)";
        st = con.prepareStatement(sql);
        st.setString(1, xx);
        st.setString(2, trackerDocId);
        st.setString(3, trackerDocId);
        st.setString(4, con.getClient());
        st.setString(5, kod);
        st.setString(6, gtin);
        st.setString(7, "2");
        st.setString(8, ui);
        st.setBigDecimal(9, quantity);
        // The full scanned code is kept in poznamka after barcodeToNotice converts it.
        st.setString(10, barcodeToNotice(barcode));
        st.executeUpdate();
        con.commit();
        con.closeSafe(st);

        return xx;
    }

    /**
     * GS1-128: Vytvor novy riadok so SSCC v UI doklade
     * @param con
     * @param trackerDocId doklad ID
     * @param sscc kod palety
     * @param barcode cely kod
     * @return vytvorene id riadku UI dokladu
     * @throws Exception pri chybe
     */
    public static String createTrackerRowSscc(SqlConnection con, String trackerDocId, String sscc, String barcode) throws Exception {
        // Existuje dokument a je rozpracovany
        checkTrackerDocExistenceAndStatus(con, trackerDocId);

        // Existuje riadok s rovnakym SSCC
        checkTrackerRowExistenceSscc(con, trackerDocId, sscc);

        // Vloz riadok
        String xx = con.getNewXx();
        // An SSCC row stores no goods or GTIN and always counts as quantity 1; its numbering and
        // uitype follow createTrackerRowUi.
        String sql = "INSERT INTO sktrackr(xx,xc,xh,xn,xio,xid,uitype,sscc,mn,poznamka)"+
                " VALUES(?,1,?,NVL((select max(xn) from sktrackr where xh=?),0)+1,?,SYSDATE,?,?,?,?)";
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, xx);
        st.setString(2, trackerDocId);
        st.setString(3, trackerDocId);
        st.setString(4, con.getClient());
        st.setString(5, "2");
        st.setString(6, sscc);
        st.setBigDecimal(7, BigDecimal.ONE);
        st.setString(8, barcodeToNotice(barcode));
        st.executeUpdate();
        con.commit();
        con.closeSafe(st);

        return xx;
    }

    /**
     * An empty code is stored as null. Each separator character becomes '#' and the text is cut to
     * 250 characters, so 'AB', separator, 'CD' becomes 'AB#CD'.
     */
    private static String barcodeToNotice(String barcode) throws Exception {
        if (Utils.isEmpty(barcode)) {
            return null;
        }
        String notice = barcode.replace(FNC_CODE, '#');

        // Uprav na maximalnu dlzku
        notice = Utils.strTruncate(notice, 250);

        return notice;
    }

    /**
     * A missing document and any status other than '0' both raise a warning; '0' is the status
     * that executeStreamingTrackerHeads lists.
     */
    private static void checkTrackerDocExistenceAndStatus(SqlConnection con, String trackerDocId) throws Exception {
        // Existuje, a je v spravnom stave?
        String sql = "SELECT status FROM sktrackh WHERE xx=?";
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, trackerDocId);
        ResultSet rs = st.executeQuery();

        if (!rs.next()) {
            con.closeSafe(st);
            throw new ExceptionWarning("Doklad už neexistuje");
        }
        String status = rs.getString(1);
        con.closeSafe(st);
        if (!"0".equals(status)) {
            throw new ExceptionWarning("Doklad už nie je v stave rozpracovaný");
        }
    }

    /**
     * UI codes must be unique within one document only; the same code may appear in another
     * document.
     */
    private static void checkTrackerRowExistenceUi(SqlConnection con, String trackerDocId, String ui) throws Exception {
        String sql = "SELECT NULL FROM sktrackr WHERE xh=? AND uicode=?";
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, trackerDocId);
        st.setString(2, ui);
        ResultSet rs = st.executeQuery();

        if (rs.next()) {
            con.closeSafe(st);
            throw new ExceptionWarning("V doklade už je UI kód "+ui);
        }
        con.closeSafe(st);
    }

    /**
     * SSCC codes follow the same uniqueness rule within the document.
     */
    private static void checkTrackerRowExistenceSscc(SqlConnection con, String trackerDocId, String sscc) throws Exception {
        String sql = "SELECT NULL FROM sktrackr WHERE xh=? AND sscc=?";
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, trackerDocId);
        st.setString(2, sscc);
        ResultSet rs = st.executeQuery();

        if (rs.next()) {
            throw new ExceptionWarning("V doklade už je kód palety "+sscc);
        }
        con.closeSafe(st);
    }

    /**
     * GS1-128: Vymaz riadok z UI dokladu
     * @param con
     * @param trackerRowId riadok UI dokladu
     * @throws Exception pri chybe
     */
    public static void deleteTrackerRow(SqlConnection con, String trackerRowId) throws Exception {
        // Deletes by row id without checking the document's status; an id that no longer exists
        // changes nothing and raises no error.
        PreparedStatement st = con.prepareStatement("DELETE sktrackr WHERE xx=?");
        st.setString(1, trackerRowId);
        st.executeUpdate();
        con.commit();
        con.closeSafe(st);
    }

    /**
     * SKL: Nacitaj informaciu o doklade
     * @param con
     * @param collector
     * @param id id skladoveho dokladu
     * @return doc|kategoria|rsstav
     * @throws Exception pri chybe
     */
    public static String loadSklInfo(SqlConnection con, Collector collector, String id) throws Exception {
        // Nacitaj doklad, a over
        PreparedStatement st = con.prepareStatement("SELECT to_char(datum,'DD.MM.YYYY')||' '||druhdok||'/'||cdok doc,kategoria,rsstav FROM skladh WHERE xx=?");
        st.setString(1, id);
        ResultSet rs = st.executeQuery();

        if (!rs.next()) {
            throw new Exception("Skladový doklad '"+id+"' neexistuje");
        }

        String doc = rs.getString(1);
        String kategoria = rs.getString(2);
        String rsstav = rs.getString(3);
        con.closeSafe(st);

        // Over riadky
        if (!"I".equals(kategoria) && !"J".equals(kategoria)) {
            checkSklRows(con, collector, id);
        }

        return doc+"|"+kategoria+"|"+rsstav;
    }

    /**
     * Counts active rows (info_flag null or 'N'): all of them, those in the collector's store,
     * those without a goods code, and those linked to an issued order row. The checks fire in this
     * order: empty, then no row for a fixed store (checked only when the store is fixed), then
     * missing codes. Returns the linked-row count, so 5 rows with 2 obvxx values return 2.
     */
    private static int checkSklRows(SqlConnection con, Collector collector, String id) throws Exception {
        PreparedStatement st = con.prepareStatement(
            "SELECT "+
            "COUNT(*),COUNT(CASE WHEN sklad=? THEN 1 ELSE NULL END),COUNT(CASE WHEN kod IS NULL THEN 1 ELSE NULL END),COUNT(obvxx) "+
            "FROM skladr WHERE xh=? AND (info_flag IS NULL OR info_flag='N')");

        st.setString(1, collector.sklad);
        st.setString(2, id);
        ResultSet rs = st.executeQuery();

        rs.next();
        int countAll = rs.getInt(1);
        int countSklad = rs.getInt(2);
        int countKodNull = rs.getInt(3);
        int countObv = rs.getInt(4);
        con.closeSafe(st);

        if (countAll == 0) {
            throw new Exception("Doklad je prázdny");
        } else if (collector.fixny_sklad && countSklad == 0) {
            throw new Exception("Doklad neobsahuje žiaden riadok pre sklad '"+collector.sklad+"'");
        } else if (countKodNull != 0) {
            throw new Exception("Doklad obsahuje prázdne kódy tovarov");
        }

        return countObv;
    }

    /**
     * SKL: Streaming query zoznam dokladov
     * @param con
     * @param collector relacia
     * @param rsfilter 0 stav 4, 1 stav 2, inak oba
     * @return opened statement
     * @throws Exception pri chybe
     */
    public static PreparedStatement executeStreamingSklDocs(SqlConnection con, Collector collector, int rsfilter) throws Exception {
        String filterKategoria = "(H.kategoria<>'I' AND H.kategoria<>'J')";
        String filterDruhy = filterDruhy("H.druhdok", collector.druhySKL);
        String filterRsstav = filterSklRsstav(rsfilter);

        String filter = Utils.strExt("H.datum>TRUNC(SYSDATE)-365 AND "+filterKategoria+" AND "+filterRsstav, " AND ", filterDruhy);

        String sql =
            "SELECT count(*) over(),\n"+
            "H.xx id,\n"+
            "to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok doc,\n" +
            "rsstav status,\n"+
            EXPRESSION_FIRMA_NAME_ANY+"||NVL2(H.popis,chr(10)||H.popis,'') notice\n"+
            "FROM skladh H\n"+
            "LEFT JOIN firmy F ON F.xx=TNG.FirmaXX(H.firma,H.pobocka)\n"+
            "WHERE "+filter+"\n"+
            "ORDER BY H.rsstav,H.datum,H.druhdok,H.cdok";

        PreparedStatement st = con.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * SKL: Streaming query riadky dokladu
     * @param con
     * @param collector relacia
     * @param id xx dokladu
     * @param orderType typ usporiadania
     * @return opened statement
     * @throws Exception pri chybe
     */
    public static PreparedStatement executeStreamingSklRows(SqlConnection con, Collector collector, String id, int orderType) throws Exception {
        // Firma a kategoria skladoveho dokladu
        PreparedStatement st = con.prepareStatement("SELECT TNG.FirmaXX(firma,pobocka),kategoria FROM skladh WHERE xx=?");
        // Reads the header's firm key and category; a missing header is an error before any row
        // query runs.
        st.setString(1, id);
        ResultSet rs = st.executeQuery();

        if (!rs.next()) {
            throw new Exception("Skladový doklad '"+id+"' neexistuje");
        }

        String firmaxx = rs.getString(1);
        String kategoria = rs.getString(2);
        con.closeSafe(st);

        // Riadky previazane na objednavky vydane
        boolean hasObv = checkSklRows(con, collector, id) > 0;

        // Minimalne percento expiracie podla nastaveni firmy
        int firmaMinExpirePercent = loadFirmaMinExpirePercent(con, firmaxx);

        // Parametre
        String columnExt = getColumnExt(orderType, firmaMinExpirePercent);
        String columnFlags = getColumnFlagsABCDE(con, collector);
        // qr is the row's net quantity mnp-mnv and qz is the net sum of its skladz records, so the
        // client can compare the planned and recorded quantities; mnp 10 with records of 4 and 3
        // gives qr 10 and qz 7.
        String columnQR = "R.mnp-R.mnv";
        // Sucet mnozstva zo zaznamov riadku
        String columnQZ = "(select sum(mnp-mnv) from skladz where xh=R.xx)";
        String columnBarcode = "(select min(barcode) from tovbarcode where kod=T.xx and hlavny is not null)";
        // checkSklRows, run above, validates the rows and counts links to issued order rows. o_doc
        // and o_mn are computed only when some row is linked. A row whose obvr row is not found,
        // or which has none, then shows '?' and a null quantity. A found row shows the order date,
        // number and row number, with its mn.
        String columnOrderDoc = hasObv ? "NVL2(RO.xx,to_char(HO.datum,'DD.MM.YYYY')||' '||HO.druhdok||'/'||HO.cdok||' (r.'||RO.xn||')','?')" : "null";
        String columnOrderMn = hasObv ? "NVL2(RO.xx,NVL(RO.mn,0),null)" : "null";

        // Only active rows with a goods code are listed. A fixed store adds a second parameter,
        // and category C documents keep only rows with a nonzero mnv.
        String filter = "R.xh=? AND (R.info_flag IS NULL OR R.info_flag='N') AND R.kod IS NOT NULL";
        if (collector.fixny_sklad) {
            filter += " AND R.sklad=?";
        }
        if ("C".equals(kategoria)) {
            filter += " AND mnv<>0";
        }

        // The ordering and the e column come from the same orderType, and ORDER BY may refer to
        // the aliases e and name from the SELECT list.
        String order = getOrderSklRows(orderType);

        String sql =
            "SELECT count(*) over(),R.xx id,R.xn r,R.sklad store,R.kod code,"+columnQR+" qr,"+columnQZ+" qz,R.popis notice,"+columnExt+" e,"+columnFlags+" f,"+firmaMinExpirePercent+" exp,\n"+
            "NVL(R.znazov,T.nazov) name,T.mj u,T.mjbal u1,T.balenie v1,T.mjpal u2,T.paleta v2,\n"+
            columnBarcode+" b,\n"+
            columnOrderDoc+" o_doc,"+columnOrderMn+" o_mn\n"+
            "FROM skladr R\n"+
            "LEFT JOIN tovary T ON T.xx=R.kod\n"+
            "LEFT JOIN obvr RO ON RO.xx=R.obvxx\n"+
            "LEFT JOIN obvh HO ON HO.xx=RO.xh\n"+
            "WHERE "+filter+"\n"+
            "ORDER BY "+order;

        // Bind order follows the filter text: the document id, then the store only when it is
        // fixed.
        st = con.prepareStatement(sql);
        st.setString(1, id);
        if (collector.fixny_sklad) {
            st.setString(2, collector.sklad);
        }
        st.executeQuery();
        return st;
    }

    /**
     * ORDER_LOCATION and ORDER_PLACE share one ORDER BY list; they differ only in what
     * getColumnExt puts into e (the goods location or the suggested place).
     */
    private static String getOrderSklRows(int orderType) throws Exception {
        if (orderType == ORDER_XN) {
            return "R.xn";
        } else if (orderType == ORDER_CODE) {
            return "R.kod,R.xn";
        } else if (orderType == ORDER_NAME) {
            return "name,R.kod,R.xn";
        } else if (orderType == ORDER_LOCATION) {
            return "e,name,R.xn";
        } else if (orderType == ORDER_PLACE) {
            return "e,name,R.xn";
        } else {
            throw new Exception("Nepodporovaný typ usporiadania '"+orderType+"'");
        }
    }

    /**
     * e is null for the first three orderings, the goods' location for ORDER_LOCATION, and, for
     * ORDER_PLACE, the place expression that getColumnKeyPlace builds from the firm's minimum
     * percent.
     */
    private static String getColumnExt(int orderType, int minExpirePercent) throws Exception {
        if (orderType == ORDER_XN) {
            return "null";
        } else if (orderType == ORDER_CODE) {
            return "null";
        } else if (orderType == ORDER_NAME) {
            return "null";
        } else if (orderType == ORDER_LOCATION) {
            return "T.lokacia";
        } else if (orderType == ORDER_PLACE) {
            return getColumnKeyPlace(minExpirePercent);
        } else {
            throw new Exception("Nepodporovaný typ usporiadania '"+orderType+"'");
        }
    }

    /**
     * For rows where mnp exceeds mnv the key is null. Otherwise it takes, among the rsstav places
     * with positive stock of the row's goods and store, the one with the lowest expiry percent;
     * ties go to the smallest place. A positive minimum excludes places below it: minimum 30 with
     * percents 20, 45 and 80 suggests the 45 place.
     */
    private static String getColumnKeyPlace(int minExpirePercent) throws Exception {
        String expPrijem = "null";
        String expVydaj;

        if (minExpirePercent <= 0) {
            // Bez filtra
            expVydaj =
                "(select min(miesto) keep (dense_rank first order by "+EXPRESSION_EXPIRE_PERCENT+") from rsstav where kod=R.kod and sklad=R.sklad and stav>0)";
        } else {
            // Len miesta s dostatocnym percentom expiracie
            expVydaj =
                "(select min(miesto) keep (dense_rank first order by "+EXPRESSION_EXPIRE_PERCENT+") from rsstav where kod=R.kod and sklad=R.sklad and stav>0"+
                " and "+EXPRESSION_EXPIRE_PERCENT+">="+minExpirePercent+")";
        }

        return "(case when R.mnp>R.mnv then\n"+
            expPrijem+"\n"+
            "else\n"+
            expVydaj+"\n" +
            "end)";
    }

    /**
     * Minimum shelf-life percent of the firm, clamped to 0..100. A missing firm gives 0, including
     * a null key, which matches no row; a null minexp also gives 0, because getInt reads it as 0.
     * Example: 150 becomes 100.
     */
    private static int loadFirmaMinExpirePercent(SqlConnection con, String firmaxx) throws Exception {
        String sql = "SELECT minexp FROM firmy WHERE xx=?";
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, firmaxx);
        ResultSet rs = st.executeQuery();

        if (!rs.next()) {
            con.closeSafe(st);
            return 0;
        }

        int percent = rs.getInt(1);
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 100) {
            percent = 100;
        }

        con.closeSafe(st);
        return percent;
    }

    /**
     * True when the c_obp row of the order's document kind has rezerv set.
     */
    private static boolean loadObpUseReservation(SqlConnection con, String id) throws Exception {
        String sql =
            "SELECT C.rezerv FROM c_obp C\n"+
            "JOIN obph H ON H.druhdok=C.xx AND H.xx=?";
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, id);
        ResultSet rs = st.executeQuery();
        rs.next();
        String rezerv = rs.getString(1);
        con.closeSafe(st);

        return (rezerv != null);
    }

    /**
     * SKL: nacitaj zaznamy riadku dokladu
     * @param con
     * @param id xx riadku dokladu
     * @return opened statement
     * @throws Exception pri chybe
     */
    public static PreparedStatement executeStreamingSklRecords(SqlConnection con, String id) throws Exception {
        // Records of one document row, in xn order. quantity is mnp-mnv, the same signed value
        // that saveSklRecord was given.
        String sql =
            "SELECT count(*) over(),xx id,mnp-mnv quantity,miesto place,sarza batch,d_vyroba made,d_spotreba expire,sscc,poznamka notice\n"+
            "FROM skladz\n" +
            "WHERE xh=?\n"+
            "ORDER BY xn";

        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, id);
        st.executeQuery();
        return st;
    }

    /**
     * SKL: Vymaz zaznamy riadku dokladu
     * @param con
     * @param id xx riadku dokladu
     * @throws Exception pri chybe
     */
    public static void deleteSklRecords(SqlConnection con, String id) throws Exception {
        // Removes all records of one document row (skladz.xh is the skladr row id) and commits.
        PreparedStatement st = con.prepareStatement("DELETE skladz WHERE xh=?");
        st.setString(1, id);
        st.executeUpdate();
        con.commit();
        con.closeSafe(st);
    }

    /**
     * SKL: Vymaz zaznam riadku dokladu
     * @param con
     * @param id xx zaznamu
     * @throws Exception pri chybe
     */
    public static void deleteSklRecord(SqlConnection con, String id) throws Exception {
        // Removes one record by its own xx and commits; no match is not an error.
        PreparedStatement st = con.prepareStatement("DELETE skladz WHERE xx=?");
        st.setString(1, id);
        st.executeUpdate();
        con.commit();
        con.closeSafe(st);
    }

    /**
     * SKL: Zobraz miesta a stavy s ktorych sa bude vyskladnovat
     * @param con
     * @param collector nastavenia pre collector
     * @param store sklad
     * @param code kod tovaru
     * @return opened statement
     * @throws Exception pri chybe
     */
    public static PreparedStatement executeStreamingSklPlacesOut(SqlConnection con, Collector collector, String store, String code) throws Exception {
        // Ak nie je zadany sklad, pouzi sklad kolektora
        if (Utils.isEmpty(store)) {
            store = collector.sklad;
        }

        // One line per rsstav entry that has a place and nonzero stock, negatives included. The
        // batch, dates and expiry percent let the client choose what to take.
        String sql =
            "SELECT count(*) over(),R.miesto place,M.nazov name,R.stav quantity,R.sarza batch,R.d_vyroba made,R.d_spotreba expire,"+
                EXPRESSION_EXPIRE_PERCENT+" percent\n"+
            "FROM rsstav R\n"+
            "LEFT JOIN c_skmiesto M ON M.xx=R.miesto\n"+
            "WHERE R.kod=? AND R.sklad=? AND R.stav<>0 AND R.miesto IS NOT NULL\n"+
            "ORDER BY R.miesto";

        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, code);
        st.setString(2, store);
        st.executeQuery();
        return st;
    }

    /**
     * SKL: Zobraz miesta a stavy na ktorych sa bude vskladnovat
     * @param con
     * @param collector nastavenia pre collector
     * @param store sklad
     * @param code kod tovaru
     * @return opened statement
     * @throws Exception pri chybe
     */
    public static PreparedStatement executeStreamingSklPlacesIn(SqlConnection con, Collector collector, String store, String code) throws Exception {
        // Ak nie je zadany sklad, pouzi sklad kolektora
        if (Utils.isEmpty(store)) {
            store = collector.sklad;
        }

        // Stock of the goods in the store, summed per place, so the client sees every place the
        // goods already occupies, even when the sum is zero.
        String sql =
            "SELECT count(*) over(),R.miesto place,M.nazov name,NVL(SUM(R.stav),0) quantity\n"+
            "FROM rsstav R\n"+
            "LEFT JOIN c_skmiesto M ON M.xx=R.miesto\n"+
            "WHERE R.kod=? and R.sklad=? AND R.miesto IS NOT NULL\n"+
            "GROUP BY R.miesto,M.nazov\n"+
            "ORDER BY R.miesto";

        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, code);
        st.setString(2, store);
        st.executeQuery();
        return st;
    }

    /**
     * SKL: Zobraz prazdne miesta kam sa bude vskladnovat tovar, ktory zatial nie je skladovy
     * @param con
     * @param collector nastavenia pre collector
     * @param store sklad
     * @return opened statement
     * @throws Exception pri chybe
     */
    public static PreparedStatement executeStreamingSklPlacesFree(SqlConnection con, Collector collector, String store) throws Exception {
        // Ak nie je zadany sklad, pouzi sklad kolektora
        if (Utils.isEmpty(store)) {
            store = collector.sklad;
        }

        // Free places are active places of the store, or places with no store, where no rsstav
        // entry of any goods has positive stock.
        String sql =
            "SELECT count(*) over(),xx place,nazov name FROM c_skmiesto WHERE (sklad is null or sklad=?) AND neaktivna IS NULL AND NOT EXISTS(select null from rsstav where miesto=c_skmiesto.xx and stav>0)";

        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, store);
        st.executeQuery();
        return st;
    }

    /**
     * SKL: Nacitaj tovary v mieste
     * @param con
     * @param collector
     * @param place miesto s ktorym sa bude pracovat
     * @return opened statement
     * @throws Exception pri chybe
     */
    public static PreparedStatement executeStreamingSklPlaceItems(SqlConnection con, Collector collector, String place) throws Exception {
        // verifyPlace is called only to reject unknown places and places without a store, with a
        // warning. The listing covers every store and reports, per store and goods, only sums that
        // are not zero.
        verifyPlace(con, place);

        // Sklad | kod | nazov | mj | stav
        String sql =
            "SELECT count(*) over(),R.sklad store,R.kod code,T.nazov name,T.mj unit,SUM(R.stav) quantity\n"+
            "FROM rsstav R\n"+
            "LEFT JOIN tovary T ON T.xx=R.kod\n"+
            "WHERE miesto=?\n"+
            "GROUP BY R.sklad,R.kod,T.nazov,T.mj\n"+
            "HAVING SUM(R.stav)<>0\n"+
            "ORDER BY R.sklad,R.kod";

        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, place);
        st.executeQuery();
        return st;
    }

    /**
     * SKL: Uloz zaznam z XML do riadku skladoveho dokladu
     * @param con
     * @param xml data
     * @param collector
     * @return xx zaznamu
     * @throws Exception pri chybe
     */
    public static String saveSklRecord(SqlConnection con, InputStream xml, Collector collector) throws Exception {
        // Parses one rec element. idr names the document row; an empty idz creates a new record,
        // while a given idz updates that record.
        XmlNode nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
        XmlNode nodeDoc = XmlNodeUtils.getChildAloneOrException(nodeRoot, "rec");

        XmlNodeUtils.checkRequiredValues(nodeDoc, "idr", "item", "quantity");

        String idr = nodeDoc.getValue("idr");
        String idz = nodeDoc.getValue("idz");

        String item = nodeDoc.getValue("item");
        BigDecimal q = XmlNodeUtils.getDecimal(nodeDoc, "quantity");

        String place = nodeDoc.getValue("place");
        String batch = nodeDoc.getValue("batch");
        java.util.Date made = XmlNodeUtils.getDateOnly(nodeDoc, "made");
        java.util.Date expire = XmlNodeUtils.getDateOnly(nodeDoc, "expire");
        String sscc = nodeDoc.getValue("sscc"); // SSCC
        String notice = nodeDoc.getValue("notice");

        // A. Nacitaj riadok dokladu
        String sql = "SELECT xh,datum,sklad,kod,mnp,mnv FROM skladr WHERE xx=?";
        // The target document row supplies the header, date, store and goods code; a missing row
        // is a warning.
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, idr);
        ResultSet rs = st.executeQuery();
        if (!rs.next()) {
            con.closeSafe(st);
            throw new ExceptionWarning("Riadok skladového dokladu neexistuje");
        }
        String docxx = rs.getString(1);
        java.util.Date datum = rs.getDate(2);
        String store = rs.getString(3);
        String kod = rs.getString(4);
        BigDecimal mnp = rs.getBigDecimal(5);
        BigDecimal mnv = rs.getBigDecimal(6);
        con.closeSafe(st);
        st = null;

        // B. Uprav hodnoty
        // a. Over kod tovaru
        if (!item.equals(kod)) {
            throw new Exception("V riadku dokladu je kód tovaru '"+kod+"', v zázname je '"+item+"'");
        }
        // b. Over miesto
        if (!Utils.isEmpty(place)) {
            // The goods code must match the row. A given place must belong to the row's store, and
            // verifyPlace rejects unknown places first.
            String storeFromPlace = verifyPlace(con, place);
            if (!storeFromPlace.equals(store)) {
                throw new Exception("Miesto '"+place+"' je v sklade '"+storeFromPlace+"', v riadku dokladu je sklad '"+store+"'");
            }
        }

        // c. Ak ma riadok MNP, tak uloz do MNP (a MNV=0), inak do MNV; kladne mnozstvo znamena prijem
        boolean receive = q.signum() > 0;
        // The record follows the row's side. A row with nonzero mnp gets mnp = q and mnv 0; a row
        // with nonzero mnv gets mnv = -q and mnp 0. Either way the record's mnp-mnv equals the
        // input q: q -5 on an mnv row stores mnv 5, and q 5 on an mnp row stores mnp 5.
        q = q.abs();
        if (mnp != null && mnp.signum() != 0) {
            mnp = receive ? q : q.negate();
            mnv = BigDecimal.ZERO;
        } else if (mnv != null && mnv.signum() != 0) {
            mnv = receive ? q.negate() : q;
            mnp = BigDecimal.ZERO;
        } else {
            // A row with neither quantity cannot take a record.
            throw new Exception("V riadku dokladu nie je MNP ani MNV");
        }

        // Vloz riadok do SKLADZ
        if (Utils.isEmpty(idz)) {
            // New records get the next xn within the document row, or 1 for its first record.
            idz = con.getNewXx();
            sql =
                "INSERT INTO skladz(xx,xh,skladhxx,datum,sklad,kod,mnp,mnv,miesto,sarza,d_vyroba,d_spotreba,sscc,poznamka,xn)\n"+
                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,NVL((select max(xn) from skladz where xh=?),0)+1)";

            st = con.prepareStatement(sql);
            st.setString(1, idz);
            st.setString(2, idr);
            st.setString(3, docxx);
            st.setDate(4, con.getSqlDate(datum));
            st.setString(5, store);
            st.setString(6, item);
            st.setBigDecimal(7, mnp);
            st.setBigDecimal(8, mnv);
            st.setString(9, place);
            st.setString(10, batch);
            st.setDate(11, con.getSqlDate(made));
            st.setDate(12, con.getSqlDate(expire));
            st.setString(13, sscc);
            st.setString(14, notice);
            st.setString(15, idr);
        } else {
            // Uprav riadok v SKLADZ
            sql =
                "UPDATE skladz SET "+
                "xh=?,skladhxx=?,datum=?,sklad=?,kod=?,mnp=?,mnv=?,miesto=?,sarza=?,d_vyroba=?,d_spotreba=?,sscc=?,poznamka=?,xc=xc+1 "+
                "WHERE xx=?";

            // An update keeps the record's xn and increments xc.
            st = con.prepareStatement(sql);
            st.setString(1, idr);
            st.setString(2, docxx);
            st.setDate(3, con.getSqlDate(datum));
            st.setString(4, store);
            st.setString(5, item);
            st.setBigDecimal(6, mnp);
            st.setBigDecimal(7, mnv);
            st.setString(8, place);
            st.setString(9, batch);
            st.setDate(10, con.getSqlDate(made));
            st.setDate(11, con.getSqlDate(expire));
            st.setString(12, sscc);
            st.setString(13, notice);
            st.setString(14, idz);
        }

        st.executeUpdate();
        con.commit();
        con.closeSafe(st);

        return idz;
    }

    /**
     * Streaming query zoznam skladovych dokladov ZM, ktore sa da premiestnovat
     * @param con
     * @param collector relacia
     * @return opened statement
     * @throws Exception pri chybe
     */
    public static PreparedStatement executeStreamingRsMoveDocs(SqlConnection con, Collector collector) throws Exception {
        String filterDruhy = "H.druhdok in (select xx from c_skdok where kategoria='I')";
        String filterRsstav = "H.rsstav='0'";
        String filter = Utils.strExt("H.datum>TRUNC(SYSDATE)-365 AND "+filterRsstav, " AND ", filterDruhy);

        String sql =
            "SELECT count(*) over(),\n"+
            "H.xx id,\n"+
            "to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok doc,\n"+
            "H.xio creator,\n"+
            "H.popis notice,\n"+
            "(select count(*) from skladz where skladhxx=H.xx) rowscount\n"+
            "FROM skladh H\n"+
            "WHERE "+filter+"\n"+
            "ORDER BY H.datum,H.druhdok,H.cdok";

        PreparedStatement st = con.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * Streaming query riadky ZM, ktore sa da premiestnovat
     * @param con
     * @param collector relacia
     * @param id xx dokladu
     * @param orderType typ usporiadania
     * @return opened statement
     * @throws Exception pri chybe
     */
    public static PreparedStatement executeStreamingRsMoveRows(SqlConnection con, Collector collector, String id, int orderType) throws Exception {
        // Records are read directly by skladhxx because move records carry '*' instead of a
        // document row in xh. quantity is mnv, and getColumnExtRs throws for ORDER_PLACE.
        String filter = "R.skladhxx=?";
        String columnExt = getColumnExtRs(orderType);
        String columnFlags = getColumnFlagsABCDE(con, collector);
        String order = getOrderSklRows(orderType);

        String sql =
            "SELECT count(*) over(),R.xx id,R.xn r,R.mnv quantity,R.kod code,R.poznamka notice,R.sklad store,R.miesto place_out,R.miesto2 place_in,R.sarza batch,R.d_vyroba made,R.d_spotreba expire,\n"+
            columnExt+" e,"+columnFlags+" f,\n"+
            "T.nazov name,T.mj u,T.mjbal u1,T.balenie v1,T.mjpal u2,T.paleta v2\n"+
            "FROM skladz R\n"+
            "LEFT JOIN tovary T ON T.xx=R.kod\n"+
            "WHERE "+filter+"\n"+
            "ORDER BY "+order;

        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, id);
        st.executeQuery();
        return st;
    }

    private static String getColumnExtRs(int orderType) throws Exception {
        if (orderType == ORDER_XN) {
            return "null";
        } else if (orderType == ORDER_CODE) {
            return "null";
        } else if (orderType == ORDER_NAME) {
            return "null";
        } else if (orderType == ORDER_LOCATION) {
            return "T.lokacia";
        } else {
            throw new Exception("Nepodporovaný typ usporiadania '"+orderType+"'");
        }
    }

    /**
     * Zmen miesto: nastav nove miesto ulozenia (MIESTO2) zaznamu
     * @param con
     * @param collector relacia
     * @param id id zaznamu v skladovom doklade
     * @param placeIn miesto2
     * @throws Exception pri chybe
     */
    public static void updateRsMoveRow(SqlConnection con, Collector collector, String id, String placeIn) throws Exception {
        // When a new place is given, the record must exist, the new place must differ from its
        // pick place, and it must lie in the record's store. A null or empty placeIn skips these
        // checks and is written to miesto2 as given.
        if (!Utils.isEmpty(placeIn)) {
            // Validuj sklad miesta2
            PreparedStatement st = con.prepareStatement("SELECT sklad,miesto FROM skladz WHERE xx=?");
            st.setString(1, id);
            ResultSet rs = st.executeQuery();
            if (!rs.next()) {
                throw new ExceptionWarning("Záznam bol medzičasom zmazaný");
            }
            String store = rs.getString(1);
            String placeOut = rs.getString(2);
            con.closeSafe(st);
            st = null;

            if (placeIn.equals(placeOut)) {
                throw new Exception("Miesto výberu '"+placeOut+"' je rovnaké ako nové miesto uloženia");
            }

            String storeIn = verifyPlace(con, placeIn);
            if (!store.equals(storeIn)) {
                throw new Exception("Miesto '"+placeIn+"' je v sklade '"+storeIn+"' má byť zo skladu '"+store+"'");
            }
        }

        // The commit precedes the zero-row check, which reports a record deleted in the meantime.
        PreparedStatement st = con.prepareStatement("UPDATE skladz SET miesto2=?, xc=xc+1 where xx=?");
        st.setString(1, placeIn);
        st.setString(2, id);
        int updated = st.executeUpdate();
        con.commit();
        con.closeSafe(st);

        if (updated == 0) {
            throw new ExceptionWarning("Záznam bol medzičasom zmazaný");
        }
    }

    /**
     * Vytvor novy doklad
     * @param con
     * @param collector relacia
     * @return vytvorene id dokladu
     * @throws Exception pri chybe
     */
    public static String createRsMoveDoc(SqlConnection con, Collector collector) throws Exception {
        String xx = con.getNewXx();

        String sql =
            "INSERT INTO skladh(xx,xc,xio,xid,kategoria,rsstav,druhdok,datum,cdok) "+
            "VALUES(?,1,?,SYSDATE,?,?,?,TRUNC(SYSDATE),"+
                "NVL((select max(cdok) from skladh where datum between trunc(sysdate,'y') and (add_months(trunc(sysdate,'y'),12)-1) and druhdok=?),0)+1)";
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, xx);
        st.setString(2, con.getClient());
        st.setString(3, "I");
        st.setString(4, "0");
        st.setString(5, DRUHDOK_ZM);
        st.setString(6, DRUHDOK_ZM);
        st.executeUpdate();
        con.commit();

        con.closeSafe(st);
        return xx;
    }

    /**
     * Vymaz skladovy doklad ZM
     * @param con
     * @param collector relacia
     * @param id
     * @throws Exception pri chybe
     */
    public static void deleteRsMoveDoc(SqlConnection con, Collector collector, String id) throws Exception {
        // Only an empty move document in rsstav '0' may be deleted; rowscount counts its records
        // through skladhxx.
        PreparedStatement st = con.prepareStatement("SELECT kategoria,rsstav,(select count(*) from skladz where skladhxx=skladh.xx) rowscount FROM skladh WHERE xx=?");
        st.setString(1, id);
        ResultSet rs = st.executeQuery();

        if (!rs.next()) {
            con.closeSafe(st);
            throw new ExceptionWarning("Skladový doklad '"+id+"' neexistuje");
        }

        String kategoria = rs.getString(1);
        String rsstav = rs.getString(2);
        int rowscount = rs.getInt(3);
        con.closeSafe(st);

        if (!"I".equals(kategoria)) {
            throw new Exception("Skladový doklad '"+id+"' nie je kategorie Zmena miesta");
        }
        if (!"0".equals(rsstav)) {
            throw new Exception("Skladový doklad '"+id+"' už nie je rozpracovaný doklad");
        }
        if (rowscount != 0) {
            throw new Exception("Skladový doklad '"+id+"' nie je prázdny");
        }

        // Children are deleted before the header (records, then rows, then the header), with one
        // commit at the end.
        st = con.prepareStatement("DELETE SKLADZ WHERE skladhxx=?");
        st.setString(1, id);
        st.executeUpdate();
        con.closeSafe(st);
        st = con.prepareStatement("DELETE SKLADR WHERE xh=?");
        st.setString(1, id);
        st.executeUpdate();
        con.closeSafe(st);
        st = con.prepareStatement("DELETE SKLADH WHERE xx=?");
        st.setString(1, id);
        st.executeUpdate();
        con.commit();

        con.closeSafe(st);
    }

    /**
     * Zmen miesto: uloz premiestnenie z miesta MIESTO do MIESTO2
     * @param con
     * @param xml data
     * @param collector nastavenia pre collector
     * @return xx zaznamu
     * @throws Exception pri chybe
     */
    public static String saveRsMoveRecord(SqlConnection con, InputStream xml, Collector collector) throws Exception {
        // Places are validated against the collector's configured store, not against the document.
        String store = collector.sklad;

        XmlNode nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
        XmlNode nodeDoc = XmlNodeUtils.getChildAloneOrException(nodeRoot, "rec");

        // idh, item, quantity and place_out are required; a given idz chooses an update over an
        // insert.
        XmlNodeUtils.checkRequiredValues(nodeDoc, "idh", "item", "quantity", "place_out");

        String idh = nodeDoc.getValue("idh");
        String idz = nodeDoc.getValue("idz");
        String item = nodeDoc.getValue("item");
        BigDecimal q = XmlNodeUtils.getDecimal(nodeDoc, "quantity");
        String placeOut = nodeDoc.getValue("place_out"); // Miesto vyskladnenia
        String placeIn = nodeDoc.getValue("place_in");
        String batch = nodeDoc.getValue("batch");
        java.util.Date made = XmlNodeUtils.getDateOnly(nodeDoc, "made");
        java.util.Date expire = XmlNodeUtils.getDateOnly(nodeDoc, "expire");
        String notice = nodeDoc.getValue("notice");

        // 1. Over existenciu dokladu, ze je v stave rozpracovany
        PreparedStatement st = con.prepareStatement("SELECT kategoria,rsstav,datum FROM skladh WHERE xx=?");
        // The document must exist and be an open move document (category I, rsstav '0').
        st.setString(1, idh);
        ResultSet rs = st.executeQuery();
        if (!rs.next()) {
            throw new ExceptionWarning("Skladový doklad '"+idh+"' neexistuje");
        }
        String kategoria = rs.getString(1);
        String rsstav = rs.getString(2);
        java.util.Date datum = rs.getDate(3);
        con.closeSafe(st);
        st = null;

        if (!"I".equals(kategoria)) {
            throw new Exception("Skladový doklad '"+idh+"' nie je kategorie Zmena miesta");
        }
        if (!"0".equals(rsstav)) {
            throw new Exception("Skladový doklad '"+idh+"' už nie je rozpracovaný doklad");
        }

        // 2. Over, ze miesta su v sklade kolektora
        String storeOut = verifyPlace(con, placeOut);
        // place_out is required, so verifyPlace returns its store here. Both places must be in the
        // collector's store, and they must differ.
        if (!storeOut.equals(store)) {
            throw new Exception("Miesto '"+placeOut+"' je v sklade '"+storeOut+"', Collector má v konfigurácii sklad '"+store+"'");
        }
        if (!Utils.isEmpty(placeIn)) {
            if (placeIn.equals(placeOut)) {
                throw new Exception("Miesto výberu '"+placeOut+"' je rovnaké ako nové miesto uloženia");
            }
            String storeIn = verifyPlace(con, placeIn);
            if (!storeIn.equals(store)) {
                throw new Exception("Miesto '"+placeIn+"' je v sklade '"+storeIn+"', Collector má v konfigurácii sklad '"+store+"'");
            }
        }

        // A zero or missing quantity is refused; otherwise the value is stored unchanged as mnv,
        // with mnp 0.
        if (q == null || q.signum() == 0) {
            throw new Exception("Záznam presunu nemá množstvo");
        }

        // Move records are not tied to a document row: xh gets '*' and skladhxx holds the
        // document, which is why the move listings and counts query skladhxx.
        String idr_asterix = "*";

        // Vloz novy riadok
        if (Utils.isEmpty(idz)) {
            // xn continues within the move document, starting at 1 for its first record.
            idz = con.getNewXx();
            String sql =
                "INSERT INTO skladz(xx,xh,skladhxx,datum,kod,mnp,mnv,sklad,miesto,miesto2,sarza,d_vyroba,d_spotreba,poznamka,xn)\n"+
                "VALUES(?,?,?,?,?,0,?,?,?,?,?,?,?,?,NVL((select max(xn) from skladz where skladhxx=?),0)+1)";

            st = con.prepareStatement(sql);
            st.setString(1, idz);
            st.setString(2, idr_asterix);
            st.setString(3, idh);
            st.setDate(4, con.getSqlDate(datum));
            st.setString(5, item);
            st.setBigDecimal(6, q);
            st.setString(7, store);
            st.setString(8, placeOut);
            st.setString(9, placeIn);
            st.setString(10, batch);
            st.setDate(11, con.getSqlDate(made));
            st.setDate(12, con.getSqlDate(expire));
            st.setString(13, notice);
            st.setString(14, idh);
        }

        // Uprav riadok
        else {
            // The update rewrites all fields except mnp and xn, which stay as stored, and
            // increments xc.
            String sql =
                "UPDATE skladz SET "+
                "xh=?,skladhxx=?,datum=?,kod=?,mnv=?,sklad=?,miesto=?,miesto2=?,sarza=?,d_vyroba=?,d_spotreba=?,poznamka=?,xc=xc+1\n"+
                "WHERE xx=?";

            st = con.prepareStatement(sql);
            st.setString(1, idr_asterix);
            st.setString(2, idh);
            st.setDate(3, con.getSqlDate(datum));
            st.setString(4, item);
            st.setBigDecimal(5, q);
            st.setString(6, store);
            st.setString(7, placeOut);
            st.setString(8, placeIn);
            st.setString(9, batch);
            st.setDate(10, con.getSqlDate(made));
            st.setDate(11, con.getSqlDate(expire));
            st.setString(12, notice);
            st.setString(13, idz);
        }

        st.executeUpdate();
        con.commit();
        con.closeSafe(st);

        return idz;
    }

    /**
     * Returns the place's store. A null or empty place returns null; an unknown place, or one
     * without a store, raises a warning.
     */
    private static String verifyPlace(SqlConnection con, String place) throws Exception {
        if (Utils.isEmpty(place)) {
            return null;
        }

        String sql = "SELECT sklad FROM c_skmiesto WHERE xx=?";
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, place);
        ResultSet rs = st.executeQuery();

        if (!rs.next()) {
            con.closeSafe(st);
            throw new ExceptionWarning("Miesto '"+place+"' nie je v zozname skladových miest");
        }

        String store = rs.getString(1);
        con.closeSafe(st);
        if (Utils.isEmpty(store)) {
            throw new ExceptionWarning("Miesto '"+place+"' nemá v zozname miest zadaný sklad");
        }
        return store;
    }

    /**
     * SN: Streaming query zoznam dokladov so SN
     * @param con
     * @param collector
     * @param snfilter 1 iba rozdielne, inak vsetky
     * @return opened statement
     * @throws Exception
     */
    public static PreparedStatement executeStreamingSnDocs(SqlConnection con, Collector collector, int snfilter) throws Exception {
        // Doklady z poslednych tridsiatich dni
        String filterDoc = "H.datum>TRUNC(SYSDATE)-30 AND H.kategoria IN('A','B','D','G')";
        // Covers the last 30 days and categories A, B, D and G. The R subquery sums mnp and mnv
        // over rows of serial-tracked goods (vyrcislo set) and is inner-joined, so only documents
        // with such goods appear. P and V count the serial numbers attached on the receipt and
        // issue sides. snfilter 1 keeps documents where the two totals differ, such as 3 units
        // against 2 serials.
        String filterSn = null;
        if (snfilter == 1) {
            filterSn = "(R.Mnp+R.Mnv<>NVL(P.Pocet,0)+NVL(V.Pocet,0))";
        }
        String filter = Utils.strExt(filterDoc, " AND ", filterSn);

        String sql =
        "SELECT count(*) over(),H.xx id,\n"+
        "to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok doc,\n"+
        EXPRESSION_FIRMA_NAME_ANY+"||NVL2(H.popis,chr(10)||H.popis,'') notice,\n"+
        "ROUND(R.Mnp+R.Mnv) qt,\n"+
        "NVL(P.Pocet,0)+NVL(V.Pocet,0) qa\n"+
        "FROM skladh H\n"+
        "LEFT JOIN firmy F ON F.xx=TNG.FirmaXX(H.firma,H.pobocka)\n"+
        "JOIN (SELECT R.Xh, sum(R.Mnp) as Mnp, sum(R.Mnv) as Mnv FROM SKLADR R JOIN TOVARY T ON (T.Xx=R.Kod)\n"+
        "WHERE R.Datum>TRUNC(SYSDATE)-30 and T.Vyrcislo IS NOT NULL\n"+
        "GROUP BY R.Xh) R ON (R.Xh=H.Xx)\n"+
        "LEFT JOIN (SELECT V.P_xx as Xh, count(*) as Pocet FROM VYR_CISLA V JOIN SKLADH H ON (H.Xx=V.P_xx) WHERE H.Datum>TRUNC(SYSDATE)-30 GROUP BY V.P_xx) P ON (P.Xh=H.Xx)\n"+
        "LEFT JOIN (SELECT V.V_xx as Xh, count(*) as Pocet FROM VYR_CISLA V JOIN SKLADH H ON (H.Xx=V.V_xx) WHERE H.Datum>TRUNC(SYSDATE)-30 GROUP BY V.V_xx) V ON (V.Xh=H.Xx)\n"+
        "WHERE "+filter+"\n"+
        "ORDER BY H.datum desc,H.druhdok desc,H.cdok desc";

        PreparedStatement st = con.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * SN: Stiahni riadky dokladu
     * @param con
     * @param collector
     * @param id id dokladu
     * @param snorder usporiadanie 1 podla nazvu, 2 podla cisla riadku, inak podla kodu
     * @return opened statement
     * @throws Exception
     */
    public static PreparedStatement executeStreamingSnRows(SqlConnection con, Collector collector, String id, int snorder) throws Exception {
        // snorder 1 sorts by name, 2 by the goods' first row number, and any other value by goods
        // code.
        String order;
        if (snorder == 1) {
            // Podla nazvu
            order = "T.nazov";
        } else if (snorder == 2) {
            // Podla cisla riadku
            order = "R.xn";
        } else {
            // Podla kodu
            order = "T.xx";
        }

        // One line per serial-tracked goods of the document. Positive mnp and positive mnv are
        // summed separately, qt is their rounded total, and qa counts the serials attached on
        // either side. pv is 'P' when the mnp sum is positive, else 'V'. All three placeholders
        // take the document id.
        String sql =
        "SELECT count(*) over(),\n"+
        "T.Xx code,T.Nazov name,ROUND(R.Mnp+R.Mnv) qt,NVL(P.Pocet,0)+NVL(V.Pocet,0) qa,CASE WHEN R.Mnp>0 THEN 'P' ELSE 'V' END pv\n"+
        "FROM TOVARY T\n"+
        "JOIN (SELECT Kod, sum(case when Mnp>0 then Mnp else 0 end) Mnp, sum(case when Mnv>0 then Mnv else 0 end) Mnv, min(Xn) xn FROM SKLADR R WHERE R.Xh=? GROUP BY Kod) R ON R.Kod=T.Xx\n"+
        "LEFT JOIN (SELECT Kod, count(*) as Pocet FROM VYR_CISLA WHERE P_xx=? GROUP BY Kod) P ON P.Kod=T.Xx\n"+
        "LEFT JOIN (SELECT Kod, count(*) as Pocet FROM VYR_CISLA WHERE V_xx=? GROUP BY Kod) V ON V.Kod=T.Xx\n"+
        "WHERE T.Vyrcislo IS NOT NULL\n"+
        "ORDER BY "+order;

        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, id);
        st.setString(2, id);
        st.setString(3, id);
        st.executeQuery();
        return st;
    }

    /**
     * SN: Streaming query zoznam vyrobnych cisel pre dany tovar
     * @param con
     * @param collector
     * @param id id dokladu
     * @param code kod tovaru
     * @param pv prijem alebo vydaj
     * @return opened statement
     * @throws Exception
     */
    public static PreparedStatement executeStreamingSnList(SqlConnection con, Collector collector, String id, String code, String pv) throws Exception {
        // pv decides whether serials are matched through p_xx or v_xx; any other value is an
        // error.
        String filter;
        if (PV_PRIJEM.equals(pv)) {
            filter = "p_xx=? AND kod=?";
        } else if (PV_VYDAJ.equals(pv)) {
            filter = "v_xx=? AND kod=?";
        } else {
            throw new Exception("Príznak PV má hodnotu "+pv);
        }

        String sql =
        "SELECT count(*) over(),\n"+
        "vyr_cislo sn\n"+
        "FROM vyr_cisla\n"+
        "WHERE "+filter+"\n"+
        "ORDER BY vyr_cislo";

        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, id);
        st.setString(2, code);
        st.executeQuery();
        return st;
    }

    /**
     * SN: Prirad vyrobne cislo k dokladu
     * @param con
     * @param id id dokladu
     * @param doc popis dokladu
     * @param code kod tovaru
     * @param pv prijem alebo vydaj
     * @param sn vyrobne cislo
     * @return xx zaznamu vyrobneho cisla
     * @throws Exception
     */
    public static String attachSn(SqlConnection con, String id, String doc, String code, String pv, String sn) throws Exception {
        // Dispatches on pv to the receipt or issue variant; both return the vyr_cisla xx.
        if (PV_PRIJEM.equals(pv)) {
            return attachSnP(con, id, doc, code, sn);
        } else if (PV_VYDAJ.equals(pv)) {
            return attachSnV(con, id, doc, code, sn);
        } else {
            throw new Exception("Príznak PV má hodnotu "+pv);
        }
    }

    /**
     * Finds the serial by goods and number. An unknown serial is inserted with this document on
     * the receipt side. A known one is refused when its p_xx is already set, whether to this or
     * another document, so only an empty receipt side is filled; the issue side is not checked
     * here.
     */
    private static String attachSnP(SqlConnection con, String id, String doc, String code, String sn) throws Exception {
        // Najdi vyrobne cislo tovaru
        String sql = "SELECT xx,p_xx FROM vyr_cisla WHERE kod=? and vyr_cislo=?";
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, code);
        st.setString(2, sn);
        ResultSet rs = st.executeQuery();

        String xx = null;
        String docxx = null;
        if (rs.next()) {
            xx = rs.getString(1);
            docxx = rs.getString(2);
        }
        con.closeSafe(st);
        st = null;

        // 1. Ak vyrobne cislo neexistuje, vloz ho priamo s dokladom
        if (xx == null) {
           xx = con.getNewXx();
           st = con.prepareStatement("INSERT INTO vyr_cisla(xx,xio,kod,vyr_cislo,p_xx,p_doklad) VALUES(?,?,?,?,?,?)");
           st.setString(1, xx);
           st.setString(2, con.getClient());
           st.setString(3, code);
           st.setString(4, sn);
           st.setString(5, id);
           st.setString(6, doc);
           st.executeUpdate();
           con.commit();
           con.closeSafe(st);
           return xx;
        }

        // 2. Vyrobne cislo sa nesmie pridelit, ak uz v nejakom doklade je (aj v tomto)
        if (!Utils.isEmpty(docxx)) {
            // Separate messages distinguish this document from another one; both stop before any
            // write.
            if (id.equals(docxx)) {
                throw new ExceptionWarning("Výrobné číslo '"+sn+"' už je pridelené v tomto doklade");
            }
            throw new ExceptionWarning("Výrobné číslo '"+sn+"' už je pridelené v inom doklade");
        }

        // 3. Pridel doklad existujucemu vyrobnemu cislu
        st = con.prepareStatement("UPDATE vyr_cisla SET xuo=?,p_xx=?,p_doklad=? WHERE xx=?");
        // Zero updated rows means the serial was deleted after the lookup.
        st.setString(1, con.getClient());
        st.setString(2, id);
        st.setString(3, doc);
        st.setString(4, xx);

        int updated = st.executeUpdate();
        con.commit();
        con.closeSafe(st);

        if (updated == 0) {
            throw new ExceptionWarning("Výrobné číslo '"+sn+"' bolo medzičasom zmazané");
        }

        return xx;
    }

    /**
     * Mirror of attachSnP on the issue side, using v_xx and v_doklad with the same three cases.
     */
    private static String attachSnV(SqlConnection con, String id, String doc, String code, String sn) throws Exception {
        // Najdi vyrobne cislo tovaru
        String sql = "SELECT xx,v_xx FROM vyr_cisla WHERE kod=? and vyr_cislo=?";
        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, code);
        st.setString(2, sn);
        ResultSet rs = st.executeQuery();

        String xx = null;
        String docxx = null;
        if (rs.next()) {
            xx = rs.getString(1);
            docxx = rs.getString(2);
        }
        con.closeSafe(st);
        st = null;

        // 1. Ak vyrobne cislo neexistuje, vloz ho priamo s dokladom
        if (xx == null) {
           xx = con.getNewXx();
           st = con.prepareStatement("INSERT INTO vyr_cisla(xx,xio,kod,vyr_cislo,v_xx,v_doklad) VALUES(?,?,?,?,?,?)");
           st.setString(1, xx);
           st.setString(2, con.getClient());
           st.setString(3, code);
           st.setString(4, sn);
           st.setString(5, id);
           st.setString(6, doc);
           st.executeUpdate();
           con.commit();
           con.closeSafe(st);
           return xx;
        }

        // 2. Vyrobne cislo sa nesmie pridelit, ak uz v nejakom doklade je (aj v tomto)
        if (!Utils.isEmpty(docxx)) {
            if (id.equals(docxx)) {
                throw new ExceptionWarning("Výrobné číslo '"+sn+"' už je pridelené v tomto doklade");
            }
            throw new ExceptionWarning("Výrobné číslo '"+sn+"' už je pridelené v inom doklade");
        }

        // 3. Pridel doklad existujucemu vyrobnemu cislu
        st = con.prepareStatement("UPDATE vyr_cisla SET xuo=?,v_xx=?,v_doklad=? WHERE xx=?");
        st.setString(1, con.getClient());
        st.setString(2, id);
        st.setString(3, doc);
        st.setString(4, xx);

        int updated = st.executeUpdate();
        con.commit();
        con.closeSafe(st);

        if (updated == 0) {
            throw new ExceptionWarning("Výrobné číslo '"+sn+"' bolo medzičasom zmazané");
        }

        return xx;
    }

    /**
     * SN: Odober vyrobne cislo z dokladu
     * @param con
     * @param id id dokladu
     * @param code kod tovaru
     * @param pv prijem alebo vydaj
     * @param sn vyrobne cislo
     * @throws Exception
     */
    public static void detachSn(SqlConnection con, String id, String code, String pv, String sn) throws Exception {
        // Clears the four columns of one side only where goods, serial and document all match, so
        // a serial attached to another document is left untouched. No match is silent, and the
        // vyr_cisla row itself stays.
        String sql;

        if (PV_PRIJEM.equals(pv)) {
            sql = "UPDATE vyr_cisla SET p_xx=null,p_doklad=null,p_zaruka_dat=null,p_poznamka=null WHERE kod=? AND vyr_cislo=? AND p_xx=?";
        } else if (PV_VYDAJ.equals(pv)) {
            sql = "UPDATE vyr_cisla SET v_xx=null,v_doklad=null,v_zaruka_dat=null,v_poznamka=null WHERE kod=? AND vyr_cislo=? AND v_xx=?";
        } else {
            throw new Exception("Príznak PV má hodnotu "+pv);
        }

        PreparedStatement st = con.prepareStatement(sql);
        st.setString(1, code);
        st.setString(2, sn);
        st.setString(3, id);

        st.executeUpdate();
        con.commit();
        con.closeSafe(st);
    }
}
