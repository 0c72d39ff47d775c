<%@ include file="_top.jspf" %>
<h2>Ledger</h2>
<form method="post" action="<%= b %>ledger">From <input name="startDate" value="<%= h(request.getParameter("startDate")) %>"> to <input name="stopDate" value="<%= h(request.getParameter("stopDate")) %>"> <button>Show</button></form>
<%= request.getAttribute("pagecontent") %>
</body></html>
