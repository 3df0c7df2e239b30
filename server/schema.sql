-- Device sessions for dao.persistanceEngine=SQL (SqlSessionDao)
create table if not exists clientsession (
    mac varchar(64) primary key,
    public_ip varchar(15),
    server_url varchar(255),
    registered boolean not null default false
);
