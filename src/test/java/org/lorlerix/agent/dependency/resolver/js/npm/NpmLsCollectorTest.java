/*
 * Integration tests for NpmLsCollector. They build a small node_modules layout in a temporary
 * folder, run the real npm against it and check the DependencyInfo trees that come back. Every
 * test starts from the same fixture and full settings map written before each test, then changes
 * only the keys it exercises before creating a collector. Together they cover production and dev
 * scopes, dedup and its removal, dependency cycles, missing packages under three error settings, a
 * forced program exit and a timeout.
 */
package org.lorlerix.agent.dependency.resolver.js.npm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.js.npm.example.NpmLsExample;
import org.lorlerix.utils.StatusCode;

// Runs npm from PATH: the README's test command puts npm 8 first.
class NpmLsCollectorTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so fixtures never carry over
     * between tests.
     */
    @TempDir
    Path dir;
    /**
     * JUnit creates a new test instance per test method, so each test starts from the defaults
     * below.
     */
    Map<String, Object> settings = new HashMap<>();

    /**
     * The root's argument closes its dependencies object early and adds a devDependencies key,
     * because writePackage pastes the text verbatim before the final brace.
     */
    @BeforeEach
    void writeProject() throws IOException {
        // app -> @s/c, a -> (x, a/node_modules/y), b -> x; dev: d
        writePackage(dir, "app", "1.0.0", "{\"a\":\"1.0.0\",\"b\":\"1.0.0\",\"@s/c\":\"2.0.0\"},\"devDependencies\":{\"d\":\"1.0.0\"}");
        writePackage(dir.resolve("node_modules/a"), "a", "1.0.0", "{\"x\":\"1.0.0\",\"y\":\"2.0.0\"}");
        // Nested under a's node_modules, so y belongs to a alone and is resolved from that path.
        writePackage(dir.resolve("node_modules/a/node_modules/y"), "y", "2.0.0", "{}");
        writePackage(dir.resolve("node_modules/b"), "b", "1.0.0", "{\"x\":\"1.0.0\"}");
        // Hoisted to the top-level node_modules, so both a and b resolve the same x and it appears
        // twice in the tree.
        writePackage(dir.resolve("node_modules/x"), "x", "1.0.0", "{}");
        writePackage(dir.resolve("node_modules/@s/c"), "@s/c", "2.0.0", "{}");
        writePackage(dir.resolve("node_modules/d"), "d", "1.0.0", "{}");
        // npm.failOnNpmLsErrors is left unset here, so the missing-package test can compare unset
        // against an explicit false.
        settings.put("npm.timeoutDependenciesCollectorInSeconds", 60);
        settings.put("npm.includeDevDependencies", false);
        settings.put("npm.ignoreNpmLsErrors", false);
        settings.put("npm.ignoreScripts", false);
        settings.put("npm.removeDuplicateDependencies", false);
    }

    private static void writePackage(Path folder, String name, String version, String dependencies) throws IOException {
        Files.createDirectories(folder);
        // Built by string concatenation, so names, versions and dependency text must need no JSON
        // escaping.
        Files.writeString(folder.resolve("package.json"),
                "{\"name\":\"" + name + "\",\"version\":\"" + version + "\",\"dependencies\":" + dependencies + "}");
    }

    private List<String> names(Collection<DependencyInfo> dependencies) {
        // Appending ' deduped' lets one list comparison check both order and the dedup flags.
        return dependencies.stream().map(dep -> dep.getGroupId() + (dep.isDeduped() ? " deduped" : ""))
                .collect(Collectors.toList());
    }

    @Test
    void collectsTheProductionTree() {
        List<DependencyInfo> deps = new NpmLsCollector(settings).collectDependencies(dir.toString(), false);
        // d is only a dev dependency, so it must be absent when dev dependencies are excluded.
        assertEquals(List.of("@s/c", "a", "b"), names(deps));
        DependencyInfo scoped = deps.get(0);
        assertEquals("2.0.0", scoped.getVersion());
        // The scope is dropped from the file name, as getNpmArtifactId does with '@s/c' and
        // '2.0.0'.
        assertEquals("c-2.0.0.tgz", scoped.getFilename());
        assertEquals(DependencyType.NPM, scoped.getDependencyType());
        assertEquals(dir.resolve("package.json").toString(), scoped.getDependencyFile());
        // Only the form is pinned: 40 lowercase hex characters, as calculateAdditionalSha1
        // produces.
        assertTrue(scoped.getAdditionalSha1().matches("[0-9a-f]{40}"));
        List<DependencyInfo> aChildren = new ArrayList<>(deps.get(1).getChildren());
        // x is expanded here, under a, because a comes before b in breadth-first order; y follows
        // as a's private copy.
        assertEquals(List.of("x", "y"), names(aChildren));
        // The nested path tells this y apart from a hoisted package in the top-level node_modules.
        assertEquals(dir.resolve("node_modules/a/node_modules/y/package.json").toString(), aChildren.get(1).getSystemPath());
    }

    @Test
    void includesDevDependencies() {
        settings.put("npm.includeDevDependencies", true);
        List<DependencyInfo> deps = new NpmLsCollector(settings).collectDependencies(dir.toString(), false);
        // With dev dependencies included, d is added after the production ones.
        assertEquals(List.of("@s/c", "a", "b", "d"), names(deps));
    }

    @Test
    void dedupesRepeatedPackages() throws IOException {
        List<DependencyInfo> deps = new NpmLsCollector(settings).collectDependencies(dir.toString(), false);
        // The third top-level entry is b, and its x is a childless copy because x was already
        // expanded under a.
        assertEquals(List.of("x deduped"), names(deps.get(2).getChildren()));

        settings.put("npm.removeDuplicateDependencies", true);
        NpmLsCollector collector = new NpmLsCollector(settings);
        // With removal on and impact analysis off, the deduped x is removed from b's children.
        assertEquals(List.of(), names(collector.collectDependencies(dir.toString(), false).get(2).getChildren()));
        // With impact analysis on, deduped entries stay even though removal is enabled.
        assertEquals(List.of("x deduped"), names(collector.collectDependencies(dir.toString(), true).get(2).getChildren()));
        // The same collector, once called with impact analysis, keeps deduped entries on later
        // calls without it, so the collector carries state between calls.
        assertEquals(List.of("x deduped"), names(collector.collectDependencies(dir.toString(), false).get(2).getChildren()));

        // A second project inside the fixture where a and b depend on each other.
        Path cycle = dir.resolve("cycle");
        writePackage(cycle, "app", "1.0.0", "{\"a\":\"1.0.0\",\"b\":\"1.0.0\"}");
        writePackage(cycle.resolve("node_modules/a"), "a", "1.0.0", "{\"b\":\"1.0.0\"}");
        writePackage(cycle.resolve("node_modules/b"), "b", "1.0.0", "{\"a\":\"1.0.0\"}");
        // Reset because the previous block turned removal on.
        settings.put("npm.removeDuplicateDependencies", false);
        deps = new NpmLsCollector(settings).collectDependencies(cycle.toString(), false);
        assertEquals(List.of("a", "b"), names(deps));
        // Both a and b are expanded at the top first, so each one's child is a deduped copy and
        // the tree ends instead of looping.
        assertEquals(List.of("b deduped"), names(deps.get(0).getChildren()));
        assertEquals(List.of("a deduped"), names(deps.get(1).getChildren()));
    }

    @Test
    void missingPackageFailsUnlessErrorsAreIgnored() throws IOException {
        // Rewrites b to also need m, which has no folder, so npm reports a missing package.
        writePackage(dir.resolve("node_modules/b"), "b", "1.0.0", "{\"x\":\"1.0.0\",\"m\":\"1.0.0\"}");
        // With errors neither ignored nor explicitly allowed, the collector returns null.
        assertNull(new NpmLsCollector(settings).collectDependencies(dir.toString(), false));

        settings.put("npm.ignoreNpmLsErrors", true);
        List<DependencyInfo> deps = new NpmLsCollector(settings).collectDependencies(dir.toString(), false);
        // With errors ignored the tree is still built, and the missing m is absent from b's
        // children.
        assertEquals(List.of("x deduped"), names(deps.get(2).getChildren()));

        settings.put("npm.ignoreNpmLsErrors", false);
        // An explicit false is treated differently from the unset key above: the full tree comes
        // back despite the npm error.
        settings.put("npm.failOnNpmLsErrors", false);
        deps = new NpmLsCollector(settings).collectDependencies(dir.toString(), false);
        assertEquals(List.of("@s/c", "a", "b"), names(deps));
        assertEquals(List.of("x deduped"), names(deps.get(2).getChildren()));
    }

    @Test
    void failOnNpmLsErrorsEndsTheProgram() throws Exception {
        writePackage(dir.resolve("node_modules/b"), "b", "1.0.0", "{\"x\":\"1.0.0\",\"m\":\"1.0.0\"}");
        // Runs NpmLsExample in a child JVM with the same Java and class path, because a program
        // that exits would otherwise end the test JVM.
        Process example = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), NpmLsExample.class.getName(),
                dir.toString(), "npm.failOnNpmLsErrors=true")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        // True only if the child ended within two minutes.
        assertTrue(example.waitFor(2, TimeUnit.MINUTES));
        // The exit status keeps only the low byte of the code.
        assertEquals(StatusCode.ERROR.getValue() & 0xFF, example.exitValue());
    }

    @Test
    void timeoutKillsNpm() {
        // A zero timeout kills npm unless it has already finished, so collection fails and returns
        // null.
        settings.put("npm.timeoutDependenciesCollectorInSeconds", 0);
        assertNull(new NpmLsCollector(settings).collectDependencies(dir.toString(), false));
    }
}
