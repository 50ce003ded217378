CREATE TABLE IF NOT EXISTS LocationHistory (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Provider TEXT,
    Received INTEGER,
    Time INTEGER,
    Latitude REAL,
    Longitude REAL,
    Altitude REAL,
    Speed REAL,
    Bearing REAL,
    Accuracy REAL,
    Satellites INTEGER,
    Validity TEXT,
    WasUsedForDistance INTEGER,
    WasQueued INTEGER
);
