/*
 * Prepares generated inputs for the Java and Android build as one program whose main takes
 * key=value arguments. main sets the shared static fields base and target, then runs four steps in
 * order: the source mirror, the BuildConfig class, the resource pipeline and the stub-server
 * keystore. Every later step reads those fields, so they must be set first. The resource step
 * hashes its inputs into a stamp and the keystore step compares its host list with a stamp, so
 * aapt, javac and keytool run again only when those inputs change. External commands go through
 * run, which stops the build when a tool exits non-zero.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * The build step that Maven runs in generate-sources (java src/build/Build.java key=value...):
 * 1. mirrors src/main/java into target/src-included as symlinks, leaving out the files that the pom's
 *    property build.excludes names (both compilers read that root);
 * 2. writes BuildConfig for se.jalbemex.wehunt;
 * 3. unpacks the AARs, copies the app's and the AARs' res with the rewrites that aapt v1 needs, runs aapt,
 *    compiles R once and puts the AARs' classes and R into target/classes; writes Robolectric's
 *    test_config.properties;
 * 4. makes the server replacement's keystore for the names in stubs/hosts.
 * Steps 3 and 4 are skipped when their inputs have not changed.
 */
public class Build {
    /**
     * base is the absolute, normalized project directory and target is its target subdirectory;
     * main sets both once and every step reads them.
     */
    static Path base, target;
    /**
     * Holds the command-line pairs; the keys read are basedir, versionCode, versionName and aars.
     */
    static Map<String, String> arg = new HashMap<>();
    static final String APP_PACKAGE = "se.jalbemex.wehunt";
    /**
     * These packages are always passed to aapt's --extra-packages; packages found in AARs are
     * added after them.
     */
    static final List<String> OWN_EXTRA_PACKAGES = List.of("com.briririx.connect", "com.briririx.lmmap",
            "com.briririx.connect.v2", "com.briririx.connect.errorhandling", "com.briririx.utils");
    /**
     * aapt takes this apk with -I, and frameworkAttrs dumps it to learn which android: attributes
     * exist.
     */
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            // The split is at the first '=', so a value may contain '=': "versionName=a=b" gives
            // the key versionName and the value "a=b". A repeated key keeps its last value.
            int i = a.indexOf('=');
            arg.put(a.substring(0, i), a.substring(i + 1));
        }
        // Without basedir the working directory is the project root.
        base = Paths.get(arg.getOrDefault("basedir", ".")).toAbsolutePath().normalize();
        target = base.resolve("target");
        long t0 = System.currentTimeMillis();
        mirrorSources("src/main/java", "src-included", "build.excludes");
        writeBuildConfig();
        resources();
        keystore();
        System.out.printf("[build] done in %.1f s%n", (System.currentTimeMillis() - t0) / 1000.0);
    }

    // ---------------------------------------------------------------- sources

    /** The entries of a pom property that lists paths or globs relative to a source root. */
    static List<String> excludes(String property) throws Exception {
        // pom.xml is parsed again on each call.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(base.resolve("pom.xml").toFile());
        NodeList props = doc.getElementsByTagName(property);
        List<String> out = new ArrayList<>();
        // Only the first element with the property's tag is read. Its text is split on any
        // whitespace, so entries may stand one or several per line; the empty piece left by
        // leading whitespace is skipped.
        for (String line : props.item(0).getTextContent().split("\\s+"))
            if (!line.isBlank()) out.add(line.trim());
        return out;
    }

    static void mirrorSources(String root, String mirrorName, String property) throws Exception {
        Path src = base.resolve(root), mirror = target.resolve(mirrorName);
        List<PathMatcher> matchers = new ArrayList<>();
        for (String e : excludes(property)) matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + e));
        // The sorted set of included relative paths is used both to create links and to decide
        // which existing links to delete.
        Set<String> included = new TreeSet<>();
        int out = 0;
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                String n = p.toString();
                // Only .java and .kt files are mirrored or counted; other files under the root are
                // ignored.
                if (!n.endsWith(".java") && !n.endsWith(".kt")) continue;
                Path rel = src.relativize(p);
                if (matchers.stream().anyMatch(m -> m.matches(rel))) out++;
                else included.add(rel.toString());
            }
        }
        Files.createDirectories(mirror);
        // Files.walk does not follow links, so each symlink is seen as itself. Any link whose path
        // is no longer included is deleted, so a newly excluded or removed file leaves the mirror
        // on the next run. Directories left empty stay.
        try (Stream<Path> s = Files.walk(mirror)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isSymbolicLink)::iterator)
                if (!included.contains(mirror.relativize(p).toString())) Files.delete(p);
        }
        for (String rel : included) {
            Path link = mirror.resolve(rel);
            // An existing link is kept, so a rerun only adds links for newly included files.
            if (Files.isSymbolicLink(link)) continue;
            Files.createDirectories(link.getParent());
            // src is absolute, so each link points at an absolute source path.
            Files.createSymbolicLink(link, src.resolve(rel));
        }
        System.out.println("[build] " + root + ": " + included.size() + " in the build, " + out + " left out (pom: " + property + ")");
    }

    static void writeBuildConfig() throws IOException {
        Path f = target.resolve("generated-sources/buildconfig/se/jalbemex/wehunt/BuildConfig.java");
        // versionCode is pasted in as an int literal, so versionCode=7 gives "VERSION_CODE = 7;".
        // versionName is placed between quotes.
        String text = "package se.jalbemex.wehunt;\n\n"
                + "/** Made by the build (src/build/Build.java). */\n"
                + "public final class BuildConfig {\n"
                + "    public static final boolean DEBUG = true;\n"
                + "    public static final String APPLICATION_ID = \"se.jalbemex.wehunt\";\n"
                + "    public static final String BUILD_TYPE = \"debug\";\n"
                + "    public static final int VERSION_CODE = " + arg.getOrDefault("versionCode", "1") + ";\n"
                + "    public static final String VERSION_NAME = \"" + arg.getOrDefault("versionName", "1.0") + "\";\n"
                + "    // The test mode: its base URL is a host name, which stubs/hosts points at this machine.\n"
                + "    public static final com.briririx.connect.BriririxConnect.BriririxConnectMode BRIRIRIX_CONNECT_MODE =\n"
                + "            com.briririx.connect.BriririxConnect.BriririxConnectMode.TestKompazzConnectMode;\n"
                + "    public static final se.jalbemex.wehunt.WeHuntConfiguration.Environment ENVIRONMENT =\n"
                + "            se.jalbemex.wehunt.WeHuntConfiguration.Environment.STAGING;\n"
                + "}\n";
        // When the text is identical the file is not written, so its modification time stays
        // unchanged.
        writeIfChanged(f, text);
    }

    // ---------------------------------------------------------------- resources

    static void resources() throws Exception {
        // res-build holds every intermediate resource output and the stamp; a real run deletes and
        // rebuilds it.
        Path work = target.resolve("res-build");
        List<Path> aars = new ArrayList<>();
        // The aars argument names a file, not the list itself. Its content is split on the
        // platform path separator (':' on Unix), and blank entries are dropped.
        for (String p : Files.readString(Paths.get(arg.get("aars"))).trim().split(File.pathSeparator))
            if (!p.isBlank()) aars.add(Paths.get(p.trim()));
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // AARs enter the digest only by path name. The manifest, the app res and src/build enter
        // by path and content, so editing this program also forces a rerun.
        for (Path a : aars) md.update((a + "\n").getBytes(StandardCharsets.UTF_8));
        for (Path p : new Path[]{manifest, appRes, base.resolve("src/build")}) digestTree(md, p);
        String stamp = HexFormat.of().formatHex(md.digest());
        Path stampFile = work.resolve("stamp");
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        // The step is skipped only if the stamp matches and R.class and the test config still
        // exist, so a cleaned target/classes forces a rebuild even when the stamp is unchanged.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
                && Files.exists(target.resolve("classes/se/jalbemex/wehunt/R.class")) && Files.exists(config)) {
            System.out.println("[build] resources unchanged");
            return;
        }
        long t0 = System.currentTimeMillis();
        // Output from earlier runs is cleared, so resources of an AAR that has been removed cannot
        // remain.
        deleteTree(work);
        Files.createDirectories(work);

        // The framework attribute names tell Rewriter which android: attributes aapt accepts.
        Set<String> known = frameworkAttrs();
        // Unpack the AARs; note each one's package and whether its R.txt names anything.
        List<Path> resDirs = new ArrayList<>();
        // Insertion order is kept and duplicates are dropped: the fixed packages come first, then
        // AAR packages in AAR order.
        LinkedHashSet<String> extra = new LinkedHashSet<>(OWN_EXTRA_PACKAGES);
        List<Path> jars = new ArrayList<>();
        int n = 0;
        for (Path aar : aars) {
            // A running index keeps AARs with the same file name apart; the second AAR foo.aar
            // unpacks into aar/1-foo.
            Path dir = work.resolve("aar/" + (n++) + "-" + aar.getFileName().toString().replaceAll("\\.aar$", ""));
            unzip(aar, dir);
            Path cj = dir.resolve("classes.jar");
            if (Files.exists(cj)) jars.add(cj);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs))
                try (Stream<Path> s = Files.list(libs)) {
                    // Sorting the libs jars makes their extraction order, and so which copy of a
                    // class wins, the same on every run.
                    s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
                }
            Path rtxt = dir.resolve("R.txt");
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            // An AAR gets its own R class only if its package differs from the app's and its R.txt
            // is non-empty.
            if (pkg != null && !pkg.equals(APP_PACKAGE) && Files.exists(rtxt) && Files.size(rtxt) > 0) extra.add(pkg);
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
        }

        // Copy the app's res first (the first -S wins), then each AAR's, rewriting what aapt v1 rejects.
        Rewriter rw = new Rewriter(known);
        // The order of this list is the -S order: app res, each AAR's res in AAR order, then
        // compat-res last.
        List<Path> sDirs = new ArrayList<>();
        Path appOut = work.resolve("app-res");
        Files.createDirectories(appOut);
        rw.copyRes(appRes, appOut);
        sDirs.add(appOut);
        for (Path r : resDirs) {
            // The output is named after the unpacked directory (aar/N-name), so the index keeps
            // the names unique.
            Path out = work.resolve("lib-res/" + r.getParent().getFileName());
            Files.createDirectories(out);
            rw.copyRes(r, out);
            sDirs.add(out);
        }
        Path compat = work.resolve("compat-res/values");
        Files.createDirectories(compat);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // The compat file can only be written after every copyRes call, because those calls fill
        // localAttrs and ids. TreeSet sorting keeps its content the same from run to run.
        for (String a : new TreeSet<>(rw.localAttrs)) sb.append("  <attr name=\"").append(a).append("\"/>\n");
        for (String id : new TreeSet<>(rw.ids)) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        sb.append("</resources>\n");
        Files.writeString(compat.resolve("build_compat.xml"), sb.toString());
        sDirs.add(work.resolve("compat-res"));

        // aapt
        Path gen = work.resolve("gen");
        Files.createDirectories(gen);
        // -m writes R.java under package directories in gen. --auto-add-overlay lets later -S
        // directories add resources that earlier ones lack. --output-text-symbols writes R.txt
        // into work. resources.ap_ is the packaged resource file named in the test config.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--max-res-version", "29", "--no-version-vectors", "-M", manifest.toString(), "-I", FRAMEWORK_RES,
                "-J", gen.toString(), "-F", work.resolve("resources.ap_").toString(),
                "--output-text-symbols", work.toString()));
        for (Path s : sDirs) { cmd.add("-S"); cmd.add(s.toString()); }
        cmd.add("--extra-packages");
        // For example, two packages join as "a.b:c.d"; aapt writes an R.java for each of them into
        // gen.
        cmd.add(String.join(":", extra));
        run(cmd);

        // AAR classes into target/classes, then R compiled once (last, so that it wins over any stray R).
        // The jars stay under res-build/aar and the R classes under res-build/r-classes (tools read them there).
        Path classes = target.resolve("classes");
        Files.createDirectories(classes);
        // Jars are extracted in list order, so for the same class name a later jar overwrites an
        // earlier one.
        for (Path j : jars) extractJar(j, classes);
        List<String> rFiles;
        try (Stream<Path> s = Files.walk(gen)) {
            // The sorted list makes the argument file identical across runs.
            rFiles = s.filter(p -> p.toString().endsWith(".java")).map(Path::toString).sorted().collect(Collectors.toList());
        }
        Path argFile = work.resolve("r-sources.txt");
        Files.write(argFile, rFiles);
        Path rClasses = work.resolve("r-classes");
        // javac comes from the running JDK and reads its sources from the @ argument file.
        // -implicit:none stops it from writing classes for sources it pulls in implicitly.
        run(List.of(Paths.get(System.getProperty("java.home"), "bin", "javac").toString(), "-J-Xmx2g", "-nowarn",
                "-encoding", "UTF-8", "-source", "8", "-target", "8", "-Xlint:-options", "-implicit:none",
                "-d", rClasses.toString(), "@" + argFile));
        // Copying after the jar extraction lets these R classes overwrite any R class that came
        // from a jar.
        copyTree(rClasses, classes);

        Files.createDirectories(config.getParent());
        // The properties point the test runtime at the source manifest, the packaged resources and
        // the app package.
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
        // The stamp is written last, so a run that fails partway has no stamp and the next run
        // rebuilds.
        Files.writeString(stampFile, stamp);
        System.out.printf("[build] resources: %d AARs, %d R packages, %d jars, %.1f s%n", aars.size(),
                extra.size() + 1, jars.size(), (System.currentTimeMillis() - t0) / 1000.0);
    }

    /** Names of the attributes that the framework apk (API 29) declares. */
    static Set<String> frameworkAttrs() throws Exception {
        // The cache sits in target rather than res-build, so it survives resource rebuilds and is
        // refreshed only when target is cleaned.
        Path cache = target.resolve("framework-attrs.txt");
        if (!Files.exists(cache)) {
            Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK_RES).redirectErrorStream(true).start();
            Set<String> names = new TreeSet<>();
            // From a dump line containing " android:attr/layout_width:" the group captures
            // layout_width.
            Matcher m = Pattern.compile(" android:attr/([A-Za-z0-9_]+):").matcher("");
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) if (m.reset(l).find()) names.add(m.group(1));
            }
            // A failed or empty dump throws before anything is cached, so it is not reused on
            // later runs.
            if (p.waitFor() != 0 || names.isEmpty()) throw new IOException("aapt dump resources failed");
            Files.createDirectories(target);
            Files.write(cache, names);
        }
        // The names are read back from the cache file, even right after it is written.
        return new HashSet<>(Files.readAllLines(cache));
    }

    /** Rewrites of the res files that aapt v1 rejects. */
    static class Rewriter {
        /**
         * These are the framework attribute names, shared by every copyRes call.
         */
        final Set<String> known;
        /**
         * localAttrs gathers the android_ names made for unknown android: attributes, and ids
         * gathers @+id names from non-values XML. Both grow across all res directories and feed
         * build_compat.xml.
         */
        final Set<String> localAttrs = new HashSet<>(), ids = new HashSet<>();
        static final Pattern ID_DECL = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
        /**
         * DOTALL with a lazy body lets a macro span lines and stop at its own closing tag.
         */
        static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
        /**
         * This matches a dimen whose text ends in '%', such as <dimen name="w">50%</dimen>.
         */
        static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>");
        static final Pattern STYLEABLE = Pattern.compile("<declare-styleable\\b.*?</declare-styleable>", Pattern.DOTALL);
        /**
         * This matches either a self-closing attr or one with a body that ends at the first
         * </attr>, such as an enum or flag list.
         */
        static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);
        static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
        static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");
        /**
         * definedAttrs holds the attrs defined by earlier res directories. definedHere holds those
         * of the current directory and is merged into definedAttrs only after it is done, so
         * duplicates within one directory are left as they are.
         */
        final Set<String> definedAttrs = new HashSet<>();
        final Set<String> definedHere = new HashSet<>();
        static final Pattern STYLEABLE_ANDROID_ATTR = Pattern.compile("<attr\\s+name=\"android:([A-Za-z0-9_]+)\"");
        /**
         * The leading whitespace is part of the match, so removing an item leaves no blank line.
         */
        static final Pattern STYLE_ITEM = Pattern.compile("\\s*<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL);
        static final Pattern XML_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"");
        static final Pattern NEW_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");

        Rewriter(Set<String> known) { this.known = known; }

        void copyRes(Path from, Path to) throws IOException {
            Map<String, String> macros = new HashMap<>();
            List<Path> files;
            // The file list is sorted so that the copy order and the macro collection are
            // deterministic.
            try (Stream<Path> s = Files.walk(from)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
            // All macros in the directory are collected first, so a file can use a macro that is
            // defined in a file sorted after it.
            for (Path f : files) {
                if (f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")) {
                    Matcher m = MACRO.matcher(Files.readString(f));
                    while (m.find()) macros.put(m.group(1), m.group(2).trim());
                }
            }
            definedHere.clear();
            for (Path f : files) {
                Path out = to.resolve(from.relativize(f).toString());
                Files.createDirectories(out.getParent());
                String dir = f.getParent().getFileName().toString();
                // Non-XML files and files under raw are copied byte for byte, because aapt does
                // not compile raw XML.
                if (!f.toString().endsWith(".xml") || dir.startsWith("raw")) {
                    Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                String t = Files.readString(f);
                // A reference is replaced only when a quote or '<' follows it, so @macro/a never
                // touches @macro/ab. With the macro title set to @string/t, text="@macro/title"
                // becomes text="@string/t".
                for (Map.Entry<String, String> e : macros.entrySet())
                    t = t.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"")
                         .replace("@macro/" + e.getKey() + "<", e.getValue() + "<");
                // Values files get the full rewrite. Other XML drops unknown android: attributes
                // and has its new ids recorded for the compat file.
                if (dir.startsWith("values")) t = values(t);
                else {
                    t = dropUnknown(XML_ATTR, t);
                    Matcher m = NEW_ID.matcher(t);
                    while (m.find()) ids.add(m.group(1));
                }
                Files.writeString(out, t);
            }
            // The next directory's copyRes sees this directory's definitions as earlier ones.
            definedAttrs.addAll(definedHere);
        }

        /**
         * An attr that an earlier res dir defines (format or enum/flag values) is not defined again: the first
         * definition wins, as aapt's first -S does, and aapt rejects a second one of another format. Inside a
         * declare-styleable a repeated definition becomes a plain reference; at the top it is dropped. An
         * android: attr inside a declare-styleable takes no format.
         */
        String attrs(String t, boolean inStyleable) {
            Matcher m = ATTR_TAG.matcher(t);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String a = m.group();
                Matcher nm = NAME.matcher(a);
                // An attr tag without a name gets no replacement, so appendTail keeps its original
                // text.
                if (!nm.find()) continue;
                String name = nm.group(1);
                // <attr name="x" format="color"/> defines x, while <attr name="x"/> only refers to
                // it.
                boolean defines = FORMAT.matcher(a).find() || a.contains("<enum") || a.contains("<flag");
                String rep = a;
                // android: attributes are never recorded. Inside a styleable they become bare
                // references; at the top level they are left untouched.
                if (name.startsWith("android:")) {
                    if (inStyleable) rep = "<attr name=\"" + name + "\"/>";
                } else if (defines && definedAttrs.contains(name)) {
                    rep = inStyleable ? "<attr name=\"" + name + "\"/>" : "";
                } else if (defines) definedHere.add(name);
                // quoteReplacement keeps any '$' or '\' in the tag from being read as group
                // references.
                m.appendReplacement(sb, Matcher.quoteReplacement(rep));
            }
            m.appendTail(sb);
            return sb.toString();
        }

        String values(String t) {
            t = MACRO.matcher(t).replaceAll("");
            // This turns <id name="a"/> into <item type="id" name="a"/>.
            t = ID_DECL.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");
            // <dimen name="w">50%</dimen> becomes a fraction item holding the same text, 50%.
            t = PERCENT_DIMEN.matcher(t).replaceAll("<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
            // top-level attrs: the text between declare-styleables
            Matcher sm = STYLEABLE.matcher(t);
            StringBuilder top = new StringBuilder();
            int last = 0;
            // The first pass rewrites only the text between styleables, as the top level, and
            // appends each styleable block unchanged.
            while (sm.find()) {
                top.append(attrs(t.substring(last, sm.start()), false)).append(sm.group());
                last = sm.end();
            }
            t = top.append(attrs(t.substring(last), false)).toString();
            sm = STYLEABLE.matcher(t);
            StringBuilder sb = new StringBuilder();
            // The second pass rewrites each styleable's attrs and then checks each of its android:
            // references against the framework names.
            while (sm.find()) {
                String s = attrs(sm.group(), true);
                Matcher am = STYLEABLE_ANDROID_ATTR.matcher(s);
                StringBuilder sb2 = new StringBuilder();
                while (am.find()) {
                    String name = am.group(1);
                    if (known.contains(name)) am.appendReplacement(sb2, Matcher.quoteReplacement(am.group()));
                    else {
                        // a local attr keeps the R.styleable field name (Styleable_android_name)
                        localAttrs.add("android_" + name);
                        // For example, <attr name="android:fooBar"/> becomes <attr
                        // name="android_fooBar"/>, which build_compat.xml then declares.
                        am.appendReplacement(sb2, Matcher.quoteReplacement("<attr name=\"android_" + name + "\""));
                    }
                }
                am.appendTail(sb2);
                sm.appendReplacement(sb, Matcher.quoteReplacement(sb2.toString()));
            }
            sm.appendTail(sb);
            // Finally, any style item that names an unknown android: attribute is removed.
            t = dropUnknown(STYLE_ITEM, sb.toString());
            return t;
        }

        String dropUnknown(Pattern p, String t) {
            Matcher m = p.matcher(t);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, known.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
            m.appendTail(sb);
            return sb.toString();
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // This returns the first package="..." in the file, or null when there is none.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    // ---------------------------------------------------------------- keystore

    static void keystore() throws Exception {
        Path hosts = base.resolve("stubs/hosts");
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String l : Files.readAllLines(hosts)) {
            l = l.replaceAll("#.*", "").trim();
            if (l.isEmpty()) continue;
            String[] f = l.split("\\s+");
            for (int i = 1; i < f.length; i++) names.add(f[i]);
        }
        Path ks = target.resolve("stubserver.jks"), stamp = target.resolve("stubserver.hosts");
        // The key depends on name order, so reordering the hosts file also makes a new keystore.
        String key = String.join(",", names);
        if (Files.exists(ks) && Files.exists(stamp) && Files.readString(stamp).equals(key)) return;
        // The old keystore is removed because keytool -genkeypair fails when the alias already
        // exists.
        Files.deleteIfExists(ks);
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String n : names) san.append(",dns:").append(n);
        run(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "stubserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stubserver", "-ext", san.toString(), "-keystore", ks.toString(),
                "-storepass", "changeit", "-keypass", "changeit"));
        // The stamp is written only after keytool has succeeded.
        Files.writeString(stamp, key);
        System.out.println("[build] keystore for " + names.size() + " host names: " + ks);
    }

    // ---------------------------------------------------------------- helpers

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so a tool with a lot of output cannot block on a full
        // pipe. The output is printed only on failure.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(out);
            // The message shows at most the first four words of the command.
            throw new IOException("failed (" + p.exitValue() + "): " + String.join(" ", cmd.subList(0, Math.min(4, cmd.size()))));
        }
    }

    static void digestTree(MessageDigest md, Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // The walk is sorted so that the same tree always gives the same digest. The paths are
            // absolute, so moving the project also changes the stamp.
            for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile).sorted()::iterator) {
                md.update((f + "\n").getBytes(StandardCharsets.UTF_8));
                md.update(Files.readAllBytes(f));
            }
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName());
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // Parent directories are created because an archive may leave out directory
                // entries.
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void extractJar(Path jar, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // The manifest is skipped so that jars do not overwrite each other's copy in
                // target/classes; other META-INF files are copied.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF")) continue;
                Path out = dir.resolve(n);
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                // Each file is placed at the same relative path under to, and existing files are
                // replaced.
                Path out = to.resolve(from.relativize(f).toString());
                Files.createDirectories(out.getParent());
                Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void writeIfChanged(Path f, String text) throws IOException {
        if (Files.exists(f) && Files.readString(f).equals(text)) return;
        Files.createDirectories(f.getParent());
        Files.writeString(f, text);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        Files.walkFileTree(p, new SimpleFileVisitor<>() {
            // walkFileTree does not follow links, so a link itself is deleted, not its target.
            // Each directory is deleted in postVisitDirectory, after its contents, so the root
            // goes last.
            public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException { Files.delete(f); return FileVisitResult.CONTINUE; }
            public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException { Files.delete(d); return FileVisitResult.CONTINUE; }
        });
    }
}
