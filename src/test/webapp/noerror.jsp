<%@ taglib uri="/WEB-INF/protect.tld" prefix="cj" %><cj:protectFile name="admin" password="secret" realm="R2"/>
<html><body>No error page.</body></html>
