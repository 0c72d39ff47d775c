/*
 * Runs during the chat WebSocket handshake. It copies the HTTP session's "user" into the endpoint
 * config's user properties only when all of these hold: a session exists, it holds a
 * SessionSettings, client and user IDs are nonzero, "expired" is nonzero and "IsFree" is not 1,
 * and privilege 529 is granted. A failed check only returns and does not refuse the handshake.
 */
package chat;

import app.session.SessionSettings;

import jakarta.servlet.http.HttpSession;
import jakarta.websocket.HandshakeResponse;
import jakarta.websocket.server.HandshakeRequest;
import jakarta.websocket.server.ServerEndpointConfig;

public class ChatHandshakeConfigurator  extends ServerEndpointConfig.Configurator {
    
    @Override
    public void modifyHandshake(ServerEndpointConfig config,
                                HandshakeRequest request,
                                HandshakeResponse response) {
        HttpSession httpSession = (HttpSession) request.getHttpSession();
        if(httpSession==null){
            return;
        }
        SessionSettings user = (SessionSettings)httpSession.getAttribute("user");
        if(user==null){
            return;
        }
        if(user.getClientId()==0 ||  user.getUserId()==0){
            return;
        }
        if(user.appProperties.getIntProperty("expired")==0  ||  user.appProperties.getIntProperty("IsFree")==1){
            return;
        }
        if(!user.isAccessAllowed(529)){
            return;
        }        
        config.getUserProperties().put("user", user);
    }
}
