<%@ include file="_top.jspf" %>
<h2>Profile</h2>
<table><% for (String f : new String[] {"FirstName", "LastName", "CompanyName", "Email", "MobileNumber", "Address", "State_Region", "Country"}) { %><tr><th><%= f %></th><td><%= h(me.optString(f)) %></td></tr><% } %></table>
<p><a href="<%= b %>changepassword">Change password</a></p>
</body></html>
