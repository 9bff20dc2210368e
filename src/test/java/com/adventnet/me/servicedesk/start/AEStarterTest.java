package com.adventnet.me.servicedesk.start;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs AEStarter as its users do, in a child JVM on a copy of the sample home/, and reads what it
 * printed and the files it left.
 */
class AEStarterTest {
    private static final String STARTED = "Starter stand-in: the server framework would start here";
    /**
     * Key the migration test uses to encrypt keystore passwords, so that the files look like they
     * came from a migrated install.
     */
    private static final String MIGRATION_KEY = "MLITE_ENCRYPT_DECRYPT";

    /**
     * JUnit gives each test its own directory, so every sampleHome copy and copyFile target starts
     * empty and is isolated.
     */
    @TempDir
    Path temp;

    /** The child JVM's entry: java.version cannot be set with -D, so it is set here before main. */
    public static void main(String[] args) throws Exception {
        // The value arrives from the -Dtest.java.version option that run puts on the child's
        // command line.
        System.setProperty("java.version", System.getProperty("test.java.version"));
        AEStarter.main(args);
    }

    /**
     * Files.walk yields a directory before its contents, and the first path is home/ itself, which
     * relativizes to an empty path and so creates the root; copying a directory creates it empty,
     * so files always land in existing folders.
     */
    private Path sampleHome() throws Exception {
        Path source = Path.of("home");
        Path home = temp.resolve("home");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, home.resolve(source.relativize(path).toString()));
            }
        }
        return home;
    }

    /**
     * Options go before the class name, so they become the child's JVM system properties, while
     * "-arg" after it is the only program argument AEStarter sees.
     */
    private static String run(Path home, String javaVersion, String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home, "-Dtest.java.version=" + javaVersion));
        command.addAll(Arrays.asList(options));
        command.addAll(List.of(AEStarterTest.class.getName(), "-arg"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading the merged stream to its end before waitFor keeps a full pipe from blocking the
        // child; stderr is merged, so error traces appear in the result.
        String output = new String(process.getInputStream().readAllBytes());
        // The exit code is ignored; tests judge only by the printed text and files.
        process.waitFor();
        return output;
    }

    @BeforeAll
    static void crypto() {
        // Runs only in this JVM, for the encrypt and decrypt calls tests use to prepare and check
        // files.
        CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
    }

    @Test
    void startHandsArgumentsToFrameworkThenValidatesSecurityXmls() throws Exception {
        // 17.0.19 is a version the gate accepts, used as the passing version throughout.
        String output = run(sampleHome(), "17.0.19");
        assertTrue(output.contains(STARTED + " with arguments [-arg]"), output);
        // Validation must be reported after the hand-over: if the message were missing, indexOf
        // would give -1 and the comparison would fail.
        assertTrue(output.indexOf("Security xml schema validation completed") > output.indexOf(STARTED), output);
    }

    @Test
    void jreVersionGate() throws Exception {
        Path home = sampleHome();
        // 21.0.1 differs in major version; 17.0.15 shares the major but fails the minor check,
        // since 17.0.19 and 17.0.21 pass.
        for (String halts : new String[] {"21.0.1", "17.0.15"}) {
            String output = run(home, halts);
            assertTrue(output.contains("mismatch in java version"), output);
            assertFalse(output.contains(STARTED), output);
        }
        // The same 17.0.15 starts once the minor check is skipped, showing that check alone
        // rejected it.
        assertTrue(run(home, "17.0.15", "-DskipMinorVersioncheck=true").contains(STARTED));
        assertTrue(run(home, "17.0.21").contains(STARTED));
    }

    @Test
    void bundledDatabaseOnlyWhenStartDBServerIsTrue() throws Exception {
        Path home = sampleHome();
        Path config = home.resolve("conf/customer-config.xml");
        // isBundledPG runs in this JVM, so it reads server.home from this JVM's properties rather
        // than from a child command line.
        System.setProperty("server.home", home.toString());
        assertTrue(AEStarter.isBundledPG());
        // Flips every quoted "true" in the sample config, including the StartDBServer value, so
        // the database is no longer bundled.
        Files.writeString(config, Files.readString(config).replace("\"true\"", "\"false\""));
        assertFalse(AEStarter.isBundledPG());
        // A missing config also counts as not bundled, which the pg_trgm test relies on.
        Files.delete(config);
        assertFalse(AEStarter.isBundledPG());
    }

    @Test
    void pgTrgmCheckOnExternalPostgres() throws Exception {
        // Ends with a slash so a database name can be appended for each connection.
        String server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + System.getenv("PGPORT") + "/";
        String user = System.getenv("PGUSER");
        String password = System.getenv("PGPASSWORD");
        try (Connection conn = DriverManager.getConnection(server + "postgres", user, password); Statement stmt = conn.createStatement()) {
            for (String database : new String[] {"trgm_with", "trgm_without"}) {
                // Dropping and recreating lets reruns start from empty databases; it relies on
                // JDBC's default autocommit, since PostgreSQL refuses CREATE DATABASE inside a
                // transaction.
                stmt.execute("DROP DATABASE IF EXISTS " + database);
                stmt.execute("CREATE DATABASE " + database);
            }
        }
        try (Connection conn = DriverManager.getConnection(server + "trgm_with", user, password); Statement stmt = conn.createStatement()) {
            // Only trgm_with gets the extension; trgm_without is the failing case.
            stmt.execute("CREATE EXTENSION pg_trgm");
        }
        // No customer-config.xml: the database is taken as external and the check runs.
        Path home = sampleHome();
        Files.delete(home.resolve("conf/customer-config.xml"));
        Path params = home.resolve("conf/database_params.conf");
        // Shared lines of database_params.conf; each case appends its url and a password encrypted
        // under the default key, which AEStarter must decrypt to connect.
        String conf = "drivername=org.postgresql.Driver\nusername=" + user + "\n";

        Files.writeString(params, conf + "url=" + server + "trgm_with\npassword=" + CryptoUtil.encrypt(password) + "\n");
        assertTrue(run(home, "17.0.19").contains(STARTED));

        // A wrong password makes the check's connection fail; the driver's error shows in the
        // output and the start halts.
        Files.writeString(params, conf + "url=" + server + "trgm_with\npassword=" + CryptoUtil.encrypt("wrong") + "\n");
        String output = run(home, "17.0.19");
        assertTrue(output.contains("password authentication failed"), output);
        assertFalse(output.contains(STARTED), output);

        Files.writeString(params, conf + "url=" + server + "trgm_without\npassword=" + CryptoUtil.encrypt(password) + "\n");
        output = run(home, "17.0.19");
        assertTrue(output.contains("Please create postgres extension pg_trgm"), output);
        assertFalse(output.contains(STARTED), output);

        // Not PostgreSQL: no connection is tried, so an unreachable database does not stop the start.
        Files.writeString(params, conf + "url=jdbc:mysql://localhost:1/servicedesk\npassword=" + CryptoUtil.encrypt(password) + "\n");
        assertTrue(run(home, "17.0.19").contains(STARTED));
    }

    @Test
    void migrationBuildMismatchHaltsAndKeepsMarker() throws Exception {
        Path home = sampleHome();
        Path marker = home.resolve("dbMigrationFileBackup.txt");
        Files.writeString(marker, "14000\n13000\n");
        String output = run(home, "17.0.19");
        assertTrue(output.contains("build number between sourceDB and destinationDB does not match"), output);
        assertFalse(output.contains(STARTED), output);
        // The marker survives the halt, unlike after a successful migration.
        assertTrue(Files.exists(marker));
    }

    @Test
    void migrationReEncryptsOnlySslKeystorePasswords() throws Exception {
        Path home = sampleHome();
        Files.writeString(home.resolve("dbMigrationFileBackup.txt"), "13000\n14000\n");
        // FileList names the files to process, relative to home.
        Files.writeString(home.resolve("FileList.txt"), "conf/server.xml\n");
        String migrated = CryptoUtil.encrypt("changeit", MIGRATION_KEY);
        // Two connectors with the same stored password, only the second SSL-enabled, so the test
        // can tell which ones get rewritten.
        Files.writeString(home.resolve("conf/server.xml"), "<Server><Service>"
                + "<Connector port=\"8080\" SSLEnabled=\"false\" keystorePass=\"" + migrated + "\"/>"
                + "<Connector port=\"8443\" SSLEnabled=\"true\" keystorePass=\"" + migrated + "\"/>"
                + "</Service></Server>");

        assertTrue(run(home, "17.0.19").contains(STARTED));
        // After a successful start both the marker and the file list are removed.
        assertFalse(Files.exists(home.resolve("dbMigrationFileBackup.txt")));
        assertFalse(Files.exists(home.resolve("FileList.txt")));
        NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(home.resolve("conf/server.xml").toFile()).getElementsByTagName("Connector");
        // Encryption uses a random IV, so an unchanged string proves the non-SSL connector was
        // left alone rather than re-encrypted.
        assertEquals(migrated, ((Element) connectors.item(0)).getAttribute("keystorePass"));
        // The SSL connector now decrypts under the default key to the original password.
        assertEquals("changeit", CryptoUtil.decrypt(((Element) connectors.item(1)).getAttribute("keystorePass")));
    }

    @Test
    void accessLogsMoveToAccesslogs() throws Exception {
        Path home = sampleHome();
        // A nested folder shows that subdirectories move along with top-level files.
        Files.createDirectories(home.resolve("logs/access/2026"));
        Files.writeString(home.resolve("logs/access/access.log"), "GET /\n");
        Files.writeString(home.resolve("logs/access/2026/old.log"), "GET /old\n");
        assertTrue(run(home, "17.0.19").contains(STARTED));
        assertEquals("GET /\n", Files.readString(home.resolve("accesslogs/access.log")));
        assertEquals("GET /old\n", Files.readString(home.resolve("accesslogs/2026/old.log")));
        // The old logs/access folder is gone after the move.
        assertFalse(Files.exists(home.resolve("logs/access")));
    }

    @Test
    void invalidSecurityXmlOrMissingFolderHalts() throws Exception {
        Path home = sampleHome();
        Path custom = home.resolve("custom/WEB-INF/security");
        Files.createDirectories(custom.resolve("reports"));
        // A file the schema rejects; the error must name it.
        Files.writeString(custom.resolve("reports/bad-security.xml"), "<security><role name=\"admin\"/></security>");
        String output = run(home, "17.0.19");
        assertTrue(output.contains("SECURITY XML SCHEMA ERROR"), output);
        assertTrue(output.contains("when processing bad-security.xml"), output);
        assertFalse(output.contains("Security xml schema validation completed"), output);

        // Sorting paths in reverse puts children before parents, so each directory is empty when
        // deleted; with the folder gone, validation still reports an error.
        try (Stream<Path> paths = Files.walk(custom)) {
            paths.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
        }
        output = run(home, "17.0.19");
        assertTrue(output.contains("SECURITY XML SCHEMA ERROR"), output);
        assertFalse(output.contains("Security xml schema validation completed"), output);
    }

    @Test
    void copyFileCopiesBytesAndSkipsMissingSource() throws Exception {
        // Seed 7 gives the same random content on every run, so a mismatch is reproducible.
        byte[] bytes = new byte[25000];
        new Random(7).nextBytes(bytes);
        File source = Files.write(temp.resolve("source.bin"), bytes).toFile();
        File target = temp.resolve("target.bin").toFile();
        assertTrue(AEStarter.copyFile(source, target));
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));

        File missingTarget = temp.resolve("none.bin").toFile();
        // A missing source still returns true and creates no target file.
        assertTrue(AEStarter.copyFile(temp.resolve("missing.bin").toFile(), missingTarget));
        assertFalse(missingTarget.exists());
    }
}
