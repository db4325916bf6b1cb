/*
 * Consumes JSON graph messages from the Kafka topic graph_data, builds a GraphX graph from each
 * message's edge_index pair of node lists, runs connected components, triangle counting and
 * PageRank on it, and appends each result table to Neo4j. Each pass of the main loop polls once,
 * processes every record, commits offsets synchronously and sleeps two seconds. The Spark session
 * and the Kafka consumer are shared by all passes and closed once the loop ends.
 */
import org.apache.spark.sql.{SparkSession, DataFrame}
import org.apache.spark.graphx._
import org.apache.spark.graphx.lib.TriangleCount
import org.apache.spark.rdd.RDD
import org.apache.kafka.clients.consumer.KafkaConsumer
import play.api.libs.json._
import java.util.Properties
import java.util
import java.io.File

object GraphXApp {
  def main(args: Array[String]): Unit = {
    // Initialisation de la session Spark
    val spark = SparkSession.builder
      .appName("GraphXApp")
      .master("local[*]")
      .getOrCreate()
    val sc = spark.sparkContext

    // Kafka parameters
    val kafkaParams = new Properties()
    kafkaParams.put("bootstrap.servers", "kafka:9092")
    kafkaParams.put("group.id", "graph_data_group")
    kafkaParams.put("auto.offset.reset", "earliest")
    // With auto commit off, the commitSync after each batch is the only point where offsets
    // advance; with no committed offset for the group, reading starts at the earliest offset.
    kafkaParams.put("enable.auto.commit", "false")
    kafkaParams.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer")
    kafkaParams.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer")

    val consumer = new KafkaConsumer[String, String](kafkaParams)
    consumer.subscribe(util.Arrays.asList("graph_data"))

    // Limite d'itérations
    val maxIterations = 100
    var iterations = 0
    // The loop ends after 100 polls or once a file named stop_signal exists in the working
    // directory.
    var shouldStop = false

    while (iterations < maxIterations && !shouldStop) {
      // The check comes before the poll, so the pass that sees the file still processes and
      // commits one more batch.
      shouldStop = new File("stop_signal").exists()

      val records = consumer.poll(1000L) // Timeout 1 seconde

      if (records.isEmpty) {
        println("No records found in Kafka")
      } else {
        // Print the number of records fetched from Kafka
        println(s"Received ${records.count()} records from Kafka.")
      }

      import scala.collection.JavaConverters._
      for (record <- records.asScala) {
        // Each record has its own try, so a message that fails, for example on invalid JSON in
        // Json.parse, is logged and the loop moves on to the next record.
        try {
          // Parse the received record as JSON
          val json = Json.parse(record.value())
          println(s"Received JSON: ${json.toString()}")

          // Extraire les listes de nœuds src et dst depuis les données reçues
          val edgeIndexOpt = (json \ "edge_index").asOpt[JsArray]

          // Vérification si le parsing est réussi
          edgeIndexOpt match {
            case Some(edgeIndex) =>
              // Both entries must decode as integer lists; a missing or non-integer entry gives
              // None and falls to the error case below.
              val srcNodesOpt = edgeIndex(0).asOpt[List[Int]]
              val dstNodesOpt = edgeIndex(1).asOpt[List[Int]]

              (srcNodesOpt, dstNodesOpt) match {
                // Pairs are zipped by position with weight 1.0, e.g. [[0,1],[1,2]] gives edges
                // 0->1 and 1->2 and vertices 0, 1 and 2, labelled "Node 0", "Node 1" and "Node 2".
                case (Some(srcNodes), Some(dstNodes)) if srcNodes.size == dstNodes.size =>
                  // Créer des edges à partir de srcNodes et dstNodes
                  val edgesList = srcNodes.zip(dstNodes).map { case (src, dst) => Edge(src.toLong, dst.toLong, 1.0) }
                  val edges = sc.parallelize(edgesList)

                  // Créer des sommets uniques à partir des edges
                  val vertices: RDD[(VertexId, String)] = edges.flatMap(edge => Seq((edge.srcId, s"Node ${edge.srcId}"), (edge.dstId, s"Node ${edge.dstId}"))).distinct()

                  // Créer un graphe GraphX
                  val graph = Graph(vertices, edges)

                  var graphName = "InitialGraph"

                  // Execute algorithm for connected components if there are edges
                  if (graph.numEdges > 0) {
                    // Each vertex is tagged with the smallest vertex id in its component, and
                    // collect pulls all the pairs to the driver before they become a DataFrame.
                    val cc = graph.connectedComponents().vertices.collect()
                    val ccDF = spark.createDataFrame(cc).toDF("id", "component")
                    println(s"Connected Components Results: ${cc.mkString(", ")}")
                    graphName = "ConnectedComponentsGraph"

                    // Store in Neo4j
                    val neo4jConfig = Map("neo4j.url" -> "bolt://neo4j:7687", "neo4j.user" -> "neo4j", "neo4j.password" -> "YOUR_NEO4J_PASSWORD")
                    storeInNeo4j(ccDF, neo4jConfig, spark)
                  } else {
                    println("Le graphe n'a pas d'arêtes, l'algorithme Connected Components est ignoré.")
                  }

                  // Execute algorithm for triangle counting
                  val triangles = TriangleCount.run(graph).vertices.collect()
                  val trianglesDF = spark.createDataFrame(triangles).toDF("id", "triangle_count")
                  println(s"Triangle Counting Results: ${triangles.mkString(", ")}")
                  graphName = "TriangleCountingGraph"

                  // Store in Neo4j
                  val neo4jConfig2 = Map("neo4j.url" -> "bolt://neo4j:7687", "neo4j.user" -> "neo4j", "neo4j.password" -> "YOUR_NEO4J_PASSWORD")
                  storeInNeo4j(trianglesDF, neo4jConfig2, spark)

                  // Execute algorithm for PageRank
                  val ranks = graph.pageRank(0.0001).vertices.collect()
                  val ranksDF = spark.createDataFrame(ranks).toDF("id", "rank")
                  println(s"PageRank Results: ${ranks.mkString(", ")}")
                  graphName = "PageRankGraph"

                  // Store in Neo4j
                  val neo4jConfig3 = Map("neo4j.url" -> "bolt://neo4j:7687", "neo4j.user" -> "neo4j", "neo4j.password" -> "YOUR_NEO4J_PASSWORD")
                  storeInNeo4j(ranksDF, neo4jConfig3, spark)

                case _ =>
                  println("Erreur: srcNodes et dstNodes doivent être des listes de même taille.")
              }

            case None =>
              println("Erreur de format: 'edge_index' doit être un tableau.")
          }
        } catch {
          case e: Exception =>
            println(s"Erreur lors du traitement des données graph: ${e.getMessage}")
            e.printStackTrace()
        }
      }
      // Offsets are committed for every polled record, including those that failed or were
      // rejected, so those messages are not read again.
      consumer.commitSync()
      iterations += 1
      Thread.sleep(2000)
    }

    consumer.close()
    spark.stop()
  }

  /**
   * Writes the DataFrame through the Neo4j Spark connector in append mode, so each row becomes a
   * node labelled GraphData, and its columns become node properties.
   */
  def storeInNeo4j(data: DataFrame, config: Map[String, String], spark: SparkSession): Unit = {
    data.write
      .format("org.neo4j.spark.DataSource")
      .mode("append")
      .option("url", config("neo4j.url"))
      .option("authentication.basic.username", config("neo4j.user"))
      .option("authentication.basic.password", config("neo4j.password"))
      .option("labels", ":GraphData")
      .save()
    println("Résultats sauvegardés dans Neo4j.")
  }
}
