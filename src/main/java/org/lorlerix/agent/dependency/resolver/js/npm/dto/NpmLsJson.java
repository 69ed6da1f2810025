/*
 * Gson target for the JSON that 'npm ls' prints. Each instance is one package, and the
 * dependencies map nests child nodes by package name, so a single parse yields the whole tree.
 * Fields are filled by reflection, have no setters, and are read through getters.
 */
package org.lorlerix.agent.dependency.resolver.js.npm.dto;

import java.util.Collections;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

// One node of 'npm ls --json --long' output. Fields that are not listed here are ignored.
public class NpmLsJson {

    private String name;
    private String version;
    private String path;
    /**
     * Maps the JSON key '_shasum' onto sha1.
     */
    @SerializedName("_shasum")
    private String sha1;
    private boolean optional;
    private boolean missing;
    /**
     * Typed Object so that any JSON value under this key parses without error.
     */
    private Object peerMissing;
    private Map<String, NpmLsJson> dependencies;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }

    public String getSha1() {
        return sha1;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isMissing() {
        return missing;
    }

    public Object getPeerMissing() {
        return peerMissing;
    }

    public Map<String, NpmLsJson> getDependencies() {
        // Never null, so callers can iterate leaf nodes without a check.
        return dependencies == null ? Collections.emptyMap() : dependencies;
    }

    public boolean isEmptyObject() {
        // True for a node parsed from '{}', where none of the three fields were present.
        return name == null && version == null && dependencies == null;
    }

    public boolean nameVersionAreNull() {
        return name == null || version == null;
    }
}
