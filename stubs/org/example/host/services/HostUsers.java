// Stand-in for the host's users, login, permissions and security contexts, kept in memory.
package org.example.host.services;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.stash.exception.AuthorisationException;
import com.atlassian.stash.project.Project;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.EscalatedSecurityContext;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.PermissionValidationService;
import com.atlassian.stash.user.SecurityService;
import com.atlassian.stash.user.ServiceUser;
import com.atlassian.stash.user.ServiceUserCreateRequest;
import com.atlassian.stash.user.StashAuthenticationContext;
import com.atlassian.stash.user.StashUser;
import com.atlassian.stash.user.StashUserVisitor;
import com.atlassian.stash.user.UserAdminService;
import com.atlassian.stash.user.UserService;
import com.atlassian.stash.user.UserType;
import com.atlassian.stash.util.Operation;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Users with a password and one global permission. The user of a request is set by the host for
 * the request's thread; security contexts add permissions or switch users for one operation.
 * Permissions are global: a user's global permission decides for every project and repository.
 */
public class HostUsers implements StashAuthenticationContext, SecurityService, PermissionValidationService,
        UserService, UserAdminService, UserManager, LoginUriProvider {

    private final String baseUrl;
    private final Map<String, SimpleUser> users = new LinkedHashMap<String, SimpleUser>();
    private final Map<SimpleUser, String> passwords = new LinkedHashMap<SimpleUser, String>();
    private final ThreadLocal<StashUser> requestUser = new ThreadLocal<StashUser>();
    private final ThreadLocal<Deque<Context>> contexts = ThreadLocal.withInitial(ArrayDeque::new);

    public HostUsers(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Adds a person who logs in with this password and holds this global permission (or none). */
    public synchronized StashUser addUser(String name, String displayName, String email, String password, Permission permission) {
        SimpleUser user = new SimpleUser(users.size() + 1, name, displayName, email, UserType.NORMAL, permission);
        users.put(name, user);
        passwords.put(user, password);
        return user;
    }

    /** Returns the user whose name and password match, or null. */
    public synchronized StashUser authenticate(String name, String password) {
        SimpleUser user = users.get(name);
        return user != null && user.getType() == UserType.NORMAL && password != null && password.equals(passwords.get(user)) ? user : null;
    }

    /** Sets the user of the request this thread serves; null for anonymous. */
    public void setRequestUser(StashUser user) {
        requestUser.set(user);
        contexts.get().clear();
    }

    public StashUser getCurrentUser() {
        for (Context context : contexts.get()) {
            if (context.user != null) {
                return context.user;
            }
        }
        return requestUser.get();
    }

    public boolean isAuthenticated() {
        return getCurrentUser() != null;
    }

    /** True when the current user's own or escalated permissions grant this one. */
    public boolean hasPermission(Permission permission) {
        for (Context context : contexts.get()) {
            for (Permission granted : context.permissions) {
                if (granted.implies(permission)) {
                    return true;
                }
            }
        }
        StashUser user = getCurrentUser();
        Permission own = user instanceof SimpleUser ? ((SimpleUser) user).permission : null;
        return own != null && own.implies(permission);
    }

    public EscalatedSecurityContext withPermission(Permission permission, String reason) {
        return new Context(null, permission);
    }

    public EscalatedSecurityContext impersonating(StashUser user, String reason) {
        return new Context(user, null);
    }

    public void validateAuthenticated() {
        if (!isAuthenticated()) {
            throw new AuthorisationException("You are not logged in");
        }
    }

    public void validateForGlobal(Permission permission) {
        validate(permission);
    }

    /**
     * The project is ignored: the permission is checked only against the current user's global and
     * escalated permissions, whereas the host's service checks it on that project.
     */
    public void validateForProject(Project project, Permission permission) {
        validate(permission);
    }

    /**
     * The repository is ignored in the same way, while the host's service checks the permission on
     * that repository.
     */
    public void validateForRepository(Repository repository, Permission permission) {
        validate(permission);
    }

    private void validate(Permission permission) {
        if (!hasPermission(permission)) {
            throw new AuthorisationException("You need " + permission + " permission");
        }
    }

    public synchronized Set<StashUser> getUsersByName(Set<String> names) {
        Set<StashUser> result = new HashSet<StashUser>();
        for (String name : names) {
            if (users.containsKey(name)) {
                result.add(users.get(name));
            }
        }
        return result;
    }

    public synchronized ServiceUser getServiceUserByName(String name) {
        SimpleUser user = users.get(name);
        return user != null && user.getType() == UserType.SERVICE ? user : null;
    }

    public synchronized StashUser findUserByNameOrEmail(String nameOrEmail) {
        for (SimpleUser user : users.values()) {
            if (user.getName().equals(nameOrEmail) || nameOrEmail.equalsIgnoreCase(user.getEmailAddress())) {
                return user;
            }
        }
        return null;
    }

    public ServiceUser createServiceUser(String name) {
        return createServiceUser(new ServiceUserCreateRequest.Builder().name(name).displayName(name).build());
    }

    /** Needs ADMIN; the new account holds no permission of its own. */
    public synchronized ServiceUser createServiceUser(ServiceUserCreateRequest request) {
        validate(Permission.ADMIN);
        if (users.containsKey(request.getName())) {
            throw new IllegalArgumentException("User '" + request.getName() + "' already exists");
        }
        SimpleUser user = new SimpleUser(users.size() + 1, request.getName(), request.getDisplayName(),
                request.getEmailAddress(), UserType.SERVICE, null);
        users.put(user.getName(), user);
        return user;
    }

    /**
     * The request is ignored and the user of the current thread is returned; the host's user
     * manager finds the user of the given request.
     */
    public UserKey getRemoteUserKey(HttpServletRequest request) {
        StashUser user = getCurrentUser();
        return user == null ? null : new UserKey(user.getName());
    }

    public UserProfile getRemoteUser() {
        final StashUser user = getCurrentUser();
        if (user == null) {
            return null;
        }
        return new UserProfile() {
            public UserKey getUserKey() {
                return new UserKey(user.getName());
            }

            public String getUsername() {
                return user.getName();
            }
        };
    }

    public boolean isAdmin(UserKey userKey) {
        return holds(userKey, Permission.ADMIN);
    }

    public boolean isSystemAdmin(UserKey userKey) {
        return holds(userKey, Permission.SYS_ADMIN);
    }

    private synchronized boolean holds(UserKey userKey, Permission permission) {
        SimpleUser user = userKey == null ? null : users.get(userKey.getStringValue());
        return user != null && user.permission != null && user.permission.implies(permission);
    }

    public URI getLoginUri(URI returnUri) {
        return URI.create(baseUrl + "/login?next=" + URLEncoder.encode(String.valueOf(returnUri), StandardCharsets.UTF_8));
    }

    /** Runs operations with an added permission or as another user, on the calling thread. */
    private final class Context implements EscalatedSecurityContext {
        private final StashUser user;
        private final Set<Permission> permissions = new HashSet<Permission>();

        Context(StashUser user, Permission permission) {
            this.user = user;
            if (permission != null) {
                permissions.add(permission);
            }
        }

        public EscalatedSecurityContext withPermission(Permission permission) {
            Context context = new Context(user, permission);
            context.permissions.addAll(permissions);
            return context;
        }

        public <T, E extends Throwable> T call(Operation<T, E> operation) throws E {
            Deque<Context> stack = contexts.get();
            stack.push(this);
            try {
                return operation.perform();
            } finally {
                stack.pop();
            }
        }
    }

    private static final class SimpleUser implements ServiceUser {
        private final int id;
        private final String name;
        private final String displayName;
        private final String email;
        private final UserType type;
        private final Permission permission;

        SimpleUser(int id, String name, String displayName, String email, UserType type, Permission permission) {
            this.id = id;
            this.name = name;
            this.displayName = displayName;
            this.email = email;
            this.type = type;
            this.permission = permission;
        }

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getSlug() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getEmailAddress() {
            return email;
        }

        /**
         * Every user is active in this stub, while the host's users can be deactivated.
         */
        public boolean isActive() {
            return true;
        }

        public UserType getType() {
            return type;
        }

        public <T> T accept(StashUserVisitor<T> visitor) {
            return visitor.visit(this);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
