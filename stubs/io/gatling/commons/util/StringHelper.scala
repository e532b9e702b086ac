// Stands in for Gatling 2.2's io.gatling.commons.util.StringHelper, which reads a String's chars
// through sun.misc.Unsafe as the char[] of Java 8 and so fails on any later Java (its expression
// parser breaks on every group name). Compiled with the project, it comes before gatling-commons on
// the classpath; it holds only the members that the run's core, app and console report call.
package io.gatling.commons.util

import com.dongxiguo.fastring.Fastring

object StringHelper {
  val Eol: String = System.getProperty("line.separator")

  val EmptyFastring: Fastring = Fastring.empty

  private val StringBuilderPool = new ThreadLocal[StringBuilder] {
    override def initialValue = new StringBuilder
  }

  def stringBuilder(): StringBuilder = {
    val sb = StringBuilderPool.get
    sb.setLength(0)
    sb
  }

  implicit class RichString(val string: String) extends AnyVal {
    def clean: String = string.toLowerCase.replaceAll("\\W", "-")

    def trimToOption: Option[String] = Some(string.trim).filter(_.nonEmpty)

    def truncate(maxLength: Int): String =
      if (string.length <= maxLength) string else string.take(maxLength - 3) + "..."

    def leftPad(length: Int, padder: String = " "): String = padder * (length - string.length) + string

    def rightPad(length: Int, padder: String = " "): String = string + padder * (length - string.length)
  }

  implicit class RichCharSequence(val source: CharSequence) extends AnyVal {
    def indexOf(s: String, fromIndex: Int): Int = source.toString.indexOf(s, fromIndex)
  }
}
