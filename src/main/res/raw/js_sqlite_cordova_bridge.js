// SQLite plugin bridge: no SQLite plugin is configured, so nothing is bridged.
