<%@ taglib uri="/WEB-INF/protect.tld" prefix="cj" %><cj:protectFile name="admin" password="secret" realm="R1" error="http://localhost/elsewhere"/>
<html><body>Redirect page.</body></html>
