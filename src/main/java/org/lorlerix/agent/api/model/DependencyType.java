/*
 * Package ecosystems a dependency can belong to; the constant's name also feeds the additional
 * SHA-1.
 */
package org.lorlerix.agent.api.model;

public enum DependencyType {
    NPM
}
