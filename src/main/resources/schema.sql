-- The metadata tables, with only the columns that Back end uses.
create table if not exists bdi_tbl_34 (bdi_attrib_560 int primary key, bdi_attrib_562 text, bdi_attrib_568 datetime, bdi_attrib_569 int, bdi_attrib_572 text);
create table if not exists bdi_tbl_1085 (bdi_attrib_1600 int, bdi_attrib_1099 int, bdi_attrib_1601 varchar(255), bdi_attrib_1604 varchar(32), bdi_attrib_1605 varchar(1024), bdi_attrib_1611 varchar(255), bdi_attrib_1608 int not null default 0, bdi_attrib_1612 int not null default 0);
create table if not exists bdi_tbl_1071 (bdi_attrib_1099 int, bdi_attrib_1100 int);
create table if not exists bdi_tbl_100 (bdi_attrib_1600 int, bdi_attrib_5800 varchar(255), bdi_attrib_5801 varchar(255), bdi_attrib_5802 varchar(255), bdi_attrib_5804 varchar(255), bdi_attrib_5805 varchar(255), bdi_attrib_5806 varchar(255));
create table if not exists bdi_tbl_16 (bdi_attrib_115 varchar(255), bdi_attrib_116 varchar(255), bdi_attrib_117 varchar(255));
create table if not exists bdi_tbl_1019 (bdi_attrib_170 int);
create table if not exists bdi_tbl_1018 (bdi_attrib_170 int, bdi_attrib_215 varchar(1024));
