/*
 * Derives the npm tarball file name from a package name and version.
 */
package org.lorlerix.agent.dependency.resolver.npm;

public class NpmBomParser {

    // The npm tarball name: a scoped package "@scope/name" is published as "name-version.tgz".
    public static String getNpmArtifactId(String name, String version) {
        // '@s/c' with '2.0.0' gives 'c-2.0.0.tgz'; with no slash lastIndexOf is -1 and the whole
        // name is kept.
        return name.substring(name.lastIndexOf('/') + 1) + "-" + version + ".tgz";
    }
}
