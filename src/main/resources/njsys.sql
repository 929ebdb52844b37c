-- The two tables of one yearly database njsys_YYYY: qskjqj and zjkjqj are month numbers, expand holds the dataid of the main row.
create table gk_v_data_main (dataid varchar(40) primary key, reportcode varchar(40), dwdm varchar(40), qskjqj int, zjkjqj int, lasttime datetime);
create table gk_v_data (expand varchar(40), dwdm varchar(40), reportcode varchar(40), targetcode varchar(40), qskjqj int, zjkjqj int, thedata decimal(18,2));
