<%@ include file="_top.jspf" %>
<% java.sql.ResultSet r = q(c, "select `title`, `contentpath` from `storefront_pages` where `name`=?", String.valueOf(request.getAttribute("pagename"))); if (r.next()) { %>
<h2><%= h(r.getString(1)) %></h2>
<%= AppHelper.readFileOrEmpty(u.appProperties.getProperty("ClientResPath") + "/ClientRes/" + r.getString(2)) %>
<% } else { response.setStatus(404); %><p>Page not found</p><% } %>
</body></html>
