CREATE TABLE IF NOT EXISTS consumer_credits_log (
    id               BIGINT       NOT NULL AUTO_INCREMENT,
    consumer_id      BIGINT       NULL,
    app_id           BIGINT       NULL,
    biz_type         VARCHAR(32)  NULL,
    change_type      VARCHAR(32)  NULL,
    log_status       VARCHAR(32)  NULL,
    biz_id           VARCHAR(64)  NULL,
    developer_biz_id VARCHAR(128) NULL,
    relation_type    VARCHAR(32)  NULL,
    relation_id      VARCHAR(64)  NULL,
    order_time       DATETIME(3)  NULL,
    gmt_create       DATETIME(3)  NOT NULL,
    PRIMARY KEY (id),
    KEY idx_consumer_app (consumer_id, app_id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS reconciliation_record (
    id              BIGINT       NOT NULL AUTO_INCREMENT,
    app_id          BIGINT       NULL,
    order_num       VARCHAR(64)  NULL,
    log_type        INT          NULL,
    opt_type        VARCHAR(32)  NULL,
    opt_id          VARCHAR(64)  NULL,
    partner_user_id VARCHAR(128) NULL,
    credits         BIGINT       NULL,
    send_time       DATETIME(3)  NULL,
    response_status INT          NULL,
    response_body   VARCHAR(255) NULL,
    PRIMARY KEY (id),
    KEY idx_app_order (app_id, order_num)
) DEFAULT CHARSET = utf8mb4;
