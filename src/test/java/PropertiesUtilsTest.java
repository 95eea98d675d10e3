/*
 * Exercises PropertiesUtils end to end through its main method, with input files in a JUnit
 * temporary directory and the converted file read back from beside them. The run helper swaps
 * System.out to capture what main prints. The convert helper builds the argument list, checks the
 * exact success message and returns the output file's lines. The cases cover the usage text, both
 * conversion directions, nesting at several depths with a round trip, a refused extension and a
 * non-default charset.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesUtilsTest {

    @TempDir
    Path dir;

    /** Runs the program as the command line does and returns what it printed. */
    private String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on and the bytes are decoded as UTF-8 later, so the capture and the
        // decoding must use the same charset.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            PropertiesUtils.main(args);
        } finally {
            // Restoring in finally keeps an exception from main from leaving System.out redirected
            // for later tests.
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    /** Writes text to input, converts it, with the charset argument if one is given, and reads the output. */
    private List<String> convert(String input, String output, String text, String... charset) throws Exception {
        // With no charset argument, the input is written as UTF-8 and the output is read back as
        // UTF-8, so these cases expect the program to use UTF-8 by default.
        String name = charset.length == 0 ? "utf-8" : charset[0];
        Path file = dir.resolve(input);
        Files.write(file, text.getBytes(name));
        String[] args = charset.length == 0 ? new String[] {file.toString()} : new String[] {file.toString(), name};
        // The comparison is exact and untrimmed, so the message must be printed with no trailing
        // line break.
        assertEquals(dir.resolve(output) + " has been generated", run(args));
        return Files.readAllLines(dir.resolve(output), Charset.forName(name));
    }

    @Test
    void noArgumentPrintsUsage() throws Exception {
        String usage = run();
        assertTrue(usage.contains("java -jar properties-yml.jar application.yml utf-8"), usage);
        assertTrue(usage.contains("java -jar properties-yml.jar application.properties utf-8"), usage);
    }

    @Test
    void ymlBecomesProperties() throws Exception {
        String yml = "# comment\n---\nserver:\n  port: 8080\n\nempty:\nspring:\n  datasource:\n"
                + "    url: jdbc:mysql://localhost:3306/db\n    username:\n";
        // Comment and "---" lines pass through unchanged, the blank line is dropped, and a key
        // with no value becomes "key=".
        assertEquals(Arrays.asList("# comment", "---", "server.port=8080", "empty=",
                "spring.datasource.url=jdbc:mysql://localhost:3306/db", "spring.datasource.username="),
                convert("application.yml", "application.properties", yml));
    }

    @Test
    void propertiesBecomeYml() throws Exception {
        String properties = "spring.datasource.username=root\nserver.port=8080\n\nspring.datasource.url=jdbc:h2:mem\nname=a.b=c\n";
        // Roots and children come out in alphabetical order. "name=a.b=c" splits at the first '='
        // only, and the blank line is dropped.
        assertEquals(Arrays.asList("name: a.b=c", "server: ", "  port: 8080", "spring: ", "  datasource: ",
                "    url: jdbc:h2:mem", "    username: root"),
                convert("application.properties", "application.yml", properties));
    }

    @Test
    void keysNestUnderTheirOwnParentAtAnyDepthAndConvertBack() throws Exception {
        List<String> properties = Arrays.asList("a.b.x=1", "c.b.y=2", "logging.level.com.x.y=DEBUG");
        // Both "a" and "c" get their own "b" block rather than sharing one.
        assertEquals(Arrays.asList("a: ", "  b: ", "    x: 1", "c: ", "  b: ", "    y: 2", "logging: ", "  level: ",
                "    com: ", "      x: ", "        y: DEBUG"),
                convert("app.properties", "app.yml", String.join("\n", properties)));
        // Converting the generated YAML back overwrites app.properties, which must then match the
        // original lines.
        run(dir.resolve("app.yml").toString());
        assertEquals(properties, Files.readAllLines(dir.resolve("app.properties")));
    }

    @Test
    void otherExtensionIsRefused() throws Exception {
        assertEquals("The file type must end in \".yml\" or \".properties\"", run("application.txt").trim());
    }

    @Test
    void charsetArgumentIsUsedForReadingAndWriting() throws Exception {
        // The Chinese text survives only if the GBK argument is used for both reading and writing.
        assertEquals(Arrays.asList("app: ", "  name: 中文"), convert("gbk.properties", "gbk.yml", "app.name=中文\n", "GBK"));
    }
}
