CREATE TABLE IF NOT EXISTS config_entries (
    module VARCHAR(64) NOT NULL,
    config_key VARCHAR(255) NOT NULL,
    config_value VARCHAR,
    version INT NOT NULL,
    updated_at BIGINT NOT NULL,
    PRIMARY KEY (module, config_key)
);
CREATE TABLE IF NOT EXISTS config_metadata (
    schema_version INT PRIMARY KEY,
    migrated BOOLEAN NOT NULL DEFAULT FALSE,
    migrated_at BIGINT,
    migration_source VARCHAR(64)
);
MERGE INTO config_metadata (schema_version) KEY(schema_version) VALUES (1);
