/*
 * Checks the serial-number calls: listing documents and rows that need serials, listing a row's
 * serials, and attaching or detaching a serial. documents() builds S1 before each test. Every
 * check reads either a call's answer or vyr_cisla rows through value. A serial's p_ columns tie it
 * to the receiving document and its v_ columns to the issuing one.
 */
package tangram.services.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SerialsTest extends ServiceTest {
    /**
     * Store document S1 receives 3 of T001 and issues 2 of T002 (both with serial numbers) and 5
     * of T003 (without); serial SN1 of T001 is received with S1, SN0 of T002 issued with it.
     */
    @BeforeEach
    void documents() throws Exception {
        // Only T001 and T002 are marked for serials, so T003's 5 pieces never count.
        sql("UPDATE tovary SET vyrcislo='A' WHERE xx IN('T001','T002')",
            "INSERT INTO skladh(xx,datum,druhdok,cdok,kategoria,popis) VALUES('S1',TRUNC(SYSDATE),'PR',1,'A','sn')",
            "INSERT INTO skladr(xx,xh,xn,datum,kod,mnp,mnv) VALUES('SR1','S1',2,TRUNC(SYSDATE),'T001',3,0)",
            "INSERT INTO skladr(xx,xh,xn,datum,kod,mnp,mnv) VALUES('SR2','S1',1,TRUNC(SYSDATE),'T002',0,2)",
            "INSERT INTO skladr(xx,xh,xn,datum,kod,mnp,mnv) VALUES('SR3','S1',3,TRUNC(SYSDATE),'T003',5,0)",
            "INSERT INTO vyr_cisla(xx,kod,vyr_cislo,p_xx,p_doklad) VALUES('N1','T001','SN1','S1','PR/1')",
            "INSERT INTO vyr_cisla(xx,kod,vyr_cislo,v_xx,v_doklad) VALUES('N0','T002','SN0','S1','PR/1')");
    }

    @Test
    void executeStreamingSnDocs() throws Exception {
        // S0 is 40 days old and S9 has category C, and neither appears in the lists below.
        sql("INSERT INTO skladh(xx,datum,druhdok,cdok,kategoria) VALUES('S0',TRUNC(SYSDATE)-40,'PR',2,'A')",
            "INSERT INTO skladr(xx,xh,datum,kod,mnp,mnv) VALUES('SR4','S0',TRUNC(SYSDATE)-40,'T001',1,0)",
            "INSERT INTO skladh(xx,datum,druhdok,cdok,kategoria) VALUES('S9',TRUNC(SYSDATE),'IN',3,'C')",
            "INSERT INTO skladr(xx,xh,datum,kod,mnp,mnv) VALUES('SR5','S9',TRUNC(SYSDATE),'T001',1,0)");
        // qt 5 is T001's 3 plus T002's 2, and qa 2 counts SN1 and SN0. The notice shows a newline
        // character before popis.
        String s1 = "<rows count=\"1\"><row id=\"S1\" doc=\"" + TODAY + " PR/1\" notice=\"&#10;sn\" qt=\"5\" qa=\"2\"/></rows>";
        assertEquals(s1, get("executeStreamingSnDocs", "snfilter=0"));
        assertEquals(s1, get("executeStreamingSnDocs", "snfilter=1"));
        // SYSTEM_RANGE adds SN2 to SN4 as received on S1, raising qa to 5 of 5, so snfilter=1 no
        // longer lists S1 while snfilter=0 would.
        sql("INSERT INTO vyr_cisla(xx,kod,vyr_cislo,p_xx) SELECT 'N'||x,'T001','SN'||x,'S1' FROM SYSTEM_RANGE(2,4)");
        assertEquals("<rows count=\"0\"></rows>", get("executeStreamingSnDocs", "snfilter=1"));
    }

    @Test
    void executeStreamingSnRows() throws Exception {
        // pv is P for T001, whose row has mnp, and V for T002, whose row has mnv.
        assertEquals("<rows count=\"2\"><row code=\"T001\" name=\"Skrutka M6\" qt=\"3\" qa=\"1\" pv=\"P\"/>"
            + "<row code=\"T002\" name=\"Matica M6\" qt=\"2\" qa=\"1\" pv=\"V\"/></rows>", get("executeStreamingSnRows", "id=S1&snorder=0"));
        assertEquals("T002,T001", column(get("executeStreamingSnRows", "id=S1&snorder=1"), "code"));
        assertEquals("T002,T001", column(get("executeStreamingSnRows", "id=S1&snorder=2"), "code"));
    }

    @Test
    void executeStreamingSnList() throws Exception {
        // SB belongs to S2, so it stays out of S1's list.
        sql("INSERT INTO vyr_cisla(xx,kod,vyr_cislo,p_xx) VALUES('N2','T001','SA','S1')", "INSERT INTO vyr_cisla(xx,kod,vyr_cislo,p_xx) VALUES('N3','T001','SB','S2')");
        // Serials come sorted, so SA precedes SN1.
        assertEquals("<rows count=\"2\"><row sn=\"SA\"/><row sn=\"SN1\"/></rows>", get("executeStreamingSnList", "id=S1&code=T001&pv=P"));
        assertEquals("<rows count=\"1\"><row sn=\"SN0\"/></rows>", get("executeStreamingSnList", "id=S1&code=T002&pv=V"));
        // A pv other than P or V gives status 500 naming the value.
        assertEquals("Príznak PV má hodnotu X", call(500, "executeStreamingSnList", "id=S1&code=T002&pv=X", null));
    }

    @Test
    void attachSn() throws Exception {
        // An unknown serial is inserted as a new row, with the received side filled and xio set to
        // the login.
        String xx = result(get("attachSn", "id=S1&doc=PR/1&code=T001&pv=P&sn=SN2"));
        assertEquals("T001|SN2|S1|PR/1|KOL1", value("SELECT kod||'|'||vyr_cislo||'|'||p_xx||'|'||p_doklad||'|'||xio FROM vyr_cisla WHERE xx='" + xx + "'"));
        // SN1 is received with S1; its issue side is free.
        assertEquals("<result>N1</result>", get("attachSn", "id=S2&doc=VY/2&code=T001&pv=V&sn=SN1"));
        // The existing row N1 gets its issue side filled and xuo set to KOL1, while p_xx stays S1.
        assertEquals("S1|S2|VY/2|KOL1", value("SELECT p_xx||'|'||v_xx||'|'||v_doklad||'|'||xuo FROM vyr_cisla WHERE xx='N1'"));
        // A serial already attached on that side gives 409, with wording that depends on whether
        // it is the same document.
        assertEquals("Výrobné číslo 'SN1' už je pridelené v tomto doklade", call(409, "attachSn", "id=S1&doc=PR/1&code=T001&pv=P&sn=SN1", null));
        assertEquals("Výrobné číslo 'SN1' už je pridelené v inom doklade", call(409, "attachSn", "id=S3&doc=PR/3&code=T001&pv=P&sn=SN1", null));
        // With pv missing, the message shows the value as null.
        assertEquals("Príznak PV má hodnotu null", call(500, "attachSn", "id=S1&code=T001&sn=SN1", null));
    }

    @Test
    void detachSn() throws Exception {
        // Setting p_zaruka_dat and p_poznamka on every row shows which received-side columns a
        // detach clears.
        sql("UPDATE vyr_cisla SET p_zaruka_dat=SYSDATE,p_poznamka='z'");
        get("detachSn", "id=S2&code=T001&pv=P&sn=SN1");
        get("detachSn", "id=S1&code=T002&pv=V&sn=SN0");
        // N0 loses its issue side and keeps p_poznamka z. N1 still shows S1, PR/1 and z.
        assertEquals("N0|||z||N1|S1|PR/1|z|", value("SELECT LISTAGG(xx||'|'||p_xx||'|'||p_doklad||'|'||p_poznamka||'|'||v_xx||v_doklad,'|') WITHIN GROUP (ORDER BY xx) FROM vyr_cisla"));
        get("detachSn", "id=S1&code=T001&pv=P&sn=SN1");
        // Detaching SN1 from S1 leaves no serial with a receiving document.
        assertEquals("0", value("SELECT COUNT(p_xx) FROM vyr_cisla"));
    }
}
