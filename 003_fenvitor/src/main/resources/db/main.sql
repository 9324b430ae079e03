-- Schema of the "main" datasource (upload tasks, caches, settings). Run at every start by
-- dynamic-datasource's init. IF NOT EXISTS keeps the data of an earlier start.

CREATE TABLE IF NOT EXISTS upload_task (
    id                  TEXT PRIMARY KEY,
    name                TEXT,
    remark              TEXT,
    count               INTEGER,
    total_count         INTEGER,
    size                INTEGER,
    total_size          INTEGER,
    stage               INTEGER,
    state               INTEGER,
    create_time         INTEGER,
    dispatch_start_time INTEGER,
    dispatch_end_time   INTEGER,
    upload_start_time   INTEGER,
    upload_end_time     INTEGER,
    farm                INTEGER,
    number              TEXT,
    priority            INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS cloud_model_upload_task (
    id                  TEXT PRIMARY KEY,
    name                TEXT,
    remark              TEXT,
    count               INTEGER,
    total_count         INTEGER,
    size                INTEGER,
    total_size          INTEGER,
    stage               INTEGER,
    state               INTEGER,
    create_time         INTEGER,
    dispatch_start_time INTEGER,
    dispatch_end_time   INTEGER,
    upload_start_time   INTEGER,
    upload_end_time     INTEGER,
    farm                INTEGER,
    number              TEXT
);

CREATE TABLE IF NOT EXISTS custom_cache (
    id    TEXT PRIMARY KEY,
    value TEXT
);

-- INSERT OR IGNORE INTO user_settings relies on the primary key.
CREATE TABLE IF NOT EXISTS user_settings (
    id       INTEGER PRIMARY KEY,
    settings TEXT
);
