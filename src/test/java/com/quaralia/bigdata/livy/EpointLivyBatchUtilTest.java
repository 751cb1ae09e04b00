/*
 * Integration tests of EpointLivyBatchUtil and EpointLivyLauncher against the server at the
 * livy.url system property. makeJars runs once: it compiles four tiny classes, writes shared jars
 * and a text file straight into the server's static path, and builds a local upload folder. The
 * tests share that setup through static fields. They cover uploading and ending a folder, running
 * with given jars and files, a failing job, carrying a batch on from another instance, the
 * launcher, and error replies.
 */
package com.quaralia.bigdata.livy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Against the Livy stand-in that stubs/servers.sh starts. Job only runs with Dep and Plain on its
 * classpath, each in a jar of its own, and with the file its first argument names in its working folder.
 */
class EpointLivyBatchUtilTest {
    /**
     * Base URL of the server, from the livy.url system property, shared by every test.
     */
    static final String URL = System.getProperty("livy.url");
    @TempDir
    static Path tmp;
    /**
     * The folder the server reports. The test writes into it directly, so the test and the server
     * must share a file system.
     */
    static String staticPath;
    static Path upload;

    @BeforeAll
    static void makeJars() throws Exception {
        Path classes = Files.createDirectories(tmp.resolve("classes"));
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString()));
        // Job calls Dep and Plain, so it fails with NoClassDefFoundError unless both are on its
        // classpath. It exits with 2 when its first argument names a file that is missing from its
        // working folder. Fail always exits with 1.
        Map<String, String> sources = Map.of("Dep", "public static void ok() {}", "Plain", "public static void ok() {}",
                "Job", "public static void main(String[] a) { Dep.ok(); Plain.ok();"
                        + " if (a.length > 0 && !new java.io.File(a[0]).exists()) System.exit(2); }",
                "Fail", "public static void main(String[] a) { System.exit(1); }");
        for (Map.Entry<String, String> body : sources.entrySet()) {
            Path source = tmp.resolve(body.getKey() + ".java");
            Files.writeString(source, "public class " + body.getKey() + " { " + body.getValue() + " }");
            javac.add(source.toString());
        }
        // The compiler returns 0 on success. getSystemJavaCompiler is null on a runtime without
        // javac, which makes this line throw NullPointerException.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])));

        staticPath = EpointLivyBatchUtil.getStaticPath(URL);
        jar(Path.of(staticPath, "dep-1.0.jar"), classes, null, "Dep");
        jar(Path.of(staticPath, "plain.jar"), classes, null, "Plain");
        // The shared job.jar holds both Job and Fail, with Job as Main-Class. Tests select Fail by
        // class name.
        jar(Path.of(staticPath, "job.jar"), classes, null, "Job", "Fail");
        Files.writeString(Path.of(staticPath, "notes.txt"), "notes");
        upload = Files.createDirectories(tmp.resolve("upload"));
        // The upload folder has neither Dep nor notes.txt. The first test can succeed only if the
        // names that this packageinfo-test.json lists are brought along.
        jar(upload.resolve("job.jar"), classes, "{\"externfiles\": [\"org.example*dep*1.0\", \"notes.txt\"]}", "Job");
        jar(upload.resolve("plain.jar"), classes, null, "Plain");
    }

    /** A jar of the given classes, with Main-Class the first, and packageinfo-test.json when given. */
    static void jar(Path jar, Path classes, String packageinfo, String... names) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // names[0] becomes Main-Class, so an empty names array throws
        // ArrayIndexOutOfBoundsException.
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, names[0]);
        // Closing the stream writes the jar's central directory. Without the close, the jar could
        // not be read.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()), manifest)) {
            for (String name : names) {
                out.putNextEntry(new JarEntry(name + ".class"));
                // Entries sit at the jar root under each class's own name, which suits the
                // default-package classes compiled above.
                out.write(Files.readAllBytes(classes.resolve(name + ".class")));
            }
            if (packageinfo != null) {
                out.putNextEntry(new JarEntry("packageinfo-test.json"));
                out.write(packageinfo.getBytes("UTF-8"));
            }
        }
    }

    @Test
    void uploadedFolderRunsWithWhatItsJarsNameAndEndRemovesIt() {
        EpointLivyBatchUtil util = new EpointLivyBatchUtil(URL, "test");
        String folder = util.uploadfile(upload.toString());
        // The upload folder is staticPath joined to the second ':'-separated field of the session
        // info, e.g. "x:abc" gives staticPath + "/abc".
        assertEquals(staticPath + "/" + util.getSessionInfo().split(":")[1], folder);
        assertTrue(new File(folder, "job.jar").isFile() && new File(folder, "plain.jar").isFile());

        // The argument notes.txt makes Job check that this file reached its working folder.
        String id = util.runJar(folder + "/job.jar", "Job", null, null, List.of("notes.txt"));
        // The reply is passed as the failure message, so an "Error:" text shows up in the report.
        assertTrue(id.matches("\\d+"), id);
        assertEquals("success", util.waitUntilEnd());
        util.runJar(folder + "/job.jar", "Job", null, null, List.of("notes.txt"));
        assertEquals("success", util.waitUntilEnd(), "a second run keeps every collected jar and file");

        // Ending also deletes the uploaded folder, and afterwards getstatus gives an empty string.
        assertTrue(util.EndLivy().startsWith("OK"));
        assertFalse(new File(folder).exists());
        assertEquals("", util.getstatus());
    }

    @Test
    void givenJarsAndFilesUnderTheStaticPathAreUsed() throws Exception {
        EpointLivyBatchUtil util = new EpointLivyBatchUtil(URL);
        // Dep, Plain and notes.txt are given as bare names under the static path, next to job.jar.
        String id = util.runJar(staticPath + "/job.jar", new String[] { "dep-1.0.jar", "plain.jar" },
                new String[] { "notes.txt" }, "Job", Map.of("spark.app.name", "test"), null, List.of("notes.txt"));
        assertEquals("success", util.waitUntilEnd());
        // doGet returns the reply body, so this checks the server's own record of the batch.
        assertTrue(EpointLivyBatchUtil.doGet(URL + "/batches/" + id).contains("\"success\""));
        util.EndLivy();
    }

    @Test
    void waitUntilEndGivesDeadForAFailingJob() {
        EpointLivyBatchUtil util = new EpointLivyBatchUtil(URL);
        // Fail exits with 1, and waitUntilEnd reports that as "dead".
        util.runJar(staticPath + "/job.jar", new String[0], new String[0], "Fail", null, null, null);
        assertEquals("dead", util.waitUntilEnd());
        util.EndLivy();
    }

    @Test
    void anotherInstanceCarriesOnTheBatch() {
        EpointLivyBatchUtil first = new EpointLivyBatchUtil(URL);
        // Uploading a single jar instead of a folder still gives a folder, which is deleted at the
        // end.
        String folder = first.uploadfile(upload.resolve("plain.jar").toString());
        first.runJar(staticPath + "/job.jar", new String[] { "dep-1.0.jar", "plain.jar" }, new String[0], "Job",
                null, null, null);

        EpointLivyBatchUtil second = new EpointLivyBatchUtil(URL);
        // The second instance takes over the batch only through this string, built from "Context:"
        // and the first instance's session info.
        second.setSessionInfo("Context:" + first.getSessionInfo());
        assertEquals("success", second.waitUntilEnd());
        second.EndLivy();
        assertFalse(new File(folder).exists());
        // The first instance sees an empty status once the batch was ended through the second.
        assertEquals("", first.getstatus());
    }

    @Test
    void launcherUploadsRunsAndEndsTheJar() throws Exception {
        Path folder = Files.createDirectories(tmp.resolve("launch"));
        // app.jar bundles Dep and Plain, because the launcher names no extra jars. Job runs as
        // Main-Class because no class name is passed.
        jar(folder.resolve("app.jar"), tmp.resolve("classes"), null, "Job", "Dep", "Plain");
        List<Integer> ids = new ArrayList<>();
        // ids::add serves as the EpointLivyHandle and records each reported id.
        assertEquals("success", new EpointLivyLauncher(URL, "test", "launch").start(folder.toString(), "app.jar", ids::add));
        assertEquals(1, ids.size());
        // After the launcher ends the batch, the server no longer knows its id.
        assertTrue(EpointLivyBatchUtil.doGet(URL + "/batches/" + ids.get(0)).contains("not found"));
    }

    @Test
    void failuresComeBackAsErrorText() throws Exception {
        // Nothing listens on port 1 of the loopback address, so every call there fails to connect.
        String nothingThere = "http://127.0.0.1:1";
        assertTrue(EpointLivyBatchUtil.getStaticPath(nothingThere).startsWith("Error:"));
        assertTrue(new EpointLivyBatchUtil(nothingThere).runJar("job.jar", null, null, null, null).startsWith("Error:"));
        assertTrue(new EpointLivyLauncher(nothingThere, "test", "launch").start(upload.toString(), "job.jar",
                id -> fail("no batch")).startsWith("Error:"));

        // A HashMap is used because Map.of rejects null values.
        Map<String, Object> withoutFile = new HashMap<>();
        withoutFile.put("file", null);
        String reply = new EpointLivyBatchUtil(URL).runJar("job.jar", new String[0], new String[0], null, null, withoutFile, null);
        // The null file entry overrides the jar path, so the error text is "Error:" followed by
        // exactly the server's reply to an empty body.
        assertEquals("Error:" + EpointLivyBatchUtil.doPost(URL + "/batches", "{}"), reply);
    }
}
