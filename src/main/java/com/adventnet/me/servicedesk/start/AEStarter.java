/*
 * Runs a fixed sequence of startup checks before handing control to the framework's Starter, then
 * validates security XML files after Starter.main returns. The JRE version check comes first, then
 * the pg_trgm extension check (only when the bundled database server is not configured to start),
 * then migration handling, which runs only when the marker file dbMigrationFileBackup.txt exists
 * under server.home. A background thread moves logs/access into accesslogs while Starter.main
 * runs. Every path is built from the server.home system property, and several checks end the JVM
 * with System.exit(0) instead of throwing.
 */
package com.adventnet.me.servicedesk.start;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All members are static; the logger is the only shared state.
 */
public class AEStarter {
    private static Logger logger = Logger.getLogger(AEStarter.class.getName());

    public static void main(String args[]) throws Exception {
        // Runs before any file or database access, so a wrong JRE stops startup before anything
        // else happens.
        checkJREVersion();

        // isBundledPG returns false on any parse error, so a missing or unreadable
        // customer-config.xml leads to the database check running.
        if (!isBundledPG()) {
            checkPgTrgmExtensionPresent();
        }

        // Does nothing unless the migration marker file exists; when it does, this may end the JVM
        // on a build-number mismatch.
        handleDbMigration();

        // ========================================================================
        // Move logs/access directory to accesslogs in a separate thread
        // ========================================================================
        // Construct source directory path
        String serverHome = System.getProperty("server.home");
        // serverHome is captured by the anonymous Runnable below, which works because it is
        // effectively final.
        File sourceAccessDir = new File(serverHome + File.separator + "logs" + File.separator + "access");

        if (!sourceAccessDir.exists()) {
            logger.log(Level.INFO, "logs/access directory does not exist. No move needed.");
        } else {
            // Move the directory in a separate thread to avoid blocking the startup
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The target directory need not exist: the walk creates it when it visits the
                    // source root.
                    File targetAccessLogsDir = new File(serverHome + File.separator + "accesslogs");

                    try {
                        logger.log(Level.INFO, "logs/access exists. Attempting to move contents iteratively to accesslogs");
                        long moveStartTime = System.currentTimeMillis();

                        // Iteratively move all contents from logs/access to accesslogs
                        moveDirectoryContentsIteratively(sourceAccessDir.toPath(), targetAccessLogsDir.toPath());

                        long moveEndTime = System.currentTimeMillis();
                        // Elapsed wall-clock time in milliseconds, passed as the {0} parameter of
                        // the log message.
                        logger.log(Level.INFO,"Iterative move of logs/access to accesslogs completed successfully in {0} ms", (moveEndTime - moveStartTime));
                    } catch (Exception moveEx) {
                        // Files already moved stay in accesslogs; only the remaining ones are
                        // retried next time.
                        logger.log(Level.WARNING, "Iterative move of logs/access to accesslogs failed. Will retry on next startup.", moveEx);
                    }
                }
            }, "AccessDirMoveThread").start();
        }

        Starter.main(args);
        schemaValidateSecurityXmls();
    }

    /**
     * Moves a directory iteratively by walking through all files and subdirectories,
     * deleting each source directory once its contents have been moved.
     *
     * @param src Source directory path
     * @param target Target directory path
     * @throws IOException if an I/O error occurs
     */
    private static void moveDirectoryContentsIteratively(Path src, Path target) throws IOException {
        // walkFileTree is depth-first: preVisitDirectory runs before a directory's entries and
        // postVisitDirectory after all of them, so each directory is empty by the time it is
        // deleted.
        Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Create corresponding directory in target
                Path rel = src.relativize(dir);
                // For the source root, relativize gives an empty path and target.resolve returns
                // target itself; for logs/access/a/b it gives a/b and creates accesslogs/a/b.
                // createDirectories does nothing if the directory already exists.
                Files.createDirectories(target.resolve(rel));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Move file from source to target
                Path rel = src.relativize(file);
                // REPLACE_EXISTING overwrites a same-named file left in the target by an earlier
                // partial move, so a retry does not fail on duplicates.
                Files.move(file, target.resolve(rel), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // exc is non-null when listing this directory failed; rethrowing stops the walk
                // and reaches the thread's catch, leaving the directory in place.
                if (exc != null) {
                    throw exc;
                }
                // After moving all contents, delete the now-empty directory
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void handleDbMigration() {
        String serverHome = System.getProperty("server.home");
        String dbMigrationFileBackup = serverHome + File.separator + "dbMigrationFileBackup.txt";
        if (new File(dbMigrationFileBackup).exists()) {
            // If this check passes or its own error is caught and logged, the restore step still
            // runs.
            checkBuildCompatibility();
            // Deletes the marker file, so these migration steps run only once per marker.
            restoreServerXmlFile();
        }
    }

    private static void checkBuildCompatibility() {
        String serverHome = System.getProperty("server.home");
        String buildNumber = null;
        try {
            // Reads the number attribute of the first BUILD element in conf/buildInfo.xml.
            buildNumber = getBuildNumber(serverHome + File.separator + "conf" + File.separator + "buildInfo.xml");
            String dbMigrationFileBackup = serverHome + File.separator + "dbMigrationFileBackup.txt";
            File file = new File(dbMigrationFileBackup);
            String currentLine = null;
            String content = null;
            if (file.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(file));
                // Only the last line is kept. For a file with lines "x" and "1234", content ends
                // as "1234".
                while ((currentLine = br.readLine()) != null) {
                    content = currentLine;
                }
                br.close();
            }
            // The comparison is exact and case-sensitive, so trailing spaces on the stored line
            // count as a mismatch. Any exception in this block, such as an unreadable
            // buildInfo.xml, is caught below and only logged, so startup continues.
            if (content.equals(buildNumber) == false) {
                ConsoleOut.println("Error: The build number between sourceDB and destinationDB does not match!!!");
                logger.log(Level.SEVERE, "Error: The build number between sourceDB and destinationDB does not match!!!");
                logger.log(Level.SEVERE, "S H U T D O W N CALLED: The build number between sourceDB and destinationDB does not match!!!");
                // Ends the JVM with status 0 before the framework is started.
                System.exit(0);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while reading dbMigrationFileBackup.txt", e);
        }
    }

    /**
     * Copies in to out byte for byte. It returns true when in does not exist (nothing is written
     * and out is not created), and false only when opening, reading or writing throws.
     */
    public static boolean copyFile(File in, File out) {
        FileInputStream input = null;
        FileOutputStream output = null;
        BufferedInputStream binput = null;
        try {
            int count;
            // The same 10240-byte size is used for the stream's internal buffer and for each chunk
            // read.
            int BUFFER = 10240;
            byte data[] = new byte[BUFFER];
            if (in.exists()) {
                input = new FileInputStream(in);
                output = new FileOutputStream(out);
                binput = new BufferedInputStream(input, BUFFER);
                // read may return fewer than BUFFER bytes, so only count bytes are written; -1
                // marks end of input.
                while ((count = binput.read(data, 0, BUFFER)) != -1) {
                    output.write(data, 0, count);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // A failure while closing is logged and does not change the returned value.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
                if (binput != null) {
                    binput.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception has occured while closing the streams :" + e);
            }
        }
        return true;
    }

    private static String getBuildNumber(String fileName) throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(new File(fileName));
        // Throws if the file has no BUILD element or the element lacks a number attribute; the
        // caller catches this.
        return doc.getElementsByTagName("BUILD").item(0).getAttributes().getNamedItem("number").getNodeValue();
    }

    private static void restoreServerXmlFile() {
        String serverHome = System.getProperty("server.home");
        String dbMigrationFileBackup = serverHome + File.separator + "dbMigrationFileBackup.txt";
        String fileListPath = serverHome + File.separator + "FileList.txt";
        if (new File(dbMigrationFileBackup).exists()) {
            // encryptServerKeyStorePass catches its own exceptions, so the deletions below run
            // even if re-encryption fails.
            encryptServerKeyStorePass();
        } 
        // File.delete returns false without throwing when the file is missing, so an absent
        // FileList.txt is not an error.
        new File(dbMigrationFileBackup).delete();
        new File(fileListPath).delete();
    }

    /**
     * Reads url, username and password from conf/database_params.conf and checks the extension
     * only when the url contains "postgres". If the file is missing or has no url, the exception
     * leaves main and startup stops.
     */
    public static void checkPgTrgmExtensionPresent() throws Exception {
        String homeDir = System.getProperty("server.home");
        // loading database params
        Properties dbProps = new Properties();
        FileInputStream fileIS = new FileInputStream(new File(homeDir + File.separator + "conf" + File.separator + "database_params.conf"));
        dbProps.load(fileIS);
        fileIS.close();
        String url = dbProps.getProperty("url");
        if (url.contains("postgres")) {
            String username = dbProps.getProperty("username");
            String password = dbProps.getProperty("password");

            // Sets the global CryptoUtil implementation before decrypting the stored password;
            // other CryptoUtil calls in this class set the same implementation.
            CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
            password = CryptoUtil.decrypt(password);
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;

            // Starts true, so a connection or query exception propagates out of main as an
            // exception rather than ending through the System.exit below.
            Boolean isPresent = true;
            try {
                conn = DriverManager.getConnection(url, username, password);
                stmt = conn.createStatement();
                String query = "select * from pg_extension where extname = 'pg_trgm';";
                rs = stmt.executeQuery(query);

                // Any returned row counts as present; only an empty result means the extension is
                // missing.
                if (!rs.next()) {
                    String error = "Application startup halted. Please create postgres extension pg_trgm and try again.";
                    ConsoleOut.println("\n" + error + "\n");
                    isPresent = false;
                }
            } finally {
                // Close ResultSet
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception while closing ResultSet in checkPgTrgmExtensionPresent", e);
                    }
                }
                
                // Close Statement
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception while closing statement in checkPgTrgmExtensionPresent", e);
                    }
                }
                
                // Close Connection
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception while closing connection in checkPgTrgmExtensionPresent", e);
                    }
                }
                
                // Exit if extension is not present
                if (!isPresent) {
                    // Exits only after the result set, statement and connection have been closed.
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Returns true only when the first configuration element named StartDBServer has value exactly
     * "true" (case-sensitive). Returns false when no such element exists or any error occurs.
     */
    public static Boolean isBundledPG() {
        Boolean isBundled = false;
        try {
            String dbConfigFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml";
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(dbConfigFile);
            NodeList configurations = doc.getElementsByTagName("configuration");
            for (int i = 0; i < configurations.getLength(); i++) {
                Element element = (Element) configurations.item(i);
                if (element.getAttribute("name").equals("StartDBServer")) {
                    if ("true".equals(element.getAttribute("value"))) {
                        isBundled = true;
                    }
                    // Stops at the first matching element; later elements with the same name are
                    // ignored.
                    break;
                }
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception in isBundledPG", e);
        }
        return isBundled;
    }

    /**
     * Runs after Starter.main returns. Collects every .xml file under the two security folders and
     * validates each against conf/security-sdp.xsd, ending the JVM at the first failure.
     */
    private static void  schemaValidateSecurityXmls() {
        File secXml = null;
        try {
            ArrayList<String> contextPaths = new ArrayList<>(8);
            String homePath = System.getProperty("server.home") + File.separator;
            String securityFolder = "WEB-INF" + File.separator + "security" + File.separator;
            contextPaths.add(homePath + "webapps" + File.separator + "ROOT" + File.separator + securityFolder);
            contextPaths.add(homePath + "custom" + File.separator + securityFolder);

            ArrayList<String> securityXMLpaths = new ArrayList<>(30);
            for (String path : contextPaths) {
                // A missing or unreadable folder throws, so both folders must exist or startup is
                // halted below.
                getAllSecurityXMLPath(new File(path), securityXMLpaths);
            }
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Schema schema = factory.newSchema(new File(homePath + "conf" + File.separator + "security-sdp.xsd"));
            // One Validator is reused sequentially for every file; validation is single-threaded
            // here.
            Validator validator = schema.newValidator();

            for (int i = 0; i < securityXMLpaths.size(); i++) {
                secXml = new File(securityXMLpaths.get(i));
                // validate throws SAXException on the first schema violation, so later files are
                // not checked.
                validator.validate(new StreamSource(secXml));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "===================\t\tSECURITY XML SCHEMA ERROR\t\t====================");
            String error = "";
            // secXml is null when the failure happened before validation began, such as a folder
            // or schema error. In that case no file name is reported.
            if (secXml != null) {
                error += "when processing " + secXml.getName() + " following error happened:\n";
            }
            logger.log(Level.SEVERE, error + e.getMessage());
            logger.log(Level.SEVERE, "===================\t\tSECURITY XML SCHEMA ERROR\t\t====================");
            ConsoleOut.println("========== SECURITY XML SCHEMA ERROR ==========");
            System.exit(0);
        }
        logger.log(Level.INFO, "Security xml schema validation completed");
    }

    /**
     * Recurses into subdirectories and adds absolute paths of entries ending in ".xml". The suffix
     * match is case-sensitive, so ".XML" files are skipped. File.list returns null when the path
     * is not a directory or cannot be read, which becomes the exception thrown here.
     */
    private static void getAllSecurityXMLPath(File folder, ArrayList<String> securityXmls) throws Exception {
        String[] files = folder.list();
        if (files == null) {
            throw new Exception("Error: Unable to retrieve all Security XML paths from the folder located at '" + folder + "'.");
        }
        for (int i = 0; i < files.length; i++) {
            File f = new File(folder + File.separator + files[i]);
            if (f.isDirectory()) {
                getAllSecurityXMLPath(f, securityXmls);
            } else if (f.getName().endsWith(".xml")) {
                securityXmls.add(f.getAbsolutePath());
            }
        }
    }

    private static void checkJREVersion() {
        String expectedVersion = "17.0.19";
        String existingVersion = System.getProperty("java.version");
        String errorMsg = null;
        // An exact match skips every other check.
        if (!existingVersion.equals(expectedVersion)) {
            int existingMajorVersion = getMajorVersion(existingVersion);
            int existingMinorVersion = getMinorVersion(existingVersion);
            int expectedMajorVersion = getMajorVersion(expectedVersion);
            int expectedMinorVersion = getMinorVersion(expectedVersion);
            // True only when the property is set to "true" in any letter case.
            boolean skipMinorVersioncheck = System.getProperty("skipMinorVersioncheck") != null && System.getProperty("skipMinorVersioncheck").equalsIgnoreCase("true");
            // Because && binds tighter than ||, a different major version always halts startup,
            // while a lower minor version halts it unless skipped. With expected 17.0.19:
            // "17.0.21" passes (21 ≥ 19), "17.0.12" halts unless skipMinorVersioncheck is true,
            // and "21.0.1" always halts.
            if (existingMajorVersion != expectedMajorVersion || !skipMinorVersioncheck && existingMinorVersion < expectedMinorVersion) {
                errorMsg = "Application startup halted due to mismatch in java version.\nKindly restart the server or contact support.";
                ConsoleOut.println(errorMsg);
                System.exit(0);
            }
        }
    }

    private static int getMajorVersion(String javaVersion) {
        String[] split = javaVersion.split("\\.");
        // Legacy "1.x" strings use the second part, so "1.8.0_292" gives 8 and "17.0.19" gives 17.
        // A first part that is not a plain integer throws NumberFormatException, which propagates
        // out of main.
        return (Integer.parseInt(split[0]) == 1) ? Integer.parseInt(split[1]) : Integer.parseInt(split[0]);
    }

    private static int getMinorVersion(String javaVersion) {
        // "1.8.0_292" gives 292 (the part after "_") and "17.0.19" gives 19. A version string with
        // fewer than three dot-separated parts, such as "17", gives 0.
        String[] split = javaVersion.split("\\.");
        String minorVersion = split.length > 2 ? split[2] : "0";
        return Integer.parseInt((minorVersion.indexOf("_") > 0) ? minorVersion.split("_")[1] : minorVersion);
    }
    
    /**
     * Parses conf/server.xml, re-encrypts the keystorePass of each SSL-enabled Connector, then
     * writes the whole document back to the same file with indentation.
     */
    private static void encryptServerKeyStorePass() {
        logger.log(Level.INFO, "This method encrypts keystore pass in server.xml file");
        try {
            String serverHome = System.getProperty("server.home");
            String fileName = serverHome + File.separator + "conf" + File.separator + "server.xml";
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            docFactory.setIgnoringElementContentWhitespace(true);
            // For an entity with a public id, returns a document holding only an XML declaration,
            // so the external DTD is not read. Returning null when there is no public id leaves
            // the parser's default resolution.
            docBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                    try {
                        if (publicId == null) {
                            return null;
                        }
						return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                    }catch (Exception e) {
                        return null;
                    }   
                 }
            });
            Document doc = docBuilder.parse(new FileInputStream(fileName));
            // Standalone output keeps the transformer from adding standalone="no" to the rewritten
            // declaration.
            doc.setXmlStandalone(true);
            Element rootElement = doc.getDocumentElement();
            NodeList nodeList = rootElement.getElementsByTagName("Connector");
            String keystorepass = "";
            for (int i = 0; i < nodeList.getLength(); i++) {
                if(nodeList.item(i) != null) {
                    Element elem = (Element) nodeList.item(i);
                    // An element without SSLEnabled yields "" and is skipped; the match ignores
                    // case.
                    if(elem.getAttribute("SSLEnabled").equalsIgnoreCase("true")) {
                        CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
                        // Decrypts with the named key passed as the second argument, then
                        // re-encrypts with the one-argument encrypt, so the stored value changes
                        // form while the password stays the same.
                        keystorepass = CryptoUtil.decrypt(elem.getAttribute("keystorePass").trim(), "MLITE_ENCRYPT_DECRYPT");
                        keystorepass = CryptoUtil.encrypt(keystorepass);
                        elem.setAttribute("keystorePass", keystorepass);
                    }
                }
            }
            Transformer transformer =  TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Overwrites server.xml in place; if an exception occurs before this point, the file
            // on disk is left unchanged.
            StreamResult result = new StreamResult(fileName);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
        } catch(Exception e) {
            logger.log(Level.INFO, " Exception while encrypting keystorepass in server.xml {0}",e);
        }
    }
}
