#!/usr/bin/env bash
# 安装（Debian 包）并在回环地址上启动 MariaDB 与 Redis；已在运行的不再启动，可重复执行。
# 库名、用户与口令与 application.yml 的默认值一致，可用同名环境变量改写。
set -euo pipefail

DB_NAME=${DB_NAME:-talrevex}
DB_USER=${DB_USER:-talrevex}
DB_PASSWORD=${DB_PASSWORD:-talrevex}
RUN_DIR=${RUN_DIR:-/tmp/talrevex-services}
mkdir -p "$RUN_DIR"

as_root() { if [ "$(id -u)" = 0 ]; then "$@"; else sudo "$@"; fi; }

if ! command -v mariadbd >/dev/null 2>&1 || ! command -v redis-server >/dev/null 2>&1; then
    as_root apt-get update -q
    DEBIAN_FRONTEND=noninteractive as_root apt-get install -y -q mariadb-server redis-server
fi

# Redis
if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' \
        --logfile "$RUN_DIR/redis.log" --dir "$RUN_DIR"
fi

# MariaDB
if ! mariadb-admin --protocol=tcp -h 127.0.0.1 -P 3306 -u"$DB_USER" -p"$DB_PASSWORD" ping >/dev/null 2>&1 \
        && ! as_root mariadb-admin ping >/dev/null 2>&1; then
    if [ ! -d /var/lib/mysql/mysql ]; then
        as_root mariadb-install-db --user=mysql --datadir=/var/lib/mysql >"$RUN_DIR/mariadb-install.log" 2>&1
    fi
    as_root mkdir -p /run/mysqld
    as_root chown mysql:mysql /run/mysqld
    as_root sh -c "nohup mariadbd-safe --bind-address=127.0.0.1 --port=3306 >'$RUN_DIR/mariadb.log' 2>&1 &"
fi
for _ in $(seq 1 60); do
    as_root mariadb-admin ping >/dev/null 2>&1 && break
    sleep 1
done
for _ in $(seq 1 30); do
    redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1 && break
    sleep 1
done

as_root mariadb -e "CREATE DATABASE IF NOT EXISTS \`$DB_NAME\` DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL ON \`$DB_NAME\`.* TO '$DB_USER'@'127.0.0.1';
GRANT ALL ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost';"
echo "services: MariaDB 127.0.0.1:3306 ($DB_NAME), Redis 127.0.0.1:6379"
