/*
 * Tests the tracker services that list tracker documents of store documents and add, list and
 * delete their rows by UI code or pallet SSCC. Tracker heads K1 (in progress) and K2 (closed) of
 * store document S1 are inserted before each test. The tests check the XML answers, the stored
 * rows, and the 409 messages for rejected scans, including which check is reported first.
 */
package tangram.services.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TrackerTest extends ServiceTest {
    /**
     * Tracker document K1 in progress on store document S1 of firm F1, K2 closed.
     */
    @BeforeEach
    void documents() throws Exception {
        // In sktrackh the fourth value is the state: '0' for K1 and '1' for K2.
        sql("INSERT INTO firmy(xx,firma,nazov1) VALUES('FX1','F1','Firma')",
            "INSERT INTO skladh(xx,datum,druhdok,cdok,kategoria,rsstav,firma) VALUES('S1',TRUNC(SYSDATE),'PR',1,'B','4','F1')",
            "INSERT INTO sktrackh VALUES('K1','S1',TRUNC(SYSDATE),'0','pozn')",
            "INSERT INTO sktrackh VALUES('K2','S1',TRUNC(SYSDATE),'1',NULL)");
    }

    @Test
    void executeStreamingTrackerHeads() throws Exception {
        // K3 is in progress but 400 days old.
        sql("INSERT INTO sktrackh VALUES('K3','S1',TRUNC(SYSDATE)-400,'0',NULL)");
        String k1 = "<row id=\"K1\" store_doc_id=\"S1\" store_doc_info=\"" + TODAY + " PR/1\" company=\"F1 Firma\" notice=\"pozn\"/>";
        // Without a filter only K1 is listed: K2 is closed and K3 is too old.
        assertEquals("<rows count=\"1\">" + k1 + "</rows>", get("executeStreamingTrackerHeads", ""));
        // Filtering by store document S1 lists two heads, one of which is K1.
        String heads = get("executeStreamingTrackerHeads", "storeDocId=S1");
        assertTrue(heads.startsWith("<rows count=\"2\">") && heads.contains(k1), heads);
    }

    @Test
    void executeStreamingTrackerRows() throws Exception {
        // R1 is inserted after R2 but has the lower xn. R3 carries an error.
        sql("INSERT INTO sktrackr(xx,xh,xn,kod,gtin,uicode,mn) VALUES('R2','K1',2,'T001','8580000000011','UI2',1)",
            "INSERT INTO sktrackr(xx,xh,xn,sscc,mn) VALUES('R1','K1',1,'3858',1)",
            "INSERT INTO sktrackr(xx,xh,xn,kod,mn,error) VALUES('R3','K1',3,'T001',1,'chyba')");
        // Rows come ordered by xn, and R3 with its error is left out. The SSCC row R1 has no item
        // fields, while R2 adds the name and unit of item T001.
        assertEquals("<rows count=\"2\"><row id=\"R1\" sscc=\"3858\" quantity=\"1\"/><row id=\"R2\" ui=\"UI2\" gtin=\"8580000000011\""
            + " quantity=\"1\" code=\"T001\" name=\"Skrutka M6\" unit=\"ks\"/></rows>", get("executeStreamingTrackerRows", "trackerDocId=K1"));
    }

    @Test
    void createTrackerRowUi() throws Exception {
        // The %1D in the query arrives in the barcode and is stored as # in poznamka.
        String xx = result(get("createTrackerRowUi", "trackerDocId=K1&ui=UI1&gtin=8580000000011&barcode=0108580000000011%1D21UI1"));
        // The first row gets xn 1, uitype 2 and quantity 1, and is written by KOL1.
        assertEquals("1|T001|8580000000011|2|UI1|1|0108580000000011#21UI1|KOL1",
            value("SELECT xn||'|'||kod||'|'||gtin||'|'||uitype||'|'||uicode||'|'||mn||'|'||poznamka||'|'||xio FROM sktrackr WHERE xx='" + xx + "'"));
    }

    @Test
    void uiRowPackTypesAndWarnings() throws Exception {
        // B7 gives GTIN 8580000000011 to T002 as well, so that GTIN matches two items.
        sql("INSERT INTO tovbarcode(xx,kod,barcode,balenie) VALUES('B4','T002','200','B')",
            "INSERT INTO tovbarcode(xx,kod,barcode,balenie) VALUES('B5','T003','300','B')",
            "INSERT INTO tovbarcode(xx,kod,barcode,balenie) VALUES('B6','T003','400','X')",
            "INSERT INTO tovbarcode(xx,kod,barcode) VALUES('B7','T002','8580000000011')");
        // Pack A takes the small pack and pack B the pallet.
        get("createTrackerRowUi", "trackerDocId=K1&ui=UI1&gtin=8580000000028");
        get("createTrackerRowUi", "trackerDocId=K1&ui=UI2&gtin=200");
        // The two rows get quantities 100 and 8000, in xn order.
        assertEquals("100,8000", value("SELECT LISTAGG(CAST(mn AS NUMBER(10)),',') WITHIN GROUP (ORDER BY xn) FROM sktrackr"));
        // T003 has pack type B but no large pack.
        assertEquals("Tovar T003 - Podložka 6 nemá zadané veľké balenie", call(409, "createTrackerRowUi", "trackerDocId=K1&ui=UI3&gtin=300", null));
        assertEquals("GTIN 400 má neznámy typ balenia X", call(409, "createTrackerRowUi", "trackerDocId=K1&ui=UI3&gtin=400", null));
        assertEquals("GTIN 8580000000011 obsahuje viac tovarov, počet 2", call(409, "createTrackerRowUi", "trackerDocId=K1&ui=UI3&gtin=8580000000011", null));
        // An unknown GTIN is told before the document's state.
        assertEquals("Nenájdený tovar pre GTIN 999", call(409, "createTrackerRowUi", "trackerDocId=K2&ui=UI3&gtin=999", null));
        // With a known GTIN, the closed K2 is refused.
        assertEquals("Doklad už nie je v stave rozpracovaný", call(409, "createTrackerRowUi", "trackerDocId=K2&ui=UI3&gtin=200", null));
        assertEquals("Doklad už neexistuje", call(409, "createTrackerRowUi", "trackerDocId=K9&ui=UI3&gtin=200", null));
        // UI2 is already in K1 from the scan above.
        assertEquals("V doklade už je UI kód UI2", call(409, "createTrackerRowUi", "trackerDocId=K1&ui=UI2&gtin=200", null));
    }

    @Test
    void createTrackerRowSscc() throws Exception {
        String xx = result(get("createTrackerRowSscc", "trackerDocId=K1&sscc=3858&barcode=003858"));
        // The SSCC row also gets xn 1 and uitype 2, and it has no item code.
        assertEquals("1|2|3858|1|003858|", value("SELECT xn||'|'||uitype||'|'||sscc||'|'||mn||'|'||poznamka||'|'||kod FROM sktrackr WHERE xx='" + xx + "'"));
        // The same SSCC twice in one document is refused with 409.
        assertEquals("V doklade už je kód palety 3858", call(409, "createTrackerRowSscc", "trackerDocId=K1&sscc=3858", null));
    }

    @Test
    void deleteTrackerRow() throws Exception {
        sql("INSERT INTO sktrackr(xx,xh,xn) VALUES('R1','K1',1)", "INSERT INTO sktrackr(xx,xh,xn) VALUES('R2','K1',2)");
        get("deleteTrackerRow", "trackerRowId=R1");
        // Only the named row is deleted and R2 remains.
        assertEquals("R2", value("SELECT LISTAGG(xx,',') FROM sktrackr"));
    }
}
