/*
 * Holds one resolved dependency: its coordinates, file details, checksums and the dependencies it
 * pulls in, so a tree of these nodes describes a project's dependency graph. Nodes are mutable.
 * Setters fill in details after construction, and getChildren hands out the live list that tree
 * builders append to and pruners remove from. dedupedCopy produces a childless marker for a
 * package already shown elsewhere, so later steps can print it or drop it.
 */
package org.lorlerix.agent.api.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class DependencyInfo implements Cloneable {

    private String groupId;
    private String artifactId;
    private String version;
    private String filename;
    private String dependencyFile;
    private DependencyType dependencyType;
    private boolean optional;
    private String systemPath;
    private String sha1;
    private String additionalSha1;
    /**
     * One value per ChecksumType, kept apart from sha1 and additionalSha1; dedupedCopy gives each
     * copy its own map.
     */
    private Map<ChecksumType, String> checksums = new EnumMap<>(ChecksumType.class);
    /**
     * Live list owned by this node: tree builders append to it and JsUtils.removeDeduped removes
     * from it in place.
     */
    private Collection<DependencyInfo> children = new ArrayList<>();
    /**
     * Set only by dedupedCopy, never by a setter, so every node built through the constructor
     * starts as false.
     */
    private boolean deduped;

    public DependencyInfo(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    // A repeat of this dependency elsewhere in the tree: same fields, no children.
    public DependencyInfo dedupedCopy() {
        try {
            // Object.clone copies fields shallowly, so without the next two lines the copy would
            // share its checksum map and children list with the original.
            DependencyInfo copy = (DependencyInfo) super.clone();
            copy.checksums = new EnumMap<>(checksums);
            copy.children = new ArrayList<>();
            copy.deduped = true;
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable; it is rethrown unchecked so
            // callers need not handle it.
            throw new IllegalStateException(e);
        }
    }

    public void addChecksum(ChecksumType checksumType, String checksum) {
        checksums.put(checksumType, checksum);
    }

    public String getGroupId() {
        return groupId;
    }

    public String getVersion() {
        return version;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getDependencyFile() {
        return dependencyFile;
    }

    public void setDependencyFile(String dependencyFile) {
        this.dependencyFile = dependencyFile;
    }

    public DependencyType getDependencyType() {
        return dependencyType;
    }

    public void setDependencyType(DependencyType dependencyType) {
        this.dependencyType = dependencyType;
    }

    public boolean getOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public String getSystemPath() {
        return systemPath;
    }

    public void setSystemPath(String systemPath) {
        this.systemPath = systemPath;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getAdditionalSha1() {
        return additionalSha1;
    }

    public void setAdditionalSha1(String additionalSha1) {
        this.additionalSha1 = additionalSha1;
    }

    /**
     * Returns the list itself, not a copy, so anything added or removed through it changes this
     * node's subtree.
     */
    public Collection<DependencyInfo> getChildren() {
        return children;
    }

    public boolean isDeduped() {
        return deduped;
    }
}
