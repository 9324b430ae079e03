-- Schema of the "upload-file" datasource (the files of upload tasks). Run at every start by
-- dynamic-datasource's init. IF NOT EXISTS keeps the data of an earlier start.

CREATE TABLE IF NOT EXISTS upload_file (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    task_id       TEXT,
    order_id      TEXT,
    path          TEXT,
    size          INTEGER,
    hash          TEXT,
    hash_type     TEXT,
    state         INTEGER,
    remark        TEXT,
    access_time   INTEGER,
    modify_time   INTEGER,
    multipart_id  TEXT,
    compress_size INTEGER,
    auto_del      INTEGER
);
CREATE INDEX IF NOT EXISTS idx_upload_file_task_id ON upload_file (task_id);
CREATE INDEX IF NOT EXISTS idx_upload_file_state ON upload_file (state);

CREATE TABLE IF NOT EXISTS cloud_model_upload_file (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    task_id       TEXT,
    order_id      TEXT,
    path          TEXT,
    size          INTEGER,
    hash          TEXT,
    hash_type     TEXT,
    state         INTEGER,
    remark        TEXT,
    access_time   INTEGER,
    modify_time   INTEGER,
    multipart_id  TEXT,
    compress_size INTEGER,
    auto_del      INTEGER
);
CREATE INDEX IF NOT EXISTS idx_cloud_model_upload_file_task_id ON cloud_model_upload_file (task_id);
CREATE INDEX IF NOT EXISTS idx_cloud_model_upload_file_state ON cloud_model_upload_file (state);
