-- Schema of the "download-file" datasource (download tasks and files, preview cache). Run at every
-- start by dynamic-datasource's init. IF NOT EXISTS keeps the data of an earlier start.

-- INSERT OR IGNORE INTO task relies on the primary key.
CREATE TABLE IF NOT EXISTS task (
    task_id     TEXT PRIMARY KEY,
    file_name   TEXT,
    submit_date TEXT,
    camera      TEXT,
    order_id    TEXT,
    result_dir  TEXT,
    log_dir     TEXT,
    source_dir  TEXT
);

-- INSERT OR IGNORE INTO cloud_model_task relies on the primary key.
CREATE TABLE IF NOT EXISTS cloud_model_task (
    task_id     TEXT PRIMARY KEY,
    file_name   TEXT,
    submit_date TEXT,
    max_target  TEXT,
    order_id    TEXT,
    result_dir  TEXT,
    log_dir     TEXT,
    source_dir  TEXT
);

CREATE TABLE IF NOT EXISTS download_file (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    task_id      TEXT,
    order_id     TEXT,
    remote_id    INTEGER,
    name         TEXT,
    path         TEXT,
    root         TEXT,
    size         INTEGER,
    state        INTEGER,
    remark       TEXT,
    type         INTEGER,
    storage      INTEGER,
    downloaded   INTEGER DEFAULT 0,
    url          TEXT,
    job_group_id INTEGER,
    job_id       INTEGER,
    farm         INTEGER,
    create_time  INTEGER
);
CREATE INDEX IF NOT EXISTS idx_download_file_task_id ON download_file (task_id);
CREATE INDEX IF NOT EXISTS idx_download_file_state ON download_file (state);

CREATE TABLE IF NOT EXISTS cloud_model_download_file (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    task_id      TEXT,
    order_id     TEXT,
    remote_id    INTEGER,
    name         TEXT,
    path         TEXT,
    root         TEXT,
    size         INTEGER,
    state        INTEGER,
    remark       TEXT,
    type         INTEGER,
    storage      INTEGER,
    downloaded   INTEGER DEFAULT 0,
    url          TEXT,
    job_group_id INTEGER,
    job_id       INTEGER,
    farm         INTEGER,
    create_time  INTEGER
);
CREATE INDEX IF NOT EXISTS idx_cloud_model_download_file_order_id ON cloud_model_download_file (order_id);
CREATE INDEX IF NOT EXISTS idx_cloud_model_download_file_state ON cloud_model_download_file (state);

CREATE TABLE IF NOT EXISTS model_download_file (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    model_name   TEXT,
    model_type   TEXT,
    icon_url     TEXT,
    download_url TEXT,
    path         TEXT,
    size         INTEGER,
    state        INTEGER,
    remark       TEXT,
    create_time  INTEGER
);

-- INSERT OR IGNORE INTO preview_cache relies on the primary key.
CREATE TABLE IF NOT EXISTS preview_cache (
    url                TEXT PRIMARY KEY,
    file_modified_time TEXT
);
