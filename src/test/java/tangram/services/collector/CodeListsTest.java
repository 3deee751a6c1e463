/*
 * Checks the collector's code-list calls: server info, collector settings, stores, centres,
 * contracts, tags, items, barcodes and item details. Each test starts from the sample rows that
 * ServiceTest loads into a new database. It changes rows with sql, then reads the answer with get,
 * or uses call to expect an error status. Whole answers are compared where the rows and attributes
 * are fixed, and contains is used where only some rows matter.
 */
package tangram.services.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class CodeListsTest extends ServiceTest {
    @Test
    void loadInfo() throws Exception {
        // The server's time keeps its time of day.
        LocalDateTime time = LocalDateTime.parse(get("loadInfo", "").replaceFirst("^<info version=\"1\\.0\\.0\" time=\"(.*)\"/>$", "$1"));
        // The 60-second window allows for the call's own delay, and abs accepts a server clock on
        // either side of the test's clock.
        assertTrue(Duration.between(time, LocalDateTime.now()).abs().getSeconds() < 60);
        // An unknown method name gives status 404, and its name is quoted in the body.
        assertEquals("Unknown method 'loadNothing'", call(404, "loadNothing", "", null));
    }

    @Test
    void loadCollector() throws Exception {
        // The doubled quotes store the filter T.xx<>'X', which comes back XML-escaped in the KOL2
        // answer below.
        sql("INSERT INTO api_collector(xx,nazov,fixny_sklad,censkup,flt_tovary) VALUES('KOL2','Druhý','A','MO','T.xx<>''X''')");
        assertEquals("<collector kod=\"KOL1\" nazov=\"Kolektor 1\" sklad=\"SKL\" fixny_sklad=\"false\" povolit_str=\"true\""
            + " povolit_zak=\"false\" povolit_kp=\"false\" druhA=\"PRI\" druhB=\"VYD\"/>", get("loadCollector", ""));
        // Without a store the collector works with SKL.
        assertEquals("<collector kod=\"KOL2\" nazov=\"Druhý\" sklad=\"SKL\" fixny_sklad=\"true\" povolit_str=\"false\""
            + " povolit_zak=\"false\" povolit_kp=\"false\" censkup=\"MO\" filter=\"T.xx&lt;&gt;'X'\"/>", get("loadCollector", "login=KOL2"));
        // A login with no api_collector row gives status 500 rather than an empty collector.
        assertEquals("Kolektor 'NOBODY' už neexistuje", call(500, "loadCollector", "login=NOBODY", null));
    }

    @Test
    void executeStreamingStores() throws Exception {
        // With a value of N stores, count is N and rows follow in code order, SK2 before SKL.
        assertEquals("<rows count=\"2\"><row c=\"SK2\" n=\"Predajňa\" a=\"0\"/><row c=\"SKL\" n=\"Hlavný sklad\" a=\"1\"/></rows>",
            get("executeStreamingStores", ""));
        // After these updates the inactive SK2 drops out, and SKL's a attribute changes from 1 to
        // 2.
        sql("UPDATE api_collector SET fixny_sklad='A'", "UPDATE c_sklady SET neaktivna='A' WHERE xx='SK2'");
        assertEquals("<rows count=\"1\"><row c=\"SKL\" n=\"Hlavný sklad\" a=\"2\"/></rows>", get("executeStreamingStores", ""));
    }

    @Test
    void executeStreamingCentresContractsCalctags() throws Exception {
        // S2 is marked inactive, so only S1 appears in the centre list.
        sql("INSERT INTO c_str(xx,nazov) VALUES('S1','Výroba')", "INSERT INTO c_str(xx,nazov,neaktivna) VALUES('S2','Staré','A')",
            "INSERT INTO c_zak(xx,nazov) VALUES('Z1','Zákazka')", "INSERT INTO c_kp(xx,nazov) VALUES('K1','Tag')");
        assertEquals("<rows count=\"1\"><row c=\"S1\" n=\"Výroba\"/></rows>", get("executeStreamingCentres", ""));
        // KOL1 is allowed centres only.
        assertEquals("<rows count=\"0\"></rows>", get("executeStreamingContracts", ""));
        assertEquals("<rows count=\"0\"></rows>", get("executeStreamingCalctags", ""));
        // Enabling both flags makes contracts and tags list their single rows, so the empty
        // answers above come from the flags and not from missing data.
        sql("UPDATE api_collector SET povolit_zak='A',povolit_kp='A'");
        assertEquals("<rows count=\"1\"><row c=\"Z1\" n=\"Zákazka\"/></rows>", get("executeStreamingContracts", ""));
        assertEquals("<rows count=\"1\"><row c=\"K1\" n=\"Tag\"/></rows>", get("executeStreamingCalctags", ""));
    }

    @Test
    void executeStreamingItems() throws Exception {
        // The filter's OR stays inside its parentheses, so the inactive T003 stays out.
        sql("UPDATE tovary SET neaktivna='A' WHERE xx='T003'", "UPDATE api_collector SET flt_tovary='T.xx=''T002'' OR T.xx=''T003'''");
        // T003 matches the filter's second term but stays out because it is inactive.
        assertEquals("<rows count=\"1\"><row c=\"T002\" n=\"Matica M6\" u=\"ks\" u1=\"bal\" v1=\"200\" u2=\"pal\" v2=\"8000\" b=\"8580000000035\"/></rows>",
            get("executeStreamingItems", ""));
    }

    @Test
    void lowestPriceAfterDiscount() throws Exception {
        sql("UPDATE api_collector SET censkup='MO'",
            "INSERT INTO tovceny VALUES('C1','T001','MO','A',100,120,10,20,TRUNC(SYSDATE)-5,TRUNC(SYSDATE)+5)",
            "INSERT INTO tovceny VALUES('C2','T001','MO','B',95,114,0,20,TRUNC(SYSDATE)-5,TRUNC(SYSDATE)+5)",
            "INSERT INTO tovceny VALUES('C3','T001','MO','A',50,60,0,20,TRUNC(SYSDATE)-9,TRUNC(SYSDATE)-1)",
            "INSERT INTO tovceny VALUES('C4','T001','XX','A',10,12,0,20,TRUNC(SYSDATE)-5,TRUNC(SYSDATE)+5)",
            "INSERT INTO tovceny VALUES('C5','T002','MO','A',90,108,0,20,TRUNC(SYSDATE)-5,TRUNC(SYSDATE)+5)",
            "INSERT INTO tovceny VALUES('C6','T002','MO','A',90,109,0,20,TRUNC(SYSDATE)-2,TRUNC(SYSDATE)+5)");
        // T001: 100 less 10 % ranks before 95; C3 has expired and C4 is another group. T002: on a
        // tie the latest datum_od.
        String items = get("executeStreamingItems", "");
        // C1 is picked because its 100 less 10 % is 90, below C2's 95 with no discount, and the
        // answer shows its second amount, 120.
        assertTrue(items.contains("<row c=\"T001\" n=\"Skrutka M6\" p=\"120\""), items);
        // C5 and C6 both come to 90, so C6 wins with the later start, TRUNC(SYSDATE)-2, and shows
        // 109.
        assertTrue(items.contains("<row c=\"T002\" n=\"Matica M6\" p=\"109\""), items);
        // T003 has no price row, so its row carries no p attribute.
        assertTrue(items.contains("<row c=\"T003\" n=\"Podložka 6\" u=\"ks\"/>"), items);
    }

    @Test
    void trackingLetters() throws Exception {
        // The config value is several KEY=VALUE lines joined by CHR(10), and RS_ON=A switches the
        // letters on.
        sql("INSERT INTO tn_cfg VALUES('CFG_SKLAD','RS_ON=A'||CHR(10)||'RS_SARZA=A'||CHR(10)||'RS_D_VYROBA=A'||CHR(10)||'RS_MIESTO=A'||CHR(10)||'RS_SSCC=A')",
            "UPDATE c_sklady SET f_rs='ABC' WHERE xx='SKL'", "UPDATE tovary SET flg_rs='ABCD' WHERE xx='T001'",
            "UPDATE tovary SET flg_rs='B' WHERE xx='T002'");
        // C is off in the config and D in the store; E follows the config alone.
        String items = get("executeStreamingItems", "");
        // T001 asks for ABCD and gets ABE, since C and D are dropped and E is added.
        assertTrue(items.contains("v2=\"5000\" f=\"ABE\""), items);
        // T002 asks for B alone and gets BE.
        assertTrue(items.contains("v2=\"8000\" f=\"BE\""), items);
        // T003 has no flg_rs of its own, yet still gets E from the config.
        assertTrue(items.contains("u=\"ks\" f=\"E\"/>"), items);
        sql("UPDATE tn_cfg SET hodnota=REPLACE(hodnota,'RS_ON=A','RS_ON=N')");
        // With RS_ON=N no row carries an f attribute, whatever the other keys say.
        assertFalse(get("executeStreamingItems", "").contains(" f="));
    }

    @Test
    void executeStreamingBarcodes() throws Exception {
        sql("UPDATE api_collector SET flt_tovary='T.xx=''T001'''");
        // The filter leaves only T001, so both barcode rows belong to it.
        assertEquals("<rows count=\"2\"><row c=\"T001\" b=\"8580000000011\" m=\"A\"/><row c=\"T001\" b=\"8580000000028\" p=\"A\"/></rows>",
            get("executeStreamingBarcodes", ""));
    }

    @Test
    void executeStreamingItemDetails() throws Exception {
        sql("UPDATE api_collector SET censkup='MO'", "UPDATE tovary SET lokacia='A-01',part_no='P6' WHERE xx='T001'",
            "INSERT INTO tovceny VALUES('C1','T001','MO','A',100,120,0,20,TRUNC(SYSDATE)-5,TRUNC(SYSDATE)+5)",
            "INSERT INTO skdisp VALUES('D1','T001','SKL',42)", "INSERT INTO skdisp VALUES('D2','T001','SK2',7)");
        // Only the SKL stock of 42 is reported, and SK2's 7 is ignored, because KOL1 works in SKL.
        assertEquals("<rows count=\"1\"><row name=\"Skrutka M6\" price=\"120\" vat=\"20\" stock=\"42\" unit=\"ks\" unitpack1=\"bal\""
            + " unitpack2=\"pal\" pack1=\"100\" pack2=\"5000\" weight=\"0.01\" location=\"A-01\" partno=\"P6\"/></rows>",
            get("executeStreamingItemDetails", "code=T001"));
    }
}
