<%@ include file="_top.jspf" %>
<h2>Contact us</h2>
<p><%= h(u.getSetting("s_Address")) %><br><%= h(u.getSetting("s_ContactPhoneNumber")) %><br><%= h(u.getSetting("s_ContactEmail")) %></p>
<form method="post" action="<%= b %>sendcontactus"><input type="hidden" name="tpfs1" value="<%= AppHelper.epochSeconds() %>"><input name="EmailAddress_" style="display:none">
<% for (String f : new String[] {"Name", "Email", "Mobile", "Subject"}) { %><p><%= f %>: <input name="<%= f %>"></p><% } %>
<p>Message: <textarea name="Message"></textarea></p><button>Send</button></form>
</body></html>
