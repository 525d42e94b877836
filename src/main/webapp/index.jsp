<%@ taglib uri="/WEB-INF/protect.tld" prefix="cj" %><cj:protectFile name="admin" password="secret" realm="Security" error="/error.jsp">Please log in.</cj:protectFile>
<html><body>Welcome to the guarded page.</body></html>
