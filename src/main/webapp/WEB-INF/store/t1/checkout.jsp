<%@ include file="_top.jspf" %>
<h2>Checkout</h2>
<%@ include file="_cart.jspf" %>
<form method="post" action="<%= b %>placeorder">
<% for (String f : new String[] {"FirstName", "LastName", "CompanyName", "Email", "MobileNumber", "Address", "State_Region", "Country", "Order_Notes"}) { %><p><%= f %>: <input name="<%= f %>" value="<%= h(me.optString(f)) %>"></p>
<% } if (!loggedIn) { %><p><label><input type="checkbox" name="createaccount" value="1"> Create an account with the password</label> <input type="password" name="Password"></p><% } %>
<p>Shipping: <select name="shipping_location"><option value="0">None</option><% java.sql.ResultSet r = q(c, "select `SN`, `Name`, `Cost` from `shipping_locations_cost` where `Status`=1 and `LocationID`=?", u.getLocationId()); while (r.next()) { %><option value="<%= r.getInt(1) %>"><%= h(r.getString(2)) %> (<%= r.getString(3) %>)</option><% } %></select></p>
<p>Payment:<% r = q(c, "select `Gw_No`, `Name`, `Desc` from `payment_gateways` where `Status`=1 order by `Gw_No`"); while (r.next()) { %> <label><input type="radio" name="poption" value="<%= r.getInt(1) %>"> <%= h(r.getString(2)) %>: <%= h(r.getString(3)) %></label><% } %></p>
<button>Place order</button></form>
</body></html>
