<%@ include file="_top.jspf" %>
<% String t = String.valueOf(request.getAttribute("producttype")); ResultSetWrapper rs = items(c, u, t, "p".equals(t) ? "PID" : "ID", request.getAttribute("productid")); if (rs.next()) { %>
<h2><%= h(rs.getString("Name")) %></h2>
<p><%= h(rs.getString("Description")) %></p>
<% if (u.getIntSetting("s_ShowItemPrice") > 0) { %><p>Price: <%= u.getCurrencyHtmlEntity() %><%= rs.getString("SellingPriceGlobal") %></p><% } %>
<%@ include file="_add.jspf" %>
<% } else { %><p>Item not found</p><% } %>
</body></html>
