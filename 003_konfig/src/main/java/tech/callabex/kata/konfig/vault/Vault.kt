package tech.callabex.kata.konfig.vault
