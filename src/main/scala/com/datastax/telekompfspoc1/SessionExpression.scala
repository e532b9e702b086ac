/*
 * Adapts a plain Session function into a Gatling Expression by wrapping each result in Success.
 */
package com.datastax.telekompfspoc1

import io.gatling.commons.validation._
import io.gatling.core.session._

case class SessionExpression[T](f: Session => T) extends Expression[T] {
  def apply(session: Session) = Success(f(session))
}
