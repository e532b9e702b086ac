/*
 * Integration tests that run the ReadWriteWorkload Gatling simulation against the local Cassandra,
 * or build it without running it, and check what comes out. Settings go in as name/value pairs
 * that Workload turns into system properties for the length of one run. Run results are checked
 * through the console report counts, the tables the run leaves behind and the cluster state.
 * Simulations built with withSimulation are checked through their derived timings and feeder. The
 * lazy lifecycle run starts on the first test that reads it, so its cost is paid once per JVM.
 */
package com.datastax.telekompfspoc1

import java.net.InetAddress
import java.nio.ByteBuffer

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.util.Try

import io.gatling.commons.util.TimeHelper.ZeroMs
import org.junit.Assert._
import org.junit.Test

import Workload._

object ReadWriteWorkloadTest {
  // A few users, each a whole session with calls: the run lasts about two minutes, so the session
  // lifecycle and load shape tests share it.
  lazy val lifecycle: Run = {
    // Dropping first means the empty-table and single-row checks see only this run's data.
    cql.execute("DROP KEYSPACE IF EXISTS lifecycle_test")
    // With testDuration 0, only the three ramp-up users run.
    run("simpleStrategy" -> "true", "workload.keyspace" -> "lifecycle_test", "concurrentSessionCount" -> "3",
      "rampUpTime" -> "1", "sessionRunTime" -> "1", "testDuration" -> "0",
      "callWaitTimeMin" -> "1", "callWaitTimeMax" -> "2", "callDuration" -> "1", "phoneNumbers" -> "2")
  }
}

class ReadWriteWorkloadTest {
  import ReadWriteWorkloadTest.lifecycle

  /**
   * Base settings for the withSimulation tests, which build the simulation but never run it.
   */
  val local = Seq("simpleStrategy" -> "true", "workload.keyspace" -> "shape_test")

  @Test def schemaSetupCreatesTheKeyspaceAndTablesAndARunAgainKeepsThem(): Unit = {
    cql.execute("DROP KEYSPACE IF EXISTS schema_test")
    assertEquals(0, run(quick("schema_test"): _*).status)
    val keyspace = cql.getCluster.getMetadata.getKeyspace("schema_test")
    assertEquals("org.apache.cassandra.locator.SimpleStrategy", keyspace.getReplication.get("class"))
    assertEquals(Set("sessiondata", "find_session_by_username", "find_session_by_line", "find_session_by_domain",
      "find_session_by_subscriber", "find_session_by_nas", "last_context_number", "sessionrecoverydata"),
      keyspace.getTables.asScala.map(_.getName).toSet)
    val again = run(quick("schema_test"): _*)
    assertEquals(0, again.status)
    // The second run meets the existing keyspace and tables, and its requests must still report no
    // KO.
    assertEquals(0, again.counts("Global")._2)
  }

  @Test def sessionLifecycleRunsEveryRequestOkAndLeavesNoSessionBehind(): Unit = {
    assertEquals(0, lifecycle.status)
    val (ok, ko) = lifecycle.counts("Global")
    assertEquals(0, ko)
    assertTrue(ok > 0)
    for (request <- Seq("session start / insert sessiondata", "service start / get sessiondata services start",
      "FUP reservation / update session services FUP", "Call start / update session services call start",
      "service stop / update session services services stop", "session end / delete session"))
      assertTrue(request, lifecycle.counts(request)._1 > 0)
    // Each of the three users deletes by subscriber exactly once, and none of those deletes fails.
    assertEquals((3, 0), lifecycle.counts("session end / delete by subscriber"))
    // one E2 registration per phone number
    assertEquals((6, 0), lifecycle.counts("E2 registration / get sessiondata E2"))
    for (table <- Seq("sessiondata", "find_session_by_username", "find_session_by_line", "find_session_by_domain",
      "find_session_by_subscriber", "find_session_by_nas"))
      // Once every session has ended, no session table may keep a row.
      assertEquals(table, 0, cql.execute(s"SELECT * FROM lifecycle_test.$table").all.size)
    // with usersPerNas at its default, every user has NAS 0, address 0.0.0.0
    val last = cql.execute("SELECT * FROM lifecycle_test.last_context_number").all.asScala
    assertEquals(List(InetAddress.getByName("0.0.0.0")), last.map(_.getInet("nas_ip_address")))
    // All three users share NAS 0, so its last context number is one of the three handed out.
    assertTrue((1 to 3).contains(last.head.getInt("last_context_number")))
  }

  @Test def loadShapeFollowsTheSettings(): Unit = {
    // 3 users over the 1 minute ramp-up, none more with testDuration 0
    assertEquals(3, lifecycle.usersDone)
    withSimulation(local ++ Seq("sessionRunTime" -> "15", "rampUpTime" -> "5", "postSessionStartPause" -> "1"): _*) { simulation =>
      // The hold after ramp-up is the run time less the ramp-up: 15 minus 5 gives 10 minutes.
      assertEquals(10.minutes, simulation.postRampUpHoldTime)
      for (_ <- 1 to 1000) {
        // The variation is drawn at random, so 1000 draws are checked to stay within [13, 15)
        // minutes.
        val runTime = simulation.variateSessionRunTime()
        assertTrue(runTime.toString, runTime >= 13.minutes && runTime < 15.minutes)
      }
    }
    withSimulation(local ++ Seq("sessionRunTime" -> "15", "rampUpTime" -> "15"): _*) { simulation =>
      // A ramp-up as long as the run time leaves no hold.
      assertEquals(ZeroMs, simulation.postRampUpHoldTime)
    }
    withSimulation(local :+ ("sessionRunTime" -> "0"): _*) {
      simulation => assertEquals(Duration.Zero, simulation.variateSessionRunTime())
    }
  }

  @Test def clusterSettingsReachTheDriverAndTheClusterIsClosedAfterTheRun(): Unit = {
    // The contact point list has a space after the comma and names the same host twice.
    val spaced = run(quick("cluster_test") :+ ("workload.contact-points" -> "127.0.0.1, 127.0.0.1"): _*)
    assertEquals(0, spaced.status)
    assertTrue(spaced.simulation.cluster.isClosed)
    def failure(settings: (String, String)*) = {
      // Try.failed.get throws if the run succeeds, which fails the test. Otherwise the cause chain
      // is followed down and its messages are joined, so a message nested at any depth can be
      // found.
      val error = Try(run(settings: _*)).failed.get
      Iterator.iterate(error)(_.getCause).takeWhile(_ != null).map(_.getMessage).mkString(" | ")
    }
    // no host of data centre "nowhere" may be queried
    val elsewhere = failure(quick("cluster_test") :+ ("localDc" -> "nowhere"): _*)
    assertTrue(elsewhere, elsewhere.contains("no host was tried"))
    cql.execute("DROP KEYSPACE IF EXISTS network_test")
    // A simpleStrategy value other than "true" gets a replication option that the server rejects,
    // and no keyspace is left behind.
    val refused = failure(quick("network_test") :+ ("simpleStrategy" -> "yes"): _*)
    assertTrue(refused, refused.contains("Unrecognized strategy option"))
    assertNull(cql.getCluster.getMetadata.getKeyspace("network_test"))
  }

  @Test def feederHandsOutEachNasAndContextOnceWithMatchingNames(): Unit =
    withSimulation(local ++ Seq("usersPerNas" -> "1", "concurrentSessionCount" -> "300"): _*) { simulation =>
      // usersPerNas 1 with 300 concurrent sessions spreads the 3000 records over many NAS
      // addresses.
      val records = simulation.nasAndContextFeeder.take(3000).toList
      val byNas = records.groupBy { record =>
        // The NAS number is the IPv4 address read as a big-endian int.
        val nas = ByteBuffer.wrap(record("nasIpAddress").asInstanceOf[InetAddress].getAddress).getInt
        val context = record("contextNumber")
        assertEquals(s"u$nas.$context", record("username"))
        assertEquals(s"a$nas.$context", record("logicalAccessId"))
        nas
      }
      // contexts of a NAS count up from 1, so no pair is handed out twice
      for ((nas, handedOut) <- byNas)
        // A NAS handed out n records must hold exactly contexts 1 to n.
        assertEquals(s"NAS $nas", (1 to handedOut.size).toList, handedOut.map(_("contextNumber").asInstanceOf[Int]).sorted)
      // 258 is 1 * 256 + 2, so its address is 0.0.1.2.
      assertEquals(InetAddress.getByName("0.0.1.2"), byNas(258).head("nasIpAddress"))
    }
}
