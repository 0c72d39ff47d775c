/*
 * Builds the HTML and inline script for a tabbed popup where modules from the session's access
 * list can be switched on or off. One query finds the distinct group menus among the accessible
 * modules. For each group, a second query lists its sub-modules, and a pane is appended with one
 * checkbox row per distinct URL. The trailing script turns the panes into nav tabs, checks the
 * boxes named in the element looked up as bid+'Access', and writes the checked IDs back there
 * after each change. Every element id and script function carries the bid prefix, which keeps one
 * popup's names apart from another's.
 */
package app.admin2;

import app.web2.DefaultReport;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import app.session.SessionSettings;

public class AutoloadPrivilegePopup {
    /**
     * Returns k with every occurrence of b replaced by d, so the argument order is target,
     * replacement, source: replaceText(":", ",", "4:12") gives "4,12". A null k throws
     * NullPointerException.
     */
    public static String replaceText(String b, String d, String k) {
        return k.replace(b, d);
    }

    public static void appendAutoloadPopup(StringBuilder sb, SessionSettings s, String bid, DbConnector c) {
        sb.append("<div title=\"Manage your  autoloaded modules\" id=\"" + bid + "accesspop\"  class=\" accesspop2\" >" + "" +
        "<div id=\"" + bid + "accesstabul\" class=\"scrolltable\">" + "<div class=\"tab-content\">");
        // The session's access list is colon-separated, but the SQL IN list needs commas, so
        // "4:12:30" becomes "4,12,30". The same list also restricts the per-group query below.
        String access = replaceText(":", ",", s.getAccessList());
        // Ordering by modulemenu ID keeps each group menu's rows in one run. The loop relies on
        // this, since it only drops a row whose GroupMenuID equals the one just before it. Group
        // menus with ID 1 or below are excluded.
        ResultSetWrapper md = c.query("SELECT " + DefaultReport.selectModulesWithGroups(s.adminDbName)
                + " and `modules`.`ID` in (" + access + " ) and  `modules`.`ID` > 0  and `modulemenu`.`ID`>1 order by `modulemenu`.`ID` ASC  ");
        // 1-based count of emitted groups. It forms the pane id bid+N, marks only pane 1 active,
        // and names the class priviliage_N that grantall and denyall target, so each link acts on
        // one pane only.
        int modgroup = 0;
        String[] tcss =
                new String[] { "odd", "even" };
        // Last GroupMenuID handled, compared case-insensitively; starting it empty lets the first
        // row through.
        String mmid="";
        while (md.next()) {
            if(mmid.equalsIgnoreCase(md.getString("GroupMenuID"))) continue;
            mmid=md.getString("GroupMenuID");
            String gheader = s.stripSpansDouble(md.getString("GroupMenuLabel"));
            String mmid2=md.getString("GroupMenuID");
            modgroup++;

            // The header's span text later becomes the tab label. The two disabled checkboxes only
            // serve as icons inside the links that call grantall and denyall for this pane's
            // class.
            sb.append("<div  id=\"" + bid + modgroup + "\" class=\" tab-pane " + (modgroup == 1 ? "active" : "") + "\" >" + ""
                    + "<table  class=\"table table-condensed table-striped span_userpref_apply\" >" + " \t<tr>" + " \t<th></th>" + " \t<th> <span class=\"span_userpref_apply_title\"> " + gheader
                    + "</span> &nbsp;&nbsp;&nbsp;<a onclick=\"pU.ps." + bid + ".grantall('priviliage_" + modgroup + "')\" title=\"Grant all   " + gheader
                    + "  \"><input  cbig=\"1\" type=\"checkbox\" class=\"inline\" checked=\"checked\" disabled=\"disabled\" />Enable All</a> &nbsp;&nbsp;&nbsp; <a onclick=\"pU.ps." + bid + ".denyall('priviliage_" + modgroup + "')\" title=\"Deny all   " + gheader + "\"><input  cbig=\"1\" type=\"checkbox\"  class=\"inline\"  disabled=\"disabled\" />Disable All</a></th>" + " \t</tr>");
            // Reset for every group, so each table's first row toggles to 1 and gets "even", then
            // the rows alternate odd, even.
            int tcount = 0;
            // Lists this group's sub-modules from the same access list, using the group's
            // GroupMenuID as the modulemenu ID.
            ResultSetWrapper mdd = c.query("SELECT " + DefaultReport.selectSubModulesWithGroups(s.adminDbName)
                    + " and `modules`.`ID` in (" + access + " ) and `modules`.`ID` > 0 and `modulemenu`.`ID`=" + mmid2 + ""
                    + "  order by `modulemenu`.`ID` ASC ,`GroupDisplayOrder` asc ,`GroupLabel` asc ,`Position` asc ,`DisplayOrder` asc, `URL` asc,`Label` asc ,`modules_sub`.`ID` asc");

            // rows are sorted by URL, so repeated URLs are skipped
            String mid2="";
            while (mdd.next()) {
                // Only a URL equal, ignoring case, to the URL of the row directly before is
                // skipped, so the first row of each run is the one shown.
                if(mid2.equalsIgnoreCase(mdd.getString("URL"))) continue;mid2=mdd.getString("URL");

                if(tcount==1) tcount=0; else tcount=1;
                // init looks up the id bid_priviliage_<ID> for each stored ID, constructaccess
                // collects the value, and the click handler is bound through class acc.
                sb.append("<tr class=\""+tcss[tcount]+"\"><td><input id=\""+bid+"_priviliage_"+mdd.getString("ID")+"\" cbig=\"1\" type=\"checkbox\" class=\"priviliage_"+modgroup+" acc\" value=\""+mdd.getString("ID")+"\" /></td> <td>"+s.stripSpansDouble(mdd.getString("Label"))+"</td> </tr>");
            }
            sb.append("</table>");
            sb.append("</div>");
        }

        // These three closes match the popup, scrolltable and tab-content divs opened at the
        // start, innermost first.
        sb.append("</div>");
        sb.append("</div>");
        sb.append("</div>");
        // On document ready the script binds each acc click to constructaccess and runs init.
        // Unless the container already has class nav-tabs-custom, it also prepends a tab list with
        // one item per table, linking to the table's parent pane and showing its title text;
        // adding the class afterwards stops a second list. init reads the Access element's value,
        // or its innerHTML when value is empty, splits it on colons and checks each matching box,
        // logging failures. constructaccess joins the checked values in document order, so boxes 4
        // and 12 give "4:12".
        sb.append("<script type=\"text/javascript\"> //construct enabled privileges\n" + " \t$(document).ready(function(){  \t $(\".acc\",$('#" + bid + "accesspop')).click(pU.ps." + bid + ".constructaccess);\n" +
                "pU.ps." + bid + ".init();\n" + " if(!$(\"#" + bid + "accesstabul\").hasClass('nav-tabs-custom')){\n" + " var " + bid + "uldom=$('<ul  class=\"nav nav-tabs\"></ul>');" + " var $i=0;" +
                " $(\"table.span_userpref_apply\",$('#" + bid + "accesspop')).each(function()\n" +
                "  {\n" + " $i++;" +
                "      var ctable=$(this);\n" +
                " " + bid + "uldom.append('<li class=\"'+($i==1?'active':'')+'\"><a href=\"#'+ctable.parent().attr('id')+'\" data-toggle=\"tab\"  class=\"noaclickevent\"><span>'+$('.span_userpref_apply_title',ctable).text()+'</span></a></li>') \n" +
                "  }\n" + "  );\n" +
                " $(\"#" + bid + "accesstabul\").prepend(" + bid + "uldom);\n" +
                "$(\"#" + bid + "accesstabul\").addClass('nav-tabs-custom');\n" +
                "} \n" +
                "});\n" +
                "  pU.ps." + bid + ".grantall=function(dclass)\n" + " {\n" + " $('.'+dclass,$('#" + bid + "accesspop')).each(function(){ this.checked=true; });\n" + " //$('.'+dclass).checked=true;\n" + "pU.ps." + bid + ".constructaccess();\n" + " }\n" +
                "  pU.ps." + bid + ".denyall=function(dclass)\n" + " {\n" + " $('.'+dclass,$('#" + bid + "accesspop')).each(function(){ this.checked=false; });\n" + " //$('.'+dclass).checked=false;\n" + "pU.ps." + bid + ".constructaccess();\n" + " }\n" +
                "  pU.ps." + bid + ".init=function()\n" + " {\n" +
                "//alert($$('" + bid + "Access').value);\n" +
                " if($$('" + bid + "Access'))\n" + "  {\n"+
                "  var access=\"\";\n" +
                " if($$('" + bid + "Access').value)  access=$$('" + bid + "Access').value;\n" +
                "  \telse  access=$$('" + bid + "Access').innerHTML;\n" +
                " \t\n" +
                " \t\tif( access!=\"\")\n" +
                " \t\t{\n" +
                " \t\t//alert(access);\n" +
                " \t\taccess=access.trim();\n" +
                " \t\taccess=access.replace(\" \",\"\");\n" +

                "if( access==\"\") return;\n" +
                " \t\t\tarr=access.split(\":\");\n" +
                " \t\t\tj=arr.length;\n" +
                " \t\t\tis9=false;\n" +
                " \t\t\t \t \n" +
                " \t\t\t\t for ( i = 0; i < j; i++) {\n" +
                "try{"+
                "             if(arr[i]=='') continue;"+
                " \t\t\t\t$$(\"" + bid + "_priviliage_\"+arr[i]).checked=true;  \n" +
                "}catch(exception){ console_log(exception+' '+i+' '+arr[i]);}"+
                " \t\t\t\t }\n" +
                " \t\t\t \n" +
                " \t\t\t \t pU.ps." + bid + ".showgranted();\n" +
                " \t }\n" +
                " \t \n" +
                " \t\n" +
                "  }\n" +
                " }\n" +
                "  pU.ps." + bid + ".constructaccess=function()\n" +
                " {\n" + " var access=\"\";\n" +
                " $(\".acc:checked\",$('#" + bid + "accesspop')).each(function(){\n" + "  if(access==\"\") access=\"\"+this.value; \n" + "  else access+=\":\"+this.value; \n" + "  });\n" +
                " //alert(access);\n" +
                " if($$('" + bid + "Access'))\n" + " \t\t  {\n" + " \t\t \n" + " \t\t//  if($$('" + bid + "Access').value) $$('" + bid + "Access').value = access;\n" + " \t\t  // \telse $$('" + bid + "Access').innerHTML =access;\n" + "$$('" + bid + "Access').value = access;\n" +
                " \t\t  }\n" + " \t\t  \n" +
                " //alert($$$('Access'));\n" +
                "pU.ps." + bid + ".showgranted();\n" + " \t\t   \n" +
                " }\n" + "  pU.ps." + bid + ".showgranted=function()\n" + " { return}\n" + "</script>");
    }


}
