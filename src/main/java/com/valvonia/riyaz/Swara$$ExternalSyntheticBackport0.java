/*
 * Declares an empty final class with no fields or methods.
 */
package com.valvonia.riyaz;

public final class Swara$$ExternalSyntheticBackport0 {
}
