/*
 * Runs npm's ls command with JSON output in a project folder, parses the tree it reports, and
 * turns it into DependencyInfo objects. collectDependencies drives each run: executeNpmLs starts
 * the process, parseResultsAndCollectDeps parses and validates the output, and buildNpmLsTree
 * flattens the nested JSON into path-keyed maps via fetchChildrenAndInfo before
 * DependencyInfoUtils assembles the returned collection. The npmLsFailureStatus field is shared
 * across these steps: it is reset per call, set by validation or by an exception, and read at the
 * end to decide between a list and null. Constructor properties choose dev dependencies, error
 * tolerance, the install hint and duplicate removal.
 */
package org.lorlerix.agent.dependency.resolver.js.npm;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.js.JsUtils;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmLsJson;
import org.lorlerix.agent.dependency.resolver.npm.NpmBomParser;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.SystemExit;
import org.lorlerix.utils.SystemExitLogLevel;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.logger.LoggerFactory;

public class NpmLsCollector {

    private final Logger logger = LoggerFactory.getLogger(NpmLsCollector.class);
    public static final String LS_COMMAND = "ls";
    public static final String LS_PARAMETER_JSON = "--json";
    private static final String LS_PARAMETER_LONG = "--long";
    private static final String LS_ALL = "--all";
    /**
     * On Windows npm is launched through its .cmd wrapper, so the executable name depends on the
     * OS.
     */
    protected static final String NPM_COMMAND = OsUtils.isWindows() ? "npm.cmd" : "npm";
    protected static final String IGNORE_SCRIPTS = "--ignore-scripts";
    private static final String LS_ONLY_PROD_ARGUMENT = "--only=prod";

    /* --- Private members --- */
    private final FailErrorLevelHandler failErrorLevelHandler;
    private final boolean ignoreScripts;

    protected boolean includeDevDependencies;
    protected boolean ignoreNpmLsErrors;
    protected boolean npmLsFailureStatus;
    protected boolean removeDuplicateDependencies;
    protected long npmTimeOut;
    /**
     * Boxed so that null means the property was absent; only the constructor sets it, and only to
     * true, which enables the strict stderr check in validateNpmLsErrors.
     */
    private Boolean failOnNpmLsErrors;


    public NpmLsCollector(Map<String, Object> properties) {
        // Every property read here except npm.failOnNpmLsErrors is unboxed into a primitive field,
        // so each must be present with the cast type; the timeout arrives as an Integer and is
        // widened to long.
        this.npmTimeOut = (Integer)properties.get("npm.timeoutDependenciesCollectorInSeconds");
        this.includeDevDependencies = (Boolean)properties.get("npm.includeDevDependencies");
        this.ignoreNpmLsErrors = (Boolean)properties.get("npm.ignoreNpmLsErrors");
        Boolean failOnErrors = (Boolean)properties.get("npm.failOnNpmLsErrors");
        // When npm.failOnNpmLsErrors is set it overrides npm.ignoreNpmLsErrors: true forces errors
        // to count and turns on strict mode, false forces them to be ignored, absent leaves the
        // ignore flag as configured.
        if (failOnErrors != null) {
            if (failOnErrors) {
                ignoreNpmLsErrors = false;
                failOnNpmLsErrors = true;
            } else { // is false
                ignoreNpmLsErrors = true;
            }
        }
        this.ignoreScripts = (Boolean)properties.get("npm.ignoreScripts");
        this.npmLsFailureStatus = false;
        failErrorLevelHandler = FailErrorLevelHandler.getInstance();
        this.removeDuplicateDependencies = (Boolean)properties.get("npm.removeDuplicateDependencies");
    }

    public List<DependencyInfo> collectDependencies(String topFolder, boolean enabledImpactAnalysis) {
        logger.debug("NpmLsCollector - collectDependencies - Start {}", topFolder);
        List<DependencyInfo> dependencies = new LinkedList<>();
        // This writes the field, so duplicate removal stays off for every later call on this
        // instance too.
        if (enabledImpactAnalysis) {
            removeDuplicateDependencies = false;
        }
        // Reset so a failure from an earlier call on the same instance does not carry into this
        // one.
        npmLsFailureStatus = false;

        Command npmLsResult = executeNpmLs(topFolder);
        try {
            dependencies.addAll(parseResultsAndCollectDeps(topFolder, npmLsResult));
        } catch(Exception e) {
            npmLsFailureStatus = true; // error in npm ls command
            logger.debug("Error: ", e);
            String errorMsg = "Error getting dependencies after running '" + StringUtils.join(npmLsResult.getArgs(), " ")
                    + "' on " + topFolder + ", error : " + e.getMessage();
            failErrorLevelHandler.handleFailErrorLevel(errorMsg, logger, "error", enabledImpactAnalysis);
        }
        // A failure that is not ignored yields null rather than an empty list; with errors ignored
        // the caller gets whatever was collected, possibly empty.
        if (npmLsFailureStatus && !ignoreNpmLsErrors) {
            logger.debug("NpmLsCollector - collectDependencies - End, Failed");
            failErrorLevelHandler.handleFailErrorLevel("npm.resolveDependencies = true, but there was an error in 'npm ls' command",
                    logger, "error", enabledImpactAnalysis);
            return null;
        }
        logger.debug("NpmLsCollector - collectDependencies - End");
        return dependencies;
    }

    private Command executeNpmLs(String topFolder) {
        // --all lists the whole tree instead of only top-level packages, and --long adds the
        // extended fields per package.
        Command npmLsCmd = new Command(topFolder, NPM_COMMAND, LS_COMMAND, LS_ALL, LS_PARAMETER_JSON, LS_PARAMETER_LONG);
        if (!this.includeDevDependencies) {
            // --only=prod limits the listing to production dependencies.
            npmLsCmd.addArgs(LS_ONLY_PROD_ARGUMENT);
        }
        String args = StringUtils.join(npmLsCmd.getArgs(), " ");
        logger.debug("Trying to collect dependencies via {}", args);
        npmLsCmd.setTimeout(npmTimeOut);
        // The JSON is read afterwards from the command's output file, so console printing is not
        // needed.
        npmLsCmd.setPrintOutput(false);
        npmLsCmd.execute();
        return npmLsCmd;
    }

    private List<DependencyInfo> parseResultsAndCollectDeps(String topFolder, Command npmLsResult) {
        List<DependencyInfo> dependencies = new LinkedList<>();
        NpmLsJson npmLsJson = JsUtils.parseNpmLsOutput(npmLsResult.getOutputFile());
        boolean success = validateNpmLsErrors(npmLsJson, topFolder, npmLsResult);
        // Failure counts only if validation failed and errors are not ignored; when ignored,
        // whatever JSON was parsed is still turned into dependencies.
        npmLsFailureStatus = !success && !ignoreNpmLsErrors;
        if (npmLsJson != null && !npmLsJson.isEmptyObject() && !npmLsFailureStatus) {
            logger.debug("'npm ls' output is not empty");
            String pathToPackageJson = new File(topFolder, "package.json").getAbsolutePath();
            dependencies = getNpmLsJsonDependencies(npmLsJson, pathToPackageJson);
        }
        // An empty result covers both an unusable output and a tree with no packages; either way
        // the warning suggests an npm install, with --ignore-scripts when configured.
        if (dependencies.isEmpty()) {
            String args = StringUtils.join(npmLsResult.getArgs(), " ");
            String installArgs = StringUtils.join(getInstallParams(), " ");
            logger.warn("Failed getting dependencies after running '{}', try running {} in {} folder",
                    args, installArgs, topFolder);
        }
        return dependencies;
    }

    private String[] getInstallParams(){
        if(this.ignoreScripts){
            return new String[] {NPM_COMMAND, "install", IGNORE_SCRIPTS};
        }
        return new String[] {NPM_COMMAND, "install"};
    }

    private boolean validateNpmLsErrors(NpmLsJson npmLsJson, String rootDirectory, Command npmLsCmd) {
        // Parsed JSON plus a process without error means success without looking at stderr.
        boolean success = (npmLsJson != null) && (!npmLsCmd.isErrorInProcess());
        if (success) {
            return true;
        }
        String args = StringUtils.join(npmLsCmd.getArgs(), " ");
        logger.error("Found error in {} command", args);
        // Only strict mode inspects the error lines; otherwise the method returns false and the
        // caller decides by ignoreNpmLsErrors.
        if (failOnNpmLsErrors != null && failOnNpmLsErrors) {
            List<String> linesOfNpmLsJsonErrors = npmLsCmd.getErrorOutputLines();
            // A stderr line starting with "{" means the errors came as JSON, so ls is rerun
            // without --json or --long to get plain "npm ERR!" lines that the filter can read.
            boolean isNpm7 = linesOfNpmLsJsonErrors.stream()
                    .anyMatch(line -> line.startsWith("{"));
            if (isNpm7) {
                Command cmd = new Command(rootDirectory, NPM_COMMAND, LS_COMMAND, LS_ALL);
                if (!includeDevDependencies) {
                    cmd.addArgs(LS_ONLY_PROD_ARGUMENT);
                }
                logger.debug("running '{}' to check errors", StringUtils.join(cmd.getArgs(), " "));
                cmd.setTimeout(npmTimeOut);
                cmd.execute();
                linesOfNpmLsJsonErrors = cmd.getErrorOutputLines();
            }
            // With no error lines at all, success keeps the false value it had on reaching this
            // point.
            if (linesOfNpmLsJsonErrors != null && !linesOfNpmLsJsonErrors.isEmpty()) {
                List<String> checkList = removeNpmWarningLines(linesOfNpmLsJsonErrors);
                if (checkList.isEmpty()) {
                    success = true;
                } else {
                    success = false;
                    // Any error line that survives the filter ends the whole program rather than
                    // just this collection.
                    SystemExit.exit(StatusCode.ERROR, "Errors found in 'npm ls' command, while flag npm.failOnNpmLsErrors is true " +
                            "program will exit", SystemExitLogLevel.INFO, true);
                }
            }
        }
        return success;
    }

    private List<String> removeNpmWarningLines(List<String> linesOfNpmLsJsonErrors) {
        boolean isNpmNew = linesOfNpmLsJsonErrors.stream()
                .anyMatch(line -> line.startsWith("npm ERR! A complete log of this run"));
        if (isNpmNew) {
            // When the log-trailer line is present, the last two lines are dropped before
            // filtering; for five lines only the first three are kept.
            linesOfNpmLsJsonErrors = linesOfNpmLsJsonErrors.subList(0, linesOfNpmLsJsonErrors.size() - 2);
        }
        // Keeps real "npm ERR!" lines only, dropping the code line and extraneous or missing-peer
        // reports; stderr holding just "npm ERR! code X" and "npm ERR! extraneous: a" filters to
        // empty and so counts as success.
        return linesOfNpmLsJsonErrors.stream()
                .filter(line -> line.startsWith("npm ERR!")
                        && !line.startsWith("npm ERR! code")
                        && !line.contains("npm ERR! extraneous:")
                        && !line.contains("npm ERR! peer dep missing:"))
                .collect(Collectors.toList());
    }

    private List<DependencyInfo> getNpmLsJsonDependencies(NpmLsJson npmLsJson, String bomFilePath) {
        List<DependencyInfo> dependencies = new LinkedList<>();
        if (npmLsJson != null && !npmLsJson.isEmptyObject()) {
            dependencies = buildNpmLsTree(npmLsJson.getDependencies(), bomFilePath);
        }
        return dependencies;
    }

    private List<DependencyInfo> buildNpmLsTree(Map<String, NpmLsJson> npmLsDependencies, String bomFilePath) {
        // Direct dependencies are identified by the install paths of the top-level entries; the
        // LinkedHashSet keeps npm's order and drops repeated paths.
        Set<String> directDeps = npmLsDependencies.values().stream().map(NpmLsJson::getPath).collect(Collectors.toCollection(LinkedHashSet::new));
        Map<String, Set<String>> keyToChildren = new HashMap<>();
        Map<String, DependencyInfo> keyToDependencyInfo = new HashMap<>();
        fetchChildrenAndInfo(keyToChildren, npmLsDependencies, keyToDependencyInfo, bomFilePath);
        // Nodes are keyed by install path rather than name and version, so one package installed
        // in two folders stays two nodes.
        Collection<DependencyInfo> result = DependencyInfoUtils.buildHierarchyTreeDeduped(directDeps, keyToChildren, keyToDependencyInfo);
        if (this.removeDuplicateDependencies) {
            // Applied only when configured and impact analysis has not switched it off for this
            // instance.
            JsUtils.removeDeduped(result);
        }
        return new ArrayList<>(result);
    }

    private void fetchChildrenAndInfo(Map<String, Set<String>> keyToChildren, Map<String, NpmLsJson> npmLsDependencies,
                                      Map<String, DependencyInfo> keyToDependencyInfo, String bomFilePath) {
        for (Map.Entry<String, NpmLsJson> dependency : npmLsDependencies.entrySet()) {
            NpmLsJson depValue = dependency.getValue();
            // Only entries with a name and version, no peer-missing marker and no missing flag are
            // recorded; the others are logged and their subtrees are not walked.
            if (!depValue.nameVersionAreNull() && (depValue.getPeerMissing() == null) && !depValue.isMissing()) {
                String depPath = depValue.getPath();
                Map<String, NpmLsJson> children = depValue.getDependencies();
                Set<String> childrenPaths = children.values().stream().map(NpmLsJson::getPath).collect(Collectors.toCollection(LinkedHashSet::new));
                // The first entry with children seen for a path wins; a leaf's later copies carry the
                // same data. Children are still walked, so nested paths under a repeated entry are
                // recorded too.
                if (!keyToChildren.containsKey(depPath)) {
                    if (!childrenPaths.isEmpty()) {
                        keyToChildren.put(depPath, childrenPaths);
                    }
                    DependencyInfo depInfo = createDependencyInfoObj(depValue, bomFilePath);
                    keyToDependencyInfo.put(depPath, depInfo);
                }
                fetchChildrenAndInfo(keyToChildren, children, keyToDependencyInfo, bomFilePath);
            } else {
                // Missing packages come without a name, so the name is the key npm lists them under.
                String name = dependency.getKey();
                if (depValue.isMissing()) {
                    logger.warn("Unmet dependency --> {}", name);
                } else if (depValue.getPeerMissing() != null) {
                    logger.warn("Unmet dependency --> peer missing {}", name);
                }
            }
        }
    }

    private DependencyInfo createDependencyInfoObj(NpmLsJson npmLsObj, String bomFilePath) {
        String depName = npmLsObj.getName();
        String depVersion = npmLsObj.getVersion();
        // The same derived artifact id serves as both the artifact id and the filename below.
        String fileName = NpmBomParser.getNpmArtifactId(depName, depVersion);
        String path = npmLsObj.getPath();
        String sha1 = npmLsObj.getSha1();
        DependencyInfo depInfo = new DependencyInfo(depName, fileName, depVersion);
        depInfo.setFilename(fileName);
        depInfo.setDependencyFile(bomFilePath);
        depInfo.setDependencyType(DependencyType.NPM);
        depInfo.setOptional(npmLsObj.isOptional());
        // Points at the package.json inside the install folder; a relative path is resolved
        // against the working directory.
        if (path != null) {
            depInfo.setSystemPath(Paths.get(path, "package.json").toAbsolutePath().toString());
        }
        // The additional SHA-1 is set first; npm's own sha1 overwrites the default only when it is
        // non-empty.
        setAdditionalSha1(depInfo);
        if (StringUtils.isNotEmpty(sha1)) {
            depInfo.setSha1(sha1);
        }
        return depInfo;
    }

    private void setAdditionalSha1(DependencyInfo depInfo) {
        // Group id and version are lower-cased first, so values differing only in case give the
        // same checksum; both must be non-null here.
        String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(depInfo.getGroupId().toLowerCase(), depInfo.getVersion().toLowerCase(), depInfo.getDependencyType());
        depInfo.setAdditionalSha1(additionalSha1);
        depInfo.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
    }
}
