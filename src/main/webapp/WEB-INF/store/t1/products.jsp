<%@ include file="_top.jspf" %>
<h2>Products</h2>
<table><tr><th>Item</th><th>Category</th><% if (u.getIntSetting("s_ShowItemPrice") > 0) { %><th>Price</th><% } %><th></th></tr>
<% String key = request.getAttribute("classid") != null ? "ClassID" : request.getAttribute("categoryid") != null ? "CategoryID" : null;
for (String t : new String[] {"p", "s"}) { ResultSetWrapper rs = items(c, u, t, key, key == null ? null : request.getAttribute(key.toLowerCase())); while (rs.next()) { %>
<tr><td><a href="<%= b %>product/<%= rs.getString("PSID") %>"><%= h(rs.getString("Name")) %></a></td><td><%= h(rs.getString("Category")) %></td><% if (u.getIntSetting("s_ShowItemPrice") > 0) { %><td><%= u.getCurrencyHtmlEntity() %><%= rs.getString("SellingPriceGlobal") %></td><% } %>
<td><%@ include file="_add.jspf" %></td></tr>
<% } } %></table>
</body></html>
