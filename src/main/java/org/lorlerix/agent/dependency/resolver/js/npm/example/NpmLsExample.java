/*
 * Command-line runner for NpmLsCollector. It builds a settings map with defaults, overrides them
 * from key=value arguments, collects the dependency tree of the given project folder and prints it
 * indented by depth. Argument values are typed from their text, so the collector receives Integer
 * and Boolean objects where it reads them. The tests also start it as a separate JVM to observe
 * its exit status.
 */
package org.lorlerix.agent.dependency.resolver.js.npm.example;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.js.npm.NpmLsCollector;

// Usage: NpmLsExample <project folder> [npm.setting=value ...] [enabledImpactAnalysis=true]
public class NpmLsExample {

    public static void main(String[] args) {
        Map<String, Object> settings = new HashMap<>();
        // The collector unboxes these, so each needs a value; npm.failOnNpmLsErrors stays out unless given.
        settings.put("npm.timeoutDependenciesCollectorInSeconds", 60);
        settings.put("npm.includeDevDependencies", false);
        settings.put("npm.ignoreNpmLsErrors", false);
        settings.put("npm.ignoreScripts", false);
        settings.put("npm.removeDuplicateDependencies", false);
        settings.put("enabledImpactAnalysis", false);
        // Starts at 1 because args[0] is the project folder.
        for (int i = 1; i < args.length; i++) {
            // A limit of 2 keeps any further '=' inside the value, so 'k=a=b' gives key 'k' and
            // value 'a=b'.
            String[] keyValue = args[i].split("=", 2);
            String value = keyValue[1];
            // '30' becomes Integer 30, '-5' becomes -5, 'true' becomes Boolean.TRUE, while 'TRUE'
            // or '1.5' stay Strings.
            settings.put(keyValue[0], value.matches("-?\\d+") ? Integer.valueOf(value)
                    : value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : value);
        }
        List<DependencyInfo> dependencies = new NpmLsCollector(settings)
                .collectDependencies(args[0], (Boolean) settings.get("enabledImpactAnalysis"));
        // A null list, unlike an empty one, signals that collection failed.
        if (dependencies == null) {
            System.out.println("No dependencies: 'npm ls' failed and its errors are not ignored");
            return;
        }
        if (!dependencies.isEmpty()) {
            System.out.println("Dependency file: " + dependencies.get(0).getDependencyFile());
        }
        print(dependencies, "");
    }

    /**
     * Depth-first, two spaces deeper per level, so deduped copies show with no lines under them.
     */
    private static void print(Collection<DependencyInfo> dependencies, String indent) {
        for (DependencyInfo dep : dependencies) {
            System.out.println(indent + dep.getGroupId() + " " + dep.getVersion() + " file=" + dep.getFilename()
                    + " type=" + dep.getDependencyType() + " optional=" + dep.getOptional() + " sha1=" + dep.getSha1()
                    + " additionalSha1=" + dep.getAdditionalSha1() + " systemPath=" + dep.getSystemPath()
                    + (dep.isDeduped() ? " (deduped)" : ""));
            print(dep.getChildren(), indent + "  ");
        }
    }
}
