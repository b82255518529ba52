package com.obrorio.android.views.webcontainer;

/**
 * The offer wall shown as a popup: the manifest gives it a dialog theme, so it floats over the
 * app instead of filling the screen.
 */
public class WebContainerPopupActivity extends WebContainerActivity {
}
