/*
 * Maps a flow name to FlowTypes.Primary by exact, case-sensitive enum name.
 */
package request

import flow.FlowTypes

object PgFlowParser {
    /** "V1" or "V2"; any other name throws IllegalArgumentException. */
    fun parse(flow: String) = FlowTypes.Primary.valueOf(flow)
}
