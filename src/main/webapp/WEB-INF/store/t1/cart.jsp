<%@ include file="_top.jspf" %>
<h2>Cart</h2>
<%@ include file="_cart.jspf" %>
<p><a href="<%= b %>checkout">Checkout</a></p>
</body></html>
