// Stands in for GatlingCql (io.github.gatling.cql), which the registry does not serve: the protocol
// holds the driver session that every cql request runs on.
package io.github.gatling.cql

import akka.actor.ActorSystem
import com.datastax.driver.core.Session
import io.gatling.core.CoreComponents
import io.gatling.core.config.GatlingConfiguration
import io.gatling.core.protocol.{ Protocol, ProtocolComponents, ProtocolKey }

case class CqlProtocol(session: Session) extends Protocol

case class CqlComponents(protocol: CqlProtocol) extends ProtocolComponents {
  def onStart = None
  def onExit = None
}

object CqlProtocol {
  val CqlProtocolKey = new ProtocolKey {
    type Protocol = CqlProtocol
    type Components = CqlComponents

    def protocolClass = classOf[CqlProtocol].asInstanceOf[Class[io.gatling.core.protocol.Protocol]]

    def defaultValue(configuration: GatlingConfiguration) =
      throw new IllegalStateException("cql requests need protocols(cql.session(...))")

    def newComponents(system: ActorSystem, coreComponents: CoreComponents) = CqlComponents
  }
}
