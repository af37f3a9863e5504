-- Users and their roles, as AuthUser reads and writes them. Safe to run again on an existing database.
CREATE TABLE IF NOT EXISTS Users (
    Username VARCHAR(255) NOT NULL,
    Password VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS Roles (
    Username VARCHAR(255) NOT NULL,
    RoleName VARCHAR(255) NOT NULL
);
