// Stands in for GatlingCql (io.github.gatling.cql), which the registry does not serve: binds the
// prepared statement with the resolved params, runs it asynchronously and reports it to Gatling.
package io.github.gatling.cql

import com.datastax.driver.core.{ BoundStatement, PreparedStatement, ResultSet }
import com.google.common.util.concurrent.{ FutureCallback, Futures }
import io.gatling.commons.stats.{ KO, OK, Status }
import io.gatling.commons.util.TimeHelper.nowMillis
import io.gatling.commons.validation._
import io.gatling.core.action.{ Action, ExitableAction }
import io.gatling.core.action.builder.ActionBuilder
import io.gatling.core.session.{ Expression, Session }
import io.gatling.core.stats.StatsEngine
import io.gatling.core.stats.message.ResponseTimings
import io.gatling.core.structure.ScenarioContext

class CqlActionBuilder(requestName: String, statement: PreparedStatement, params: Seq[Expression[Any]])
    extends ActionBuilder {
  def build(ctx: ScenarioContext, next: Action): Action = {
    val components = ctx.protocolComponentsRegistry.components(CqlProtocol.CqlProtocolKey)
    new CqlAction(requestName, statement, params, components.protocol, ctx.coreComponents.statsEngine, next)
  }
}

class CqlAction(val name: String, statement: PreparedStatement, params: Seq[Expression[Any]],
                protocol: CqlProtocol, val statsEngine: StatsEngine, val next: Action) extends ExitableAction {

  def execute(session: Session): Unit = {
    val start = nowMillis

    def log(status: Status, message: Option[String]): Unit = {
      statsEngine.logResponse(session, name, ResponseTimings(start, nowMillis), status, None, message)
      next ! (if (status == KO) session.markAsFailed else session)
    }

    bind(session) match {
      case Success(bound) =>
        Futures.addCallback(protocol.session.executeAsync(bound), new FutureCallback[ResultSet] {
          // The ResultSet is never read, so a statement counts as OK as soon as it completes. This
          // stub runs no checks on the returned rows, unlike GatlingCql's own action, which can.
          def onSuccess(result: ResultSet): Unit = log(OK, None)
          def onFailure(t: Throwable): Unit = log(KO, Some(t.getMessage))
        })
      case Failure(message) => log(KO, Some(message))
    }
  }

  private def bind(session: Session): Validation[BoundStatement] = safely() {
    params.foldLeft(List.empty[AnyRef].success) { (values, param) =>
      for (vs <- values; v <- param(session)) yield v.asInstanceOf[AnyRef] :: vs
    }.map(values => statement.bind(values.reverse: _*))
  }
}
