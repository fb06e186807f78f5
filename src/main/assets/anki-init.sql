create table if not exists col (id integer primary key, tags text not null, models text not null);
create table if not exists notes (id integer primary key, mid integer not null, flds text not null);
create table if not exists cards (id integer primary key, nid integer not null, type integer not null, ord integer not null, odue integer not null, odid integer not null);
insert into col (id, tags, models) values (1, '{}', '{"729":{"name":"Basic","type":0,"flds":[{"name":"Front","ord":0},{"name":"Back","ord":1}],"tmpls":[{"name":"Card 1","ord":0,"qfmt":"{{Front}}","afmt":"{{Front}}<br>{{Back}}"}]}}');
