CREATE TABLE IF NOT EXISTS McpConnectionHistory (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Address TEXT,
    LastUsed INTEGER,
    LastConnectionAttempt INTEGER,
    LastConnectionSuccess INTEGER,
    LastNetworkAttempt INTEGER,
    LastNetworkSuccess INTEGER
);
