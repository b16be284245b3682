/*
 * Stand-in for the Qt for Android runtime's clipboard manager (host code, not served): it looks
 * the clipboard service up through the given context and keeps what it gets.
 */
package org.qtproject.qt.android;

import android.content.ClipboardManager;
import android.content.Context;

public class QtClipboardManager {
    private static ClipboardManager m_clipboardManager;

    public static void doRegisterClipboardManager(Context context) {
        m_clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
