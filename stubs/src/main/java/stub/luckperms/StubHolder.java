// Stand-in for the LuckPerms plug-in (it cannot be had here): groups and users that hold nodes in
// memory, behind the served LuckPerms API. Members the plug-in does not call throw
// UnsupportedOperationException.
package stub.luckperms;

import static stub.luckperms.StubNode.unsupported;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;
import java.util.function.Predicate;

import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.DataType;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.data.TemporaryNodeMergeStrategy;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeEqualityPredicate;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.util.Tristate;

public abstract class StubHolder implements PermissionHolder {
    private final NodeMap data = new Nodes();
    private final NodeMap transientData = new Nodes();

    @Override
    public NodeMap data() {
        return data;
    }

    /**
     * Always empty here; getNodes reads it too.
     */
    @Override
    public NodeMap transientData() {
        return transientData;
    }

    /**
     * The value of the first node whose key starts with the prefix, or null.
     */
    String valueOf(String prefix) {
        return getNodes().stream().map(Node::getKey).filter(key -> key.startsWith(prefix))
                .map(key -> key.substring(prefix.length())).findFirst().orElse(null);
    }

    @Override
    public Identifier getIdentifier() {
        throw unsupported();
    }

    @Override
    public String getFriendlyName() {
        throw unsupported();
    }

    @Override
    public QueryOptions getQueryOptions() {
        throw unsupported();
    }

    @Override
    public CachedDataManager getCachedData() {
        throw unsupported();
    }

    @Override
    public NodeMap getData(DataType dataType) {
        throw unsupported();
    }

    @Override
    public SortedSet<Node> getDistinctNodes() {
        throw unsupported();
    }

    @Override
    public Collection<Node> resolveInheritedNodes(QueryOptions queryOptions) {
        throw unsupported();
    }

    @Override
    public SortedSet<Node> resolveDistinctInheritedNodes(QueryOptions queryOptions) {
        throw unsupported();
    }

    @Override
    public Collection<Group> getInheritedGroups(QueryOptions queryOptions) {
        throw unsupported();
    }

    @Override
    public void auditTemporaryNodes() {
        throw unsupported();
    }

    /**
     * The nodes in the order they were added. As in LuckPerms, a node is refused while one with the
     * same key and contexts is held.
     */
    static final class Nodes implements NodeMap {
        private final Set<Node> nodes = new LinkedHashSet<>();

        @Override
        public Collection<Node> toCollection() {
            return List.copyOf(nodes);
        }

        @Override
        public DataMutateResult add(Node node) {
            for (Node held : nodes) {
                if (held.getKey().equals(node.getKey()) && held.getContexts().equals(node.getContexts())) {
                    return DataMutateResult.FAIL_ALREADY_HAS;
                }
            }
            nodes.add(node);
            return DataMutateResult.SUCCESS;
        }

        @Override
        public DataMutateResult remove(Node node) {
            return nodes.remove(node) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
        }

        @Override
        public Map<ImmutableContextSet, Collection<Node>> toMap() {
            throw unsupported();
        }

        @Override
        public Tristate contains(Node node, NodeEqualityPredicate equalityPredicate) {
            throw unsupported();
        }

        @Override
        public DataMutateResult.WithMergedNode add(Node node, TemporaryNodeMergeStrategy strategy) {
            throw unsupported();
        }

        @Override
        public void clear() {
            throw unsupported();
        }

        @Override
        public void clear(Predicate<? super Node> test) {
            throw unsupported();
        }

        @Override
        public void clear(ContextSet contextSet) {
            throw unsupported();
        }

        @Override
        public void clear(ContextSet contextSet, Predicate<? super Node> test) {
            throw unsupported();
        }
    }

    /**
     * A group, named in lower case.
     */
    public static final class StubGroup extends StubHolder implements Group {
        private final String name;

        StubGroup(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * From a displayname.X node, else null.
         */
        @Override
        public String getDisplayName() {
            return valueOf("displayname.");
        }

        /**
         * From a weight.N node, else empty.
         */
        @Override
        public OptionalInt getWeight() {
            String weight = valueOf("weight.");
            return weight != null ? OptionalInt.of(Integer.parseInt(weight)) : OptionalInt.empty();
        }

        @Override
        public String getDisplayName(QueryOptions queryOptions) {
            throw unsupported();
        }
    }

    /**
     * A player's data; a new user is a member of the default group.
     */
    public static final class StubUser extends StubHolder implements User {

        /**
         * Every player here stays in the group that LuckPerms gives a new player.
         */
        @Override
        public String getPrimaryGroup() {
            return "default";
        }

        @Override
        public UUID getUniqueId() {
            throw unsupported();
        }

        @Override
        public String getUsername() {
            throw unsupported();
        }

        @Override
        public DataMutateResult setPrimaryGroup(String group) {
            throw unsupported();
        }
    }
}
