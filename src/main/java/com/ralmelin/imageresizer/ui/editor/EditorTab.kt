/*
 * Lists the editor tabs, each with its display label.
 */
package com.ralmelin.imageresizer.ui.editor

enum class EditorTab(val label: String) { CROP("Crop"), ROTATE("Rotate"), TEXT("Text"), ADJUST("Adjust") }
