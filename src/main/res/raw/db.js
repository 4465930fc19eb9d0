// Database helpers of component scripts: none are needed by the engine.
