INSERT INTO compute_vpc (name) VALUES ('system');
