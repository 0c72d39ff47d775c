<%@ include file="_top.jspf" %>
<h2>Reset password</h2>
<form method="post" action="<%= b %>resetpassword"><input type="hidden" name="add_save" value="1">
<p>Email: <input name="email"></p><p>Mobile number: <input name="mobile"></p><p><img src="<%= request.getAttribute("__sitebasebase") %>/captcha.png" alt="security code"> <input name="captcha"></p><button>Reset</button></form>
</body></html>
