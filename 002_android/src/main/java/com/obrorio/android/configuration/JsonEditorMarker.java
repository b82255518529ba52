/*
 * Declares an empty, final class visible only within this package, with no members.
 */
package com.obrorio.android.configuration;

final class JsonEditorMarker {
}
