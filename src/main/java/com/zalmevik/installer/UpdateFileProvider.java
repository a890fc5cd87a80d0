/*
 * Subclass of FileProvider that adds no behaviour, only its own class name.
 */
package com.zalmevik.installer;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {
}
