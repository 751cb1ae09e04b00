// Runs the real Elasticsearch 7.10.2 node, embedded from its Maven Central jars with the netty4 transport and
// the painless module, on 127.0.0.1 for FactoryTest and its test. stubs/servers.sh starts it:
// java -cp <stubs/elasticsearch classpath> stubs/elasticsearch/EsNode.java <home folder> [http port]

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.painless.PainlessPlugin;
import org.elasticsearch.transport.Netty4Plugin;

public class EsNode {
    public static void main(String[] args) throws Exception {
        Path home = Path.of(args[0]).toAbsolutePath();
        Settings settings = Settings.builder()
                .put("path.home", home.toString())
                .put("path.data", home.resolve("data").toString())
                .put("network.host", "127.0.0.1")
                .put("http.port", args.length > 1 ? args[1] : "9200")
                .put("discovery.type", "single-node")
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        new Node(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "local"),
                List.of(Netty4Plugin.class, PainlessPlugin.class), true) {
        }.start();
        // The node's threads are daemons: keep the JVM up until it is stopped.
        Thread.currentThread().join();
    }
}
