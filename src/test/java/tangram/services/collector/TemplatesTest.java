/*
 * Tests the collector services that serve order and external-document templates, import documents
 * back from the collector, and assign barcodes and item locations. Each test calls a service by
 * name with a query or XML body and checks either the XML answer or the rows the call leaves in
 * the tables. Errors come back as the message text under the expected HTTP status. The fixture
 * below is inserted before every test.
 */
package tangram.services.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TemplatesTest extends ServiceTest {
    /**
     * A received order O1 of firm F1 (rows OR1 of store SKL, OR2 without a store), an issued order
     * V1 of firm F1 branch 01, and an external document E1 of F1.
     */
    @BeforeEach
    void documents() throws Exception {
        // The two firmy rows share firm F1: FX1 is the firm itself and FX2 its branch 01. Their
        // names and delivery companies feed the notice text of the template heads.
        sql("INSERT INTO firmy(xx,firma,nazov1,nazov2) VALUES('FX1','F1','Firma','s.r.o.')",
            "INSERT INTO firmy(xx,firma,pobocka,delivery_company) VALUES('FX2','F1','01','Pobočka')",
            "INSERT INTO c_obp VALUES('OP',NULL)",
            "INSERT INTO obph(xx,xc,datum,druhdok,cdok,rsstav,firma,delivery_company,popis) VALUES('O1',1,TRUNC(SYSDATE),'OP',7,'1','F1','Dodávka','stará')",
            "INSERT INTO obpr(xx,xh,xn,sklad,kod,mnzost,mnrez) VALUES('OR1','O1',1,'SKL','T001',10,4)",
            "INSERT INTO obpr(xx,xh,xn,kod,mnzost) VALUES('OR2','O1',2,'T002',5)",
            "INSERT INTO obvh(xx,datum,druhdok,cdok,stav,firma,pobocka) VALUES('V1',TRUNC(SYSDATE),'OV',3,'1','F1','01')",
            "INSERT INTO obvr(xx,xh,xn,sklad,kod,mnzost,str) VALUES('VR1','V1',1,'SKL','T001',3,'S1')",
            "INSERT INTO extdokh(xx,datum,druhdok,cislo,stav,firma) VALUES('E1',TRUNC(SYSDATE),'EX','E-1','1','F1')",
            "INSERT INTO extdokr(xx,xh,xn,kod,mn,poznamka) VALUES('ER1','E1',1,'T002',2,'pozn')");
    }

    @Test
    void executeStreamingTemplHeads() throws Exception {
        // O2 is dated 20 days back, so with backdays=10 it must not appear among the OBP heads.
        sql("INSERT INTO obph(xx,datum,druhdok,cdok,rsstav) VALUES('O2',TRUNC(SYSDATE)-20,'OP',8,'1')",
            "INSERT INTO obpr(xx,xh,kod,mnzost) VALUES('OR3','O2','T001',1)");
        // The OBP notice is the firm, then the order's delivery company, then a newline (&#10;)
        // and the order's popis.
        assertEquals("<rows count=\"1\"><row id=\"O1\" doc=\"" + TODAY + " OP/7\" store=\"SKL\" notice=\"F1 Dodávka&#10;stará\"/></rows>",
            get("executeStreamingTemplHeads", "type=OBP&backdays=10"));
        // An issued order shows firm/branch and the delivery company of the branch row FX2.
        assertEquals("<rows count=\"1\"><row id=\"V1\" doc=\"" + TODAY + " OV/3\" store=\"SKL\" notice=\"F1/01 Pobočka\"/></rows>",
            get("executeStreamingTemplHeads", "type=OBV&backdays=10"));
        // An external document shows the firm with nazov1 and nazov2 of its firm row.
        assertEquals("<rows count=\"1\"><row id=\"E1\" doc=\"" + TODAY + " EX/E-1\" store=\"SKL\" notice=\"F1 Firma s.r.o.\"/></rows>",
            get("executeStreamingTemplHeads", "type=EXT&backdays=10"));
        assertEquals("Nepodporovaný typ dokladu 'XYZ'", call(500, "executeStreamingTemplHeads", "type=XYZ&backdays=10", null));
    }

    @Test
    void executeStreamingTemplRows() throws Exception {
        // The row's str S1 is reported as centre.
        assertEquals("<rows count=\"1\"><row idrow=\"VR1\" r=\"1\" store=\"SKL\" code=\"T001\" quantity=\"3\" weight=\"1\" centre=\"S1\"/></rows>",
            get("executeStreamingTemplRows", "type=OBV&id=V1"));
        assertEquals("<rows count=\"1\"><row idrow=\"ER1\" r=\"1\" code=\"T002\" quantity=\"2\" weight=\"1\" notice=\"pozn\"/></rows>",
            get("executeStreamingTemplRows", "type=EXT&id=E1"));
    }

    @Test
    void obpRowsWithAndWithoutReservations() throws Exception {
        // S3 carries f_dl='A' and S1 does not, so only S1 counts as undelivered.
        sql("INSERT INTO obps(xx,xh,mn) VALUES('S1','OR1',4)", "INSERT INTO obps(xx,xh,mn) VALUES('S2','OR2',5)",
            "INSERT INTO obps(xx,xh,mn,f_dl) VALUES('S3','OR1',3,'A')");
        // Without reservations: the open quantity less what obps holds undelivered; OR2 is done.
        assertEquals("<rows count=\"1\"><row idrow=\"OR1\" r=\"1\" store=\"SKL\" code=\"T001\" quantity=\"6\" weight=\"1\"/></rows>",
            get("executeStreamingTemplRows", "type=OBP&id=O1"));
        // With reservations: the reserved quantity of rows that have one.
        sql("UPDATE c_obp SET rezerv='A'");
        // OR1 has 10 open and 4 held by S1, so it shows 10 - 4 = 6. OR2's 5 open are all held by
        // S2, which leaves 0, so OR2 is dropped. With reservations, OR1 shows its mnrez of 4. OR2
        // has no reservation and is left out.
        assertEquals("<rows count=\"1\"><row idrow=\"OR1\" r=\"1\" store=\"SKL\" code=\"T001\" quantity=\"4\" weight=\"1\"/></rows>",
            get("executeStreamingTemplRows", "type=OBP&id=O1"));
    }

    @Test
    void templLockAndUnlock() throws Exception {
        // Locking moves the order to the obpstav_work state and unlocking moves it back to
        // obpstav_view.
        sql("UPDATE api_collector SET obpstav_view='1',obpstav_work='5'");
        get("templLock", "type=OBP&id=O1");
        assertEquals("5", value("SELECT rsstav FROM obph"));
        get("templUnlock", "type=OBP&id=O1");
        assertEquals("1", value("SELECT rsstav FROM obph"));
        // A missing order is answered with 409 and its id.
        assertEquals("Prijatá objednávka 'NO' už neexistuje", call(409, "templLock", "type=OBP&id=NO", null));
    }

    @Test
    void importCollectorDoc() throws Exception {
        // The doc has no type, so it becomes a new external document, and the result carries its
        // xx.
        String xx = result(post("importCollectorDoc", "<root><doc date=\"2026-12-01\" docnum=\"77\" category=\"A\" store=\"SKL\" notice=\"z PDA\">"
            + "<rows><row id=\"9\" item=\"T001\" quantity=\"2.5\" expire=\"2027-01-31\" centre=\"S1\"/><row item=\"T002\" quantity=\"1\"/></rows></doc></root>"));
        // Category A gives druhdok PRI, the state is 1, and pda records the caller KOL1.
        assertEquals("2026-12-01|PRI|77|A|SKL|1|KOL1|z PDA", value("SELECT to_char(datum,'YYYY-MM-DD')||'|'||druhdok||'|'||cislo||'|'||typ||'|'||sklad||'|'||stav||'|'||pda||'|'||poznamka FROM extdokh WHERE xx='" + xx + "'"));
        // Rows are numbered 1 and 2 in document order. The second row has no expire or centre, so
        // those fields are empty.
        assertEquals("1:T001:2.5:2027-01-31:S1,2:T002:1::", value("SELECT LISTAGG(xn||':'||kod||':'||mn||':'||to_char(d_spotreba,'YYYY-MM-DD')||':'||str,',') WITHIN GROUP (ORDER BY xn) FROM extdokr WHERE xh='" + xx + "'"));
        // A doc without docnum fails with 500 and names the missing attribute.
        assertEquals("Element 'doc' nemá zadanú hodnotu 'docnum'", call(500, "importCollectorDoc", "",
            "<root><doc date=\"2026-12-01\" category=\"A\"><rows><row item=\"T001\" quantity=\"1\"/></rows></doc></root>"));
    }

    @Test
    void importObp() throws Exception {
        // X1 already exists with xn 4 and mn 1, and obpstav_done='3' is the state the order takes
        // after import.
        sql("UPDATE api_collector SET obpstav_done='3'", "INSERT INTO obps(xx,xh,xn,obphxx,mn) VALUES('X1','OR1',4,'O1',1)");
        String xml = "<root><doc type=\"OBP\" id=\"O1\" notice=\"nová\"><rows>"
            + "<row id=\"X1\" idtempl=\"OR1\" item=\"T001\" quantity=\"9\"/>"
            + "<row id=\"X2\" idtempl=\"OR1\" item=\"T001\" quantity=\"4\" place=\"M1\" batch=\"L1\" made=\"2026-12-01\"/></rows></doc></root>";
        // An OBP import answers with the order's id and does not create a new document.
        assertEquals("<result>O1</result>", post("importCollectorDoc", xml));
        // X1 was there already; X2 follows it.
        assertEquals("X1:4:1,X2:5:4", value("SELECT LISTAGG(xx||':'||xn||':'||mn,',') WITHIN GROUP (ORDER BY xx) FROM obps"));
        // X2 is linked to template row OR1 and order O1, and keeps place, batch and made as
        // miesto, sarza and d_vyroba.
        assertEquals("OR1|O1|T001|M1|L1|2026-12-01|KOL1", value("SELECT xh||'|'||obphxx||'|'||kod||'|'||miesto||'|'||sarza||'|'||to_char(d_vyroba,'YYYY-MM-DD')||'|'||xio FROM obps WHERE xx='X2'"));
        // The new notice is put before the old popis with CRLF between them, and rsstav becomes
        // the done state 3.
        assertEquals("nová\r\nstará|3", value("SELECT popis||'|'||rsstav FROM obph"));
        // Replacing O1 with O9 points the import at a missing order, which fails with 500.
        assertEquals("Prijatá objednávka neexistuje", call(500, "importCollectorDoc", "", xml.replace("O1", "O9")));
    }

    @Test
    void importObvAndExt() throws Exception {
        // The firma attribute F9 is sent but is not what gets stored.
        String xx = result(post("importCollectorDoc", "<root><doc type=\"OBV\" id=\"V1\" firma=\"F9\" date=\"2026-12-01\" docnum=\"78\" category=\"B\">"
            + "<rows><row idtempl=\"VR1\" item=\"T001\" quantity=\"3\"/></rows></doc></root>"));
        // The firm and branch of the order, druhdok of category B, the row linked to the order row.
        assertEquals("F1|01|VYD|", value("SELECT firma||'|'||pobocka||'|'||druhdok||'|'||extxx FROM extdokh WHERE xx='" + xx + "'"));
        // The new row is linked to order row VR1 through obvxx.
        assertEquals("VR1", value("SELECT obvxx FROM extdokr WHERE xh='" + xx + "'"));
        xx = result(post("importCollectorDoc", "<root><doc type=\"EXT\" id=\"E1\" pobocka=\"02\" date=\"2026-12-01\" docnum=\"79\" category=\"C\">"
            + "<rows><row item=\"T002\" quantity=\"1\"/></rows></doc></root>"));
        // The pobocka 02 sent in the doc is not stored. Category C leaves druhdok empty, and extxx
        // links back to E1.
        assertEquals("F1|||E1", value("SELECT firma||'|'||pobocka||'|'||druhdok||'|'||extxx FROM extdokh WHERE xx='" + xx + "'"));
        // An empty rows element fails with 500.
        assertEquals("XML data hasn't branch ROWS or branch ROWS is empty", call(500, "importCollectorDoc", "",
            "<root><doc type=\"EXT\" id=\"E1\" date=\"2026-12-01\" docnum=\"80\" category=\"A\"><rows/></doc></root>"));
        // E1 plus the two successful imports make 3, so the failed import left no head behind.
        assertEquals("3", value("SELECT COUNT(*) FROM extdokh"));
    }

    @Test
    void barcodeAssign() throws Exception {
        get("barcodeAssign", "barcode=111&item=T003&packing=A");
        get("barcodeAssign", "barcode=112&item=T003");
        get("barcodeAssign", "barcode=111&item=T003&packing=B");
        // Assigning 111 again with packing B keeps one row with packing A marked main. 112, given
        // without packing, has empty balenie and hlavny.
        assertEquals("111:A:A:KOL1,112:::KOL1", value("SELECT LISTAGG(barcode||':'||balenie||':'||hlavny||':'||xio,',') WITHIN GROUP (ORDER BY barcode) FROM tovbarcode WHERE kod='T003'"));
    }

    @Test
    void locationAssign() throws Exception {
        get("locationAssign", "item=T003&location=A-01");
        // The location is stored with xc at 2 and xuo set to the caller.
        assertEquals("A-01|2|KOL1", value("SELECT lokacia||'|'||xc||'|'||xuo FROM tovary WHERE xx='T003'"));
        // An item that no longer exists is answered with 409.
        assertEquals("Tovar T009 bol medzičasom zmazaný", call(409, "locationAssign", "item=T009&location=A-01", null));
    }
}
