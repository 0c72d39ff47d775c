<%@ include file="_top.jspf" %>
<h2>Log in</h2>
<form method="post" action="<%= b %>dologin"><p>Email or mobile number: <input name="email"></p><p>Password: <input type="password" name="password"></p><button>Log in</button></form>
<p><a href="<%= b %>resetpassword">Forgot your password?</a></p>
</body></html>
