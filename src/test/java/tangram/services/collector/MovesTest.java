/*
 * Checks the move-document calls: listing documents and their rows, creating and deleting a
 * document, and saving or changing a move record. Every test starts from document Z1, which
 * documents() builds before each test on top of ServiceTest's fresh database. Each call's answer
 * is compared directly, and stored effects are read back with value. Error cases go through call
 * with the expected status and message.
 */
package tangram.services.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MovesTest extends ServiceTest {
    /**
     * Move document Z1 (ZM/5, in progress) with records R1 of T002 and R2 of T001; places M1, M2 of
     * SKL and M3 of SK2.
     */
    @BeforeEach
    void documents() throws Exception {
        sql("INSERT INTO c_skdok VALUES('ZM','I')", "INSERT INTO c_skdok VALUES('PR','B')",
            "INSERT INTO c_skmiesto VALUES('M1','Regál 1','SKL',NULL)", "INSERT INTO c_skmiesto VALUES('M2','Regál 2','SKL',NULL)",
            "INSERT INTO c_skmiesto VALUES('M3','Predajňa','SK2',NULL)",
            "INSERT INTO skladh(xx,xio,datum,druhdok,cdok,kategoria,rsstav,popis) VALUES('Z1','KOL9',TRUNC(SYSDATE),'ZM',5,'I','0','presun')",
            "INSERT INTO skladz(xx,xc,xh,xn,skladhxx,sklad,kod,mnp,mnv,miesto) VALUES('R1',1,'*',1,'Z1','SKL','T002',0,4,'M1')",
            "INSERT INTO skladz(xx,xc,xh,xn,skladhxx,sklad,kod,mnp,mnv,miesto,miesto2,sarza) VALUES('R2',1,'*',2,'Z1','SKL','T001',0,2,'M2','M1','L1')",
            "UPDATE tovary SET lokacia=CASE xx WHEN 'T001' THEN 'B' ELSE 'A' END");
    }

    @Test
    void executeStreamingRsMoveDocs() throws Exception {
        // Z2 is no longer in state 0, and P1 is of category B, so neither is listed.
        sql("INSERT INTO skladh(xx,datum,druhdok,cdok,kategoria,rsstav) VALUES('Z2',TRUNC(SYSDATE),'ZM',6,'I','1')",
            "INSERT INTO skladh(xx,datum,druhdok,cdok,kategoria,rsstav) VALUES('P1',TRUNC(SYSDATE),'PR',1,'B','0')");
        // The count of 2 covers R1 and R2, and creator shows Z1's xio, KOL9, not the signed-in
        // KOL1.
        assertEquals("<rows count=\"1\"><row id=\"Z1\" doc=\"" + TODAY + " ZM/5\" creator=\"KOL9\" notice=\"presun\" rowscount=\"2\"/></rows>",
            get("executeStreamingRsMoveDocs", ""));
    }

    @Test
    void executeStreamingRsMoveRows() throws Exception {
        // Rows follow xn under orderType 0. Attributes such as place_in and batch appear only
        // where the record has a value, so R1 has neither.
        assertEquals("<rows count=\"2\"><row id=\"R1\" r=\"1\" quantity=\"4\" code=\"T002\" store=\"SKL\" place_out=\"M1\" name=\"Matica M6\" u=\"ks\""
            + " u1=\"bal\" v1=\"200\" u2=\"pal\" v2=\"8000\"/><row id=\"R2\" r=\"2\" quantity=\"2\" code=\"T001\" store=\"SKL\" place_out=\"M2\""
            + " place_in=\"M1\" batch=\"L1\" name=\"Skrutka M6\" u=\"ks\" u1=\"bal\" v1=\"100\" u2=\"pal\" v2=\"5000\"/></rows>",
            get("executeStreamingRsMoveRows", "id=Z1&orderType=0"));
        // orderType 1 reverses xn order, so R2 (xn 2) comes first.
        assertEquals("R2,R1", column(get("executeStreamingRsMoveRows", "id=Z1&orderType=1"), "id"));
        assertEquals("R1,R2", column(get("executeStreamingRsMoveRows", "id=Z1&orderType=2"), "id"));
        // orderType 3 sorts by the item's lokacia, so T002's A comes before T001's B.
        assertEquals("A,B", column(get("executeStreamingRsMoveRows", "id=Z1&orderType=3"), "e"));
        // Any orderType other than 0 to 3 gives status 500.
        assertEquals("Nepodporovaný typ usporiadania '4'", call(500, "executeStreamingRsMoveRows", "id=Z1&orderType=4", null));
    }

    @Test
    void createRsMoveDoc() throws Exception {
        // Neither row may affect the new number: Z0 is from twelve months back and P1 has another
        // druhdok. The new ZM document therefore gets 6, one past Z1's 5, rather than 10.
        sql("INSERT INTO skladh(xx,datum,druhdok,cdok) VALUES('Z0',ADD_MONTHS(TRUNC(SYSDATE),-12),'ZM',9)",
            "INSERT INTO skladh(xx,datum,druhdok,cdok) VALUES('P1',TRUNC(SYSDATE),'PR',8)");
        String xx = result(get("createRsMoveDoc", ""));
        // The new document is dated today, of category I, in state 0, and records the signed-in
        // KOL1 in xio.
        assertEquals(TODAY + "|ZM|6|I|0|KOL1", value("SELECT to_char(datum,'DD.MM.YYYY')||'|'||druhdok||'|'||cdok||'|'||kategoria||'|'||rsstav||'|'||xio FROM skladh WHERE xx='" + xx + "'"));
    }

    @Test
    void deleteRsMoveDoc() throws Exception {
        sql("INSERT INTO skladh(xx,kategoria,rsstav) VALUES('Z2','I','1')", "INSERT INTO skladh(xx,kategoria,rsstav) VALUES('P1','B','0')",
            "INSERT INTO skladh(xx,kategoria,rsstav) VALUES('Z3','I','0')");
        // Each failed check gives status 500 with its own message, and a missing document gives
        // 409.
        assertEquals("Skladový doklad 'P1' nie je kategorie Zmena miesta", call(500, "deleteRsMoveDoc", "id=P1", null));
        assertEquals("Skladový doklad 'Z2' už nie je rozpracovaný doklad", call(500, "deleteRsMoveDoc", "id=Z2", null));
        assertEquals("Skladový doklad 'Z1' nie je prázdny", call(500, "deleteRsMoveDoc", "id=Z1", null));
        assertEquals("Skladový doklad 'Z9' neexistuje", call(409, "deleteRsMoveDoc", "id=Z9", null));
        get("deleteRsMoveDoc", "id=Z3");
        // Only the empty, in-progress Z3 is removed, and the rejected documents remain.
        assertEquals("P1,Z1,Z2", value("SELECT LISTAGG(xx,',') WITHIN GROUP (ORDER BY xx) FROM skladh"));
    }

    @Test
    void saveRsMoveRecord() throws Exception {
        // The record takes xn 3 after Z1's two records and SKL as its store, and the quantity goes
        // to mnv with mnp 0.
        String idz = result(post("saveRsMoveRecord", "<root><rec idh=\"Z1\" item=\"T003\" quantity=\"7\" place_out=\"M1\" place_in=\"M2\" batch=\"L5\" expire=\"2027-02-01\"/></root>"));
        String record = "SELECT xn||'|'||xh||'|'||sklad||'|'||kod||'|'||mnp||'|'||mnv||'|'||miesto||'|'||miesto2||'|'||sarza||'|'||to_char(d_spotreba,'YYYY-MM-DD') FROM skladz WHERE xx='" + idz + "'";
        assertEquals("3|*|SKL|T003|0|7|M1|M2|L5|2027-02-01", value(record));
        // Sending idz updates that same record in place. Attributes left out, such as place_in,
        // batch and expire, are cleared, not kept.
        post("saveRsMoveRecord", "<root><rec idh=\"Z1\" idz=\"" + idz + "\" item=\"T003\" quantity=\"1.5\" place_out=\"M2\"/></root>");
        assertEquals("3|*|SKL|T003|0|1.5|M2|||", value(record));
    }

    @Test
    void saveRsMoveRecordChecks() throws Exception {
        String rec = "<root><rec idh=\"Z1\" item=\"T001\" quantity=\"1\" ";
        assertEquals("Miesto 'M3' je v sklade 'SK2', Collector má v konfigurácii sklad 'SKL'", call(500, "saveRsMoveRecord", "", rec + "place_out=\"M3\"/></root>"));
        assertEquals("Miesto 'M3' je v sklade 'SK2', Collector má v konfigurácii sklad 'SKL'", call(500, "saveRsMoveRecord", "", rec + "place_out=\"M1\" place_in=\"M3\"/></root>"));
        // The check that the place lies in SKL passes here; the rejection comes from place_out and
        // place_in being equal.
        assertEquals("Miesto výberu 'M1' je rovnaké ako nové miesto uloženia", call(500, "saveRsMoveRecord", "", rec + "place_out=\"M1\" place_in=\"M1\"/></root>"));
        // Replacing the first "1" in rec gives quantity="0", which is rejected.
        assertEquals("Záznam presunu nemá množstvo", call(500, "saveRsMoveRecord", "", rec.replace("\"1\"", "\"0\"") + "place_out=\"M1\"/></root>"));
        sql("UPDATE skladh SET rsstav='1'");
        assertEquals("Skladový doklad 'Z1' už nie je rozpracovaný doklad", call(500, "saveRsMoveRecord", "", rec + "place_out=\"M1\"/></root>"));
        // Z1 still has its two fixture records, so none of the rejected saves stored anything.
        assertEquals("2", value("SELECT COUNT(*) FROM skladz"));
    }

    @Test
    void updateRsMoveRow() throws Exception {
        get("updateRsMoveRow", "id=R1&placeIn=M2");
        // Each successful update also raises xc by one, from 1 to 2 here.
        assertEquals("M2|2", value("SELECT miesto2||'|'||xc FROM skladz WHERE xx='R1'"));
        assertEquals("Miesto výberu 'M1' je rovnaké ako nové miesto uloženia", call(500, "updateRsMoveRow", "id=R1&placeIn=M1", null));
        // The message for another store differs in wording from saveRsMoveRecord's.
        assertEquals("Miesto 'M3' je v sklade 'SK2' má byť zo skladu 'SKL'", call(500, "updateRsMoveRow", "id=R1&placeIn=M3", null));
        get("updateRsMoveRow", "id=R1");
        // Calling without placeIn clears miesto2, and xc still rises to 3.
        assertEquals("|3", value("SELECT miesto2||'|'||xc FROM skladz WHERE xx='R1'"));
    }
}
