/*
 * Helpers for the npm resolver. One reads the JSON file that 'npm ls' wrote into an NpmLsJson
 * tree, and the other prunes deduped repeats from a built DependencyInfo tree. Both are stateless
 * statics.
 */
package org.lorlerix.agent.dependency.resolver.js;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmLsJson;
import org.lorlerix.utils.logger.LoggerFactory;

public class JsUtils {

    private static final Logger logger = LoggerFactory.getLogger(JsUtils.class);

    public static NpmLsJson parseNpmLsOutput(File outputFile) {
        // A null path or a folder gives null rather than an exception, the same result as
        // unreadable or malformed output, so callers check only for null.
        if (outputFile == null || !outputFile.isFile()) {
            return null;
        }
        try {
            // Gson returns null for an empty file too, so an empty output also reaches the caller
            // as null.
            return new Gson().fromJson(Files.readString(outputFile.toPath()), NpmLsJson.class);
        } catch (IOException | JsonParseException e) {
            logger.debug("Could not parse 'npm ls' output {}", outputFile, e);
            return null;
        }
    }

    public static void removeDeduped(Collection<DependencyInfo> dependencies) {
        // Works in place, so the collection and every children list must be modifiable. Deduped
        // nodes are removed first, so the recursion only descends into the nodes that are kept.
        dependencies.removeIf(DependencyInfo::isDeduped);
        dependencies.forEach(dependency -> removeDeduped(dependency.getChildren()));
    }
}
