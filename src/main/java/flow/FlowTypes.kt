/*
 * Names the primary pay flows, V1 and V2.
 */
package flow

object FlowTypes {
    /** The pay flows; PgFlowMapper.ordinal picks the view model from this order. */
    enum class Primary { V1, V2 }
}
