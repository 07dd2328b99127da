// Stand-in for the LuckPerms plug-in (it cannot be had here): the groups and users it would load, kept
// in memory behind the served LuckPerms API. Members the plug-in does not call throw
// UnsupportedOperationException.
package stub.luckperms;

import static stub.luckperms.StubNode.unsupported;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.StubLuckPermsProvider;
import net.luckperms.api.actionlog.ActionLogger;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.messaging.MessagingService;
import net.luckperms.api.messenger.MessengerProvider;
import net.luckperms.api.metastacking.MetaStackFactory;
import net.luckperms.api.model.PlayerSaveResult;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.HeldNode;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.matcher.NodeMatcher;
import net.luckperms.api.node.matcher.NodeMatcherFactory;
import net.luckperms.api.node.types.DisplayNameNode;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.RegexPermissionNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;
import net.luckperms.api.platform.Platform;
import net.luckperms.api.platform.PlayerAdapter;
import net.luckperms.api.platform.PluginMetadata;
import net.luckperms.api.query.QueryOptionsRegistry;
import net.luckperms.api.track.TrackManager;
import stub.luckperms.StubHolder.StubGroup;
import stub.luckperms.StubHolder.StubUser;

public final class StubLuckPerms implements LuckPerms {
    private final Groups groups = new Groups();
    private final Users users = new Users();
    private final Registry registry = new Registry();

    private StubLuckPerms() {
    }

    /**
     * Starts LuckPerms with only the default group and registers it, so that LuckPermsProvider.get()
     * and Node.builder(key) work.
     */
    public static StubLuckPerms start() {
        StubLuckPerms luckPerms = new StubLuckPerms();
        luckPerms.groups.createAndLoadGroup("default");
        StubLuckPermsProvider.register(luckPerms);
        return luckPerms;
    }

    @Override
    public GroupManager getGroupManager() {
        return groups;
    }

    @Override
    public UserManager getUserManager() {
        return users;
    }

    @Override
    public NodeBuilderRegistry getNodeBuilderRegistry() {
        return registry;
    }

    @Override
    public String getServerName() {
        throw unsupported();
    }

    @Override
    public TrackManager getTrackManager() {
        throw unsupported();
    }

    @Override
    public <T> PlayerAdapter<T> getPlayerAdapter(Class<T> playerClass) {
        throw unsupported();
    }

    @Override
    public Platform getPlatform() {
        throw unsupported();
    }

    @Override
    public PluginMetadata getPluginMetadata() {
        throw unsupported();
    }

    @Override
    public EventBus getEventBus() {
        throw unsupported();
    }

    @Override
    public Optional<MessagingService> getMessagingService() {
        throw unsupported();
    }

    @Override
    public ActionLogger getActionLogger() {
        throw unsupported();
    }

    @Override
    public ContextManager getContextManager() {
        throw unsupported();
    }

    @Override
    public MetaStackFactory getMetaStackFactory() {
        throw unsupported();
    }

    @Override
    public CompletableFuture<Void> runUpdateTask() {
        throw unsupported();
    }

    @Override
    public void registerMessengerProvider(MessengerProvider messengerProvider) {
        throw unsupported();
    }

    @Override
    public QueryOptionsRegistry getQueryOptionsRegistry() {
        throw unsupported();
    }

    @Override
    public NodeMatcherFactory getNodeMatcherFactory() {
        throw unsupported();
    }

    /**
     * Groups by lower-cased name. Saving has nothing to write: the groups live only in memory.
     */
    static final class Groups implements GroupManager {
        private final Map<String, StubGroup> loaded = new LinkedHashMap<>();

        /**
         * As in LuckPerms, the name is checked at the call, and a group already there is returned.
         */
        @Override
        public CompletableFuture<Group> createAndLoadGroup(String name) {
            if (!name.matches("[A-Za-z0-9_-]+")) {
                throw new IllegalArgumentException("Invalid group name: '" + name + "'");
            }
            String key = name.toLowerCase(Locale.ROOT);
            return CompletableFuture.completedFuture(loaded.computeIfAbsent(key, StubGroup::new));
        }

        @Override
        public CompletableFuture<Void> saveGroup(Group group) {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<Void> deleteGroup(Group group) {
            loaded.remove(group.getName());
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public Group getGroup(String name) {
            return loaded.get(name.toLowerCase(Locale.ROOT));
        }

        @Override
        public Set<Group> getLoadedGroups() {
            return new LinkedHashSet<>(loaded.values());
        }

        @Override
        public CompletableFuture<Optional<Group>> loadGroup(String name) {
            throw unsupported();
        }

        @Override
        public CompletableFuture<Void> loadAllGroups() {
            throw unsupported();
        }

        @Override
        public <T extends Node> CompletableFuture<Map<String, Collection<T>>> searchAll(NodeMatcher<? extends T> matcher) {
            throw unsupported();
        }

        @Override
        public CompletableFuture<List<HeldNode<String>>> getWithPermission(String permission) {
            throw unsupported();
        }

        @Override
        public boolean isLoaded(String name) {
            throw unsupported();
        }
    }

    /**
     * Users by id. A user stays stored when unloaded, and is loaded again as it was.
     */
    static final class Users implements UserManager {
        private final Map<UUID, StubUser> stored = new HashMap<>();
        private final Set<UUID> loaded = new HashSet<>();

        /**
         * A new user holds group.default, as LuckPerms gives every new player.
         */
        @Override
        public CompletableFuture<User> loadUser(UUID uniqueId, String username) {
            StubUser user = stored.computeIfAbsent(uniqueId, id -> {
                StubUser created = new StubUser();
                created.data().add(Node.builder("group.default").build());
                return created;
            });
            loaded.add(uniqueId);
            return CompletableFuture.completedFuture(user);
        }

        /**
         * Null unless the user is loaded.
         */
        @Override
        public User getUser(UUID uniqueId) {
            return loaded.contains(uniqueId) ? stored.get(uniqueId) : null;
        }

        @Override
        public void cleanupUser(User user) {
            loaded.removeIf(id -> stored.get(id) == user);
        }

        @Override
        public CompletableFuture<Void> saveUser(User user) {
            // Saving a user writes nothing here, whereas LuckPerms writes the user's nodes to its
            // storage. Changes made through data() last only because the same StubUser object
            // stays in the stored map.
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<UUID> lookupUniqueId(String username) {
            throw unsupported();
        }

        @Override
        public CompletableFuture<String> lookupUsername(UUID uniqueId) {
            throw unsupported();
        }

        @Override
        public CompletableFuture<PlayerSaveResult> savePlayerData(UUID uniqueId, String username) {
            throw unsupported();
        }

        @Override
        public CompletableFuture<Void> deletePlayerData(UUID uniqueId) {
            throw unsupported();
        }

        @Override
        public CompletableFuture<Set<UUID>> getUniqueUsers() {
            throw unsupported();
        }

        @Override
        public <T extends Node> CompletableFuture<Map<UUID, Collection<T>>> searchAll(NodeMatcher<? extends T> matcher) {
            throw unsupported();
        }

        @Override
        public CompletableFuture<List<HeldNode<UUID>>> getWithPermission(String permission) {
            throw unsupported();
        }

        @Override
        public User getUser(String username) {
            throw unsupported();
        }

        @Override
        public Set<User> getLoadedUsers() {
            throw unsupported();
        }

        @Override
        public boolean isLoaded(UUID uniqueId) {
            throw unsupported();
        }
    }

    static final class Registry implements NodeBuilderRegistry {

        @Override
        public NodeBuilder<?, ?> forKey(String key) {
            // Every key gets this one KeyBuilder, whose build() picks the node's kind from the
            // key; in LuckPerms, forKey returns a builder of the kind the key names, such as a
            // PrefixNode.Builder for a prefix key.
            return new StubNode.KeyBuilder(key);
        }

        @Override
        public PermissionNode.Builder forPermission() {
            throw unsupported();
        }

        @Override
        public RegexPermissionNode.Builder forRegexPermission() {
            throw unsupported();
        }

        @Override
        public InheritanceNode.Builder forInheritance() {
            throw unsupported();
        }

        @Override
        public PrefixNode.Builder forPrefix() {
            throw unsupported();
        }

        @Override
        public SuffixNode.Builder forSuffix() {
            throw unsupported();
        }

        @Override
        public MetaNode.Builder forMeta() {
            throw unsupported();
        }

        @Override
        public WeightNode.Builder forWeight() {
            throw unsupported();
        }

        @Override
        public DisplayNameNode.Builder forDisplayName() {
            throw unsupported();
        }
    }
}
