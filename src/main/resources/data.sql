INSERT INTO compute_vpc (name) VALUES ('system');
INSERT INTO software_package (name, file_name, version, build_number, architecture, location)
VALUES ('ocp-agent', 'agent.py', '1.0.0', '20250101000000', 'noarch', 'stubs/agent/agent.py');
