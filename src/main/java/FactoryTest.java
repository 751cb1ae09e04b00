/*
 * Opens a JanusGraph stored in Cassandra through CQL and indexed in Elasticsearch, adds three
 * "zzp" vertices, then adds two "zzprel" edges from the first vertex to the other two, and closes
 * the graph. The vertices are committed before the edges are built. Each edge then finds its ends
 * again by id through g.V(...).
 */
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;

public class FactoryTest {

	public static void main(String[] args) {
        // The one name given here is used as both the CQL keyspace and the Elasticsearch index
        // name in getBaseConfig.
        JanusGraph graph = JanusGraphFactory.open(getBaseConfig("graph_cassandra_test"));
       
        GraphTraversalSource g = graph.traversal();
        System.out.println("建立点");
        Vertex vertex1 = g.addV("zzp").property("name","zzp1").property("age", 18).next();
        Vertex vertex2 = g.addV("zzp").property("name","zzp2").property("age", 19).next();
        Vertex vertex3 = g.addV("zzp").property("name","zzp3").property("age", 20).next();
        g.tx().commit();
        System.out.println("建立边");
        // from and to take traversals, so each end is looked up by its id in the transaction that
        // the first commit left open.
        g.addE("zzprel").property("gx","is1").from(g.V(vertex1.id())).to(g.V(vertex2.id())).next();
        g.addE("zzprel").property("gx","is2").from(g.V(vertex1.id())).to(g.V(vertex3.id())).next();
        g.tx().commit();
        System.out.println("建立完毕");
        graph.close();
    }
    
    private static BaseConfiguration getBaseConfig(String graphName){
        BaseConfiguration config = new BaseConfiguration();
        config.setProperty("storage.backend","cql");
        // Both host settings can be replaced at launch with a JVM system property of the same key.
        config.setProperty("storage.hostname",System.getProperty("storage.hostname","192.168.186.150:9042"));
        config.setProperty("storage.cql.keyspace", graphName);
        // Instant.now() carries nanoseconds on newer JDKs; milliseconds would fail the lock check.
        config.setProperty("graph.timestamps", "NANO");
       
        config.setProperty("index.search.backend","elasticsearch");
        config.setProperty("index.search.hostname",System.getProperty("index.search.hostname",
                "192.168.186.50:9200,192.168.186.51:9200,192.168.186.52:9200"));
        config.setProperty("index.search.index-name", graphName);
        
        // Turns on JanusGraph's database-level cache. Entries expire after 300000 ms (5 minutes),
        // and the cleaner waits 50 ms. A size below 1 is read as a fraction of the heap, so 0.5
        // means half of it.
        config.setProperty("cache.db-cache", "true");
        config.setProperty("cache.db-cache-time", "300000");
        config.setProperty("cache.db-cache-clean-wait", "50");
        config.setProperty("cache.db-cache-size", "0.5");
        return config;
    }

}
