package tech.callabex.kata.konfig.annotations

/**
 * Marks members that the konfig parts share with one another and that users are not meant to call.
 */
annotation class InternalKataKonf
