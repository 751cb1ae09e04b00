/*
 * Runs FactoryTest.main with standard output captured and checks that its progress messages appear
 * in order. It then reopens the graph from FactoryTest's own configuration, reached by reflection,
 * and checks the exact vertices and edges that were written.
 */
import static java.util.stream.Collectors.toMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Map;
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.junit.jupiter.api.Test;

/** Against the Cassandra and Elasticsearch that stubs/servers.sh starts. */
class FactoryTestGraphTest {

    @Test
    void mainWritesThreeVerticesAndTwoEdges() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush and UTF-8 match the decoding below, so the Chinese messages compare correctly.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            FactoryTest.main(new String[0]);
        } finally {
            // Restored in finally, so a failing main cannot leave System.out redirected for later
            // tests.
            System.setOut(out);
        }
        // (?s) lets .* cross line breaks, so the three messages must appear in this order anywhere
        // in the output.
        assertTrue(printed.toString("UTF-8").matches("(?s).*建立点.*建立边.*建立完毕.*"));

        // getDeclaredMethod also finds a non-public method, and setAccessible lets it be called.
        // invoke(null, ...) works only because the method is static.
        Method config = FactoryTest.class.getDeclaredMethod("getBaseConfig", String.class);
        config.setAccessible(true);
        JanusGraph graph = JanusGraphFactory.open((BaseConfiguration) config.invoke(null, "graph_cassandra_test"));
        try {
            GraphTraversalSource g = graph.traversal();
            // toMap throws IllegalStateException on a repeated name, so a vertex left by an
            // earlier run also fails the test.
            assertEquals(Map.of("zzp1", 18, "zzp2", 19, "zzp3", 20), g.V().hasLabel("zzp").toList().stream()
                    .collect(toMap(v -> v.<String>value("name"), v -> v.<Integer>value("age"))));
            // peek checks that every edge starts at zzp1. The map is keyed by each edge's target
            // name, with gx as the value.
            assertEquals(Map.of("zzp2", "is1", "zzp3", "is2"), g.E().hasLabel("zzprel").toList().stream()
                    .peek(e -> assertEquals("zzp1", e.outVertex().value("name")))
                    .collect(toMap(e -> e.inVertex().<String>value("name"), e -> e.<String>value("gx"))));
        } finally {
            // Closing in finally releases the backend connections even when an assertion fails.
            graph.close();
        }
    }
}
