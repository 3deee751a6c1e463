-- Sample data for the stand-in of the Oracle database (stubs/): one collector login, two stores,
-- a few items with barcodes.
INSERT INTO api_collector(xx,nazov,sklad,fixny_sklad,povolit_str,druh_a,druh_b) VALUES('KOL1','Kolektor 1','SKL',NULL,'A','PRI','VYD');
INSERT INTO c_sklady(xx,nazov) VALUES('SKL','Hlavný sklad');
INSERT INTO c_sklady(xx,nazov) VALUES('SK2','Predajňa');
INSERT INTO tovary(xx,xc,nazov,mj,mjbal,balenie,mjpal,paleta,jhm) VALUES('T001',1,'Skrutka M6','ks','bal',100,'pal',5000,0.01);
INSERT INTO tovary(xx,xc,nazov,mj,mjbal,balenie,mjpal,paleta,jhm) VALUES('T002',1,'Matica M6','ks','bal',200,'pal',8000,0.005);
INSERT INTO tovary(xx,xc,nazov,mj,jhm) VALUES('T003',1,'Podložka 6','ks',0.002);
INSERT INTO tovbarcode(xx,xc,kod,barcode,hlavny) VALUES('B1',1,'T001','8580000000011','A');
INSERT INTO tovbarcode(xx,xc,kod,barcode,balenie) VALUES('B2',1,'T001','8580000000028','A');
INSERT INTO tovbarcode(xx,xc,kod,barcode,hlavny) VALUES('B3',1,'T002','8580000000035','A');
