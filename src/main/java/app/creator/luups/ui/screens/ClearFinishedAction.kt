/*
 * Suspend lambda on CoroutineScope that has the model clear finished deliveries; it needs no item.
 */
package app.creator.luups.ui.screens

import app.creator.luups.AppModel

import kotlinx.coroutines.CoroutineScope

internal class ClearFinishedAction(
    private val model: AppModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.clearFinished()
    }
}
