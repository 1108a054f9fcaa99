/*
 * Empty abstract base type with no fields or methods, used only through subclasses.
 */
package com.jalvibex.library;

abstract public class BaseEvent {
}
