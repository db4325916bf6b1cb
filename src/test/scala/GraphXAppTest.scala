/*
 * Checks the GraphX program end to end by publishing JSON edge lists to the graph_data Kafka
 * topic, running the program on a thread and reading back what it wrote to :GraphData nodes in
 * Neo4j. runUntil sends the records, waits until one node's rank appears, then makes the program
 * end with a stop_signal file. stored reads results sorted by id and then value, so the assertions
 * can compare them by position.
 */
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test
import org.neo4j.driver.{AuthTokens, GraphDatabase}
import java.io.File
import java.util.Properties
import scala.jdk.CollectionConverters._

// Runs against the Kafka and Neo4j that stubs/start starts; both keep earlier runs' data, so ids are unique to the run.
class GraphXAppTest {
  /**
   * Seconds modulo 100000000, times 10, stays at or below 999999990 and fits an Int; at 1234567890
   * seconds, base is 345678900 and v(1) is 345678901.
   */
  val base = (System.currentTimeMillis / 1000 % 100000000).toInt * 10
  def v(i: Int): Long = base + i

  // (id, value of prop) of the :GraphData nodes with these ids that have prop
  def stored(prop: String, ids: Int*): Seq[(Long, Double)] = {
    val driver = GraphDatabase.driver("bolt://neo4j:7687", AuthTokens.none())
    // $$ids leaves a literal $ids for the Cypher parameter bound below, while prop is spliced into
    // the query text.
    try driver.session().run(s"MATCH (n:GraphData) WHERE n.id IN $$ids AND n.$prop IS NOT NULL RETURN n.id, n.$prop",
      Map[String, AnyRef]("ids" -> ids.map(i => Long.box(v(i))).asJava).asJava).list().asScala.toSeq
      .map(r => (r.get(0).asLong, r.get(1).asNumber.doubleValue)).sorted
    finally driver.close()
  }

  // publishes the records, runs the program until the rank of v(last) is stored, then stops it
  def runUntil(last: Int, records: String*): Unit = {
    val props = new Properties()
    props.put("bootstrap.servers", "kafka:9092")
    props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer")
    props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer")
    val producer = new KafkaProducer[String, String](props)
    records.foreach(r => producer.send(new ProducerRecord("graph_data", r)))
    producer.close()
    // main runs on its own thread so this thread can poll Neo4j while it works.
    val app = new Thread(() => GraphXApp.main(Array()))
    app.start()
    val deadline = System.currentTimeMillis + 300000
    // Polls every 2 seconds; after 5 minutes it stops waiting and the assertions decide.
    while (stored("rank", last).isEmpty && System.currentTimeMillis < deadline) Thread.sleep(2000)
    new File("stop_signal").createNewFile()
    app.join()
    // Deleting the file keeps the next run from ending as soon as it starts.
    new File("stop_signal").delete()
  }

  @Test def runsEachGraphAndSkipsBadRecordsUntilStopSignal(): Unit = {
    runUntil(7, s"""{"edge_index": [[${v(1)}, ${v(2)}, ${v(3)}, ${v(4)}], [${v(2)}, ${v(3)}, ${v(1)}, ${v(5)}]]}""",
      """{"edge_index": 5}""", """{"edge_index": [[1, 2], [3]]}""", "not json",
      s"""{"edge_index": [[${v(6)}], [${v(7)}]]}""")
    // a restart reads only what came after: nothing below is stored twice
    runUntil(11, s"""{"edge_index": [[${v(10)}], [${v(11)}]]}""")
    // Each expected value is the smallest id in its group: v(1) for 1–3 and v(4) for 4–5.
    assertEquals(Seq(1, 1, 1, 4, 4).map(v(_).toDouble), stored("component", 1, 2, 3, 4, 5).map(_._2))
    assertEquals(Seq(1.0, 1.0, 1.0, 0.0, 0.0), stored("triangle_count", 1, 2, 3, 4, 5).map(_._2))
    val ranks = stored("rank", 1, 2, 3, 4, 5).map(_._2)
    assertEquals(1, ranks.take(3).distinct.size)
    // ranks(4) is v(5), the target of the edge from v(4).
    assertTrue(ranks(4) > ranks(3))
    assertEquals(Seq(6, 6).map(v(_).toDouble), stored("component", 6, 7).map(_._2))
  }

  @Test def storeInNeo4jAppendsAndNeedsEveryKey(): Unit = {
    val spark = SparkSession.builder.master("local[*]").getOrCreate()
    import spark.implicits._
    val config = Map("neo4j.url" -> "bolt://neo4j:7687", "neo4j.user" -> "neo4j", "neo4j.password" -> "unused")
    GraphXApp.storeInNeo4j(Seq((v(8), 1.0)).toDF("id", "rank"), config, spark)
    GraphXApp.storeInNeo4j(Seq((v(8), 2.0)).toDF("id", "rank"), config, spark)
    assertEquals(Seq((v(8), 1.0), (v(8), 2.0)), stored("rank", 8))
    // Removing neo4j.url must fail the lookup of that key.
    assertThrows(classOf[NoSuchElementException], () => GraphXApp.storeInNeo4j(Seq((v(9), 1.0)).toDF("id", "rank"), config - "neo4j.url", spark))
  }
}
