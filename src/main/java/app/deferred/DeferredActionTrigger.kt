/*
 * A posted trigger for an action that runs later (ActivityDelegate's last kind): the action is
 * marked pending when scheduled and cleared just before it is performed.
 */
package app.deferred

class DeferredActionTrigger(@JvmField val action: DeferredAction)

class DeferredAction(private val block: () -> Unit) {
    @JvmField
    var pending: Boolean = false

    fun perform() = block()
}
