/*
 * Declares an empty final class with no members or behavior.
 */
package ru.belrelio.client;

public final class BelreLioService$1$$ExternalSyntheticBackport0 {
}
