// Stands in for GatlingCql (io.github.gatling.cql), which the registry does not serve: only the
// DSL that ReadWriteWorkload calls.
package io.github.gatling.cql

import com.datastax.driver.core.{ PreparedStatement, Session }
import io.gatling.core.session.Expression

object Predef {
  object cql {
    def session(session: Session) = CqlProtocol(session)

    def apply(requestName: String) = CqlRequestBuilder(requestName)
  }
}

case class CqlRequestBuilder(requestName: String) {
  def execute(statement: PreparedStatement) = CqlStatementBuilder(requestName, statement)
}

case class CqlStatementBuilder(requestName: String, statement: PreparedStatement) {
  def withParams(params: Expression[Any]*) = new CqlActionBuilder(requestName, statement, params)
}
