package su.obvaza.telegram.infrastructure.telegram.view.utils;

import gui.ava.html.image.util.SynchronousHTMLEditorKit;

/**
 * HTML editor kit for receipt images: html2image's kit, so images are loaded synchronously and are
 * on the picture when it is saved.
 */
public class CustomToolKit extends SynchronousHTMLEditorKit {
}
