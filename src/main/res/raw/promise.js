// Promise is built into the engine; nothing to add.
