<%@ include file="_top.jspf" %>
<p><%= h(u.getSetting("s_Address")) %></p>
<p><a href="<%= b %>products">See what we sell</a></p>
</body></html>
