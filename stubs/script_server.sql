-- Schema and seed data of stubs/script_server.py's database.
CREATE TABLE users (username TEXT PRIMARY KEY, password TEXT NOT NULL);
CREATE TABLE ftp_server_credentials (
    project_name TEXT NOT NULL,
    user_name TEXT NOT NULL,
    password TEXT NOT NULL,
    PRIMARY KEY (project_name, user_name)
);
INSERT INTO users VALUES ('admin', 'admin123');
INSERT INTO ftp_server_credentials VALUES ('Payroll', 'ftpuser', 'ftp123');
