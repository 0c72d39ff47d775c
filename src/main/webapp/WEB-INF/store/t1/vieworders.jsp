<%@ include file="_top.jspf" %>
<h2>Orders</h2>
<table><tr><th>Order</th><th>Date</th><th>Amount</th><th>Status</th><th></th></tr>
<% java.sql.ResultSet r = q(c, "select * from `online_payments` where `CustomerID`=? order by `SN` desc", u.getIntSetting("s_customer_id")); while (r.next()) { %>
<tr><td><%= h(r.getString("Desc")) %></td><td><%= r.getString("datetime") %></td><td><%= h(r.getString("Currency")) %><%= r.getString("Amount") %></td><td><%= r.getInt("Status") > 0 ? "Paid" : "Awaiting payment" %></td>
<td><a href="<%= b %>transactiondetails/0/<%= r.getInt("QuotationID") %>">Order</a><% if (r.getInt("InvoiceID") > 0) { %> <a href="<%= b %>transactiondetails/1/<%= r.getInt("InvoiceID") %>">Invoice</a><% } %></td></tr>
<% } %></table>
</body></html>
