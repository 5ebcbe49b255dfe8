package io.garsalix.sparkcollector.utils

import scala.concurrent.{ExecutionContext, Future}

object FutureHelper {
  // each thunk starts only after the previous future completed
  def sequentiallyExecute[T](thunks: Seq[() => Future[T]])(implicit ec: ExecutionContext): Future[Seq[T]] =
    thunks.foldLeft(Future.successful(Vector.empty[T])) { (done, next) =>
      done.flatMap(results => next().map(results :+ _))
    }
}
