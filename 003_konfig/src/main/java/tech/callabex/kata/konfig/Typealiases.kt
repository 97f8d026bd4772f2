package tech.callabex.kata.konfig

// Type of the values stored as sources in a KataKonf.
typealias KataKonfRoot = Any
