/*
 * Checks the store-document calls: the document list and its rows, quantity records, place lookups
 * and state changes. documents() builds S1 before each test with an order link, places and stock
 * lots. Saved records are read back from skladz through value. With minexp 30, the stock
 * percentages in the fixture decide which place orderType=4 chooses for each issue row.
 */
package tangram.services.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StoreDocsTest extends ServiceTest {
    /**
     * Store document S1 of firm F1 in state 4: row SR1 issues T001 (linked to the issued order row
     * VR1), SR2 receives T002, SR3 issues T003. Places M1, M2, M4 of SKL, M3 of SK2, M5 of no store;
     * stock of T001 in M1 (90 % of shelf life left) and M2 (20 %), of T003 in M2.
     */
    @BeforeEach
    void documents() throws Exception {
        // RS1 runs from 10 days ago to 90 days ahead, so 90 of 100 days remain (90 %). RS2 has 20
        // of 100 left (20 %), RS3 holds nothing, and RS4 has no dates.
        sql("INSERT INTO firmy(xx,firma,nazov1,minexp) VALUES('FX1','F1','Firma',30)",
            "INSERT INTO skladh(xx,xc,datum,druhdok,cdok,kategoria,rsstav,firma) VALUES('S1',1,TRUNC(SYSDATE),'PR',1,'B','4','F1')",
            "INSERT INTO obvh(xx,datum,druhdok,cdok) VALUES('V1',TRUNC(SYSDATE),'OV',3)",
            "INSERT INTO obvr(xx,xh,xn,mn) VALUES('VR1','V1',1,3)",
            "INSERT INTO skladr(xx,xh,xn,datum,sklad,kod,mnp,mnv,obvxx) VALUES('SR1','S1',2,TRUNC(SYSDATE),'SKL','T001',0,10,'VR1')",
            "INSERT INTO skladr(xx,xh,xn,datum,sklad,kod,mnp,mnv) VALUES('SR2','S1',3,TRUNC(SYSDATE),'SKL','T002',5,0)",
            "INSERT INTO skladr(xx,xh,xn,datum,sklad,kod,mnp,mnv) VALUES('SR3','S1',1,TRUNC(SYSDATE),'SKL','T003',0,1)",
            "UPDATE tovary SET lokacia=CASE xx WHEN 'T001' THEN 'B' WHEN 'T002' THEN 'A' END",
            "INSERT INTO c_skmiesto VALUES('M1','Regál 1','SKL',NULL)", "INSERT INTO c_skmiesto VALUES('M2','Regál 2','SKL',NULL)",
            "INSERT INTO c_skmiesto VALUES('M3','Predajňa','SK2',NULL)", "INSERT INTO c_skmiesto VALUES('M4','Voľné','SKL',NULL)",
            "INSERT INTO c_skmiesto VALUES('M5','Bez skladu',NULL,NULL)", "INSERT INTO c_skmiesto VALUES('M6','Zrušené','SKL','A')",
            "INSERT INTO rsstav VALUES('RS1','SKL','T001','M1','L1',TRUNC(SYSDATE)-10,TRUNC(SYSDATE)+90,20)",
            "INSERT INTO rsstav VALUES('RS2','SKL','T001','M2','L2',TRUNC(SYSDATE)-80,TRUNC(SYSDATE)+20,5)",
            "INSERT INTO rsstav VALUES('RS3','SKL','T001','M1','L0',NULL,NULL,0)",
            "INSERT INTO rsstav VALUES('RS4','SKL','T003','M2',NULL,NULL,NULL,3)");
    }

    @Test
    void loadSklInfo() throws Exception {
        // The result joins the date and document number with kategoria and rsstav, separated by |.
        assertEquals("<result>" + TODAY + " PR/1|B|4</result>", get("loadSklInfo", "id=S1"));
        sql("INSERT INTO skladh(xx,datum,druhdok,cdok,kategoria) VALUES('S2',TRUNC(SYSDATE),'PR',2,'A')");
        // S2 has no skladr rows, which gives status 500.
        assertEquals("Doklad je prázdny", call(500, "loadSklInfo", "id=S2", null));
    }

    @Test
    void executeStreamingSklDocs() throws Exception {
        sql("INSERT INTO skladh(xx,datum,druhdok,cdok,kategoria,rsstav) VALUES('S2',TRUNC(SYSDATE),'VY',2,'A','2')",
            "INSERT INTO skladh(xx,datum,druhdok,cdok,kategoria,rsstav) VALUES('S3',TRUNC(SYSDATE),'ZM',3,'I','2')");
        // notice joins the firm code F1 with the name from firmy.
        String s1 = "<row id=\"S1\" doc=\"" + TODAY + " PR/1\" status=\"4\" notice=\"F1 Firma\"/>";
        assertEquals("<rows count=\"1\">" + s1 + "</rows>", get("executeStreamingSklDocs", "rsfilter=0"));
        assertEquals("S2", column(get("executeStreamingSklDocs", "rsfilter=1"), "id"));
        // rsfilter 0 gives state 4 only, 1 gives state 2 only, and 2 gives both, listing S2 first.
        assertEquals("S2,S1", column(get("executeStreamingSklDocs", "rsfilter=2"), "id"));
    }

    @Test
    void executeStreamingSklRows() throws Exception {
        // The two records put 4 and 3 against SR1.
        sql("INSERT INTO skladz(xx,xh,mnp,mnv) VALUES('Z1','SR1',0,4)", "INSERT INTO skladz(xx,xh,mnp,mnv) VALUES('Z2','SR1',0,3)");
        String rows = get("executeStreamingSklRows", "id=S1&orderType=0");
        // orderType 0 follows xn, so SR3 (xn 1) leads.
        assertEquals("SR3,SR1,SR2", column(rows, "id"));
        // qr is SR1's mnv of 10 shown as -10. qz is -7, the sum of its records, and exp is F1's
        // minexp of 30. The order row VR1 gives the OV/3 (r.1) reference and o_mn 3.
        assertTrue(rows.contains("<row id=\"SR1\" r=\"2\" store=\"SKL\" code=\"T001\" qr=\"-10\" qz=\"-7\" exp=\"30\" name=\"Skrutka M6\""
            + " u=\"ks\" u1=\"bal\" v1=\"100\" u2=\"pal\" v2=\"5000\" b=\"8580000000011\" o_doc=\"" + TODAY + " OV/3 (r.1)\" o_mn=\"3\"/>"), rows);
    }

    @Test
    void sklRowsOrdersAndMinimumExpiry() throws Exception {
        assertEquals("SR1,SR2,SR3", column(get("executeStreamingSklRows", "id=S1&orderType=1"), "id"));
        assertEquals("SR2,SR3,SR1", column(get("executeStreamingSklRows", "id=S1&orderType=2"), "id"));
        // Under orderType 3, SR2 (A) comes before SR1 (B), and SR3, with no lokacia, comes last
        // with no e attribute.
        assertEquals("A,B,-", column(get("executeStreamingSklRows", "id=S1&orderType=3"), "e"));
        // Issue rows by the place whose lot expires first, at least 30 % left; receipt rows last.
        String rows = get("executeStreamingSklRows", "id=S1&orderType=4");
        // T001 goes to M1, since RS2's 20 % is under 30 % and RS3 holds nothing. T003 goes to M2,
        // and SR2, a receipt, comes last with no e attribute.
        assertEquals("SR1,SR3,SR2|M1,M2,-", column(rows, "id") + "|" + column(rows, "e"));
        sql("UPDATE firmy SET minexp=NULL");
        rows = get("executeStreamingSklRows", "id=S1&orderType=4");
        // Without minexp, T001 takes M2, whose lot expires after 20 days, so both issue rows show
        // M2, SR3 sorts ahead of SR1, and exp begins with 0.
        assertEquals("SR3,SR1,SR2|M2,M2,-|0", column(rows, "id") + "|" + column(rows, "e") + "|" + column(rows, "exp").substring(0, 1));
        // An orderType above 4 gives status 500.
        assertEquals("Nepodporovaný typ usporiadania '5'", call(500, "executeStreamingSklRows", "id=S1&orderType=5", null));
    }

    @Test
    void executeStreamingSklRecords() throws Exception {
        sql("INSERT INTO skladz(xx,xh,xn,mnp,mnv,miesto,d_spotreba) VALUES('Z2','SR1',2,0,3,'M1',DATE '2027-01-31')",
            "INSERT INTO skladz(xx,xh,xn,mnp,mnv,sarza,sscc,poznamka) VALUES('Z1','SR1',1,0,4,'L1','3858','ok')");
        // Rows come in xn order although Z2 was inserted first. Quantities show mnv negated, and
        // empty columns are omitted.
        assertEquals("<rows count=\"2\"><row id=\"Z1\" quantity=\"-4\" batch=\"L1\" sscc=\"3858\" notice=\"ok\"/>"
            + "<row id=\"Z2\" quantity=\"-3\" place=\"M1\" expire=\"2027-01-31\"/></rows>", get("executeStreamingSklRecords", "id=SR1"));
    }

    @Test
    void saveSklRecord() throws Exception {
        String idz = result(post("saveSklRecord", "<root><rec idr=\"SR1\" item=\"T001\" quantity=\"-4\" place=\"M1\" batch=\"L1\" made=\"2026-11-30\" notice=\"n\"/></root>"));
        String record = "SELECT xn||'|'||xh||'|'||skladhxx||'|'||sklad||'|'||kod||'|'||mnp||'|'||mnv||'|'||miesto||'|'||sarza||'|'||to_char(d_vyroba,'YYYY-MM-DD')||'|'||poznamka FROM skladz WHERE xx='" + idz + "'";
        // xn 1 is SR1's first record. skladhxx S1 and sklad SKL come from SR1, and -4 on that mnv
        // row is stored as mnv 4.
        assertEquals("1|SR1|S1|SKL|T001|0|4|M1|L1|2026-11-30|n", value(record));
        // Saving with idz returns the same key rather than a new record.
        assertEquals("<result>" + idz + "</result>", post("saveSklRecord", "<root><rec idr=\"SR1\" idz=\"" + idz + "\" item=\"T001\" quantity=\"-2\"/></root>"));
        // Attributes left out on update are cleared, and -2 becomes mnv 2.
        assertEquals("1|SR1|S1|SKL|T001|0|2||||", value(record));
    }

    @Test
    void saveSklRecordSignsAndChecks() throws Exception {
        String q = "SELECT mnp||'/'||mnv FROM skladz WHERE xx='";
        // On an MNP row a receipt is +q and an issue -q; on an MNV row a receipt is -q and an issue +q.
        assertEquals("3/0", value(q + result(post("saveSklRecord", "<root><rec idr=\"SR2\" item=\"T002\" quantity=\"3\"/></root>")) + "'"));
        assertEquals("-3/0", value(q + result(post("saveSklRecord", "<root><rec idr=\"SR2\" item=\"T002\" quantity=\"-3\"/></root>")) + "'"));
        assertEquals("0/-2", value(q + result(post("saveSklRecord", "<root><rec idr=\"SR1\" item=\"T001\" quantity=\"2\"/></root>")) + "'"));
        assertEquals("0/2", value(q + result(post("saveSklRecord", "<root><rec idr=\"SR1\" item=\"T001\" quantity=\"-2\"/></root>")) + "'"));
        assertEquals("V riadku dokladu je kód tovaru 'T001', v zázname je 'T002'",
            call(500, "saveSklRecord", "", "<root><rec idr=\"SR1\" item=\"T002\" quantity=\"1\"/></root>"));
        assertEquals("Miesto 'M3' je v sklade 'SK2', v riadku dokladu je sklad 'SKL'",
            call(500, "saveSklRecord", "", "<root><rec idr=\"SR1\" item=\"T001\" quantity=\"1\" place=\"M3\"/></root>"));
        assertEquals("Element 'rec' nemá zadanú hodnotu 'quantity'", call(500, "saveSklRecord", "", "<root><rec idr=\"SR1\" item=\"T001\"/></root>"));
        // The four rows come from the four successful saves, so the three rejected ones stored
        // nothing.
        assertEquals("4", value("SELECT COUNT(*) FROM skladz"));
    }

    @Test
    void deleteSklRecords() throws Exception {
        // Z1 and Z2 hang on SR1, and Z3 and Z4 on SR2.
        sql("INSERT INTO skladz(xx,xh) VALUES('Z1','SR1')", "INSERT INTO skladz(xx,xh) VALUES('Z2','SR1')",
            "INSERT INTO skladz(xx,xh) VALUES('Z3','SR2')", "INSERT INTO skladz(xx,xh) VALUES('Z4','SR2')");
        get("deleteSklRecords", "id=SR1");
        get("deleteSklRecord", "id=Z3");
        // deleteSklRecords clears every record of SR1, and deleteSklRecord removes only Z3.
        assertEquals("Z4", value("SELECT LISTAGG(xx,',') FROM skladz"));
    }

    @Test
    void executeStreamingSklPlacesOut() throws Exception {
        // RS3, which holds nothing, is not listed, and percent is the share of the lot's life
        // still left, 90 and 20 here.
        assertEquals("<rows count=\"2\"><row place=\"M1\" name=\"Regál 1\" quantity=\"20\" batch=\"L1\" made=\"" + LocalDate.now().minusDays(10)
            + "\" expire=\"" + LocalDate.now().plusDays(90) + "\" percent=\"90\"/><row place=\"M2\" name=\"Regál 2\" quantity=\"5\" batch=\"L2\" made=\""
            + LocalDate.now().minusDays(80) + "\" expire=\"" + LocalDate.now().plusDays(20) + "\" percent=\"20\"/></rows>",
            get("executeStreamingSklPlacesOut", "code=T001"));
    }

    @Test
    void executeStreamingSklPlacesIn() throws Exception {
        // M1's quantity adds RS5's 2 to RS1's 20, and RS6 is in SK2, so store=SKL leaves it out.
        sql("INSERT INTO rsstav VALUES('RS5','SKL','T001','M1','L3',NULL,NULL,2)", "INSERT INTO rsstav VALUES('RS6','SK2','T001','M3',NULL,NULL,NULL,1)");
        // M2 shows RS2's 5 of T001, and RS4 is not counted because it holds T003.
        assertEquals("<rows count=\"2\"><row place=\"M1\" name=\"Regál 1\" quantity=\"22\"/><row place=\"M2\" name=\"Regál 2\" quantity=\"5\"/></rows>",
            get("executeStreamingSklPlacesIn", "code=T001&store=SKL"));
    }

    @Test
    void executeStreamingSklPlacesFree() throws Exception {
        // SKL's M1 and M2 hold stock, M6 is flagged, and M3 lies in SK2, which leaves M4 and M5,
        // the place with no store. With store=SK2 the list is M3 and M5.
        assertEquals("M4,M5", column(get("executeStreamingSklPlacesFree", ""), "place"));
        assertEquals("M3,M5", column(get("executeStreamingSklPlacesFree", "store=SK2"), "place"));
    }

    @Test
    void executeStreamingSklPlaceItems() throws Exception {
        // Each item held at M2 is listed with its store, unit and quantity.
        assertEquals("<rows count=\"2\"><row store=\"SKL\" code=\"T001\" name=\"Skrutka M6\" unit=\"ks\" quantity=\"5\"/>"
            + "<row store=\"SKL\" code=\"T003\" name=\"Podložka 6\" unit=\"ks\" quantity=\"3\"/></rows>", get("executeStreamingSklPlaceItems", "place=M2"));
        // An unknown place gives status 409.
        assertEquals("Miesto 'M9' nie je v zozname skladových miest", call(409, "executeStreamingSklPlaceItems", "place=M9", null));
    }

    @Test
    void sklDocStoraging() throws Exception {
        get("sklDocStoraging", "id=S1");
        get("sklDocStoraging", "id=S1");
        // Both calls succeed: the first moves S1 from state 4 to 2, and the second leaves it at 2.
        assertEquals("2", value("SELECT rsstav FROM skladh"));
        sql("UPDATE skladh SET rsstav='3'");
        // A document in state 3 gives 409 naming both states.
        assertEquals("Skladový doklad 'S1' je v stave '3', nie v stave '4'", call(409, "sklDocStoraging", "id=S1", null));
    }

    @Test
    void sklDocDone() throws Exception {
        sql("UPDATE skladh SET rsstav='2'", "INSERT INTO skladz(xx,xh) VALUES('Z1','SR1')", "INSERT INTO skladz(xx,xh) VALUES('Z2','SR2')");
        // SR3 has no skladz record, so closing is refused with a count of 1.
        assertEquals("Doklad sa nemôže uzatvoriť, niektoré riadky nemajú záznam o množstve, počet: 1", call(500, "sklDocDone", "id=S1", null));
        sql("UPDATE skladr SET info_flag='I' WHERE xx='SR3'");
        get("sklDocDone", "id=S1");
        // A successful close sets rsstav to 3.
        assertEquals("3", value("SELECT rsstav FROM skladh"));
    }
}
