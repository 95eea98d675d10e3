package org.springframework.boot.loader.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the input files of PropertiesUtils: every line, blank lines and comments included, in a
 * list the caller may change.
 */
public class SystemPropertyUtils {

    /**
     * Lines of a .properties file, read in the given charset, to be turned into YAML.
     */
    public static List<String> getYamlList(File file, String charset) throws IOException {
        return new ArrayList<String>(Files.readAllLines(file.toPath(), Charset.forName(charset)));
    }

    /**
     * Lines of a .yml file, read in the given charset, to be turned into properties.
     */
    public static List<String> getPropertyList(File file, String charset) throws IOException {
        return new ArrayList<String>(Files.readAllLines(file.toPath(), Charset.forName(charset)));
    }
}
