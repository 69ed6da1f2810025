/*
 * Names the kinds of checksum a DependencyInfo can store in its checksum map.
 */
package org.lorlerix.agent.api.model;

public enum ChecksumType {
    ADDITIONAL_SHA1
}
