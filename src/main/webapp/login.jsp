<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html>
<body>
<% String errMsg = request.getParameter("errMsg"); %>
<p><%= errMsg == null ? "" : errMsg.replace("&", "&amp;").replace("<", "&lt;") %></p>
<form method="post" action="">
  <input name="USER_NO"> <input name="USER_PW" type="password"> <button>Login</button>
</form>
</body>
</html>
