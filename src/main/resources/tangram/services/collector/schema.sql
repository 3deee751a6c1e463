-- Tables of the ERP database that the collector service reads and writes, with the columns it
-- uses. xx is the key of each table; xh points at the header (or, in obps, at the order row).

CREATE TABLE api_collector (
  xx VARCHAR2(40) PRIMARY KEY, nazov VARCHAR2(100), sklad VARCHAR2(10), fixny_sklad VARCHAR2(1),
  povolit_str VARCHAR2(1), povolit_zak VARCHAR2(1), povolit_kp VARCHAR2(1),
  druhy_obp VARCHAR2(250), druhy_obv VARCHAR2(250), druhy_ext VARCHAR2(250), druhy_skl VARCHAR2(250),
  obpstav_view VARCHAR2(10), obpstav_work VARCHAR2(10), obpstav_done VARCHAR2(10),
  druh_a VARCHAR2(10), druh_b VARCHAR2(10), druh_c VARCHAR2(10), druh_f VARCHAR2(10), druh_g VARCHAR2(10),
  druh_miesto VARCHAR2(10), censkup VARCHAR2(10), kluc VARCHAR2(100), flt_tovary VARCHAR2(2000)
);

CREATE TABLE tn_cfg (xx VARCHAR2(40) PRIMARY KEY, hodnota VARCHAR2(4000));

CREATE TABLE c_sklady (xx VARCHAR2(10) PRIMARY KEY, nazov VARCHAR2(100), neaktivna VARCHAR2(1), f_rs VARCHAR2(10));
CREATE TABLE c_str (xx VARCHAR2(20) PRIMARY KEY, nazov VARCHAR2(100), neaktivna VARCHAR2(1));
CREATE TABLE c_zak (xx VARCHAR2(20) PRIMARY KEY, nazov VARCHAR2(100), neaktivna VARCHAR2(1));
CREATE TABLE c_kp (xx VARCHAR2(20) PRIMARY KEY, nazov VARCHAR2(100), neaktivna VARCHAR2(1));
CREATE TABLE c_skmiesto (xx VARCHAR2(20) PRIMARY KEY, nazov VARCHAR2(100), sklad VARCHAR2(10), neaktivna VARCHAR2(1));
CREATE TABLE c_skdok (xx VARCHAR2(10) PRIMARY KEY, kategoria VARCHAR2(1));
CREATE TABLE c_obp (xx VARCHAR2(10) PRIMARY KEY, rezerv VARCHAR2(1));

CREATE TABLE tovary (
  xx VARCHAR2(40) PRIMARY KEY, xc NUMBER(10), xuo VARCHAR2(40), xud DATE,
  nazov VARCHAR2(100), nazovplu VARCHAR2(250), mj VARCHAR2(10), mjbal VARCHAR2(10), balenie NUMBER,
  mjpal VARCHAR2(10), paleta NUMBER, lokacia VARCHAR2(40), flg_rs VARCHAR2(10), neaktivna VARCHAR2(1),
  jhm NUMBER, jobj NUMBER, part_no VARCHAR2(40), vyrcislo VARCHAR2(1)
);
CREATE TABLE tovbarcode (
  xx VARCHAR2(40) PRIMARY KEY, xc NUMBER(10), xio VARCHAR2(40), xid DATE,
  kod VARCHAR2(40), barcode VARCHAR2(100), balenie VARCHAR2(1), hlavny VARCHAR2(1)
);
CREATE TABLE tovceny (
  xx VARCHAR2(40) PRIMARY KEY, kod VARCHAR2(40), censkup VARCHAR2(10), typceny VARCHAR2(1),
  cm_bdph NUMBER, cm_sdph NUMBER, zl_t NUMBER, sadzba_dph NUMBER, datum_od DATE, datum_do DATE
);
CREATE TABLE skdisp (xx VARCHAR2(40) PRIMARY KEY, kod VARCHAR2(40), sklad VARCHAR2(10), disp NUMBER);

CREATE TABLE firmy (
  xx VARCHAR2(40) PRIMARY KEY, firma VARCHAR2(20), pobocka VARCHAR2(20), nazov1 VARCHAR2(100), nazov2 VARCHAR2(100),
  delivery_company VARCHAR2(100), delivery_firstname VARCHAR2(50), delivery_lastname VARCHAR2(50), minexp NUMBER(10)
);

CREATE TABLE obph (
  xx VARCHAR2(40) PRIMARY KEY, xc NUMBER(10), datum DATE, druhdok VARCHAR2(10), cdok NUMBER(10), vyba VARCHAR2(1),
  rsstav VARCHAR2(10), firma VARCHAR2(20), pobocka VARCHAR2(20), popis VARCHAR2(250),
  delivery_company VARCHAR2(100), delivery_firstname VARCHAR2(50), delivery_lastname VARCHAR2(50)
);
CREATE TABLE obpr (
  xx VARCHAR2(40) PRIMARY KEY, xh VARCHAR2(40), xn NUMBER(10), sklad VARCHAR2(10), kod VARCHAR2(40),
  mnzost NUMBER, mnrez NUMBER, blok VARCHAR2(1), popis VARCHAR2(250)
);
CREATE TABLE obps (
  xx VARCHAR2(40) PRIMARY KEY, xc NUMBER(10), xio VARCHAR2(40), xid DATE, xh VARCHAR2(40), xn NUMBER(10),
  obphxx VARCHAR2(40), kod VARCHAR2(40), mn NUMBER, popis VARCHAR2(250), miesto VARCHAR2(20),
  sarza VARCHAR2(40), d_vyroba DATE, d_spotreba DATE, f_dl VARCHAR2(1)
);
CREATE TABLE obvh (
  xx VARCHAR2(40) PRIMARY KEY, datum DATE, druhdok VARCHAR2(10), cdok NUMBER(10), vyba VARCHAR2(1), stav VARCHAR2(1),
  firma VARCHAR2(20), pobocka VARCHAR2(20), popis VARCHAR2(250)
);
CREATE TABLE obvr (
  xx VARCHAR2(40) PRIMARY KEY, xh VARCHAR2(40), xn NUMBER(10), sklad VARCHAR2(10), kod VARCHAR2(40),
  mn NUMBER, mnzost NUMBER, str VARCHAR2(20), zak VARCHAR2(20), kp VARCHAR2(20), popis VARCHAR2(250)
);
CREATE TABLE extdokh (
  xx VARCHAR2(40) PRIMARY KEY, xc NUMBER(10), xio VARCHAR2(40), xid DATE, datum DATE, druhdok VARCHAR2(10),
  cislo VARCHAR2(40), extcis VARCHAR2(40), typ VARCHAR2(1), sklad VARCHAR2(10), stav VARCHAR2(1), pda VARCHAR2(20),
  extxx VARCHAR2(40), firma VARCHAR2(20), pobocka VARCHAR2(20), poznamka VARCHAR2(250)
);
CREATE TABLE extdokr (
  xx VARCHAR2(40) PRIMARY KEY, xc NUMBER(10), xio VARCHAR2(40), xid DATE, xh VARCHAR2(40), xn NUMBER(10),
  obvxx VARCHAR2(40), kod VARCHAR2(40), mn NUMBER, miesto VARCHAR2(20), str VARCHAR2(20), zak VARCHAR2(20),
  kp VARCHAR2(20), sarza VARCHAR2(40), d_vyroba DATE, d_spotreba DATE, poznamka VARCHAR2(250)
);

CREATE TABLE skladh (
  xx VARCHAR2(40) PRIMARY KEY, xc NUMBER(10), xio VARCHAR2(40), xid DATE, datum DATE, druhdok VARCHAR2(10), cdok NUMBER(10),
  kategoria VARCHAR2(1), rsstav VARCHAR2(1), firma VARCHAR2(20), pobocka VARCHAR2(20), popis VARCHAR2(250)
);
CREATE TABLE skladr (
  xx VARCHAR2(40) PRIMARY KEY, xh VARCHAR2(40), xn NUMBER(10), datum DATE, sklad VARCHAR2(10), kod VARCHAR2(40),
  znazov VARCHAR2(100), mnp NUMBER, mnv NUMBER, info_flag VARCHAR2(1), obvxx VARCHAR2(40), popis VARCHAR2(250)
);
CREATE TABLE skladz (
  xx VARCHAR2(40) PRIMARY KEY, xc NUMBER(10), xh VARCHAR2(40), xn NUMBER(10), skladhxx VARCHAR2(40), datum DATE,
  sklad VARCHAR2(10), kod VARCHAR2(40), mnp NUMBER, mnv NUMBER, miesto VARCHAR2(20), miesto2 VARCHAR2(20),
  sarza VARCHAR2(40), d_vyroba DATE, d_spotreba DATE, sscc VARCHAR2(40), poznamka VARCHAR2(250)
);
CREATE TABLE sktrackh (
  xx VARCHAR2(40) PRIMARY KEY, xh VARCHAR2(40), datum DATE, status VARCHAR2(1), poznamka VARCHAR2(250)
);
CREATE TABLE sktrackr (
  xx VARCHAR2(40) PRIMARY KEY, xc NUMBER(10), xio VARCHAR2(40), xid DATE, xh VARCHAR2(40), xn NUMBER(10),
  kod VARCHAR2(40), gtin VARCHAR2(40), uitype VARCHAR2(1), uicode VARCHAR2(100), sscc VARCHAR2(40),
  mn NUMBER, poznamka VARCHAR2(250), error VARCHAR2(250)
);
CREATE TABLE rsstav (
  xx VARCHAR2(40) PRIMARY KEY, sklad VARCHAR2(10), kod VARCHAR2(40), miesto VARCHAR2(20), sarza VARCHAR2(40),
  d_vyroba DATE, d_spotreba DATE, stav NUMBER
);
CREATE TABLE vyr_cisla (
  xx VARCHAR2(40) PRIMARY KEY, xio VARCHAR2(40), xuo VARCHAR2(40), kod VARCHAR2(40), vyr_cislo VARCHAR2(100),
  p_xx VARCHAR2(40), p_doklad VARCHAR2(100), p_zaruka_dat DATE, p_poznamka VARCHAR2(250),
  v_xx VARCHAR2(40), v_doklad VARCHAR2(100), v_zaruka_dat DATE, v_poznamka VARCHAR2(250)
);
