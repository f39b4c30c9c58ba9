/*
 * Prepares Android resources and library classes for a plain JVM build. main first compares a
 * stamp of all inputs with the one saved by the last run, and returns early if nothing changed.
 * Otherwise it loads the framework's attribute names, which rewrite consults, then unpacks each
 * aar and writes aapt-compatible copies of its resources. It then generates local attrs, runs aapt
 * package and writes Robolectric's properties. The stamp is written last, so a run that throws
 * leaves the old stamp and the next build redoes everything. The static fields are shared state,
 * filled by main and readFrameworkAttrs before rewrite and stampOf read them.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (generate-sources), run as `java tools/AndroidBuild.java BASEDIR FRAMEWORK_RES_APK`:
 * unpacks the aars that maven-dependency-plugin copied to target/aar and target/aar-test (their classes into
 * target/classes and target/test-classes), rewrites copies of their res for Debian's aapt v1, runs aapt over the
 * manifest and src/main/res (R classes into target/generated-sources/r, resources into target/resources.ap_), and writes
 * Robolectric's test config. A stamp skips it when nothing changed.
 */
public class AndroidBuild {
    /**
     * Set at the start of main; stampOf and the output paths depend on them.
     */
    static Path base, target;
    /**
     * Empty until readFrameworkAttrs has run. rewrite drops or localises every android: name that
     * is not in this set, so it must be filled first.
     */
    static Set<String> frameworkAttrs = new HashSet<>();

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path frameworkRes = Paths.get(args[1]);
        List<Path> aars = list(target.resolve("aar"), ".aar");
        List<Path> testAars = list(target.resolve("aar-test"), ".aar");
        Set<String> mainNames = aars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        // Test aars that the main list already has are dropped, so only test-only libraries go to
        // test-classes.
        testAars.removeIf(p -> mainNames.contains(p.getFileName().toString()));

        String stamp = stampOf(aars, testAars);
        Path stampFile = target.resolve("android-build.stamp");
        Path rDir = target.resolve("generated-sources/r");
        // A matching stamp is not enough on its own: the generated R.java and a class unpacked
        // from the aars must still exist, so a cleaned target folder triggers a rebuild.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.exists(rDir.resolve("cn/evralin/pan/R.java"))
                && Files.exists(target.resolve("classes/androidx/core/app/NotificationCompat.class"))) {
            System.out.println("android resources up to date");
            return;
        }
        if (!Files.exists(frameworkRes)) {
            throw new IllegalStateException(frameworkRes + " missing: apt-get install aapt android-framework-res");
        }
        readFrameworkAttrs(frameworkRes);

        Path resOut = target.resolve("aar-res");
        // Cleared first, so resources of an aar that is no longer a dependency cannot reach aapt.
        deleteTree(resOut);
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        Set<String> localAttrs = new TreeSet<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replace(".aar", "");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                // Classes are unpacked for every aar, including those without resources.
                extractClasses(zip, target.resolve("classes"));
                String pkg = null;
                boolean hasRes = false;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.getName().equals("AndroidManifest.xml")) {
                        // The first package attribute in the aar's manifest is taken as its
                        // package name.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                        if (m.find()) pkg = m.group(1);
                    } else if (e.getName().startsWith("res/") && !e.isDirectory()) {
                        String rel = e.getName().substring(4);
                        // For example, "values-v21/values.xml" gives dir "values-v21", which
                        // keepDir then judges.
                        String dir = rel.substring(0, rel.indexOf('/'));
                        if (!keepDir(dir)) continue;
                        Path out = resOut.resolve(name).resolve("res").resolve(rel);
                        Files.createDirectories(out.getParent());
                        // XML under a values folder gets the values rules, other XML gets the
                        // layout rules, and binary files are copied byte for byte.
                        if (rel.endsWith(".xml")) {
                            Files.writeString(out, rewrite(read(zip, e), dir.startsWith("values"), localAttrs));
                        } else {
                            try (InputStream in = zip.getInputStream(e)) {
                                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                        hasRes = true;
                    }
                }
                // aapt also writes an R class for each listed package, so an aar's own R
                // references resolve even when it has only an R.txt.
                if (pkg != null && (hasRes || zip.getEntry("R.txt") != null)) {
                    packages.add(pkg);
                }
                if (hasRes) resDirs.add(resOut.resolve(name).resolve("res"));
            }
        }
        for (Path aar : testAars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                extractClasses(zip, target.resolve("test-classes"));
            }
        }
        // android:X attributes of styleables that API 29 lacks become local attrs (R.styleable.*_android_X stays)
        Path gen = resOut.resolve("_generated/res/values/attrs.xml");
        Files.createDirectories(gen.getParent());
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // The TreeSet yields each local attr once, in sorted order, however many styleables used
        // it.
        for (String a : localAttrs) sb.append("  <attr name=\"").append(a).append("\"/>\n");
        sb.append("</resources>\n");
        Files.writeString(gen, sb.toString());
        // Adds "_generated/res" as one more resource folder, after the aar folders.
        resDirs.add(gen.getParent().getParent());

        // Removes R files left from packages that are no longer listed.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        // -m writes R.java under package folders in -J. -I compiles against framework-res, and
        // --auto-add-overlay lets later -S folders add resources that earlier ones lack. aapt
        // gives precedence to the -S folder listed first, so src/main/res wins over the aar
        // resources added after it.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "-m",
                "-J", rDir.toString(), "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        for (Path d : resDirs) {
            cmd.add("-S");
            cmd.add(d.toString());
        }
        // app.sidebar3 is always added. The LinkedHashSet removes duplicate packages while keeping
        // first-seen order, and aapt takes the list joined with ':'.
        packages.add("app.sidebar3");
        cmd.add("--extra-packages");
        cmd.add(String.join(":", new LinkedHashSet<>(packages)));
        // aapt output goes straight to the build log. A non-zero exit stops the run before the
        // properties file and the stamp are written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric reads com/android/tools/test_config.properties from the test classpath,
        // which test-classes is part of, to find the manifest, the resource package and the R
        // package.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=cn.evralin.pan\n");
        Files.writeString(stampFile, stamp);
    }

    /**
     * Writes one line per existing input: path, size and modification time in milliseconds. The
     * aars come sorted from list and the resource files are sorted, so unchanged inputs always
     * give the same text. Touching any layout changes its time and forces a rebuild. This script
     * is an input too, so editing it reruns the build.
     */
    static String stampOf(List<Path> aars, List<Path> testAars) throws IOException {
        StringBuilder sb = new StringBuilder();
        List<Path> inputs = new ArrayList<>(aars);
        inputs.addAll(testAars);
        inputs.add(base.resolve("src/main/AndroidManifest.xml"));
        inputs.add(base.resolve("tools/AndroidBuild.java"));
        for (String d : List.of("src/main/res", "src/main/assets")) {
            if (Files.isDirectory(base.resolve(d))) {
                try (Stream<Path> s = Files.walk(base.resolve(d))) {
                    s.filter(Files::isRegularFile).sorted().forEach(inputs::add);
                }
            }
        }
        for (Path p : inputs) {
            if (Files.exists(p)) sb.append(p).append(' ').append(Files.size(p)).append(' ').append(Files.getLastModifiedTime(p).toMillis()).append('\n');
        }
        return sb.toString();
    }

    /** Keeps a res folder unless it is for a language or for an API level above framework-res (29). */
    static boolean keepDir(String dir) {
        // Index 0 is the resource type, so only qualifiers are tested. For example, "values-de" is
        // dropped as a language, "values-b+sr+Latn" as a BCP-47 tag, "drawable-v31" because 31 >
        // 29, while "values-v21" and "layout-land" are kept.
        String[] q = dir.split("-");
        for (int i = 1; i < q.length; i++) {
            if (q[i].matches("[a-z]{2,3}") || q[i].startsWith("b+") || q[i].matches("r[A-Z]{2}")) return false;
            Matcher m = Pattern.compile("v(\\d+)").matcher(q[i]);
            if (m.matches() && Integer.parseInt(m.group(1)) > 29) return false;
        }
        return true;
    }

    /**
     * Matches a macro element whose body is plain text without child tags.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    static Map<String, String> macros = new HashMap<>();

    /** The rewrites Debian's aapt v1 needs on newer library resources. */
    static String rewrite(String s, boolean values, Set<String> localAttrs) {
        Matcher mm = MACRO.matcher(s);
        while (mm.find()) macros.put(mm.group(1), mm.group(2));
        // Definitions are removed once recorded.
        s = MACRO.matcher(s).replaceAll("");
        if (s.contains("@macro/")) {
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
            StringBuilder out = new StringBuilder();
            while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), "@null")));
            m.appendTail(out);
            s = out.toString();
        }
        if (values) {
            // For example, <id name="x"/> becomes <item type="id" name="x"/>.
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // For example, <dimen name="w">50%</dimen> becomes an item of type dimen with format
            // fraction and body 50%.
            s = s.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            // style items for framework attributes API 29 lacks
            Matcher m = Pattern.compile("\\s*<item name=\"android:([A-Za-z_]+)\"[^>]*>[^<]*</item>").matcher(s);
            StringBuilder out = new StringBuilder();
            while (m.find()) m.appendReplacement(out, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
            m.appendTail(out);
            s = out.toString();
            // android: attrs inside declare-styleable: drop format, localise the unknown ones
            m = Pattern.compile("<attr ([^>]*?)name=\"android:([A-Za-z_]+)\"([^>]*?)(/?)>").matcher(s);
            out = new StringBuilder();
            while (m.find()) {
                String rest = (m.group(1) + m.group(3)).replaceAll("\\s*format=\"[^\"]*\"", "");
                rest = rest.isBlank() ? "" : " " + rest.trim();
                String name = m.group(2);
                if (frameworkAttrs.contains(name)) {
                    m.appendReplacement(out, Matcher.quoteReplacement("<attr name=\"android:" + name + "\"" + rest + m.group(4) + ">"));
                } else {
                    localAttrs.add("android_" + name);
                    m.appendReplacement(out, Matcher.quoteReplacement("<attr name=\"android_" + name + "\"" + rest + m.group(4) + ">"));
                }
            }
            m.appendTail(out);
            s = out.toString();
        } else {
            // Each referenced id becomes a declaration, so it exists wherever it is used, whatever
            // file defines it.
            s = s.replace("\"@id/", "\"@+id/");
            // Layout and other XML lose every android: attribute the framework lacks, with the
            // whitespace before it.
            Matcher m = Pattern.compile("\\s+android:([A-Za-z_]+)=\"[^\"]*\"").matcher(s);
            StringBuilder out = new StringBuilder();
            while (m.find()) m.appendReplacement(out, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
            m.appendTail(out);
            s = out.toString();
        }
        return s;
    }

    static void readFrameworkAttrs(Path apk) throws Exception {
        // stderr is merged into stdout, so a single reader drains everything and the process
        // cannot block on a full pipe.
        Process p = new ProcessBuilder("aapt", "dump", "resources", apk.toString()).redirectErrorStream(true).start();
        // Matches lines of the resource dump that declare an android:attr entry, and captures the
        // attribute name.
        Pattern attr = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z_]+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                Matcher m = attr.matcher(line);
                if (m.find()) frameworkAttrs.add(m.group(1));
            }
        }
        // Called only after all output has been read.
        p.waitFor();
    }

    /**
     * Takes classes.jar and every jar under libs/, and copies only .class entries outside
     * META-INF. Aars are processed in sorted order, so for a duplicate class the one read last
     * overwrites the earlier copy.
     */
    static void extractClasses(ZipFile aar, Path out) throws IOException {
        for (ZipEntry e : Collections.list(aar.entries())) {
            if (e.getName().equals("classes.jar") || (e.getName().startsWith("libs/") && e.getName().endsWith(".jar"))) {
                try (ZipInputStream jar = new ZipInputStream(aar.getInputStream(e))) {
                    ZipEntry c;
                    while ((c = jar.getNextEntry()) != null) {
                        if (c.isDirectory() || !c.getName().endsWith(".class") || c.getName().startsWith("META-INF")) continue;
                        Path dest = out.resolve(c.getName());
                        Files.createDirectories(dest.getParent());
                        // Copies the current jar entry up to its end; getNextEntry then moves to
                        // the next one.
                        Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static List<Path> list(Path dir, String ext) throws IOException {
        // A missing folder gives an empty, mutable list, so main's removeIf still works.
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorted, so the stamp and the order of -S folders stay stable between runs.
            return s.filter(p -> p.toString().endsWith(ext)).sorted().collect(Collectors.toCollection(ArrayList::new));
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order deletes children before their parent folders, which must be empty
            // before they can be deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
