// Starts the real embedded Neo4j server from Maven Central, Bolt on localhost:7687, no auth.
import org.neo4j.configuration.GraphDatabaseSettings
import org.neo4j.configuration.connectors.BoltConnector
import org.neo4j.configuration.helpers.SocketAddress
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder
import java.nio.file.Path

object Neo4jServer {
  def main(args: Array[String]): Unit = {
    new DatabaseManagementServiceBuilder(Path.of("target/neo4j"))
      .setConfig(BoltConnector.enabled, java.lang.Boolean.TRUE)
      .setConfig(BoltConnector.listen_address, new SocketAddress("localhost", 7687))
      .setConfig(GraphDatabaseSettings.auth_enabled, java.lang.Boolean.FALSE)
      .build()
    Thread.currentThread().join()
  }
}
