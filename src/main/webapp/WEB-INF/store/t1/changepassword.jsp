<%@ include file="_top.jspf" %>
<h2>Change password</h2>
<form method="post" action="<%= b %>changepassword"><input type="hidden" name="add_save" value="1">
<p>Current password: <input type="password" name="cpass"></p><p>New password: <input type="password" name="npass"></p><p>New password again: <input type="password" name="npass2"></p><button>Change</button></form>
</body></html>
