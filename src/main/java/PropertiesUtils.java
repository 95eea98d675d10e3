/*
 * Converts a configuration file between the .properties and YAML formats and writes the result
 * next to the input with the other extension. run checks the arguments and charset, then
 * convertFile picks a direction by suffix. Going from properties to YAML, the lines read through
 * SystemPropertyUtils are sorted. Each call to nestDottedKeys then folds one dotted key segment
 * into an indented parent, and "=" finally becomes ": ". Going from YAML to properties, each
 * flattenYamlKeys call joins one indentation level onto its parent key, and ":" becomes "=". Both
 * directions stop after at most ten passes.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.boot.loader.util.SystemPropertyUtils;

public class PropertiesUtils {

    public static void main(String[] paramArray) throws Exception {
        run(paramArray);
    }

    private static void run(String[] paramArray) throws Exception {
        // With no arguments only usage examples are printed and nothing is converted.
        if (paramArray.length == 0) {
            System.out.println("e.g.yml->properties\njava -jar properties-yml.jar application.yml");
            System.out.println("e.g.yml->properties\njava -jar properties-yml.jar application.yml utf-8");

            System.out.println("e.g.properties->yml\njava -jar properties-yml.jar application.properties");
            System.out.println("e.g.properties->yml\njava -jar properties-yml.jar application.properties utf-8");
        } else if (paramArray[0].toLowerCase().endsWith(".yml") || paramArray[0].toLowerCase().endsWith(".properties")) {
            if (!new File(paramArray[0]).exists()) {
                System.out.println(paramArray[0] + " does not exist");
                // A missing input ends the JVM with status 0 before any output file is created.
                System.exit(0);
            }
            // The charset defaults to "utf-8" and is used both to read the input and to encode the
            // output; any arguments after the second are ignored.
            if (paramArray.length == 1) {
                convertFile(paramArray[0], "utf-8");
            } else {
                convertFile(paramArray[0], paramArray[1]);
            }

            // The message rebuilds the output name by cutting the suffix from the argument, so
            // "conf/app.yml" gives "conf/app.properties".
            if (paramArray[0].toLowerCase().endsWith(".yml")) {
                System.out.print(
                        paramArray[0].substring(0, paramArray[0].length() - ".yml".length()) + ".properties" + " has been generated");
            } else {
                System.out.print(
                        paramArray[0].substring(0, paramArray[0].length() - ".properties".length()) + ".yml" + " has been generated");
            }
        } else {
            System.out.println("The file type must end in \".yml\" or \".properties\"");
        }

    }

    private static void convertFile(String path, String charset) throws Exception {

        if (path.toLowerCase().endsWith(".yml")) {
            ymlToProperties(path, charset);

        } else if (path.toLowerCase().endsWith(".properties")) {
            propertiesToYml(path, charset);
        } else {
            throw new Exception("unsupported file type");
        }
    }

    private static void propertiesToYml(String path, String charset) throws Exception {
        File file = new File(path);
        List ymlList = SystemPropertyUtils.getYamlList(file, charset);

        // Blank lines are dropped so they don't split runs of keys that share a prefix.
        List copyList = new ArrayList();
        for (int i = 0; i < ymlList.size(); i++) {
            if (((String) ymlList.get(i)).trim().length() > 0) {
                copyList.add(ymlList.get(i));
            }
        }
        // Sorting puts keys with the same first segment next to each other, and nestDottedKeys
        // relies on this because it only groups consecutive lines. For example
        // "a.x=1","b=2","a.y=3" becomes "a.x=1","a.y=3","b=2", which yields a single "a: " parent.
        Collections.sort(copyList);
        // each pass nests one more key level, at most 10 passes
        for (int i = 0; i < 10 && nestDottedKeys(copyList); i++) {
        }
        String newPath = file.getAbsolutePath();
        // The text after the last "." of the absolute path is replaced, so "/cfg/app.properties"
        // becomes "/cfg/app.yml".
        newPath = newPath.substring(0, newPath.lastIndexOf(".")) + ".yml";
        FileOutputStream fileOutputStream = new FileOutputStream(newPath);
        String tempStr = null;
        for (int i = 0; i < copyList.size(); i++) {
            tempStr = ((String) copyList.get(i));

            // Only the first "=" is replaced, so "url=a=b" becomes "url: a=b". Lines without "=",
            // such as parent headers, stay as they are.
            int site = tempStr.indexOf("=");
            if (site > 0) {
                copyList.set(i,
                        tempStr.substring(0, site) + ": " + tempStr.substring(site + 1));
            }
        }
        for (int i = 0; i < copyList.size(); i++) {
            fileOutputStream.write((((String) copyList.get(i)) + "\r\n").getBytes(charset));
        }
        fileOutputStream.close();
    }

    /**
     * Splits off the leading dotted segment of each key and rewrites the list in place. Sorted
     * "server.host=x","server.port=80" become "server: ","  host=x","  port=80", and on a later
     * pass "  ssl.on=1" becomes "  ssl: ","    on=1".
     */
    private static boolean nestDottedKeys(List<String> paramList) {
        boolean flag = false;
        List tempList = new ArrayList();
        String keyName = null;
        for (int i = 0; i < paramList.size(); i++) {

            String tempLine = paramList.get(i);


            int areaIndex = tempLine.indexOf(".");

            // A "." after the "=" belongs to the value, as in "v=1.5", so the line is kept. A line
            // with a "." but no "=" is kept too, because indexOf returns -1.
            if (areaIndex > tempLine.indexOf("=")) {
                tempList.add(tempLine);
                continue;
            }
            if (areaIndex > 0) {
                String oldKeyName = tempLine.substring(0, areaIndex);
                if (keyName == null) {
                    keyName = oldKeyName;
                    tempList.add(keyName + ": ");
                    // leadingSpaces keeps the key's current indentation, and the extra two spaces
                    // push the child one level deeper.
                    tempLine = leadingSpaces(keyName) + tempLine.substring(areaIndex + 1);
                    tempList.add("  " + tempLine);
                } else if (keyName.equals(oldKeyName)) {
                    tempLine = leadingSpaces(keyName) + tempLine.substring(areaIndex + 1);
                    tempList.add("  " + tempLine);
                } else {
                    keyName = oldKeyName;
                    tempList.add(keyName + ": ");
                    tempLine = leadingSpaces(keyName) + tempLine.substring(areaIndex + 1);
                    tempList.add("  " + tempLine);
                }
            } else {
                // A line without a dotted key resets keyName, so a later line with the same prefix
                // gets a new header.
                keyName = null;
                tempList.add(tempLine);
            }
        }


        paramList.clear();
        for (int i = 0; i < tempList.size(); i++) {
            paramList.add((String) tempList.get(i));
            int areaIndex = ((String) tempList.get(i)).indexOf(".");
            // This also holds for a line that has "=" but no ".", since -1 is below any index, so
            // such lines keep the caller looping up to its cap.
            if (areaIndex < ((String) tempList.get(i)).indexOf("=")) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Returns as many spaces as str has leading spaces, e.g. "  b" gives "  " and "server" gives
     * "".
     */
    private static String leadingSpaces(String str) {
        int spaceNum = 0;
        String spaceStr = "";
        for (int i = 0, length = str.length(); i < length; i++) {
            if (str.startsWith(" ")) {
                spaceNum++;
                str = str.substring(1);
            }
        }

        for (int i = 0; i < spaceNum; i++) {
            spaceStr = spaceStr + " ";
        }
        return spaceStr;
    }

    private static void ymlToProperties(String path, String charset) throws IOException {

        File originalFile = new File(path);
        List<String> originalList = SystemPropertyUtils.getPropertyList(originalFile, charset);

        // each pass flattens one more key level, at most 10 passes
        for (int i = 0; i < 10; i++) {
            // Stops early once no non-comment line is still indented by two spaces.
            if (!flattenYamlKeys(originalList)) {
                break;
            }
        }

        String newPath = originalFile.getAbsolutePath();
        newPath = newPath.substring(0, newPath.lastIndexOf(".")) + ".properties";
        try (FileOutputStream fileOutputStream = new FileOutputStream(newPath)) {
            String tempStr = null;
            for (int i = 0; i < originalList.size(); i++) {
                tempStr = originalList.get(i);
                // A line with no ":", such as "---" or a list item, is written as it is.
                int splitPos = tempStr.indexOf(":");
                if (!tempStr.startsWith("#") && splitPos >= 0) {
                    tempStr = tempStr.substring(0, splitPos).trim() + "=" + tempStr.substring(splitPos + 1).trim();
                }
                fileOutputStream.write((tempStr + "\r\n").getBytes(charset));
            }
        }
    }

    /**
     * Joins one indentation level per call, so "server:","  ssl:","    on: true" become
     * "server.ssl:","  on: true", and the next call gives "server.ssl.on: true". Blank lines are
     * dropped and comments are trimmed.
     */
    private static boolean flattenYamlKeys(List<String> paramList) {

        boolean flag = false;

        List localList = new ArrayList();

        String keyName = null;
        for (int i = 0; i < paramList.size(); i++) {
            String tempStr = paramList.get(i);
            if (tempStr.trim().length() == 0) {
                continue;
            }

            if (tempStr.trim().startsWith("#")) {
                localList.add(tempStr.trim());
                continue;
            }
            if (!tempStr.startsWith(" ")) {
                if (tempStr.trim().endsWith(":")) {
                    // keyName stays set until the next unindented header, so every two-space child
                    // after it gets this prefix.
                    keyName = tempStr.trim().substring(0, tempStr.indexOf(":"));
                    if (i == paramList.size() - 1) {
                        localList.add(tempStr);
                        continue;
                    }
                    // A header followed by an indented or comment line is dropped, because its
                    // name reappears as the prefix of its children.
                    if (i + 1 >= paramList.size() ||
                            (!paramList.get(i + 1).startsWith("#")) && (!paramList.get(i + 1).startsWith(" "))) {
                        localList.add(tempStr);
                    }
                } else {
                    localList.add(tempStr);
                }
            } else if ((tempStr.startsWith("  ")) && (!tempStr.substring(2).startsWith(" "))) {
                tempStr = tempStr.substring(2);
                tempStr = keyName + "." + tempStr;
                localList.add(tempStr);
            } else {
                localList.add(tempStr.substring(2));
            }
        }

        paramList.clear();
        for (int i = 0; i < localList.size(); i++) {
            // Another pass is needed while any non-comment line still starts with two spaces.
            if ((!((String) localList.get(i)).trim().startsWith("#")) && (((String) localList.get(i)).startsWith("  "))) {
                flag = true;
            }
            paramList.add((String) localList.get(i));
        }
        return flag;
    }
}
