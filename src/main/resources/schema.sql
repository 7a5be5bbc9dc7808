-- Registry tables read and written by CommDAOImpl; safe to run again.
create schema if not exists portal;
create schema if not exists hardware;

-- managed hosts: type 0 uses ipv4, type 1 uses ipv6
create table if not exists portal.tbl_south_serverinfo (
    hostindex serial primary key,
    type      integer not null,
    ipv4      varchar(15),
    ipv6      varchar(39),
    port      integer not null,
    name      varchar(128) not null
);

-- app modules and the host each runs on
create table if not exists portal.tbl_south_processinfo (
    appid     integer not null,
    moduleid  integer not null,
    hostindex integer not null
);

-- servers known to the hardware manager: name, cluster (i_reserved7), server type (i_severtype,
-- 10 for a cluster node reached through its cluster's OM server), OM type (i_reserved6, 1 for the
-- cluster's OM server) and OM IP
create table if not exists hardware.tbl_hwmserverconfig (
    sv_severidentifiers varchar(128) primary key,
    i_reserved7         integer,
    i_severtype         integer,
    i_reserved6         integer,
    sv_srveromip        varchar(39)
);

-- slot of each server
create table if not exists hardware.tbl_hwmserveridmap (
    sv_severidentifiers varchar(128) primary key,
    i_severslotnun      integer
);

-- each registered module with the current IP of its host
create or replace function portal.fun_view_south_serverinfo()
returns table (appid integer, moduleno integer, tmpip varchar) language sql stable as $$
    select p.appid, p.moduleid, case s.type when 0 then s.ipv4 else s.ipv6 end
    from portal.tbl_south_processinfo p
    join portal.tbl_south_serverinfo s on s.hostindex = p.hostindex
$$;
