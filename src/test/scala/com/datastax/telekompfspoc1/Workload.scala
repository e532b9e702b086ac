package com.datastax.telekompfspoc1

import java.io.{ ByteArrayOutputStream, OutputStream, PrintStream }

import com.datastax.driver.core.Cluster
import io.gatling.app.Gatling
import io.gatling.core.scenario.Simulation

/**
 * Runs ReadWriteWorkload against the local Cassandra with -D settings given as system properties.
 */
object Workload {

  case class Run(status: Int, report: String, simulation: ReadWriteWorkload) {
    // the counts of the last console report, e.g. "Global" or "session end / delete session"
    def counts(request: String): (Int, Int) = {
      val line = s"""> \\Q$request\\E +\\(OK=(\\d+) +KO=(\\d+) *\\)""".r
      val last = line.findAllMatchIn(report).toList.last
      (last.group(1).toInt, last.group(2).toInt)
    }
    def usersDone: Int = "done:(\\d+)".r.findAllMatchIn(report).toList.last.group(1).toInt
  }

  // a session of Cassandra's own, to look at what the runs leave
  lazy val cql = Cluster.builder().addContactPoint("127.0.0.1").build().connect()

  // settings for a run of one user with at most one short call, which ends within seconds
  def quick(keyspace: String) = Seq("simpleStrategy" -> "true", "workload.keyspace" -> keyspace,
    "concurrentSessionCount" -> "1", "rampUpTime" -> "1", "sessionRunTime" -> "0",
    "callWaitTimeMin" -> "1", "callWaitTimeMax" -> "2", "callDuration" -> "1")

  def withSettings[T](settings: Seq[(String, String)])(body: => T): T = {
    settings.foreach { case (name, value) => System.setProperty(name, value) }
    try body finally settings.foreach { case (name, _) => System.clearProperty(name) }
  }

  /**
   * Runs the simulation through Gatling's own entry point, as `mvn gatling:execute` does, and keeps
   * a copy of what Gatling prints.
   */
  def run(settings: (String, String)*): Run = withSettings(settings) {
    val copy = new ByteArrayOutputStream
    val out = System.out
    val tee = new PrintStream(new OutputStream {
      def write(b: Int): Unit = { out.write(b); copy.synchronized(copy.write(b)) }
      override def write(b: Array[Byte], off: Int, len: Int): Unit = {
        out.write(b, off, len)
        copy.synchronized(copy.write(b, off, len))
      }
    }, true)
    var simulation: ReadWriteWorkload = null
    System.setOut(tee)
    val status = try Console.withOut(tee) {
      Gatling.fromArgs(Array("-m", "-nr", "-rf", "target/gatling"),
        Some(classOf[ReadWriteWorkload].asInstanceOf[Class[Simulation]]),
        { c => simulation = c.newInstance.asInstanceOf[ReadWriteWorkload]; simulation })
    } finally System.setOut(out)
    Run(status, copy.synchronized(copy.toString), simulation)
  }

  /** Creates the simulation as Gatling would, without running it, and closes its cluster after. */
  def withSimulation[T](settings: (String, String)*)(body: ReadWriteWorkload => T): T =
    withSettings(settings) {
      val simulation = new ReadWriteWorkload
      try body(simulation) finally simulation.cluster.close()
    }
}
