<%@ include file="_top.jspf" %>
<% response.setStatus(404); %><h2>Page not found</h2>
</body></html>
