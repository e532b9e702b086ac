/*
 * Runs a Gatling load test against Cassandra that simulates subscriber sessions, each of which
 * writes session state, reads and updates it many times, and then deletes it. When the class is
 * built, it reads its settings from system properties, connects to the cluster, creates the
 * keyspace and tables, and prepares the statements, so the tables must exist before any prepare
 * runs. A feeder hands each virtual user a unique NAS address and context number, and every CQL
 * action reads those keys from the user's session. Users arrive at a ramp-up rate, then the
 * injection holds, then a steady rate runs, and the cluster is closed once the run ends.
 */
package com.datastax.telekompfspoc1

import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit.{MILLISECONDS, MINUTES, SECONDS}
import java.util.concurrent.atomic.AtomicInteger

import com.datastax.driver.core.HostDistance.LOCAL
import com.datastax.driver.core.PoolingOptions
import com.datastax.driver.core.SocketOptions
import com.datastax.driver.core.Session
import com.datastax.driver.core.Cluster
import com.datastax.driver.core.ConsistencyLevel.LOCAL_QUORUM
import com.datastax.driver.core.QueryOptions
import com.datastax.driver.core.policies.ConstantSpeculativeExecutionPolicy
import com.datastax.driver.core.policies.DCAwareRoundRobinPolicy
import com.datastax.driver.core.policies.TokenAwarePolicy
import io.gatling.commons.util.TimeHelper.ZeroMs
import io.gatling.core.Predef._
import io.gatling.core.controller.inject.ConstantRateInjection
import io.gatling.core.structure.{ChainBuilder, ScenarioBuilder}
import io.github.gatling.cql.Predef._

import scala.concurrent.duration._

/**
 * The whole body runs as the constructor, so the DDL, the prepares and the printouts all happen
 * when Gatling creates the simulation, before any user is injected.
 */
class ReadWriteWorkload extends Simulation {
  // CONFIGURATION VIA JAVA SYSTEM PROPERTIES. Use -D to override any of them.
  //
  // max number of concurrent sessions to simulate
  val concurrentSessionCount: Int = Integer.getInteger("concurrentSessionCount", 1000000)
  // how long a session should keep open before closing it
  val sessionRunTimeMinutes: Long = java.lang.Long.getLong("sessionRunTime", 15)
  /**
   * The property is read as "sessionRunTime" and counted in minutes; with the default of 15
   * minutes, the variation below comes to 60 seconds.
   */
  val sessionRunTime = FiniteDuration(sessionRunTimeMinutes, MINUTES)
  // a uniform variation to add or remove from the session run time
  val sessionRunTimeVariation = sessionRunTime / 15
  // how long other services should wait after a session start before it starts doing anything else
  val postSessionStartPause = FiniteDuration(java.lang.Long.getLong("postSessionStartPause", 0), MINUTES)
  // how long until all session should be active
  val rampUpTime = FiniteDuration(java.lang.Long.getLong("rampUpTime", 5), MINUTES)
  // how long this simulation should run
  val testDuration = FiniteDuration(java.lang.Long.getLong("testDuration", sessionRunTimeMinutes * 2), MINUTES)
  // post-ramp-up pause if the ramp-up is defined to complete before any session would stop
  val postRampUpHoldTime = if (rampUpTime.toMillis < sessionRunTime.toMillis) {
    // With the defaults, the 5 minute ramp-up is shorter than the 15 minute run time, so the hold
    // is 10 minutes. The rates are 1,000,000 / 900 s ≈ 1111 users per second for the steady state
    // and 1,000,000 / 300 s ≈ 3333 per second during the ramp-up.
    FiniteDuration(sessionRunTime.toMillis - rampUpTime.toMillis, MILLISECONDS)
  } else {
    // When the ramp-up lasts as long as a session or longer, there is no hold and nothingFor gets
    // a zero duration.
    ZeroMs
  }
  // how many session to start every second to maintain the desired concurrentSessionCount
  val usersPerSecond = concurrentSessionCount.toDouble / sessionRunTime.toSeconds
  // ramp up speed to get to the maximum configured concurrent sessions in the configured ramp up time
  val rampUpPerSec = concurrentSessionCount.toDouble / rampUpTime.toSeconds
  // an average pause between round-trips to the client
  val communicationPause = FiniteDuration(java.lang.Long.getLong("communicationPause", 100), MILLISECONDS)
  // bounds of the pause between calls
  val callWaitTimeMin = FiniteDuration(java.lang.Long.getLong("callWaitTimeMin", 120), SECONDS)
  val callWaitTimeMax = FiniteDuration(java.lang.Long.getLong("callWaitTimeMax", 240), SECONDS)
  // how long a call should last
  val callDuration = FiniteDuration(java.lang.Long.getLong("callDuration", 180), SECONDS)
  // how many phone numbers this user has
  val phoneNumbers: Int = Integer.getInteger("phoneNumbers", 3)
  // how many services to run per session start and stop
  val servicesPerSession: Int = Integer.getInteger("servicesPerSession", 5)
  // how many sessions to simulate per NAS device
  val usersPerNas: Int = Integer.getInteger("usersPerNas", 10000)
  // global context number sequence within each NAS device, each starts at 0
  val nasContexts: Array[AtomicInteger] = new Array(concurrentSessionCount / usersPerNas + 1)
  // Integer division plus one gives the number of NAS devices, for example 1,000,000 / 10,000 + 1
  // = 101 counters; the +1 keeps at least one device when fewer sessions than usersPerNas are
  // configured. A new array holds nulls, so this loop must fill every slot before the feeder uses
  // it.
  for (nasIndex <- nasContexts.indices) {
    // Each counter starts at 0, so the first context number handed out for a NAS is 1.
    nasContexts(nasIndex) = new AtomicInteger
  }
  // which keyspace to use
  val keyspace = System.getProperty("workload.keyspace", "gatling")
  // how many milliseconds to wait until we speculatively re-execute a query to another node
  val speculativeDelayMillis = java.lang.Long.getLong("speculativeDelayMillis", 12)
  // how many speculative executions to allow at most
  val speculativeExecutions = Integer.getInteger("speculativeExecutions", 2)

  /**
   * The load balancing policy treats this data center as local, and because it uses zero hosts per
   * remote data center, queries go only to nodes in this data center.
   */
  val localDc = System.getProperty("localDc", "datacenter1")

  /**
   * Boolean.parseBoolean returns true only for "true" in any letter case; any other value selects
   * NetworkTopologyStrategy.
   */
  val simpleStrategy = java.lang.Boolean.parseBoolean(System.getProperty("simpleStrategy", "false"))
  // Printed at startup so the console shows which replication strategy will be used if the
  // keyspace is created.
  println("Simple strategy:" + simpleStrategy)

  /**
   * Default idempotence matters here because the driver re-executes only idempotent statements
   * speculatively; with it, a request still unanswered after speculativeDelayMillis (12 ms by
   * default) may be sent to up to two more nodes. Local pools start at 3 connections and grow to
   * at most 10, and a new connection is opened once the in-flight requests pass the threshold of
   * 300. Token awareness wraps the DC-aware policy, so replicas that own the partition are tried
   * first.
   */
  val clusterBuilder = Cluster.builder()
    .withSocketOptions(new SocketOptions()
      .setKeepAlive(true)
      .setTcpNoDelay(true))
    .withQueryOptions(new QueryOptions()
      .setDefaultIdempotence(true)
      .setPrepareOnAllHosts(true)
      .setReprepareOnUp(true)
      .setConsistencyLevel(LOCAL_QUORUM))
    .withPoolingOptions(new PoolingOptions()
      .setCoreConnectionsPerHost(LOCAL, 3)
      .setMaxConnectionsPerHost(LOCAL, 10)
      .setNewConnectionThreshold(LOCAL, 300)
      .setMaxRequestsPerConnection(LOCAL, 1000))
    .withLoadBalancingPolicy(new TokenAwarePolicy(DCAwareRoundRobinPolicy.builder()
      .withLocalDc(localDc)
      .withUsedHostsPerRemoteDc(0)
      .build()))
    .withSpeculativeExecutionPolicy(new ConstantSpeculativeExecutionPolicy(
      speculativeDelayMillis,
      speculativeExecutions
    ))

  // Entries are split on commas and trimmed, so "a, b" passes "a" and "b".
  System.getProperty("workload.contact-points", "127.0.0.1")
    .split(",")
    .map(_.trim)
    .foreach(clusterBuilder.addContactPoint)

  // set up Cassandra driver session and tables.
  val cluster: Cluster = clusterBuilder.build()
  /**
   * Connects without a keyspace, because the keyspace may not exist yet; an unreachable cluster
   * fails here, before any user is injected.
   */
  val session: Session = cluster.connect()
  /**
   * Replication is fixed only by the CREATE below.
   */
  val strategy = if (simpleStrategy) {
    // A single replica is enough for a one-node cluster, where a replication factor of 3 could not
    // reach LOCAL_QUORUM.
    s"'class' : 'SimpleStrategy', 'replication_factor': 1"
  } else {
    // Three data centers with three replicas each; localDc has to be one of these names for
    // LOCAL_QUORUM to find local replicas.
    s"""'class' : 'NetworkTopologyStrategy',
                      'Cassandra_A': '3',
                      'Cassandra_B': '3',
                      'Cassandra_C': '3'"""
  }

  // IF NOT EXISTS leaves an existing keyspace unchanged, so changing simpleStrategy on a later run
  // does not change the replication of a keyspace that already exists.
  session.execute(s"""CREATE KEYSPACE IF NOT EXISTS $keyspace
                      WITH replication = {$strategy}""")

  // Echoes the same DDL so the replication that was requested appears in the console output.
  println(s"""CREATE KEYSPACE IF NOT EXISTS $keyspace
                      WITH replication = {$strategy}""")

  // Every statement below also qualifies its tables with the keyspace, so they don't depend on
  // this USE.
  session.execute(s"USE $keyspace")
  /**
   * The Gatling CQL protocol shares this one driver session, and setUp hands it to the scenario
   * through protocols.
   */
  val cqlConfig = cql.session(session)

  // The composite partition key puts each simulated session in its own partition, and the
  // scenario's reads, updates and final delete each address exactly one such partition.
  session.execute(s"""CREATE TABLE IF NOT EXISTS $keyspace.sessiondata (
            nas_ip_address inet,
            context_number int,
            racs_context blob,
            racs_emergencycall_count int,
            racs_reservation_count int,
            services blob,
            session_context blob,
            termination_context blob,
            PRIMARY KEY ((nas_ip_address, context_number))
        );
      """)

  // Partitioned by username, with NAS and context as clustering columns, so one username could
  // list several sessions.
  session.execute(s"""CREATE TABLE IF NOT EXISTS $keyspace.find_session_by_username (
            username text,
            nas_ip_address inet,
            context_number int,
            PRIMARY KEY (username, nas_ip_address, context_number)
        );
      """)

  // Same layout as the username lookup, keyed by the logical access id.
  session.execute(s"""CREATE TABLE IF NOT EXISTS $keyspace.find_session_by_line (
            logical_access_id text,
            nas_ip_address inet,
            context_number int,
            PRIMARY KEY (logical_access_id, nas_ip_address, context_number)
        );
      """)

  // Partitioned by domain and NAS together; the feeder draws domain indexes from 0–9, so each NAS
  // contributes at most ten partitions here.
  session.execute(s"""CREATE TABLE IF NOT EXISTS $keyspace.find_session_by_domain (
            domain_index int,
            nas_ip_address inet,
            context_number int,
            PRIMARY KEY ((domain_index, nas_ip_address), context_number)
        );
      """)

  // The feeder draws subscriber ids only from 0–99 and domains from 0–9, so at most 1,000
  // partitions exist and many sessions share each one.
  session.execute(s"""CREATE TABLE IF NOT EXISTS $keyspace.find_session_by_subscriber (
            domain_index int,
            subscriber_id text,
            nas_ip_address inet,
            context_number int,
            PRIMARY KEY ((domain_index, subscriber_id), nas_ip_address, context_number)
        );
      """)

  // One partition per NAS, holding one clustering row for each of its live sessions, about
  // usersPerNas rows at steady state.
  session.execute(s"""CREATE TABLE IF NOT EXISTS $keyspace.find_session_by_nas (
            nas_ip_address inet,
            context_number int,
            PRIMARY KEY (nas_ip_address, context_number)
        );
      """)

  // One row per NAS; every insert overwrites the earlier value.
  session.execute(s"""CREATE TABLE IF NOT EXISTS $keyspace.last_context_number (
            nas_ip_address inet,
            last_context_number int,
            PRIMARY KEY (nas_ip_address)
        );
      """)

  // Created alongside the other tables; the scenario below sends no statement to this table.
  session.execute(s"""CREATE TABLE IF NOT EXISTS $keyspace.sessionrecoverydata (
            nas_ip_address inet,
            context_number int,
            recovery_data blob,
            PRIMARY KEY ((nas_ip_address, context_number))
        );
      """)

  // prepare cql statements
  val pstmtInsertSessionData = session.prepare(s"""INSERT INTO $keyspace.sessiondata (
                                                      nas_ip_address,
                                                      context_number,
                                                      racs_context,
                                                      racs_emergencycall_count,
                                                      racs_reservation_count,
                                                      services,
                                                      session_context,
                                                      termination_context) VALUES (?, ?, ?, ?, ?, ?, ?, ?)""")

  /**
   * Values bind in the order of the column list in the statement, not the table's order, so
   * createLookupLine passes the NAS, then the context, then the access id.
   */
  val pstmtInsertByLine = session.prepare(s"""INSERT INTO $keyspace.find_session_by_line (
                                                      nas_ip_address,
                                                      context_number,
                                                      logical_access_id) VALUES (?, ?, ?)""")

  /**
   * Binds the NAS, the context and the username in that order, matching createLookupUsername.
   */
  val pstmtInsertByUsername = session.prepare(s"""INSERT INTO $keyspace.find_session_by_username (
                                                      nas_ip_address,
                                                      context_number,
                                                      username) VALUES (?, ?, ?)""")

  /**
   * Binds the NAS, the context and the domain index, matching createLookupDomain.
   */
  val pstmtInsertByDomain = session.prepare(s"""INSERT INTO $keyspace.find_session_by_domain (
                                                      nas_ip_address,
                                                      context_number,
                                                      domain_index) VALUES (?, ?, ?)""")

  /**
   * Four values: the NAS, the context, the domain and then the subscriber, the order
   * createLookupSubscriber follows.
   */
  val pstmtInsertBySubscriber = session.prepare(s"""INSERT INTO $keyspace.find_session_by_subscriber (
                                                      nas_ip_address,
                                                      context_number,
                                                      domain_index,
                                                      subscriber_id) VALUES (?, ?, ?, ?)""")

  /**
   * Both values form the full primary key, so the insert adds one clustering row to the NAS's
   * partition.
   */
  val pstmtInsertByNas = session.prepare(s"""INSERT INTO $keyspace.find_session_by_nas (
                                                      nas_ip_address,
                                                      context_number) VALUES (?, ?)""")

  /**
   * Used as an upsert by updateLastContext, replacing the NAS's single row.
   */
  val pstmtInsertLastContext = session.prepare(s"""INSERT INTO $keyspace.last_context_number (
                                                      nas_ip_address,
                                                      last_context_number) VALUES (?, ?)""")

  /**
   * Binds the NAS, the context and the blob for the recovery table.
   */
  val pstmtInsertRecoverydata = session.prepare(s"""INSERT INTO $keyspace.sessionrecoverydata (
                                                      nas_ip_address,
                                                      context_number,
                                                      recovery_data) VALUES (?, ?, ?)""")

  /**
   * Deletes the whole partition of one simulated session.
   */
  val pstmtDeleteSessionData = session.prepare(s"""DELETE FROM $keyspace.sessiondata WHERE
                                                      nas_ip_address = ? AND
                                                      context_number = ?""")

  /**
   * All three primary key columns are bound, so each delete removes exactly one row.
   */
  val pstmtDeleteByLine = session.prepare(s"""DELETE FROM $keyspace.find_session_by_line WHERE
                                                      nas_ip_address = ? AND
                                                      context_number = ? AND
                                                      logical_access_id = ?""")

  /**
   * Removes the single username row of one session.
   */
  val pstmtDeleteByUsername = session.prepare(s"""DELETE FROM $keyspace.find_session_by_username WHERE
                                                      nas_ip_address = ? AND
                                                      context_number = ? AND
                                                      username = ?""")

  /**
   * Removes the single domain row of one session.
   */
  val pstmtDeleteByDomain = session.prepare(s"""DELETE FROM $keyspace.find_session_by_domain WHERE
                                                      nas_ip_address = ? AND
                                                      context_number = ? AND
                                                      domain_index = ?""")

  /**
   * Removes the single subscriber row of one session.
   */
  val pstmtDeleteBySubscriber = session.prepare(s"""DELETE FROM $keyspace.find_session_by_subscriber WHERE
                                                      nas_ip_address = ? AND
                                                      context_number = ? AND
                                                      domain_index = ? AND
                                                      subscriber_id = ?""")

  /**
   * Removes only this session's row from the NAS's partition and leaves its sibling rows in place.
   */
  val pstmtDeleteByNas = session.prepare(s"""DELETE FROM $keyspace.find_session_by_nas WHERE
                                                      nas_ip_address = ? AND
                                                      context_number = ?""")

  /**
   * Deleting by NAS alone removes that NAS's single row.
   */
  val pstmtDeleteLastContext = session.prepare(s"""DELETE FROM $keyspace.last_context_number WHERE
                                                      nas_ip_address = ?""")

  /**
   * Deletes by the full composite key of the recovery table.
   */
  val pstmtDeleteRecoverydata = session.prepare(s"""DELETE FROM $keyspace.sessionrecoverydata WHERE
                                                      nas_ip_address = ? AND
                                                      context_number = ?""")

  /**
   * The new blob binds first and the keys after it, which is why updateSessionContext passes the
   * blob before the session values.
   */
  val pstmtUpdateSessionContext = session.prepare(s"""UPDATE $keyspace.sessiondata SET
                                                      session_context = ?
                                                   WHERE
                                                      nas_ip_address = ? AND
                                                      context_number = ?""")

  /**
   * Same parameter order as the context update: the blob, then the NAS, then the context.
   */
  val pstmtUpdateSessionServices = session.prepare(s"""UPDATE $keyspace.sessiondata SET
                                                      services = ?
                                                   WHERE
                                                      nas_ip_address = ? AND
                                                      context_number = ?""")

  /**
   * Reads the six non-key columns; the scenario records only timing and doesn't check what comes
   * back.
   */
  val pstmtGetSessionData = session.prepare(s"""SELECT racs_context,
                                                      racs_emergencycall_count,
                                                      racs_reservation_count,
                                                      services,
                                                      session_context,
                                                      termination_context
                                                  FROM $keyspace.sessiondata
                                                  WHERE
                                                      nas_ip_address = ? AND
                                                      context_number = ?""")

  // generates unique NAS-IP-Addresses and context numbers for each simulated session
  val nasAndContextFeeder: Iterator[Map[String, Any]] = Iterator.continually({
    // Iterator.continually is lazy, so this block runs again for every record a user takes, and
    // the feeder never runs out. The NAS index falls in 0 to nasContexts.length - 1.
    val nas = rand.nextInt(nasContexts.length)
    val nasIp = InetAddress.getByAddress(Array[Byte]((nas >> 24).toByte, (nas >> 16).toByte, (nas >> 8).toByte, (nas >> 0).toByte))
    // The atomic increment hands out distinct numbers per NAS even when users are fed from several
    // threads, so each NAS and context pair is unique within one run. The counters live only in
    // this instance, so a new run starts again at 1.
    val contextNumber = nasContexts(nas).incrementAndGet()
    // Domain index drawn uniformly from 0–9.
    val domainIndex = rand.nextInt(10)
    // Subscriber id is a number from 0–99 turned into text.
    val subscriberId = rand.nextInt(100).toString
    // Built from the NAS index and the context, so it is as unique as the key pair, for example
    // "u5.17".
    val username = "u" + nas + "." + contextNumber
    // Same pattern with an "a" prefix, for example "a5.17".
    val logicalAccessId = "a" + nas + "." + contextNumber
    // These keys are the names every SessionExpression below looks up, so renaming one here means
    // renaming it in each of those reads.
    Map(
      "nasIpAddress" -> nasIp,
      "contextNumber" -> contextNumber,
      "domainIndex" -> domainIndex,
      "subscriberId" -> subscriberId,
      "username" -> username,
      "logicalAccessId" -> logicalAccessId)
  })

  /**
   * As a def, each call returns the random generator of the calling thread, so no generator is
   * shared between threads.
   */
  def rand = ThreadLocalRandom.current

  /**
   * Allocates a heap buffer, so array() gives its backing bytes, and fills all size bytes with
   * random data; position 0 and limit size mean the whole buffer is bound.
   */
  def createBlob(size: Integer) = {
    // A heap buffer is needed because the next step writes through array().
    val bb = ByteBuffer.allocate(size)
    // Fills every byte of the backing array, so the bound value is never all zeros.
    rand.nextBytes(bb.array())
    // Returned without flip, so the whole filled buffer is what gets bound.
    bb
  }

  // cql queries
  def createSession() = {
    // The blobs are built when this method is called, which happens once while the scenario is
    // constructed, so every user writes the same bytes and only the keys differ. The two counts
    // are fixed at 42 and 88.
    cql("insert sessiondata").execute(pstmtInsertSessionData)
      .withParams(
        SessionExpression(s => s("nasIpAddress").as[InetAddress]),
        SessionExpression(s => s("contextNumber").as[Integer]),
        createBlob(500), // racs_context
        42, // racs_emergencycall_count
        88, // racs_reservation_count
        createBlob(500),
        createBlob(2048),
        createBlob(500)
      )
  }

  /**
   * Each lookup insert takes its key values from the record that the user was fed.
   */
  def createLookupLine() = {
    cql("insert by line").execute(pstmtInsertByLine)
      .withParams(
        SessionExpression(s => s("nasIpAddress").as[InetAddress]),
        SessionExpression(s => s("contextNumber").as[Integer]),
        SessionExpression(s => s("logicalAccessId").as[String])
      )
  }

  /**
   * Writes the username lookup row for the fed NAS and context.
   */
  def createLookupUsername() = {
    cql("insert by username").execute(pstmtInsertByUsername)
      .withParams(
        SessionExpression(s => s("nasIpAddress").as[InetAddress]),
        SessionExpression(s => s("contextNumber").as[Integer]),
        SessionExpression(s => s("username").as[String])
      )
  }

  /**
   * Writes the domain lookup row; the index goes through Integer so it binds as the table's int
   * column.
   */
  def createLookupDomain() = {
    cql("insert by domain").execute(pstmtInsertByDomain)
      .withParams(
        SessionExpression(s => s("nasIpAddress").as[InetAddress]),
        SessionExpression(s => s("contextNumber").as[Integer]),
        SessionExpression(s => s("domainIndex").as[Integer])
      )
  }

  /**
   * Writes the subscriber lookup row, which needs both the domain and the subscriber to reach its
   * partition.
   */
  def createLookupSubscriber() = {
    cql("insert by subscriber").execute(pstmtInsertBySubscriber)
      .withParams(
        SessionExpression(s => s("nasIpAddress").as[InetAddress]),
        SessionExpression(s => s("contextNumber").as[Integer]),
        SessionExpression(s => s("domainIndex").as[Integer]),
        SessionExpression(s => s("subscriberId").as[String])
      )
  }

  /**
   * Adds the session to its NAS's partition.
   */
  def createLookupNas() = {
    cql("insert by nas").execute(pstmtInsertByNas)
      .withParams(
        SessionExpression(s => s("nasIpAddress").as[InetAddress]),
        SessionExpression(s => s("contextNumber").as[Integer])
      )
  }

  /**
   * Records this session's context as the NAS's last one; when sessions on one NAS write at the
   * same time the last write wins, so the stored number need not be the highest.
   */
  def updateLastContext() = {
    cql("update last contextNumber").execute(pstmtInsertLastContext)
      .withParams(
        SessionExpression(s => s("nasIpAddress").as[InetAddress]),
        SessionExpression(s => s("contextNumber").as[Integer])
      )
  }

  /**
   * Runs last in the teardown, after the lookup rows are gone.
   */
  def deleteSession() = {
    cql("delete session").execute(pstmtDeleteSessionData)
      .withParams(
        SessionExpression(s => s("nasIpAddress").as[InetAddress]),
        SessionExpression(s => s("contextNumber").as[Integer])
      )
  }

  /**
   * Needs the same access id that was inserted, which the user's session still holds from the
   * feeder.
   */
  def deleteLookupLine() = {
    cql("delete by line").execute(pstmtDeleteByLine)
      .withParams(
        SessionExpression(s => s("nasIpAddress").as[InetAddress]),
        SessionExpression(s => s("contextNumber").as[Integer]),
        SessionExpression(s => s("logicalAccessId").as[String])
      )
  }

  /**
   * Removes the username row using the fed username.
   */
  def deleteLookupUsername() = {
    cql("delete by username").execute(pstmtDeleteByUsername)
      .withParams(
        SessionExpression(s => s("nasIpAddress").as[InetAddress]),
        SessionExpression(s => s("contextNumber").as[Integer]),
        SessionExpression(s => s("username").as[String])
      )
  }

  /**
   * Removes the domain row using the fed domain index.
   */
  def deleteLookupDomain() = {
    cql("delete by domain").execute(pstmtDeleteByDomain)
      .withParams(
        SessionExpression(s => s("nasIpAddress").as[InetAddress]),
        SessionExpression(s => s("contextNumber").as[Integer]),
        SessionExpression(s => s("domainIndex").as[Integer])
      )
  }

  /**
   * Removes the subscriber row using the fed domain and subscriber.
   */
  def deleteLookupSubscriber() = {
    cql("delete by subscriber").execute(pstmtDeleteBySubscriber)
      .withParams(
        SessionExpression(s => s("nasIpAddress").as[InetAddress]),
        SessionExpression(s => s("contextNumber").as[Integer]),
        SessionExpression(s => s("domainIndex").as[Integer]),
        SessionExpression(s => s("subscriberId").as[String])
      )
  }

  /**
   * Removes this session's row from the NAS partition.
   */
  def deleteLookupNas() = {
    cql("delete by nas").execute(pstmtDeleteByNas)
      .withParams(
        SessionExpression(s => s("nasIpAddress").as[InetAddress]),
        SessionExpression(s => s("contextNumber").as[Integer])
      )
  }

  /**
   * The task text goes into the request name, so each call site gets its own line in the report,
   * for example "get sessiondata FUP".
   */
  def readSessionData(task: String) = {
    cql("get sessiondata " + task).execute(pstmtGetSessionData)
      .withParams(
        SessionExpression(s => s("nasIpAddress").as[InetAddress]),
        SessionExpression(s => s("contextNumber").as[Integer])
      )
  }

  /**
   * Each call site builds its own 2048-byte blob once, when the chain is assembled, and reuses it
   * for every user.
   */
  def updateSessionContext(task: String) = {
    cql("update session context " + task).execute(pstmtUpdateSessionContext)
      .withParams(
        createBlob(2048),
        SessionExpression(s => s("nasIpAddress").as[InetAddress]),
        SessionExpression(s => s("contextNumber").as[Integer])
      )
  }

  /**
   * Same pattern as the context update, with a 500-byte blob for the services column.
   */
  def updateSessionServices(task: String) = {
    cql("update session services " + task).execute(pstmtUpdateSessionServices)
      .withParams(
        createBlob(500),
        SessionExpression(s => s("nasIpAddress").as[InetAddress]),
        SessionExpression(s => s("contextNumber").as[Integer])
      )
  }

  // construct simulation scenario
  val scnName = "PFS-POC-1"

  /**
   * Each call returns the loop time for one user: the run time minus the pause after start,
   * shifted by a uniform offset in ±variation. With the defaults, 15 min − 0 − 60 s + [0, 120 s)
   * lands in [14 min, 16 min).
   */
  def variateSessionRunTime(): Duration = {
    // The pause after the session start is taken out here, so the session as a whole lasts about
    // sessionRunTime.
    val netRunTime = sessionRunTime - postSessionStartPause
    // nextLong throws on a bound that isn't positive, so a zero variation, such as a
    // sessionRunTime of 0, returns the net time without drawing.
    if (sessionRunTimeVariation.lteq(ZeroMs)) {
      // No jitter: every session gets the same net run time.
      netRunTime
    } else {
      // Doubling the variation and then subtracting it centers the random offset on the net run
      // time.
      netRunTime - sessionRunTimeVariation + FiniteDuration(rand.nextLong(sessionRunTimeVariation.toMillis * 2), MILLISECONDS)
    }
  }

  /**
   * Built once; the helper defs only assemble chains, and Gatling runs those chains for each user.
   */
  val scn: ScenarioBuilder = {
    // Times the read, the context update, the pause and the services update together under
    // "service start" or "service stop".
    def accountingOrService(startStop: String): ChainBuilder = {
      // The group name carries the phase, so start and stop timings are reported apart.
      val groupName = s"service $startStop"
      // Everything inside this group is timed as a single unit.
      group(groupName) {
        // The task text gives every request in this group its own name per phase.
        exec(readSessionData(s"services $startStop"))
          .exec(updateSessionContext(s"services $startStop"))
          .pause(communicationPause)
          .exec(updateSessionServices(s"services $startStop"))
      }
    }

    // With the default of 5, each phase issues 15 CQL requests and 5 pauses.
    def accountingsOrServices(startStop: String) = repeat(servicesPerSession) {
      // Every repetition runs the same chain against the same session row.
      accountingOrService(startStop)
    }

    // Three reads and two updates, separated by two communication pauses.
    def fupReservation() = {
      // Times the whole reservation exchange, pauses included.
      group("FUP reservation") {
        // The first read stands alone before the pause; the two reads after it are each followed
        // by an update.
        exec(readSessionData("FUP"))
          .pause(communicationPause)
          .exec(readSessionData("FUP"))
          .exec(updateSessionContext("FUP"))
          .pause(communicationPause)
          .exec(readSessionData("FUP"))
          .exec(updateSessionServices("FUP"))
      }
    }

    // Read, context update and services update back to back, with no pause.
    def fupAccounting() = {
      // Reported as one group, separate from the reservation.
      group("FUP accounting") {
        // All three requests are named "FUP acct".
        exec(readSessionData("FUP acct"))
          .exec(updateSessionContext("FUP acct"))
          .exec(updateSessionServices("FUP acct"))
      }
    }

    // The call duration pause sits between the two groups, so neither the "Call start" nor the
    // "Call end" timing includes the 180 s call.
    def voipCall() = {
      // Two reads and a services update mark the start of the call.
      group("Call start") {
        exec(readSessionData("call start"))
          .exec(readSessionData("call start"))
          .exec(updateSessionServices("call start"))
      }.pause(callDuration)
        .group("Call end") {
          // One read and one update close the call.
          exec(readSessionData("call end"))
            .exec(updateSessionServices("call end"))
        }
    }

    // The body runs once per user, and each user takes exactly one feeder record, so each user is
    // one simulated session from start to delete.
    scenario(scnName).repeat(1) {
      // Must come before any CQL action, because every parameter reads its keys from the fed
      // record.
      feed(nasAndContextFeeder)
        .group("session start") {
          // The session row goes first, then the five lookup rows, then the NAS's last context
          // number.
          exec(createSession())
            .exec(createLookupLine())
            .exec(createLookupUsername())
            .exec(createLookupDomain())
            .exec(createLookupSubscriber())
            .exec(createLookupNas())
            .exec(updateLastContext())
        }
        .exec(accountingsOrServices("start"))
        .pause(postSessionStartPause)
        .exec(fupReservation())
        .exec(fupAccounting())
        .group("E2 registration") {
          // One registration per phone number, three by default, each after a communication pause.
          repeat(phoneNumbers) {
            // The pause comes before each read, so the first registration also waits.
            pause(communicationPause)
              .exec(readSessionData("E2"))
          }
        }
        // the run time is drawn anew for each session
        .during(SessionExpression(s => variateSessionRunTime()), UUID.randomUUID().toString, true) {
          // The counter name is a random string fixed when the scenario is built, and every user
          // keeps its own counter under it. exitASAP set to true lets Gatling leave the loop
          // within an iteration once time is up, so a 15 minute loop with 300–420 s cycles runs
          // two or three cycles, the last one possibly cut short.
          pause(callWaitTimeMin, callWaitTimeMax)
            .exec(voipCall())
        }
        .exec(accountingsOrServices("stop"))
        .group("session end") {
          // Reads the row one last time, then deletes the lookup rows and then the session row;
          // the NAS's last_context_number row stays in place.
          exec(readSessionData("tear down"))
            .exec(deleteLookupLine())
            .exec(deleteLookupUsername())
            .exec(deleteLookupDomain())
            .exec(deleteLookupSubscriber())
            .exec(deleteLookupNas())
            .exec(deleteSession())
        }
    }
  }

  // execute scenario. Gatling refuses a constant rate that injects no user, as a zero ramp-up or
  // test duration gives, so such a step is left out.
  setUp(
    scn.inject(Seq(
      constantUsersPerSec(rampUpPerSec) during rampUpTime,
      nothingFor(postRampUpHoldTime),
      constantUsersPerSec(usersPerSecond) during testDuration
    ).filterNot { case step: ConstantRateInjection => step.users <= 0; case _ => false }: _*)
  ).protocols(cqlConfig)

  // Runs after the simulation ends, so the session stays open for all users.
  after {
    // Closing the cluster also closes the session that was opened from it.
    cluster.close()
  }
}
