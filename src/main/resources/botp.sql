create table if not exists botp_tabledefine (tableid bigint, entitynumber varchar(100), entitykey varchar(100));
create table if not exists botp_billtracker (stableid bigint, sbillid bigint, ttableid bigint, tbillid bigint);
create table if not exists botp_entrytracker (smaintableid bigint, sbillid bigint, stableid bigint, sentryid bigint,
    tmaintableid bigint, tbillid bigint, ttableid bigint, tentryid bigint);
