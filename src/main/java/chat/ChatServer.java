/*
 * Relays chat between logged-in users of the same client over the /chat WebSocket. A static map
 * shared by every connection groups open sessions by client ID. onOpen repeats the handshake
 * checks, closes older open connections of the same user, tags the session with CID, UID, name and
 * photo, and announces it to the client's other sessions. onMessage handles "sendmsg" and
 * "getuserlist", and onClose removes the session and broadcasts an offline notice. Handlers lock
 * the map and each client's set, and when they hold both they always take the map first.
 */
package chat;

import app.session.SessionSettings;

import app.web2.AppHelper;

import jakarta.websocket.CloseReason;
import jakarta.websocket.CloseReason.CloseCodes;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@ServerEndpoint(value = "/chat", configurator = ChatHandshakeConfigurator.class)
public class ChatServer {
    /**
     * An entry is created on a client's first connection and is never removed, even when its set
     * becomes empty; the handlers touch the map only while holding its lock.
     */
    private static final Map<Integer /* CID */, Set<Session>> sessionsByClient = new HashMap<>();
    
    /**
     * For each client it writes every session's id, open flag and UID tag; ChatStatusServlet sends
     * this text as a status page.
     */
    public static void listSession(StringBuilder bfr){
        bfr.append("\nChat sessions:::\n");
        sessionsByClient.forEach((CID,sessions)->{
            bfr.append("\n\nSessions for client:"  + CID +"\n");
            for(Session s:sessions){
                bfr.append("\n\t\t ID:"  + s.getId() +"\n");
                bfr.append("\t\t IsOpen:"  + s.isOpen() +"\n");
                bfr.append("\t\t UID:"  + s.getUserProperties().get("UID") +"\n");
            }
        });
    }
    
    /**
     * Closes with NORMAL_CLOSURE and the given reason, and swallows any exception so a failed
     * close never stops the caller.
     */
    public void closeconn(Session session,String reason){
        try{
            session.close(new CloseReason(CloseCodes.NORMAL_CLOSURE, reason));
        }catch(Exception ignore){
        }
    }
    
    @OnOpen
    public void onOpen(Session session, EndpointConfig config) {
        // The handshake configurator sets this property only when its checks passed, so a null
        // here means the connection is closed at once.
        SessionSettings ss =  (SessionSettings)config.getUserProperties().get("user");
        if(ss==null){
            closeconn(session,"222: No known user identifier in session.");
            return;
        }
        SessionSettings user = ss;
        if(user.getClientId()==0 ||  user.getUserId()==0){
            closeconn(session,"You need to be logged in before using chat service.");
            return;
        }
        // The configurator checks are repeated here, with an added guard for missing
        // appProperties.
        if(user.appProperties==null || user.appProperties.getIntProperty("expired")==0 ||  user.appProperties.getIntProperty("IsFree")==1){
            closeconn(session,"222: Your subscription to use this online-software has expired"); 
            return;
        }
        if(!user.isAccessAllowed(529)){
            closeconn(session,"222: Your dont have the privilege to use the chat service.");
            return;
        }
        final int CID = user.getClientId();
        final int UID = user.getUserId();
        Set<Session> sessions;
        // Get-or-create happens under the map lock so that two first connections from one client
        // share a single set.
        synchronized(sessionsByClient){
            if(sessionsByClient.containsKey(CID)){
                sessions = sessionsByClient.get(CID);
            }else{
                sessions = Collections.synchronizedSet(new HashSet<>());
                sessionsByClient.put(CID, sessions);
            }
        }
        synchronized(sessions){
            // A copy is iterated because closing a session can lead onClose to remove entries from
            // this same set.
            for(Session sn: sessions.toArray(new Session[0])){
                // The new session has not been added yet, so only older connections match; for
                // example, when user 7 opens a second tab, the first one is closed.
                if(AppHelper.toInt(sn.getUserProperties().get("CID"))==CID && AppHelper.toInt(sn.getUserProperties().get("UID"))==UID){
                    if(sn.isOpen()){
                        System.out.println(AppHelper.nowTimestamp() + "\tMultiple chat connection from CID:" + CID + " UID:" + UID );
                        closeconn(sn, "Multiple connections");
                    }
                }
            }
        }
        // onMessage, onClose and the user list read these tags later.
        session.getUserProperties().put("CID", user.getClientId());
        session.getUserProperties().put("UID", user.getUserId());
        session.getUserProperties().put("UName", user.getTitleFullName());
        session.getUserProperties().put("UDP", user.getPhotoUrl());
        
        synchronized(sessions){
            sessions.add(session);
        }
        // notify other users of the same client
        String onlineMsg = "{\"type\":\"online\",\"uid\":\"" + user.getUserId() + "\""
                        + ",\"name\":\"" +AppHelper.escapeJsonString(user.getTitleFullName()) + "\""
                        + ",\"dp\":\"" + AppHelper.escapeJsonString(user.getPhotoUrl()) + "\""
                        + "}";
        // The new session itself is skipped, and send failures are ignored so one dead peer does
        // not stop the broadcast.
        synchronized(sessions){
            for(Session sn:sessions){
                try{
                    if(!session.equals(sn) &&  AppHelper.toInt(sn.getUserProperties().get("CID"))==CID){
                        if(sn.isOpen()){
                            sn.getBasicRemote().sendText(onlineMsg);
                        }
                    }
                }catch(Exception ignore){
                }
            }
        }
    }
    @OnMessage
    public void onMessage(Session session, String jmsg) {
        // Sessions whose tags read as 0 are ignored, which covers connections that onOpen closed
        // before tagging.
        int CID = AppHelper.toInt(session.getUserProperties().get("CID"));
        int UID = AppHelper.toInt(session.getUserProperties().get("UID"));
        if(CID==0 || UID==0){
            return;
        }
        JSONObject obj = null;
        try{
            // Malformed JSON is printed and the message is dropped without a reply.
            obj = new JSONObject(jmsg);
        }catch(JSONException je){
            je.printStackTrace(System.out);
            return;
        }
        // A missing "type" makes getString throw, and this method does not catch it; unknown types
        // get no reply.
        switch(obj.getString("type")){
            case "sendmsg":
                if(AppHelper.hasText(obj.getString("to")) &&  AppHelper.hasText(obj.getString("text"))){
                    String toID = obj.getString("to");
                    String msg = obj.getString("text");
                    synchronized(sessionsByClient){        
                        Set<Session> sessions = sessionsByClient.get(CID);
                        synchronized(sessions){
                            for(Session sn: sessions){
                                // The match compares the tagged UID as a string with "to", so
                                // "to":"12" reaches every open session of user 12 in the same
                                // client.
                                if(!session.equals(sn) &&  AppHelper.toInt(sn.getUserProperties().get("CID"))==CID && sn.getUserProperties().get("UID").toString().equals(toID)){
                                    if(sn.isOpen()){
                                        String jsMsg = "{\"type\":\"message\",\"from\":\"" + UID + "\""
                                                            + ",\"text\":\"" + AppHelper.escapeJsonString(msg) + "\""
                                                         + "}";
                                        try{
                                            sn.getBasicRemote().sendText(jsMsg);
                                        }catch(Exception ignore){
                                        }
                                    }
                                }
                            }
                        }
                    }                            
                }
                break;
            case "getuserlist":   
                StringBuilder bfr = new StringBuilder();
                bfr.append("{\"type\":\"userlist\"");
                bfr.append(",\"list\":[");
                synchronized(sessionsByClient){        
                    Set<Session> sessions = sessionsByClient.get(CID);
                    synchronized(sessions){
                        // SN counts the entries written so far, so a comma goes before every entry
                        // except the first.
                        int SN = 0;
                        for(Session sn: sessions){
                            // The sender's own other sessions are left out by comparing UIDs.
                            if(!session.equals(sn) &&  AppHelper.toInt(sn.getUserProperties().get("CID"))==CID &&  AppHelper.toInt(sn.getUserProperties().get("UID"))!=UID){
                                if(sn.isOpen()){
                                    SN++;
                                    bfr.append(SN>1?",":"").append("{")
                                        .append("\"uid\":\"").append(sn.getUserProperties().get("UID")).append("\"")
                                        .append(",\"name\":\"").append(AppHelper.escapeJsonString((sn.getUserProperties().get("UName") + "")))
                                        .append("\"")
                                        .append(",\"dp\":\"").append(AppHelper.escapeJsonString((sn.getUserProperties().get("UDP") + "")))
                                        .append("\"")
                                    .append("}");
                                }
                            }
                        }
                    }
                }   
                // When no one else is online, the reply is {"type":"userlist","list":[]}.
                bfr.append("]}");
                try{
                    session.getBasicRemote().sendText(bfr.toString());
                }catch(Exception ignore){
                }
                break;
        }
    }
    
    @OnClose
    public void onClose(Session session) {
        int CID = AppHelper.toInt(session.getUserProperties().get("CID"));
        int UID = AppHelper.toInt(session.getUserProperties().get("UID"));
        if(CID==0 || UID==0){
            return;
        }
        Set<Session> sessions = null;
        synchronized(sessionsByClient){
            // The session is removed while both locks are held, which follows the same
            // map-then-set order as the other handlers.
            sessions = sessionsByClient.get(CID);
            synchronized(sessions){
                sessions.remove(session);
            }
        }
        if(CID>0 && UID>0 && sessions!=null){
            // The closed session is already out of the set, so only the remaining sessions get
            // this notice.
            String offLineMsg = "{\"type\":\"offline\",\"uid\":\"" + UID + "\"}";
            synchronized(sessions){
                for(Session sn:sessions){
                    try{
                        if(AppHelper.toInt(sn.getUserProperties().get("CID"))==CID){
                            if(sn.isOpen()){
                                sn.getBasicRemote().sendText(offLineMsg);
                            }
                        }
                    }catch(IOException ignore){
                    }
                }
            }
        }
    }
    
    /**
     * Errors are ignored here, and cleanup relies on onClose.
     */
    @OnError
    public void onError(Throwable t) {
    }
}
