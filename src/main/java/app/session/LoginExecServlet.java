/*
 * Handles a login submission. It validates the request and checks the password against users_pw.
 * It then applies the optional limits: concurrent users, access hours, IP ranges, registered
 * devices and one live session per user. Finally it records the session and either redirects the
 * browser or scripts the open page. Every check runs inside one try block and refuses by throwing
 * ConnectionException, so the first failing check decides the message. The catch block counts
 * failures in the session attribute loginrepeated, which enables the captcha; a successful login
 * removes it.
 */
package app.session;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import nl.captcha.Captcha;

import org.apache.commons.net.util.SubnetUtils;

import static app.web2.AppHelper.*;
import lombok.SneakyThrows;

/**
 * Process user login attempt and generates client-side code to handle the result
 */
@WebServlet(name = "LoginExec", urlPatterns = {"/loginexec", "/loginexec.jsp"})
public class LoginExecServlet extends BaseServlet {

    // Login state such as user, device, 2FA and CSRF values is built up on cT as the checks pass.
    // userAlreadyLoggedIn is declared outside the try block so that the catch block can tell
    // whether a live session caused the refusal.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest rq, HttpServletResponse rs, DbConnector db, SessionSettings cT) {
        HttpSession session = rq.getSession(true);
        int userAlreadyLoggedIn = 0;
        String param = "";
        String s;
        try {
            // param is read before any other check, so the catch block can still pick between the
            // -1 script reply and the redirect. If reading it throws, param stays empty and the
            // redirect path is used.
            param = cleanValue(paramOf(rq, "Cpage"));
            if (param == null) {
                throw new ConnectionException("login info was not provided");
            }
            // Clears any earlier message, so a message left from a previous attempt is not shown
            // after this one.
            cT.clearScriptBuffer();
            // From the fourth attempt in a session, a captcha answer is required. Failures set the
            // counter to 1, 2 and 3, and only a value above 2 enters this block.
            if (session.getAttribute("loginrepeated") != null
                    && parseIntSafe(session.getAttribute("loginrepeated").toString()) > 2) {
                s = requestValue(rq, "CAPTCHA");
                if (!hasText(s)) {
                    // The stored captcha is removed on every outcome, whether the answer passed or
                    // failed, so each image serves one attempt only.
                    session.removeAttribute("simpleCaptcha");
                    throw new ConnectionException(translate(cT, "After entering User-ID and Password,please enter the codes specified by the image in the box below it"));
                }
                Captcha c = (Captcha) session.getAttribute("simpleCaptcha");
                if (c == null || !c.isCorrect(s)) {
                    session.removeAttribute("simpleCaptcha");
                    throw new ConnectionException(translate(cT, "Wrong security code! You may try again"));
                }
                session.removeAttribute("simpleCaptcha");
            }
            String idField = "ID";
            String passField = "Password";
            // If present, formdata is Base64 text of the form idName;passName. For example,
            // decoded text user;pw makes the code read the request parameters user and pw; without
            // formdata, the fields are ID and Password. Decoded text with no semicolon throws at
            // inf[1] and is handled as an ordinary failed login.
            s = requestValue(rq, "formdata");
            if (hasText(s)) {
                s = decodeBase64(s);
                String[] inf = s.split(";");
                idField = inf[0];
                passField = inf[1];
            }
            int uid = parseIntSafe(normalizeId(
                    requestValue(rq, idField)));
            String pas = cleanPassword(requestValue(rq, passField));
            if (pas == null) {
                pas = "";
            }
            // An id that parsed to 0, or a blank password, is refused before any query runs, and
            // this still counts as a failed attempt.
            if (uid == 0 || pas.isEmpty()) {
                throw new ConnectionException(uid + " " + translate(cT, "Unknown or Password Invalid"));
            }
            // bid is required. One leading minus sign is removed, so -123 is stored as 123.
            cT.deviceTimestamp = requestValue(rq, "bid");
            if (cT.deviceTimestamp.isEmpty()) {
                throw new ConnectionException("Illegal Access");
            }
            if (cT.deviceTimestamp.charAt(0) == '-') {
                cT.deviceTimestamp = cT.deviceTimestamp.substring(1);
            }
            // Device text the client sends in dname takes priority. If deviceInfo is still empty
            // afterwards, it is derived from the request instead, and parseDeviceInfo runs again
            // after each assignment.
            s = requestValue(rq, "dname");
            if (hasText(s)) {
                cT.deviceInfo = s;
                cT.parseDeviceInfo();
            }
            if (cT.deviceInfo.isEmpty()) {
                cT.deviceInfo = getDeviceName(rq);
                cT.parseDeviceInfo();
            }
            // An mc value of 1 marks a mobile app client and 2 a desktop app client, and both also
            // set usesAppClient. Any other value leaves all three flags as they were.
            switch (intParam(rq, "mc")) {
                case 1:
                    cT.mobileAppClient = true;
                    cT.usesAppClient = true;
                    break;
                case 2:
                    cT.desktopAppClient = true;
                    cT.usesAppClient = true;
                    break;
            }

            //---------------------------------------------------------
            // authentication
            //---------------------------------------------------------
            ResultSetWrapper rst = db.query(
                    "SELECT `UID`,`twofa`,`twofa_token`,(`Password`='f4188e779e0ae182e2f38f0175f28609b9b8b6611c33ef201c24f250477b285b') as `UsingDefaultPassword` from `users_pw` where `UID`="
                    + uid + "  and `Password`=sha2(concat('" + sha1Hex(pas) + "',`Sa`),256) ");
            // The query above returns a row only when the uid exists and its stored Password
            // equals SHA-256 of the lowercase SHA-1 hex of the typed password joined with that
            // user's Sa value. UsingDefaultPassword is 1 when the stored hash equals the fixed
            // literal. When no row comes back, the attempt is logged under the tried uid with
            // location 0.
            if (!rst.first()) {
                cT.setUserId(uid);
                cT.setLocationId(0);
                insertActLog(rq, cT, db, auditText(cT, "Failed login attempt"), false);
                throw new ConnectionException(translate(cT, "Given ID is unknown or password is invalid"));
            }
            int unallowedSystemUsers = 0;
            // On the web, ids registered as active API users or as storefront users are refused
            // here. The sizes of both groups are added into unallowedSystemUsers, which is
            // subtracted from the concurrent-user limit; when not on the web, it stays 0.
            if (isWeb) {
                ResultSetWrapper rsCheck = db.query("SELECT `uid` from `api_access` where `status`=1 and `uid`=" + uid);
                if (rsCheck.next()) {
                    throw new ConnectionException(translate(cT, "Given ID is not allowed to login"));
                }
                rsCheck = db.query("SELECT `s_UserID` from `storefront_config` where `s_UserID`=" + uid);
                if (rsCheck.next()) {
                    throw new ConnectionException(translate(cT, "Given ID is not allowed to login"));
                }

                rsCheck = db.query("SELECT count(*) as `c` from `api_access` where `status`=1");
                rsCheck.next();
                unallowedSystemUsers += rsCheck.getInt("c");

                rsCheck = db.query("SELECT count(*) as `c` from `storefront_config` ");
                rsCheck.next();
                unallowedSystemUsers += rsCheck.getInt("c");
                rsCheck.refreshRows();
            }
            cT.twoFactorType = rst.getInt("twofa");
            cT.twoFactorSecret = rst.getString("twofa_token");
            cT.usingDefaultPassword = rst.getBoolean("UsingDefaultPassword");
            // loginPassword is kept on cT only when the stored password differs from the fixed
            // default hash.
            if (!cT.usingDefaultPassword) {
                cT.loginPassword = pas;
            }

            //---------------------------------------------------------
            // check permitted number of users at same time
            //---------------------------------------------------------
            int maxallowedusers = cT.appProperties.getInt("maxallowedusers");
            // Worked example: other users are counted when their session rows were updated within
            // the last getSessionTimeout() minutes, excluding this session and this uid. With
            // maxallowedusers set to 10 and 2 API or storefront users, the limit becomes 8. If 8
            // other users are active, the login is refused.
            if (maxallowedusers > 0) {
                rst = db.query("select count(DISTINCT `UID`) as `data` from  `session`  where  `SessionID`!='"
                        + getSessionId(rq) + "' and  `UID`!='" + uid + "' "
                        + "and `LastUpdated` > SUBTIME(UTC_TIMESTAMP(),'00:" + cT.getSessionTimeout() + ":00') ");
                if (rst.first() && rst.getInt("data") >= (maxallowedusers - unallowedSystemUsers)) {
                    throw new ConnectionException(
                            translate(cT, "The allowed maximum number of System Users online at the same time")
                            + ": " + maxallowedusers + ", " + translate(cT, "has been reached. Your session could not be created!"));
                }
            }

            //---------------------------------------------------------
            // load local values for this user
            //---------------------------------------------------------
            loadUserAccount(db, cT, uid);

            //---------------------------------------------------------
            // (optional) check time restrictions
            //---------------------------------------------------------
            if (cT.getUserId() != 1 && cT.getSettingInt("TimeRestrictedAccess") == 1) {
                // These checks apply to every uid except 1, and only when TimeRestrictedAccess is
                // 1. The IP and device checks below are nested in this same block, so they run
                // only under this condition.
                if (cT.accessTimeValid == 0 || cT.accessDayValid == 0) {
                    throw new ConnectionException(
                            translate(cT, "You can only use the system around") + " "
                            + formatTimeOfDay(cT.timeZoneOffset, cT.getAccessStartTime()) + " "
                            + "and " + formatTimeOfDay(cT.timeZoneOffset, cT.getAccessEndTime())
                            + ". " + translate(cT, "On specified days"));

                }

                //---------------------------------------------------------
                // (optional) check IP restrictions
                //---------------------------------------------------------
                if (hasText(cT.accessIps)) {
                    int inRange = 0;
                    String ip = rq.getRemoteAddr();
                    String[] ars = cT.accessIps.split(",");
                    for (String a1 : ars) {
                        if (a1.contains("/")) {
                            SubnetUtils sb = new SubnetUtils(a1);
                            if (sb.getInfo().isInRange(ip)) {
                                inRange = 1;
                                break;
                            }
                        } else if (a1.equals(ip)) {
                            inRange = 1;
                            break;
                        }
                    }
                    if (inRange == 0) {
                        insertActLog(rq, cT, db, auditText(cT, "Login attempt from a non-registered IP: " + ip), false);
                        throw new ConnectionException(translate(cT, "Login attempt from a non-registered IP"));
                    }
                }

                //---------------------------------------------------------
                // (optional) check login device/browser restrictions
                //---------------------------------------------------------
                if (hasText(cT.accessDevices)) {
                    // The key drops the text after the first colon in the second dash-separated
                    // segment, on both sides, and then compares ignoring case. For example,
                    // 55-abc:7-xyz becomes 55-abc:-xyz. A stored entry without that colon throws,
                    // and this ends the login as a failure.
                    int inRange = 0;
                    s = cT.deviceTimestamp + "-" + cT.deviceInfo;
                    //compare without the part after ':' in the second '-' segment
                    String deviceKey = s.replace(s.split("-")[1].split(":")[1], "");
                    String[] ars = cT.accessDevices.split(",");
                    for (String ad : ars) {
                        if (ad.replace(ad.split("-")[1].split(":")[1], "").equalsIgnoreCase(deviceKey)) {
                            inRange = 1;
                            break;
                        }
                    }
                    if (inRange == 0) {
                        insertActLog(rq, cT, db, auditText(cT, "Login attempt from a non-registered device/browser: " + s), false);
                        throw new ConnectionException(translate(cT, "Login attempt from a non-registered device/browser"));
                    }
                }
            }

            //--------------------------------------------------------------
            // set geographical details about this user
            //--------------------------------------------------------------
            if (isWeb) {
                // A location sent by the client takes priority. Without one, a positive
                // relogin_geoid reloads a stored location. Otherwise the remote address is looked
                // up, except for the IPv4 and IPv6 loopback addresses.
                s = stringParam(rq, "locip");
                if (hasText(s)) {
                    String cityRegion = stringParam(rq, "cityregionip");
                    String isp = stringParam(rq, "ispip");
                    resolveGeoLocation(db, cT, rq.getRemoteAddr(), s, cityRegion, isp);
                } else {
                    int reloginId = intValueOf(rq, "relogin_geoid");
                    if (reloginId > 0) {
                        loadLocation(db, cT, reloginId);
                    } else {
                        if (!rq.getRemoteAddr().equals("127.0.0.1") && !rq.getRemoteAddr().equals("0:0:0:0:0:0:0:1")) {
                            resolveGeoLocation(db, cT, rq.getRemoteAddr());
                        }
                    }
                }
            }

            //--------------------------------------------------------------
            // create a tracking session for single user sign-in only
            //--------------------------------------------------------------
            String browserId = buildClientKey(rq, cT);
            // Looks for another live session of this uid that has a different session id and a
            // different browser key. Finding one sets userAlreadyLoggedIn. Unless IgnoreSession
            // has text, the login then stops and shows that session's IP, device and last access
            // time.
            rst = db.query("select * from  `session`  where  "
                    + " `UID`='" + uid + "' and `SessionID`!='" + getSessionId(rq) + "' and `BrowserID`!='" + browserId + "' "
                    + " and `LastUpdated` > SUBTIME(UTC_TIMESTAMP(),'00:" + cT.getSessionTimeout() + ":00') "
                    + " order by `LastUpdated` desc ");
            if (rst.first()) {
                userAlreadyLoggedIn = 1;
                if (!hasText(requestValue(rq, "IgnoreSession"))) {
                    throw new ConnectionException(uid + " " + translate(cT, "is already signed-in from") + " <br/>IP: " + rst.getString("IP") + " <br/>Device: "
                            + rst.getString("Browser") + " <br/>" + translate(cT, "Last time accessed") + ": "
                            + formatLastTime(cT.timeZoneOffset, rst.getString("LastUpdated")));
                }
            }
            // This delete must come after the check above. It removes every row for this uid and
            // any row for this session id, so the insert that follows leaves exactly one row for
            // the user.
            db.executeUpdate("delete from  `session`  where  `UID`='" + uid + "' OR `SessionID`='" + getSessionId(rq) + "'  ");
            db.executeUpdate("INSERT INTO `session` (`SessionID` ,`LID`,`UID`,`IP`,`BrowserID`,`Browser` ,`LastUpdated`) VALUES ('"
                    + getSessionId(rq) + "','" + cT.getLocationId() + "', '" + cT.getUserId() + "','" + rq.getRemoteAddr() + "','" + browserId + "','" + cT.deviceInfo + "',UTC_TIMESTAMP())");

            // A new CSRF token is made on each login: the name is _ plus 5 random characters plus
            // _, and the value is 20 random characters.
            cT.csrfTokenName = "_" + randomString(5) + "_";
            cT.csrfTokenValue = randomString(20);
            s = "update `users_pw` set `last_ip`='" + rq.getRemoteAddr() + "'"
                    + ",`last_deviceid`='" + cT.deviceTimestamp + "-" + cT.deviceInfo + "'"
                    + " ,`last_login`=UTC_TIMESTAMP()"
                    + " where `UID`= '" + cT.getUserId() + "'";

            db.executeUpdate(s);
            insertActLog(rq, cT, db, auditText(cT, "Logged In"), false);
            upsertGlobalSession(cT, db);

            // A successful login clears the failure counter, which also ends the captcha
            // requirement.
            session.removeAttribute("loginrepeated");
            loadCompanyData(db, cT);
            if (intParam(rq, "smallscreen") == 1) {
                cT.smallScreen = true;
            }
            // Single-window mode is forced when the user lacks permission 499, still has the
            // default password, uses the mobile app, or sent smallscreen=1.
            if (!cT.isAccessAllowed(499)
                    || cT.usingDefaultPassword || cT.mobileAppClient || cT.smallScreen) {
                cT.singleWindowMode = true;
            }
            // The -1 reply is a script for a page that already holds pU. With 2FA it sends the top
            // window to User_2fa.jsp. Otherwise it lifts the screen lock and reloads home.jsp if
            // the page's uid or location differ from the new login. It also installs the new CSRF
            // token on csrfcontrol inputs and in pU, and replays the offline queue when
            // isPartlyWorkOffline() is true. Any script error falls back to home.jsp.
            if (param.equalsIgnoreCase("-1")) {
                s = "";
                setHtmlContentType(rs);
                setNoCacheHeaders(rs);
                PrintWriter printout = rs.getWriter();
                printLine(printout, "<script type=\"text/javascript\">");
                if (cT.twoFactorType > 0) {
                    cT.twoFactorPending = true;
                    printLine(printout, "pU.canunload=true;parent.top.location='User_2fa.jsp';");
                } else {
                    printLine(printout, "  try{pU.removeScreenLoginLock();if(pU.intcheck.uid!=" + cT.getUserId()
                            + " || pU.intcheck.lid!=" + cT.getLocationId() + ")"
                            + " { pU.canunload=true;parent.top.location='home.jsp';}"
                            + "$('input[csrfcontrol]').attr('name','" + cT.csrfTokenName + "').val('" + cT.csrfTokenValue + "');"
                            + "pU.ps.csrftokenkey='" + cT.csrfTokenName + "';"
                            + "pU.ps.csrftoken='" + cT.csrfTokenValue + "';"
                            + "pU.serverpingresponse='" + cT.csrfTokenName + "=" + cT.csrfTokenValue + "';"
                            + (cT.isPartlyWorkOffline() ? "pU.offlinequeexec(false);" : "")
                            + "  }"
                            + " catch(error)"
                            + "  {"
                            + " top.location='home.jsp';"
                            + "  }"
                    );
                }
                printLine(printout, "</script>");

            } else {

                // The default password outranks 2FA, and 2FA outranks autoload. A user with both
                // the default password and 2FA is sent to User_Cpass.jsp, without twoFactorPending
                // being set.
                s = "home.jsp";
                if (cT.usingDefaultPassword) {
                    s = "User_Cpass.jsp";
                } else if (cT.twoFactorType > 0) {
                    cT.twoFactorPending = true;
                    s = "User_2fa.jsp";
                } else if (!cT.getAutoLoad().isEmpty()) {
                    s += "?_autoloadm=1";
                }
                printLine(rs.getWriter(), "<script type=\"text/javascript\"> window.location=\"" + s + "\"; </script>");
            }
        } catch (Exception exc) {

            if (cT.appDebugMode) {
                System.out.println(exc.getMessage());
                exc.printStackTrace(System.out);
            }

            // The counter is stored as an Integer, so the cast works. A missing counter becomes 1;
            // otherwise it grows by 1.
            Object x = session.getAttribute("loginrepeated");
            int loginRepeated = 0;
            if (x != null) {
                loginRepeated = (int) x;
            }
            if (loginRepeated > 0) {
                loginRepeated++;
            } else {
                loginRepeated = 1;
            }
            session.setAttribute("loginrepeated", loginRepeated);

            // s always starts with &_rl=1, so ?dt=1 is always prepended. For example, a third
            // failed attempt on the web that met a live session gives
            // login.jsp?dt=1&_rl=1&sil=1&sfp=42. sfp holds the tried uid only after the password
            // check has failed.
            s = "&_rl=1";
            if (userAlreadyLoggedIn != 0) {
                s += "&sil=1";
            }

            if (loginRepeated > 2 && isWeb) {
                s += "&sfp=" + cT.getUserId();
            }
            if (param != null && param.equals("-1")) {
                cT.setScriptBuffer(exc.getMessage());
                setHtmlContentType(rs);
                setNoCacheHeaders(rs);
                PrintWriter printout = rs.getWriter();
                // From the third failure, or when a live session blocked the login, the whole page
                // goes back to login.jsp. Otherwise the warning is written in place.
                if (loginRepeated > 2 || userAlreadyLoggedIn != 0) {
                    printLine(printout, "<script type=\"text/javascript\">"
                            + " pU.canunload=true;window.location=\"login.jsp" + (s.isEmpty() ? "" : "?dt=1" + s) + "\";</script>");

                } else {
                    StringBuilder stringBuffer = new StringBuilder();
                    appendWarningMessage(stringBuffer, cT);
                    writeBuilder(printout, stringBuffer);
                }
            } else {
                cT.setScriptBuffer(exc.getMessage());
                setHtmlContentType(rs);
                setNoCacheHeaders(rs);
                printLine(rs.getWriter(), "<script type=\"text/javascript\"> window.location=\"login.jsp" + (s.isEmpty() ? "" : "?dt=1" + s) + "\";</script>");
            }
        }

    }

    // Returns the digest as 40 lowercase hex characters, high nibble first. The & 0xF mask handles
    // negative bytes: 0xAF (-81) gives (b >> 4) & 0xF = 10, written as a, and b & 0xF = 15,
    // written as f.
    private static String sha1Hex(String value) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Execute the user login process";
    }

}
