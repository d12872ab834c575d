/*
 * Starts at most one embedded Elasticsearch node per JVM, lazily and under the class lock. It
 * gives tests the node's client, the plug-in's indexer manager taken from the node's injector, a
 * JSON-over-HTTP helper, a file writer and a polling helper. The node is closed only by a shutdown
 * hook, so indices and queued jobs carry over between tests and test classes. get must have run
 * before documents is called, because home is set only there.
 */
package com.lorretra.river;

import com.lorretra.river.indexers.MatchBoxIndexerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import org.elasticsearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.elasticsearch.node.internal.InternalNode;

/**
 * One embedded node for all tests that need it, started on first use with this plug-in found on
 * the test class path. Its home holds a lorretra.properties that points index "files", type "doc"
 * at the folder {@link #documents()}.
 */
public final class TestNode {

    /**
     * All three are set once, inside the first call to get.
     */
    private static Node node;
    private static File home;
    private static String httpAddress;

    public static synchronized Node get() throws IOException {
        if (node == null) {
            // The documents folder is made before the settings file, which points at it.
            home = Files.createTempDirectory("matchbox-home").toFile();
            new File(home, "documents").mkdirs();
            try (Writer writer = new FileWriter(new File(home, "lorretra.properties"))) {
                // Backslashes become forward slashes because java.util.Properties reads a
                // backslash as an escape, which would mangle a Windows path.
                writer.write("files.doc.folder=" + documents().getPath().replace('\\', '/') + "\nfiles.doc.recursive=true\n");
            }
            // http.port is a range, so the node can bind any free port in it; the port actually
            // used is read back below.
            node = NodeBuilder.nodeBuilder().local(true).settings(ImmutableSettings.settingsBuilder()
                    .put("cluster.name", "matchbox-test")
                    .put("path.home", home.getPath())
                    .put("network.host", "127.0.0.1")
                    .put("http.port", "19200-19299")
                    .put("index.number_of_shards", 1)
                    .put("index.number_of_replicas", 0)).node();
            // Blocks until the cluster is at least yellow, so no test runs against a node that is
            // still starting.
            node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
            NodesInfoResponse info = node.client().admin().cluster().prepareNodesInfo().setHttp(true).get();
            // The single node's bound HTTP port is read from node info and paired with 127.0.0.1.
            InetSocketTransportAddress address = (InetSocketTransportAddress) info.getNodes()[0].getHttp().address().publishAddress();
            httpAddress = "http://127.0.0.1:" + address.address().getPort();
            // The node is closed only when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(node::close));
        }
        return node;
    }

    public static File documents() {
        return new File(home, "documents");
    }

    public static MatchBoxIndexerManager indexerManager() throws IOException {
        // The cast reaches the node's injector, so jobs added to this manager run on the test
        // node.
        return ((InternalNode) get()).injector().getInstance(MatchBoxIndexerManager.class);
    }

    public static void refresh(String index) throws IOException {
        get().client().admin().indices().prepareRefresh(index).get();
    }

    /**
     * Sends a request to the node's HTTP port and returns the JSON reply as a map.
     */
    public static Map<String, Object> http(String method, String path, String body) throws IOException {
        get();
        HttpURLConnection connection = (HttpURLConnection) new URL(httpAddress + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For status 400 and above the body comes from the error stream, so an error reply is
        // still returned as a parsed map rather than thrown.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until read returns -1. A 4096-byte buffer never makes read return 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            reply.write(buffer, 0, n);
        }
        return JsonXContent.jsonXContent.createParser(reply.toByteArray()).map();
    }

    /**
     * Writes text as UTF-8 to the file at path under folder, making its folders.
     */
    public static File write(File folder, String path, String text) throws IOException {
        File file = new File(folder, path);
        // The parent is never null here, because path is resolved under folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Polls check until it answers something other than null, for at most 20 seconds.
     */
    public static <T> T await(Callable<T> check) throws Exception {
        // 200 tries with a 100 ms sleep between them give about 20 seconds, plus the time each
        // check takes.
        for (int i = 0; i < 200; i++) {
            T result = check.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(100);
        }
        // An AssertionError makes the calling test fail rather than error.
        throw new AssertionError("timed out");
    }

    private TestNode() {
    }
}
