/*
 * Keeps one random visitor id per install in private SharedPreferences. current returns the stored
 * id when it passes the format check, and otherwise generates, saves and returns a new one; reset
 * removes it so the next current call makes another.
 */
package app.creator.luups.api

import android.content.Context
import java.security.SecureRandom
import kotlin.text.Regex

/**
 * Durable random visitor id, one per install. Stored in app-internal SharedPreferences under one
 * stable key. Ids are alphanumeric, length 32.
 */
object VisitorIdentity {
    private const val ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    private const val PREFS_NAME = "luups.visitor"
    private const val KEY = "app.creator.luups.visitor-id"
    /**
     * Accepts 16 to 64 letters or digits, so every 32-character generated id passes.
     */
    private val VALID = Regex("^[A-Za-z0-9]{16,64}$")

    /** An existing well-formed id, else a fresh one (persisted). */
    fun current(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY, null)?.let {
            if (it.matches(VALID)) return it
        }
        val id = generate()
        prefs.edit().putString(KEY, id).apply()
        return id
    }

    internal fun generate(): String {
        val rng = SecureRandom()
        // Each of the 32 characters is drawn uniformly from the 62 alphabet symbols.
        val chars = CharArray(32) { ALPHABET[rng.nextInt(ALPHABET.length)] }
        return String(chars)
    }

    /** Drops the stored id; the next [current] call generates a fresh one. */
    fun reset(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
