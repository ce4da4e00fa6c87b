/*
 * Passes the profile form's saving flag, error message, new avatar, name and phone, all shared
 * Compose states, straight on to profileSetupGetStarted.
 */
package app.creator.luups.ui.screens

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import app.creator.luups.AppModel

suspend fun getStarted(
    model: AppModel,
    saving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    newAvatar: MutableState<Bitmap?>,
    name: MutableState<String>,
    phone: MutableState<String>
) {
    profileSetupGetStarted(model, saving, errorMessage, newAvatar, name, phone)
}
