-- Tabelle lette e scritte da SwingDemo29 (database pippo)
CREATE TABLE IF NOT EXISTS tipoutente (
    id       integer PRIMARY KEY,
    nometipo varchar(50) NOT NULL
);

INSERT INTO tipoutente (id, nometipo) VALUES
    (1, 'Amministratore'),
    (2, 'Utente'),
    (3, 'Ospite')
ON CONFLICT (id) DO NOTHING;

CREATE TABLE IF NOT EXISTS utenti (
    id         serial PRIMARY KEY,
    nome       varchar(100),
    email      varchar(100),
    password   varchar(100),
    tipoutente integer REFERENCES tipoutente (id)
);
