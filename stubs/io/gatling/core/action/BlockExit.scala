// Stands in for Gatling 2.2.2's io.gatling.core.action.BlockExit. Gatling 2.2.2 leaves an exitASAP
// loop (`during(..., exitASAP = true)`) for the action after it but keeps the loop on the session's
// block stack, so that action finds the same expired loop and leaves it again, until the stack
// overflows; the versions that mend it no longer start on Java 17. Here the loop is left for good.
// Only exitASAP loops are handled: the workload has no tryMax. Compiled with the project, it comes
// before gatling-core on the classpath.
package io.gatling.core.action

import io.gatling.commons.util.TimeHelper.nowMillis
import io.gatling.core.session._
import io.gatling.core.stats.StatsEngine

object BlockExit {

  /**
   * Leaves the innermost exitASAP loop whose condition no longer holds, closing the groups and
   * blocks inside it, and hands the session to the action after the loop; false when it did.
   */
  def noBlockExitTriggered(session: Session, statsEngine: StatsEngine): Boolean =
    session.blockStack.collectFirst {
      case loop @ ExitAsapLoopBlock(_, condition, _) if !LoopBlock.continue(condition, session) => loop
    } match {
      case None => true
      case Some(loop) =>
        val now = nowMillis
        def unwind(s: Session): Session = s.blockStack.head match {
          case `loop` => s.exitLoop
          case group: GroupBlock =>
            statsEngine.logGroupEnd(s, group, now)
            unwind(s.exitGroup)
          case _: TryMaxBlock => unwind(s.exitTryMax)
          case _              => unwind(s.exitLoop)
        }
        loop.exitAction ! unwind(session)
        false
    }
}
