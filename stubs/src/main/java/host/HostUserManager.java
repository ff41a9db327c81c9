// Stand-in for the host's users: "user.<name>=<password>,<group>,..." lines, the login kept in the session.
package host;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.Value;

public class HostUserManager implements UserManager {

    public static final String SESSION_USER = "host.user";
    public static final String ADMINISTRATORS = "jira-administrators";
    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

    // name -> password, then groups
    private final Map<String, List<String>> users = new HashMap<>();

    public HostUserManager(Properties properties) {
        properties.stringPropertyNames().stream()
                .filter(name -> name.startsWith("user."))
                .forEach(name -> users.put(name.substring(5), Arrays.asList(properties.getProperty(name).split(","))));
    }

    public static void setCurrentRequest(HttpServletRequest request) {
        CURRENT_REQUEST.set(request);
    }

    // the host's own login; it also makes this the request that tells the remote user
    public void login(HttpServletRequest request) {
        setCurrentRequest(request);
        String username = request.getParameter("os_username");
        List<String> user = users.get(username);
        if (user != null && user.get(0).equals(request.getParameter("os_password"))) {
            request.getSession().setAttribute(SESSION_USER, username);
        }
    }

    @Override
    public UserProfile getRemoteUser() {
        HttpServletRequest request = CURRENT_REQUEST.get();
        HttpSession session = request == null ? null : request.getSession(false);
        return session == null ? null : getUserProfile((String) session.getAttribute(SESSION_USER));
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return users.containsKey(username) ? new HostUserProfile(new UserKey(username), username) : null;
    }

    @Override
    public boolean isUserInGroup(UserKey userKey, String group) {
        List<String> user = users.get(userKey.getStringValue());
        return user != null && user.subList(1, user.size()).contains(group);
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        // Admin rights follow only from membership of jira-administrators here, whereas SAL's
        // isAdmin answers from the host's own admin permission.
        return isUserInGroup(userKey, ADMINISTRATORS);
    }

    @Value
    private static class HostUserProfile implements UserProfile {
        UserKey userKey;
        String username;
    }
}
