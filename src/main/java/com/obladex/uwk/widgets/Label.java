/*
 * A Widget type with no added members; both UWKit.newLabel overloads return one.
 */
package com.obladex.uwk.widgets;

public interface Label extends Widget {
}
