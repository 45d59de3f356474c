/*
 * Summarizes a list of per-stream log reports, counting successes and failures once at
 * construction and rendering the result as a short or detailed text summary.
 */
package com.ralrotor.app.log

/**
 * When streamStartLineNos is given, it is read by the same index as streamReports.
 */
data class AppLogReport(val streamReports: List<StreamLogReport>, val streamStartLineNos: List<Int>? = null) {

  val numSuccessfulStreams: Int
  val numFailedStreams: Int
  init {
   var successful = 0
   var failed = 0
   streamReports.forEach {
     if (it.isSuccess())
       successful++
     else
       failed++
   }

    numSuccessfulStreams = successful
    numFailedStreams = failed
  }

  fun totalStreams() = (numSuccessfulStreams + numFailedStreams)

  override fun toString() = toString(detail = false)

  /**
   * With 2 successes and 1 failure, the output is "2 successful streams, 1 failed stream". When
   * detail is set and any stream failed, a line follows for every stream, not only the failed
   * ones.
   */
  fun toString(detail: Boolean): String {
    return if (totalStreams() == 0) {
      "No streams"
    } else if (totalStreams() == 1) {
      // A single stream skips the counts and uses its own text.
      streamReports.first().toString()
    } else {
      val sb = StringBuilder()
      if (numSuccessfulStreams > 0) {
        sb.append(numSuccessfulStreams)
        sb.append(" successful stream")
        if (numSuccessfulStreams > 1)
          sb.append('s')
      }
      if (numFailedStreams > 0) {
        if (numSuccessfulStreams > 0) {
          sb.append(", ")
        }
        sb.append(numFailedStreams)
        sb.append(" failed stream")
        if (numFailedStreams > 1)
          sb.append('s')
      }
      if (detail && numFailedStreams > 0) {
        streamReports.forEachIndexed { idx, it ->
          sb.append('\n')
          sb.append("Stream ")
          sb.append(idx + 1)
          if (streamStartLineNos != null) {
            // This produces lines such as "Stream 2 L#57 : " followed by that report.
            sb.append(" ").append("L#" + streamStartLineNos[idx]).append(" ")
          }
          sb.append(": ")
          sb.append(it)
        }
      }
      sb.toString()
    }
  }
}
