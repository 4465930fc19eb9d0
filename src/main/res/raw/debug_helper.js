// Debug helpers of a JS context: none.
