/*
 * A Widget type with no added members; UWKit.newComboBox returns one.
 */
package com.obladex.uwk.widgets;

public interface ComboBox extends Widget {
}
