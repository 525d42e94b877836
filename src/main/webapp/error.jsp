<html><body>Wrong name or password.</body></html>
