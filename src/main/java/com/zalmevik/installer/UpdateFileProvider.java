/*
 * Subclass of ContentFileProvider that adds no behaviour, only its own class name.
 */
package com.zalmevik.installer;

import provider.ContentFileProvider;

public final class UpdateFileProvider extends ContentFileProvider {
}
