/*
 * Builds a tabbed access-privilege popup, titled with the session's user label, from the modules
 * in the session's access CSV. The first query yields the distinct group menus. For each group, a
 * second query lists its modules, and a bold heading row is inserted whenever GID changes,
 * followed by one checkbox row per module with no URL de-duplication. The inline script keeps the
 * element bid+'Access' in step with the checked boxes as a colon-separated ID list.
 */
package app.admin2;

import app.web2.DefaultReport;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import app.session.SessionSettings;

public class  ModulePrivilegePopup {
    /**
     * Returns k with each b replaced by d, in target, replacement, source order. A null k throws
     * NullPointerException.
     */
    public static String replaceText(String b, String d, String k) {
        return k.replace(b, d);
    }
    public static void appendPrivilegePopup(StringBuilder sb, SessionSettings s, String bid, DbConnector c)
    {

        sb.append("<div title=\"" +"Manage "+s.getUserLabel()+ "'s Access Privileges\" id=\""+bid+"accesspop\"  class=\" accesspop\" >" + "" +     "<div id=\""+bid+"accesstabul\" class=\"scrolltable\">"+ "<div class=\"tab-content\">");
        // The access CSV goes straight into the IN list. Ordering by modulemenu ID keeps each
        // group's rows adjacent for the duplicate check below, and unlike the autoload popup no
        // low group menu ID is excluded.
        ResultSetWrapper md = c.query("SELECT " + DefaultReport.selectModulesWithGroups(s.adminDbName)
                + " and `modules`.`ID` in (" + s.getAccessCsv() + " ) and `modules`.`ID` > 0   order by `modulemenu`.`ID` ASC  ");
        int modgroup = 0;
        String[] tcss =
                new String[] { "odd", "even" };
        String mmid="";
        while(md.next())
        {
            if(mmid.equalsIgnoreCase(md.getString("GroupMenuID"))) continue;//duplicated modulemenu.ID
            mmid=md.getString("GroupMenuID");
            // modgroup numbers the panes from 1 and names the priviliage_N class that grantall and
            // denyall use for this pane.
            String gheader = s.stripSpansDouble(md.getString("GroupMenuLabel")); String mmid2=md.getString("GroupMenuID"); modgroup++;
                sb.append("<div  id=\""+bid+modgroup+"\" class=\" tab-pane "+(modgroup==1?"active":"")+"\" >" + "" + "<table  class=\"table table-condensed table-striped span_userpref_apply\" >" + " \t<tr>" + " \t<th></th>"+ " \t<th> <span class=\"span_userpref_apply_title\"> "+gheader+"</span> &nbsp;&nbsp;&nbsp;<a onclick=\"pU.ps."+bid+".grantall('priviliage_"+modgroup+"')\" title=\"Grant all   "+gheader+"  \"><input  cbig=\"1\" type=\"checkbox\" class=\"inline\" checked=\"checked\" disabled=\"disabled\" />Grant All</a> &nbsp;&nbsp;&nbsp; <a onclick=\"pU.ps."+bid+".denyall('priviliage_"+modgroup+"')\" title=\"Deny all   "+gheader+"\"><input  cbig=\"1\" type=\"checkbox\" class=\"inline\"  disabled=\"disabled\" />Deny All</a></th>" + " \t</tr>");
            // Starting mid at -1 gives the first row a GID heading unless its GID is -1. tcount is
            // reset so each table starts striping with "even".
            int tcount = 0; int mid=-1;
            // Same module query narrowed to this group. Sorting on GID right after
            // GroupDisplayOrder groups rows that share both values.
            ResultSetWrapper mdd = c.query("SELECT " + DefaultReport.selectModulesWithGroups(s.adminDbName)
                    + " and `modules`.`ID` in (" + s.getAccessCsv() + " ) and `modules`.`ID` > 0 and `modulemenu`.`ID`="+mmid2+"  order by `modulemenu`.`ID` ASC ,`GroupDisplayOrder` asc,`GID` asc,`Position` asc,`Name` asc");
            while(mdd.next())
            {

                // A heading row is written whenever GID differs from the previous row's. Headings
                // carry no stripe class and don't advance tcount.
                if(mid!=mdd.getInt("GID")){ mid=mdd.getInt("GID");
                sb.append("<tr><td colspan='2' class=\"left bold underline\">"+s.stripSpansDouble(mdd.getString("GroupDescription"))+"</td> </tr>");
                }


                if(tcount==1) tcount=0; else tcount=1;
                // init finds the checkbox by its id bid_priviliage_<ID>, constructaccess reads its
                // value, and class acc binds it to the click handler.
                sb.append("<tr class=\""+tcss[tcount]+"\"><td><input id=\""+bid+"_priviliage_"+mdd.getString("ID")+"\" cbig=\"1\" type=\"checkbox\" class=\"priviliage_"+modgroup+" acc\" value=\""+mdd.getString("ID")+"\" /></td> <td>"+s.stripSpansDouble(mdd.getString("Name"))+"</td> </tr>");
            }sb.append("</table>");    sb.append("</div>");
        }



        // These closes match the popup, scrolltable and tab-content divs opened at the start.
        sb.append("</div>");
        sb.append("</div>");
        sb.append("</div>");
        // On ready the script binds acc clicks to constructaccess, runs init, and builds the
        // nav-tabs list from each table's title once per container. init checks the boxes whose
        // IDs appear in the Access element's colon list, taken from value or else innerHTML.
        // grantall, denyall and each click rebuild that value from the checked boxes, for example
        // "4:12".
        sb.append("<script type=\"text/javascript\"> \t$(document).ready(function(){  \t $(\".acc\",$('#"+bid+"accesspop')).click(pU.ps."+bid+".constructaccess);\n"+
                "pU.ps."+bid+".init();\n" +
                " if(!$(\"#"+bid+"accesstabul\").hasClass('nav-tabs-custom')){\n" +
                " var $i=0;" + " var "+bid+"uldom=$('<ul  class=\"nav nav-tabs\"></ul>');" +
                " $(\"table.span_userpref_apply\",$('#"+bid+"accesspop')).each(function()\n" +
                "  {\n" + " $i++;" +
                "      var ctable=$(this);\n" +
                " "+bid+"uldom.append('<li class=\"'+($i==1?'active':'')+'\"><a href=\"#'+ctable.parent().attr('id')+'\" data-toggle=\"tab\"  class=\"noaclickevent\"><span>'+$('.span_userpref_apply_title',ctable).text()+'</span></a></li>') \n" +
                "  }\n" + "  );\n" +
                " $(\"#"+bid+"accesstabul\").prepend("+bid+"uldom);\n"+
                "$(\"#"+bid+"accesstabul\").addClass('nav-tabs-custom');\n"+
                "} \n" +
                "});\n" +
                "  pU.ps."+bid+".grantall=function(dclass)\n" + " {\n" + " $('.'+dclass,$('#"+bid+"accesspop')).each(function(){ this.checked=true; });\n" + "pU.ps."+bid+".constructaccess();\n" + " }\n" +
                "  pU.ps."+bid+".denyall=function(dclass)\n" + " {\n" + " $('.'+dclass,$('#"+bid+"accesspop')).each(function(){ this.checked=false; });\n" + "pU.ps."+bid+".constructaccess();\n" + " }\n" +
                "  pU.ps."+bid+".init=function()\n" + " {\n" +

                " if($$('"+bid+"Access'))\n" + "  {\n"+
                "  var access=\"\";\n" +
                " if($$('"+bid+"Access').value)  access=$$('"+bid+"Access').value;\n" +
                "  \telse  access=$$('"+bid+"Access').innerHTML;\n" +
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
                " \t\t\t\t$$(\""+bid+"_priviliage_\"+arr[i]).checked=true;  \n" +
                "}catch(exception){ console_log(exception+' '+i+' '+arr[i]);}"+
                " \t\t\t\t }\n" +
                " \t\t\t \n" +
                " \t\t\t \t pU.ps."+bid+".showgranted();\n" +
                " \t }\n" +
                " \t \n" +
                " \t\n" +
                "  }\n" +
                " }\n" +
                "  pU.ps."+bid+".constructaccess=function()\n" +
                " {\n" + " var access=\"\";\n" +
                " $(\".acc:checked\",$('#"+bid+"accesspop')).each(function(){\n" + "  if(access==\"\") access=\"\"+this.value; \n" + "  else access+=\":\"+this.value; \n" + "  });\n" +
                " if($$('"+bid+"Access'))\n" + " \t\t  {\n" + " \t\t \n"
                + "$$('"+bid+"Access').value = access;\n" + " \t\t  }\n" + " \t\t  \n"+"pU.ps."+bid+".showgranted();\n" + " \t\t   \n" + " }\n" +
                "  pU.ps."+bid+".showgranted=function()\n" + " { return}\n" + "</script>");
    }

}
