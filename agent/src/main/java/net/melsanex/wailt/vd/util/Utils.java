/*
 * Static helpers for reading a launch command line. They expand "@file" arguments into that file's
 * tokens, pull -D system properties and the -jar target out of the resulting list, load properties
 * files, and build lists that skip nulls. expandArgs calls expandFile for each "@" argument.
 */
package net.melsanex.wailt.vd.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;

public class Utils {

    /**
     * Each match is one token plus trailing whitespace. A token is either a run that does not
     * start with a quote and ends at whitespace, or a quoted span up to the next quote. So a "b c"
     * d yields a, "b c", d, but -Dx="y z" splits into -Dx="y and z".
     */
    private static final Pattern QUOTED_REGEX = Pattern.compile("([^\"]\\S*|\".+?\")\\s*");

    @SafeVarargs
    public static <T> LinkedList<T> nonNullListOf(@Nullable T... entries) {
        LinkedList<T> list = new LinkedList<>();

        for (T entry : entries) {
            if (entry != null) {
                list.add(entry);
            }
        }

        return list;
    }

    /**
     * Only the first '=' splits, so -Dk=a=b gives k -> a=b; entries without '=' are skipped, and a
     * repeated name keeps its last value.
     */
    public static Map<String, String> parseSystemProperties(List<String> args) {
        Map<String, String> sysProps = new HashMap<>();

        for (String arg : args) {
            if (arg.startsWith("-D")) {
                int equalsIdx = arg.indexOf('=');
                if (equalsIdx == -1) continue;
                String name = arg.substring(2, equalsIdx);
                String value = arg.substring(equalsIdx + 1);
                sysProps.put(name, value);
            }
        }
        return sysProps;
    }

    /**
     * Returns the token after the first -jar that has a successor; a trailing -jar is ignored, and
     * null means no jar was found.
     */
    @Nullable
    public static String parseJarArgument(List<String> args) {

        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);

            if (arg.equals("-jar") && (i + 1) < args.size()) {
                i++;
                return args.get(i);
            }
        }

        return null;
    }

    public static List<String> expandArgs(Path rootDir, String... args) throws IOException {
        List<String> ret = new ArrayList<>(args.length);

        for (String arg : args) {
            if (arg.startsWith("@")) {
                ret.addAll(expandFile(rootDir.resolve(arg.substring(1))));
            } else {
                ret.add(arg);
            }
        }

        return ret;
    }

    /**
     * Expand args taking into account both quoted multi-args and
     * file loaded arguments
     *
     * @param path to file containing arguments
     * @return list of all parsed arguments
     */
    public static List<String> expandFile(Path path) throws IOException {
        List<String> lines = Files.readAllLines(path);
        List<String> ret = new LinkedList<>();

        for (String line : lines) {
            if (line.isEmpty()) {
                continue;
            }

            // A # anywhere cuts the rest of the line, even inside quotes; lines that start with #
            // or hold only a comment are dropped.
            int commentIdx = line.indexOf("#");
            if (commentIdx == 0) {
                continue;
            } else if (commentIdx != -1) {
                line = line.substring(0, commentIdx);
                if (line.isEmpty()) {
                    continue;
                }
            }

            // Lines containing a space are split by QUOTED_REGEX and lose every quote character; a
            // line without a space is kept whole, so "abc" stays quoted.
            if (line.contains(" ")) {
                Matcher matcher = QUOTED_REGEX.matcher(line);
                while (matcher.find()) {
                    ret.add(matcher.group(1).replace("\"", ""));
                }
                continue;
            }

            ret.add(line);
        }

        return ret;
    }

    public static Properties loadProps(Path path) throws IOException {
        return loadProps(Files.newInputStream(path));
    }

    /**
     * Closing the reader also closes the stream, including the one the Path overload opens;
     * decoding uses the platform default charset.
     */
    public static Properties loadProps(InputStream is) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            Properties props = new Properties();
            props.load(reader);
            return props;
        }
    }

}
