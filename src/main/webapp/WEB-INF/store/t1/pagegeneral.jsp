<%@ include file="_top.jspf" %>
<h2><%= h(request.getAttribute("pagetitle")) %></h2>
<%= Objects.toString(request.getAttribute("pagecontent"), "") %>
</body></html>
