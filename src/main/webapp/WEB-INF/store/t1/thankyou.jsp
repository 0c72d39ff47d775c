<%@ include file="_top.jspf" %>
<h2>Thank you</h2>
<p>Order No: <%= request.getAttribute("QuotationID") %></p>
<%= request.getAttribute("pagecontent") %>
</body></html>
