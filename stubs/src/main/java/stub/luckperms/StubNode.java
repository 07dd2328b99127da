// Stand-in for the LuckPerms plug-in (it cannot be had here): immutable nodes, their builder and
// context sets, behind the served LuckPerms API. Members the plug-in does not call throw
// UnsupportedOperationException.
package stub.luckperms;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.luckperms.api.context.Context;
import net.luckperms.api.context.ContextSatisfyMode;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.context.MutableContextSet;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeEqualityPredicate;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.ScopedNode;
import net.luckperms.api.node.metadata.NodeMetadataKey;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;

/**
 * A node is equal to another by key, value, expiry and contexts.
 */
public abstract class StubNode implements Node {
    private final String key;
    private final boolean value;
    private final Instant expiry;
    private final Contexts contexts;

    private StubNode(KeyBuilder builder) {
        this.key = builder.key;
        this.value = builder.value;
        this.expiry = builder.expiry;
        this.contexts = new Contexts(builder.contexts);
    }

    static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not in the LuckPerms stand-in");
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean getValue() {
        return value;
    }

    @Override
    public boolean hasExpiry() {
        return expiry != null;
    }

    @Override
    public Instant getExpiry() {
        return expiry;
    }

    @Override
    public ImmutableContextSet getContexts() {
        return contexts;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof StubNode)) {
            return false;
        }
        StubNode node = (StubNode) other;
        return key.equals(node.key) && value == node.value && Objects.equals(expiry, node.expiry)
                && contexts.equals(node.contexts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, expiry, contexts);
    }

    @Override
    public boolean hasExpired() {
        throw unsupported();
    }

    @Override
    public Collection<String> resolveShorthand() {
        throw unsupported();
    }

    @Override
    public Duration getExpiryDuration() {
        throw unsupported();
    }

    @Override
    public <T> Optional<T> getMetadata(NodeMetadataKey<T> key) {
        throw unsupported();
    }

    @Override
    public boolean equals(Node other, NodeEqualityPredicate predicate) {
        throw unsupported();
    }

    /**
     * Any key but the kinds below.
     */
    public static final class Permission extends StubNode implements PermissionNode {
        private Permission(KeyBuilder builder) {
            super(builder);
        }

        @Override
        public String getPermission() {
            return getKey();
        }

        @Override
        public boolean isWildcard() {
            throw unsupported();
        }

        @Override
        public OptionalInt getWildcardLevel() {
            throw unsupported();
        }

        @Override
        public PermissionNode.Builder toBuilder() {
            return new PermissionBuilder(this);
        }
    }

    /**
     * A group.NAME key: membership of that group.
     */
    public static final class Inheritance extends StubNode implements InheritanceNode {
        private Inheritance(KeyBuilder builder) {
            super(builder);
        }

        @Override
        public String getGroupName() {
            return getKey().substring("group.".length());
        }

        @Override
        public InheritanceNode.Builder toBuilder() {
            throw unsupported();
        }
    }

    /**
     * A prefix., suffix., displayname., meta. or weight. key: data about the holder, not a permission.
     */
    @SuppressWarnings("rawtypes")
    public static final class Meta extends StubNode implements ScopedNode {
        private Meta(KeyBuilder builder) {
            super(builder);
        }

        @Override
        public NodeType getType() {
            throw unsupported();
        }

        @Override
        public NodeBuilder toBuilder() {
            throw unsupported();
        }
    }

    /**
     * Builds the kind of node that its key names.
     */
    @SuppressWarnings("rawtypes")
    public static final class KeyBuilder implements NodeBuilder {
        private static final List<String> META_PREFIXES = List.of("prefix.", "suffix.", "displayname.", "meta.", "weight.");

        private final String key;
        private boolean value = true;
        private Instant expiry;
        private final Map<String, Set<String>> contexts = new TreeMap<>();

        KeyBuilder(String key) {
            this.key = key;
        }

        @Override
        public KeyBuilder value(boolean value) {
            this.value = value;
            return this;
        }

        @Override
        public KeyBuilder expiry(long expiryEpochSecond) {
            this.expiry = Instant.ofEpochSecond(expiryEpochSecond);
            return this;
        }

        @Override
        public KeyBuilder withContext(String key, String value) {
            contexts.computeIfAbsent(key, k -> new TreeSet<>()).add(value);
            return this;
        }

        @Override
        public ScopedNode build() {
            if (key.startsWith("group.")) {
                return new Inheritance(this);
            }
            // A Meta node implements none of PrefixNode, SuffixNode, MetaNode, WeightNode or
            // DisplayNameNode. LuckPerms builds one of those typed nodes for such a key, so
            // instanceof checks and NodeType filters that would match there miss these nodes here.
            if (META_PREFIXES.stream().anyMatch(key::startsWith)) {
                return new Meta(this);
            }
            return new Permission(this);
        }

        @Override
        public KeyBuilder negated(boolean negated) {
            throw unsupported();
        }

        @Override
        public KeyBuilder expiry(TemporalAccessor expiry) {
            throw unsupported();
        }

        @Override
        public KeyBuilder expiry(TemporalAmount duration) {
            throw unsupported();
        }

        @Override
        public KeyBuilder clearExpiry() {
            throw unsupported();
        }

        @Override
        public KeyBuilder context(ContextSet contextSet) {
            contexts.clear();
            contextSet.toMap().forEach((key, values) -> contexts.put(key, new TreeSet<>(values)));
            return this;
        }

        @Override
        public KeyBuilder withContext(ContextSet contextSet) {
            throw unsupported();
        }

        @Override
        public KeyBuilder withMetadata(NodeMetadataKey key, Object metadata) {
            throw unsupported();
        }
    }

    /**
     * Starts from a permission node: its key, value, expiry and contexts.
     */
    static final class PermissionBuilder implements PermissionNode.Builder {
        private final KeyBuilder builder;

        private PermissionBuilder(StubNode node) {
            builder = new KeyBuilder(node.key).value(node.value).context(node.contexts);
            builder.expiry = node.expiry;
        }

        @Override
        public PermissionBuilder value(boolean value) {
            builder.value(value);
            return this;
        }

        @Override
        public PermissionBuilder expiry(long expiryEpochSecond) {
            builder.expiry(expiryEpochSecond);
            return this;
        }

        @Override
        public PermissionBuilder withContext(String key, String value) {
            builder.withContext(key, value);
            return this;
        }

        @Override
        public PermissionBuilder context(ContextSet contextSet) {
            builder.context(contextSet);
            return this;
        }

        @Override
        public PermissionNode build() {
            return (PermissionNode) builder.build();
        }

        @Override
        public PermissionBuilder permission(String permission) {
            throw unsupported();
        }

        @Override
        public PermissionBuilder negated(boolean negated) {
            throw unsupported();
        }

        @Override
        public PermissionBuilder expiry(TemporalAccessor expiry) {
            throw unsupported();
        }

        @Override
        public PermissionBuilder expiry(TemporalAmount duration) {
            throw unsupported();
        }

        @Override
        public PermissionBuilder clearExpiry() {
            throw unsupported();
        }

        @Override
        public PermissionBuilder withContext(ContextSet contextSet) {
            throw unsupported();
        }

        @Override
        public <T> PermissionBuilder withMetadata(NodeMetadataKey<T> key, T metadata) {
            throw unsupported();
        }
    }

    record Entry(String getKey, String getValue) implements Context {
    }

    /**
     * Each key with its sorted values; shown as key=value, key=value.
     */
    abstract static class ContextMap implements ContextSet {
        final Map<String, Set<String>> map = new TreeMap<>();

        @Override
        public Map<String, Set<String>> toMap() {
            return Collections.unmodifiableMap(map);
        }

        @Override
        public Iterator<Context> iterator() {
            List<Context> entries = new ArrayList<>();
            map.forEach((key, values) -> values.forEach(value -> entries.add(new Entry(key, value))));
            return entries.iterator();
        }

        @Override
        public boolean isEmpty() {
            return map.isEmpty();
        }

        @Override
        public String toString() {
            List<String> entries = new ArrayList<>();
            forEach(context -> entries.add(context.getKey() + "=" + context.getValue()));
            return String.join(", ", entries);
        }

        @Override
        public boolean isImmutable() {
            throw unsupported();
        }

        @Override
        public ImmutableContextSet immutableCopy() {
            throw unsupported();
        }

        @Override
        public Set<Context> toSet() {
            throw unsupported();
        }

        @Override
        public Map<String, String> toFlattenedMap() {
            throw unsupported();
        }

        @Override
        public boolean containsKey(String key) {
            throw unsupported();
        }

        @Override
        public Set<String> getValues(String key) {
            throw unsupported();
        }

        @Override
        public boolean contains(String key, String value) {
            throw unsupported();
        }

        @Override
        public boolean isSatisfiedBy(ContextSet other, ContextSatisfyMode mode) {
            throw unsupported();
        }

        @Override
        public int size() {
            throw unsupported();
        }
    }

    static final class Contexts extends ContextMap implements ImmutableContextSet {
        private Contexts(Map<String, Set<String>> contexts) {
            contexts.forEach((key, values) -> map.put(key, Collections.unmodifiableSet(new TreeSet<>(values))));
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Contexts && map.equals(((Contexts) other).map);
        }

        @Override
        public int hashCode() {
            return map.hashCode();
        }

        @Override
        public MutableContextSet mutableCopy() {
            return new MutableContexts(map);
        }
    }

    /**
     * A changeable copy of a node's contexts, to build another node with.
     */
    static final class MutableContexts extends ContextMap implements MutableContextSet {
        private MutableContexts(Map<String, Set<String>> contexts) {
            contexts.forEach((key, values) -> map.put(key, new TreeSet<>(values)));
        }

        @Override
        public void add(String key, String value) {
            map.computeIfAbsent(key, k -> new TreeSet<>()).add(value);
        }

        @Override
        public void removeAll(String key) {
            map.remove(key);
        }

        @Override
        public MutableContextSet mutableCopy() {
            throw unsupported();
        }

        @Override
        public void addAll(ContextSet contextSet) {
            throw unsupported();
        }

        @Override
        public void remove(String key, String value) {
            throw unsupported();
        }

        @Override
        public void clear() {
            throw unsupported();
        }
    }
}
