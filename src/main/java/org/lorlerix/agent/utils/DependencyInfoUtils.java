/*
 * Shared helpers for building DependencyInfo data. One computes a SHA-1 fingerprint from a
 * package's coordinates and type. The other turns flat lookup maps (key to node, key to child
 * keys) into a tree in which each key is expanded once.
 */
package org.lorlerix.agent.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;

public class DependencyInfoUtils {

    /**
     * Hashes the UTF-8 text 'groupId_version_TYPE', so ('x', '1.0.0', NPM) hashes 'x_1.0.0_NPM'.
     * HexFormat.of() yields 40 lowercase hex characters.
     */
    public static String calculateAdditionalSha1(String groupId, String version, DependencyType dependencyType) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(String.join("_", groupId, version, dependencyType.name()).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected; it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static Collection<DependencyInfo> buildHierarchyTreeDeduped(Set<String> directKeys, Map<String, Set<String>> keyToChildren,
                                                                     Map<String, DependencyInfo> keyToDependencyInfo) {
        // Holds only the top-level nodes; deeper nodes hang off their parents' children lists.
        List<DependencyInfo> result = new ArrayList<>();
        // Breadth first, as npm prints its tree: the first occurrence of a key is expanded, later ones
        // are deduped copies without children, which also ends cycles. Keys may be null (missing
        // packages have no path), so the entries are SimpleEntry.
        Set<String> expanded = new HashSet<>();
        Queue<Map.Entry<String, Collection<DependencyInfo>>> queue = new ArrayDeque<>();
        // Each queue entry pairs a key with the list its node must be added to. All direct keys
        // are queued before any child, so a package that is both direct and nested expands at the
        // top.
        directKeys.forEach(key -> queue.add(new SimpleEntry<>(key, result)));
        while (!queue.isEmpty()) {
            Map.Entry<String, Collection<DependencyInfo>> entry = queue.poll();
            String key = entry.getKey();
            DependencyInfo dependencyInfo = keyToDependencyInfo.get(key);
            // A key with no node is dropped together with everything beneath it.
            if (dependencyInfo == null) {
                continue;
            }
            // Set.add is false on a repeat. With a to x, y and b to x, queue order a, b, x, y, x
            // expands x under a and gives b a deduped x.
            if (expanded.add(key)) {
                entry.getValue().add(dependencyInfo);
                for (String child : keyToChildren.getOrDefault(key, Collections.emptySet())) {
                    // Children are attached to the original node, so a node appears expanded once
                    // and only as copies elsewhere.
                    queue.add(new SimpleEntry<>(child, dependencyInfo.getChildren()));
                }
            } else {
                entry.getValue().add(dependencyInfo.dedupedCopy());
            }
        }
        return result;
    }
}
